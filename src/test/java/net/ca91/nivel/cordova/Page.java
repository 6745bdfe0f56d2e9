package net.ca91.nivel.cordova;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.ca91.quixtv.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;

/**
 * Plays the web page's part: launches the app as Android does and calls its plugins, as
 * cordova.exec would, through the app's PluginManager.
 */
public class Page {

    public final MainActivity activity;
    public final CordovaWebView webView;

    public Page() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Cordova gives its WebView the id 100.
        webView = ((CordovaWebViewEngine.EngineView) activity.findViewById(100)).getCordovaWebView();
    }

    public CordovaPlugin plugin(String service) {
        return webView.getPluginManager().getPlugin(service);
    }

    /** Calls action with the given JSON arguments, then runs the main looper's due work. */
    public Call exec(String service, String action, Object... args) throws JSONException {
        Call call = new Call(webView);
        call.returned = plugin(service).execute(action, new JSONArray(Arrays.asList(args)), call);
        idle();
        return call;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The callback of one call: records each PluginResult that comes back. */
    public static class Call extends CallbackContext {

        private static int nextId = 1;

        public final List<PluginResult> results = new ArrayList<>();
        public boolean returned;

        Call(CordovaWebView webView) {
            super("Page" + nextId++, webView);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            results.add(pluginResult);
        }

        public PluginResult last() {
            return results.get(results.size() - 1);
        }

        /** The only result, which must be OK; its message as JSON text. */
        public String ok() {
            return only(PluginResult.Status.OK);
        }

        /** The only result, which must be an error; its message as JSON text. */
        public String error() {
            return only(PluginResult.Status.ERROR);
        }

        private String only(PluginResult.Status status) {
            if (results.size() != 1 || results.get(0).getStatus() != status.ordinal()) {
                throw new AssertionError("Expected one " + status + " result, got " + describe());
            }
            return results.get(0).getMessage();
        }

        public String describe() {
            StringBuilder s = new StringBuilder();
            for (PluginResult r : results) {
                s.append(PluginResult.StatusMessages[r.getStatus()]).append(' ')
                        .append(r.getMessage()).append("; ");
            }
            return s.toString();
        }
    }
}
