/*
 * Drives the OSMPManager plugin through Page, as the web page would, with a VOCommonPlayerImpl
 * that accepts set-up, answers every open with a licence failure and every DRM request with a
 * no-connection failure, and reports position 0 and no tracks. A player needs createPlayer, whose
 * id every later action takes, then initPlayer, whose Call becomes that player's event channel: it
 * keeps receiving OK results with keepCallback set until the player is disposed. Helpers fake the
 * surface creation a device would report and read events back from that channel.
 */
package net.ca91.nivel.cordova;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class OSMPManagerTest {

    /**
     * The app's data folder. A device keeps one for the app's process, and OSMPPlayer installs its
     * files there once a process; Robolectric makes a new one for each test, so the tests give the
     * app one for the whole run.
     */
    private static File dataDir;

    private final Page page = new Page();
    private final ViewGroup parent = (ViewGroup) page.webView.getView().getParent();

    @Before
    public void giveTheAppItsFolders() throws Exception {
        // Only the first test creates it; later tests reuse it, so files that an earlier test's
        // player installed are still there for a later one.
        if (dataDir == null) {
            dataDir = Files.createTempDirectory("quixtv-data").toFile();
        }
        ApplicationInfo info = page.activity.getApplicationInfo();
        info.dataDir = dataDir.toString();
        // The folder of the stand-in's native libraries, which Robolectric leaves unset.
        info.nativeLibraryDir = System.getProperty("java.library.path");
    }

    private Page.Call exec(String action, Object... args) throws Exception {
        return page.exec("OSMPManager", action, args);
    }

    private int createPlayer() throws Exception {
        // The message is the new id as bare JSON text, so parseInt reads it directly.
        return Integer.parseInt(exec("createPlayer").ok());
    }

    /** Creates a player and inits it; the surface is created, as the device would. */
    private Page.Call initPlayer(int id) throws Exception {
        // initPlayer must run first: it adds the SurfaceView whose holder callbacks are then told
        // surfaceCreated, which Robolectric's fake holder does not send by itself.
        Page.Call events = exec("initPlayer", id, true, false);
        for (SurfaceHolder.Callback callback : holder().getCallbacks()) {
            callback.surfaceCreated(holder());
        }
        return events;
    }

    private SurfaceView surfaceView() {
        // Relies on the player's frame sitting at index 0 of the WebView's parent with the
        // SurfaceView as its first child, as the init test asserts.
        return (SurfaceView) ((ViewGroup) parent.getChildAt(0)).getChildAt(0);
    }

    private ShadowSurfaceView.FakeSurfaceHolder holder() {
        return shadowOf(surfaceView()).getFakeSurfaceHolder();
    }

    private static JSONObject event(PluginResult result) throws Exception {
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage());
    }

    private static JSONObject lastEvent(Page.Call events) throws Exception {
        // Until disposal every event must keep the callback open, or later events could not reach
        // the page.
        assertTrue(events.last().getKeepCallback());
        return event(events.last());
    }

    private static void assertStreamFailed(String error, Page.Call events) throws Exception {
        JSONObject failed = lastEvent(events);
        assertEquals("streamFailed", failed.getString("type"));
        assertEquals(error, failed.getString("error"));
    }

    @Test
    public void isShakaPlayerPreferredExceptOnFireTv() throws Exception {
        assertEquals("true", exec("isShakaPlayerPreferred").ok());

        // From here Robolectric's package manager reports the Fire TV feature, which turns the
        // answer to false.
        shadowOf(page.activity.getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", true);
        assertEquals("false", exec("isShakaPlayerPreferred").ok());
    }

    @Test
    public void createPlayerGivesNewIds() throws Exception {
        assertEquals(1, createPlayer());
        assertEquals(2, createPlayer());
    }

    @Test
    public void initPlayerInstallsCapXmlAndReportsInitializedOnceOnly() throws Exception {
        int id = createPlayer();
        Page.Call events = initPlayer(id);

        // The player's frame goes into the parent at index 0, behind the WebView.
        assertEquals(page.webView.getView(), parent.getChildAt(1));
        JSONObject initialized = lastEvent(events);
        assertEquals("initialized", initialized.getString("type"));
        assertFalse(initialized.getString("osmpPlayerSdkVersion").isEmpty());
        // The cap.xml in the data folder must match the bundled asset byte for byte.
        try (InputStream asset = page.activity.getAssets().open("www/cap.xml")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(new File(dataDir, "cap.xml").toPath()));
        }

        // A second init of the same id is refused, so initialized is sent only once.
        assertTrue(exec("initPlayer", id, true, false).error().contains("IllegalStateException"));
    }

    @Test
    public void openIsAcceptedThenRefusedForTheLicence() throws Exception {
        int id = createPlayer();
        // Before init, open is refused; after init the call itself answers OK, and the licence
        // failure arrives later on the event channel, when Page.exec idles the main looper and
        // runs the player's posted event.
        assertTrue(exec("open", id, "http://localhost/a.mpd", false, 0).error().contains("IllegalStateException"));

        Page.Call events = initPlayer(id);
        exec("open", id, "http://localhost/a.mpd", false, 0).ok();

        assertStreamFailed("playerLicenseError", events);
    }

    @Test
    public void languageSelectionsSucceedWithoutTracks() throws Exception {
        int id = createPlayer();
        initPlayer(id);

        exec("setAudioLanguage", id, "en").ok();
        exec("setAudioLanguage", id, null).ok();
        exec("setPreferredAudioLanguage", id, "en").ok();
        exec("setSubtitleLanguage", id, "en").ok();
        exec("setSubtitleLanguage", id, null).ok();
    }

    @Test
    public void speedAndPositionNeedAnOpenStream() throws Exception {
        int id = createPlayer();
        initPlayer(id);

        // Speed 0 is accepted with nothing open, but speed 1 fails with a JSON error object;
        // setPosition's -1 from the player shows up in its error text.
        exec("setSpeed", id, 0).ok();
        assertEquals("{\"error\":\"bad_state_for_start\"}", exec("setSpeed", id, 1).error());
        assertTrue(exec("setPosition", id, 1000, 1).error().contains("player.setPosition(): -1"));
        exec("stop", id).ok();
    }

    @Test
    public void positionEventsSkipPositionZero() throws Exception {
        int id = createPlayer();
        Page.Call events = initPlayer(id);

        exec("enablePositionEvents", id, 100, 500).ok();
        // One second spans several intervals, yet the player's position stays 0, so no position
        // event is sent and initialized remains the only result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        exec("disablePositionEvents", id).ok();

        assertEquals(1, events.results.size());
        assertEquals("initialized", lastEvent(events).getString("type"));
    }

    @Test
    public void setKeepScreenOnNeedsInit() throws Exception {
        int id = createPlayer();
        // Before init there is no surface view, so the action fails with a NullPointerException.
        assertTrue(exec("setKeepScreenOn", id, true).error().contains("NullPointerException"));

        initPlayer(id);
        exec("setKeepScreenOn", id, true).ok();
        assertTrue(surfaceView().getKeepScreenOn());
    }

    @Test
    public void initDrmIsAcceptedThenFailsToConnect() throws Exception {
        int id = createPlayer();
        assertTrue(exec("initDrm", id, "localhost").error().contains("IllegalStateException"));

        Page.Call events = initPlayer(id);
        // As with open, the DRM failure follows the OK answer on the event channel, mapped to
        // drmNoConnectError.
        exec("initDrm", id, "localhost").ok();

        assertStreamFailed("drmNoConnectError", events);
    }

    @Test
    public void disposePlayerEndsItsEventsAndForgetsIt() throws Exception {
        int id = createPlayer();
        Page.Call events = initPlayer(id);
        int children = parent.getChildCount();

        exec("disposePlayer", id).ok();

        // The disposed event clears keepCallback, closing the channel, and the player's frame
        // leaves the parent; the id is then unknown.
        assertFalse(events.last().getKeepCallback());
        assertEquals("disposed", event(events.last()).getString("type"));
        assertEquals(children - 1, parent.getChildCount());
        assertEquals("\"java.lang.IllegalArgumentException: Player not found: " + id + "\"",
                exec("disposePlayer", id).error());
    }

    @Test
    public void pageReloadDisposesEveryPlayer() throws Exception {
        int id = createPlayer();
        Page.Call events = initPlayer(id);

        WebView webView = (WebView) page.webView.getView();
        // onPageStarted stands for a reload of the page; Page.idle runs the posted work, after
        // which the player has sent disposed.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "file:///android_asset/www/index.html", null);
        Page.idle();

        assertEquals("disposed", event(events.last()).getString("type"));
        assertTrue(exec("stop", id).error().contains("Player not found: " + id));
    }

    @Test
    public void surfaceRecreatedResumesThePlayer() throws Exception {
        int id = createPlayer();
        Page.Call events = initPlayer(id);

        // Destroying and recreating the surface must add no event beyond initialized; describe()
        // lists the results if one appears.
        for (SurfaceHolder.Callback callback : holder().getCallbacks()) {
            callback.surfaceDestroyed(holder());
            callback.surfaceCreated(holder());
        }
        Page.idle();

        assertEquals(events.describe(), 1, events.results.size());
        exec("stop", id).ok();
    }

    @Test
    public void badCallsAreErrors() throws Exception {
        // An unknown id and a missing argument are both handled, so execute returns true, and each
        // answers with one error naming the cause.
        Page.Call unknown = exec("stop", 99);
        assertTrue(unknown.returned);
        assertTrue(unknown.error().contains("Player not found: 99"));

        Page.Call missing = exec("open", createPlayer());
        assertTrue(missing.returned);
        assertTrue(missing.error().contains("JSONException"));
    }
}
