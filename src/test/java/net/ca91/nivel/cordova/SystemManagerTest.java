/*
 * Drives SystemManager through Page and reads the decor view's deprecated system UI flags;
 * systemSets plays the system's part by setting flags and notifying listeners. It checks that
 * prepare hides the bars at once and again a set delay after the system shows them, that
 * setSystemUiVisible(true) keeps them shown until false is passed, and that a missing argument is
 * an error.
 */
package net.ca91.nivel.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
public class SystemManagerTest {

    /**
     * The exact flag set the plugin applies to hide the bars, compared as one value.
     */
    private static final int HIDDEN = 0xf06;
    private static final long DELAY = 3000;

    private final Page page = new Page();
    private final View decorView = page.activity.getWindow().getDecorView();

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** What the system does: it changes the flags and tells the listener. */
    private void systemSets(int visibility) {
        decorView.setSystemUiVisibility(visibility);
        decorView.dispatchSystemUiVisibilityChanged(visibility);
    }

    @Test
    public void prepareHidesTheBarsAndHidesThemAgainAfterTheDelay() throws Exception {
        Page.Call call = page.exec("SystemManager", "prepare", DELAY);

        assertTrue(call.returned);
        call.ok();
        assertEquals(HIDDEN, decorView.getSystemUiVisibility());

        // The long idle with the bars hidden lets any earlier timer run out; once the system shows
        // them, they are still visible after 2999 ms and hidden again at 3000.
        systemSets(HIDDEN);
        idleFor(10 * DELAY);
        systemSets(View.SYSTEM_UI_FLAG_VISIBLE);
        idleFor(DELAY - 1);
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decorView.getSystemUiVisibility());
        idleFor(1);
        assertEquals(HIDDEN, decorView.getSystemUiVisibility());
    }

    @Test
    public void setSystemUiVisibleShowsTheBarsForGoodThenHidesThem() throws Exception {
        page.exec("SystemManager", "prepare", DELAY);

        page.exec("SystemManager", "setSystemUiVisible", true).ok();
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decorView.getSystemUiVisibility());
        // Here the system's report of shown bars starts no re-hide: after ten delays they are
        // still visible.
        systemSets(View.SYSTEM_UI_FLAG_VISIBLE);
        idleFor(10 * DELAY);
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decorView.getSystemUiVisibility());

        page.exec("SystemManager", "setSystemUiVisible", false).ok();
        assertEquals(HIDDEN, decorView.getSystemUiVisibility());
    }

    @Test
    public void missingArgumentIsAnError() throws Exception {
        Page.Call call = page.exec("SystemManager", "prepare");

        assertTrue(call.returned);
        assertTrue(call.error(), call.error().contains("JSONException"));
    }
}
