/*
 * Cordova plugin that shows or hides the activity window's status and navigation bars on request.
 * prepare stores the re-hide delay and hides the bars, and setSystemUiVisible switches between
 * showing and hiding. In hidden mode, a self-rescheduling runnable re-applies the immersive flags
 * after each delay. A visibility listener also schedules a re-hide after the same delay when the
 * bars come back. The fields are changed only on the UI thread, inside runOnUiThread, View posts
 * or the listener.
 */
package net.ca91.nivel.cordova;

import android.util.Log;
import android.view.View;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class SystemManager extends CordovaPlugin {

    private static String TAG = "SystemManager";

    /**
     * Window decor view, fetched lazily by the first setSystemVisibleImpl call, which also
     * registers the visibility listener once.
     */
    private View decorView;

    /**
     * Delay in milliseconds given to postDelayed; set only by prepare, so it is 0 until prepare
     * has run.
     */
    private long hideSystemUiDelay;

    /**
     * True when the caller asked for visible bars; the listener reads it to decide whether to
     * schedule a re-hide.
     */
    private boolean systemUiVisible;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

        try {
            if ("prepare".equals(action)) {
                // prepare should come first, since hiding through setSystemUiVisible before it
                // would re-hide with a zero delay.
                long hideSystemUiDelay = args.getLong(0);
                prepare(hideSystemUiDelay, callbackContext);
                return true;
            }
            else if ("setSystemUiVisible".equals(action)) {
                boolean visible = args.getBoolean(0);
                setSystemUiVisible(visible, callbackContext);
                return true;
            }
            return false;

        } catch (Exception e) {
            Log.e(TAG, "execute(): " + e, e);
            callbackContext.error(e.toString());
            return true;
        }
    }

    void prepare(long hideSystemUiDelay, CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SystemManager.this.hideSystemUiDelay = hideSystemUiDelay;
                    setSystemVisibleImpl(false);
                    callbackContext.success();
                } catch (RuntimeException e) {
                    Log.e(TAG, "prepare(): " + e, e);
                    callbackContext.error(e.toString());
                }
            }
        });
    }

    void setSystemUiVisible(boolean visible, CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    setSystemVisibleImpl(visible);
                    callbackContext.success();
                } catch (RuntimeException e) {
                    Log.e(TAG, "setSystemUiVisible(): " + e, e);
                    callbackContext.error(e.toString());
                }
            }
        });
    }

    @SuppressWarnings("deprecation")
    void setSystemVisibleImpl(boolean visible) {
        if (decorView == null) {
            decorView = cordova.getActivity().getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(onSystemUiVisibilityChangeListener);
        }

        systemUiVisible = visible;

        if (visible) {
            Log.v(TAG, "Showing status and navigation bars...");
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            // Removing the pending hider ends the repeating hide loop, so the bars stay shown.
            decorView.removeCallbacks(systemUiHider);
        }
        else {
            // The first hide is posted rather than done inline, so it runs on the next pass of the
            // UI message queue with no delay.
            decorView.post(systemUiHider);
        }
    }

    @SuppressWarnings("deprecation")
    private final View.OnSystemUiVisibilityChangeListener onSystemUiVisibilityChangeListener =
            new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            // The bars count as hidden only when both HIDE_NAVIGATION and FULLSCREEN are set. For
            // example, with only HIDE_NAVIGATION set, the masked value differs from the pair and a
            // re-hide is scheduled. In visible mode, or with both flags set, any pending hider is
            // canceled.
            if (!systemUiVisible && (visibility & (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN)) != (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN)) {
                // Hide after timeout
                decorView.postDelayed(systemUiHider, hideSystemUiDelay);
            }
            else {
                decorView.removeCallbacks(systemUiHider);
            }
        }
    };

    @SuppressWarnings("deprecation")
    private final Runnable systemUiHider = new Runnable() {
        @Override
        public void run() {
            // Removing before reposting keeps at most one hider queued, so posts from the listener
            // and from this loop do not pile up. The runnable then repeats every hideSystemUiDelay
            // milliseconds until it is removed.
            decorView.removeCallbacks(systemUiHider);
            decorView.postDelayed(systemUiHider, hideSystemUiDelay);

            Log.v(TAG, "Hiding status and navigation bars...");
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    // Set the content to appear under the system bars so that the
                    // content doesn't resize when the system bars hide and show.
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    };

}
