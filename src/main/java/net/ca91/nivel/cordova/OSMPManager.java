/*
 * Cordova plugin that routes JavaScript player actions to media player objects kept in a map keyed
 * by integer id. createPlayer allocates the next id on the UI thread, builds an OSMPPlayer
 * attached to the view that holds the WebView and returns the id. Every later per-player action
 * carries that id as its first argument and is forwarded to the matching player through getPlayer.
 * disposePlayer removes one player and onReset disposes all of them, so an id must come from
 * createPlayer and stops working after disposal or a reset.
 */
package net.ca91.nivel.cordova;

import android.os.Build;
import android.util.Log;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

/**
 * This is the plugin interface for OSMP. It creates one or multiple {@link OSMPPlayer} instances
 * for playing media.
 */
public class OSMPManager extends CordovaPlugin {

    private static final String TAG = "OSMPManager";

    /**
     * The next player id to create.
     */
    private int nextPlayerId = 1;

    /**
     * Map of player ids to {@link OSMPPlayer} instances.
     */
    private Map<Integer, OSMPPlayer> players = Collections.synchronizedMap(new HashMap<>());

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

        // Any failure while parsing arguments or looking up a player, such as a missing argument
        // or an unknown id, lands in the catch below. It is logged and sent to the caller as an
        // error, and true is still returned so Cordova does not also report an unknown action.
        // Only an unrecognized action name returns false.
        try {
            if ("isShakaPlayerPreferred".equals(action)) {
                isShakaPlayerPreferred(callbackContext);
                return true;
            }
            if ("createPlayer".equals(action)) {
                createPlayer(callbackContext);
                return true;
            }
            if ("initPlayer".equals(action)) {
                // Arguments are positional; for every per-player action index 0 is the player id,
                // and the rest follow in the order the JavaScript side sends them.
                int playerId = args.getInt(0);
                boolean enableDeviceCapabilityFile = args.getBoolean(1);
                boolean enableCPUAdaptation = args.getBoolean(2);
                getPlayer(playerId).init(enableDeviceCapabilityFile, enableCPUAdaptation, callbackContext);
                return true;
            }
            if ("disposePlayer".equals(action)) {
                disposePlayer(args.getInt(0), callbackContext);
                return true;
            }
            if ("initDrm".equals(action)) {
                int playerId = args.getInt(0);
                String vcasAcsmHost = args.getString(1);
                getPlayer(playerId).initDrm(vcasAcsmHost, callbackContext);
                return true;
            }
            if ("open".equals(action)) {
                int playerId = args.getInt(0);
                String url = args.getString(1);
                boolean live = args.getBoolean(2);
                int videoPerformance = args.getInt(3);
                getPlayer(playerId).open(url, live, videoPerformance, callbackContext);
                return true;
            }
            if ("setAudioLanguage".equals(action)) {
                int playerId = args.getInt(0);
                // A JSON null at index 1 is passed on as a Java null instead of being read with
                // getString.
                String language = !args.isNull(1) ? args.getString(1) : null;
                getPlayer(playerId).setAudioLanguage(language, callbackContext);
                return true;
            }
            if ("setPosition".equals(action)) {
                int playerId = args.getInt(0);
                double position = args.getDouble(1);
                double speed = args.getDouble(2);
                getPlayer(playerId).setPosition(position, speed, callbackContext);
                return true;
            }
            if ("setPreferredAudioLanguage".equals(action)) {
                int playerId = args.getInt(0);
                String language = !args.isNull(1) ? args.getString(1) : null;
                getPlayer(playerId).setPreferredAudioLanguage(language, callbackContext);
                return true;
            }
            if ("setSpeed".equals(action)) {
                int playerId = args.getInt(0);
                double speed = args.getDouble(1);
                getPlayer(playerId).setSpeed(speed, callbackContext);
                return true;
            }
            if ("setSubtitleLanguage".equals(action)) {
                int playerId = args.getInt(0);
                String language = !args.isNull(1) ? args.getString(1) : null;
                getPlayer(playerId).setSubtitleLanguage(language, callbackContext);
                return true;
            }
            if ("stop".equals(action)) {
                getPlayer(args.getInt(0)).stop(callbackContext);
                return true;
            }
            if ("enablePositionEvents".equals(action)) {
                int playerId = args.getInt(0);
                double minIntervalMillis = args.getDouble(1);
                double minChangeSeconds = args.getDouble(2);
                getPlayer(playerId).enablePositionEvents(minIntervalMillis, minChangeSeconds, callbackContext);
                return true;
            }
            if ("disablePositionEvents".equals(action)) {
                getPlayer(args.getInt(0)).disablePositionEvents(callbackContext);
                return true;
            }
            if ("setKeepScreenOn".equals(action)) {
                int playerId = args.getInt(0);
                boolean keepScreenOn = args.getBoolean(1);
                getPlayer(playerId).setKeepScreenOn(keepScreenOn, callbackContext);
                return true;
            }
            return false;

        } catch (Exception e) {
            Log.e(TAG, "execute(): " + e, e);
            callbackContext.error(e.toString());
            return true;
        }
    }

    /**
     * Returns whether Shaka player is preferred.
     * We prefer Shaka Player by default for Android 10 (API 29) and later, except on Amazon Fire TV.
     */
    void isShakaPlayerPreferred(CallbackContext callbackContext) {
        // The check runs on the UI thread and answers with a boolean OK result through
        // sendPluginResult, because callbackContext.success has no boolean overload.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Example: on API 28 the answer is false; on API 30 it is true unless the
                    // fire_tv system feature is present, which forces false.
                    boolean shakaPreferred = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
                    if (cordova.getActivity().getPackageManager().hasSystemFeature("amazon.hardware.fire_tv")) {
                        // Disable Shaka on Amazon Fire TV
                        shakaPreferred = false;
                    }
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, shakaPreferred));
                } catch (RuntimeException e) {
                    Log.e(TAG, "isShakaPlayerPreferred(): " + e, e);
                    callbackContext.error(e.toString());
                }
            }
        });
    }

    void createPlayer(CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The counter is read and advanced only inside this UI-thread runnable. Ids
                    // therefore start at 1 and grow by one per created player. They are not
                    // reused, since neither disposal nor onReset resets the counter.
                    int playerId = nextPlayerId++;
                    // The player gets the activity and the parent of the WebView's view. If that
                    // parent is not a ViewGroup, the cast throws ClassCastException, which the
                    // catch below reports as an error.
                    OSMPPlayer player = new OSMPPlayer(cordova.getActivity(),
                            (ViewGroup) webView.getView().getParent());
                    players.put(playerId, player);
                    callbackContext.success(playerId);
                } catch (RuntimeException e) {
                    Log.e(TAG, "createPlayer(): " + e, e);
                    callbackContext.error(e.toString());
                }
            }
        });
    }

    void disposePlayer(int playerId, CallbackContext callbackContext) {
        // Removing before disposing means a second dispose of the same id finds nothing and
        // throws, which execute turns into an error callback. Unlike createPlayer, this runs on
        // the thread that called execute.
        OSMPPlayer player = players.remove(playerId);
        if (player == null) {
            throw new IllegalArgumentException("Player not found: " + playerId);
        }
        player.dispose();
        callbackContext.success();
    }

    /**
     * Shared lookup for every per-player action. An unknown or already disposed id throws
     * IllegalArgumentException, which reaches the caller as an error through the catch in execute.
     */
    OSMPPlayer getPlayer(int playerId) {
        OSMPPlayer player = players.get(playerId);
        if (player == null) {
            throw new IllegalArgumentException("Player not found: " + playerId);
        }
        return player;
    }

    @Override
    public void onReset() {
        // Iterating a view of a synchronizedMap requires holding the map's own lock, so no other
        // thread can add or remove players while each one is disposed and the map cleared.
        synchronized (players) {
            for (OSMPPlayer player : players.values()) {
                Log.w(TAG, "onReset(): Disposing player...");
                player.dispose();
            }
            players.clear();
        }
        // The map is emptied before the base reset runs; nextPlayerId keeps its value.
        super.onReset();
    }

}
