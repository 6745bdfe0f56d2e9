/*
 * Wraps a native media player behind a Cordova plugin. Each public method posts a Runnable to one
 * Handler, so player calls, flag checks and callback replies run one after another on that
 * handler's thread. init builds the player, installs a capability file, loads the license and
 * attaches a SurfaceView; the player counts as initialized only once that surface first exists.
 * open and the audio, subtitle, speed and position methods then require initialized and not
 * disposed. Player events and periodic position reports become JSON objects sent over the callback
 * given to init, which stays open until dispose sends a final disposed event.
 */
package net.ca91.nivel.cordova;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import com.visualon.OSMPPlayer.VOCommonPlayer;
import com.visualon.OSMPPlayer.VOCommonPlayerAssetSelection;
import com.visualon.OSMPPlayer.VOCommonPlayerListener;
import com.visualon.OSMPPlayer.VOOSMPInitParam;
import com.visualon.OSMPPlayer.VOOSMPOpenParam;
import com.visualon.OSMPPlayer.VOOSMPType;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_DECODER_TYPE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_MODULE_TYPE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_OUTPUT_CONTROL_TYPE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_PLAYER_ENGINE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FLAG;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FORMAT;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_STATUS;
import com.visualon.OSMPPlayer.VOOSMPVerificationInfo;
import com.visualon.OSMPPlayerImpl.VOCommonPlayerImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class OSMPPlayer {

  private static final String TAG = "OSMPPlayer";
  /**
   * What-code of the Handler message that drives the repeating position report. It is sent by
   * enablePositionEvents and resumePositionUpdates and re-posted by handleMessage.
   */
  private static final int POSITION_UPDATE = 1;

  /**
   * Library and entry-point names handed to setDRMLibrary in initDrm. They stay null unless both
   * native libraries in the static block loaded.
   */
  private static String drmLibName;
  private static String drmApiName;
  /**
   * Failure from the static block, stored instead of thrown so that loading the class still
   * succeeds. initDrm rethrows it, so only DRM setup is affected.
   */
  private static RuntimeException loadDrmLibraryException;

  /**
   * Process-wide, one-shot state for installFiles. The first call copies the file and records any
   * failure, and every later call rethrows that same recorded failure.
   */
  private static boolean installFilesInvoked;
  private static RuntimeException installFilesException;

  static {
    // loadLibrary wraps only Exception, so a link Error reaches the Throwable branch below and is
    // wrapped there. If the first load fails, the second is not tried and both names stay null.
    try {
      loadLibrary("voFrameBufferAPI");
      loadLibrary("ViewRightVideoMarkClient");
      drmLibName = "voDRM_Verimatrix_AES128_S43";
      drmApiName = "voGetVerimatrixDRMAPI";
    } catch (RuntimeException e) {
      loadDrmLibraryException = e;
    } catch (Throwable e) {
      loadDrmLibraryException = new RuntimeException("Loading DRM library failed: " + e, e);
    }
  }

  /**
   * Lifecycle flags. initInvoked blocks a second init, initialized is set when the surface first
   * appears, and initDrmInvoked blocks a second initDrm. drmInitialized is set by the DRM
   * provision event, and disposed stops every later guarded call.
   */
  private boolean initInvoked = false;
  private boolean initialized = false;
  private boolean initDrmInvoked = false;
  private boolean drmInitialized = false;
  private boolean disposed = false;
  /**
   * Copied from open. When true, positions exchanged with JavaScript are shifted by the player's
   * UTC offset.
   */
  private boolean absolutePositioning;
  /**
   * Report period in milliseconds; -1 means reports are off. Both handleMessage and
   * resumePositionUpdates check this value before scheduling.
   */
  private long positionUpdateInterval = -1;
  /**
   * Tolerance around the extrapolated position inside which sendPositionUpdate skips a report.
   */
  private long positionUpdateDrift;
  /**
   * Snapshot of the last report actually sent: its time, raw position, speed and raw bounds, used
   * to extrapolate and suppress repeats. The speed starts as NaN, so the first comparison with
   * speed fails and the first report is always sent.
   */
  private long positionUpdateSend;
  private long positionUpdatePosition;
  private double positionUpdateSpeed = Double.NaN;
  private long positionUpdateMinPosition;
  private long positionUpdateMaxPosition;
  /**
   * Video index last handled by the program-changed event. It starts at -1, the same value that
   * handler treats as no video.
   */
  private int lastVideoPropertyIndex = -1;
  /**
   * Playback speed last applied successfully by setSpeedImpl; 0 until such a call succeeds.
   */
  private double speed;
  /**
   * Data directory set by initPlayer and given to the player as the DRM file path in initDrm.
   */
  private File drmFilePath;

  private Context context;
  private ViewGroup parentView;
  private VOCommonPlayer player;
  private SurfaceView view;
  private FrameLayout frame;
  /**
   * The callback given to init. Every event goes through it with keep-callback set, and dispose
   * clears it after the final event.
   */
  private CallbackContext eventCallbackContext;

  /**
   * Read during initPlayer and reported in the initialized event.
   */
  private String osmpPlayerSdkVersion;

  /**
   * Built with the no-argument constructor, so it runs on the looper of the thread that created
   * this object. Every public method posts here, which runs their bodies one at a time in posting
   * order.
   */
  private final Handler handler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {

        case POSITION_UPDATE:
          // Each delivery sends one report and schedules the next. The chain ends once the
          // interval is set back to -1 or the message is removed.
          if (positionUpdateInterval != -1) {
            sendPositionUpdate();
            sendEmptyMessageDelayed(POSITION_UPDATE, positionUpdateInterval);
          }
          break;

        default:
          super.handleMessage(msg);
          break;
      }
    }
  };

  /**
   * Translates player callbacks into JSON events for JavaScript. Stream, output and DRM failures
   * all become streamFailed events carrying an error code and a message. Event ids not listed
   * below are ignored, and every id returns ERR_NONE.
   */
  private final VOCommonPlayerListener playerListener = new VOCommonPlayerListener() {

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE onVOEvent(VO_OSMP_CB_EVENT_ID id, int param1, int param2,
        Object obj) {

      VOCommonPlayerAssetSelection.VOOSMPAssetProperty p;

      switch (id) {

        case VO_OSMP_CB_LICENSE_FAIL:
          sendStreamFailedEvent("playerLicenseError", "Player license check failed");
          break;

        case VO_OSMP_SRC_CB_OPEN_FINISHED:
          // param1 carries the open result. Any value other than ERR_NONE is reported with both
          // its enum name and its hex form.
          if (param1 == VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE.getValue()) {
            try {
              JSONObject event = new JSONObject();
              event.put("type", "opened");
              event.put("liveStreaming", player.isLiveStreaming());
              sendEvent(event);
            } catch (JSONException e) {
              throw new Error(e);
            }
          } else {
            sendStreamFailedEvent(
                "unknownError",
                "Opening stream failed: " +
                    VOOSMPType.VO_OSMP_RETURN_CODE.valueOf(param1) +
                    " (0x" + Integer.toHexString(param1) + ")");
          }
          break;

        case VO_OSMP_CB_CODEC_NOT_SUPPORT: {

          // param1 selects the track kind: 0 is reported as audio and 1 as video. Any other value
          // becomes an unknownError stream failure.
          switch (param1) {

            case 0:
              sendEvent("audioCodecNotSupported");
              break;

            case 1:
              sendEvent("videoCodecNotSupported");
              break;

            default:
              sendStreamFailedEvent(
                  "unknownError", "Unexpected param1 for VO_OSMP_CB_CODEC_NOT_SUPPORT: " + param1);
              break;
          }

          break;
        }

        // Reports video start, then scans every property of every video track for a bitrate key.
        // It emits the largest value found, or 0 when no track has one.
        case VO_OSMP_CB_VIDEO_RENDER_START: {
          sendEvent("videoStarted");
          int videoCount = player.getVideoCount();
          double maxBitrate = 0;
          for (int i = 0; i < videoCount; i++) {
            p = player.getVideoProperty(i);
            int propertyCount = p.getPropertyCount();
            for (int k = 0; k < propertyCount; k++) {
              if (!"bitrate".equals(p.getKey(k))) {
                continue;
              }
              String bitrateString = (String) p.getValue(k);
              // Removes every run of non-digits before parsing, so a value such as "800 000"
              // becomes 800000. A value with no digits leaves an empty string, and parseDouble
              // then throws.
              bitrateString = bitrateString.replaceAll("\\D+", "");
              double bitrate = Double.parseDouble(bitrateString);
              if (bitrate > maxBitrate) {
                maxBitrate = bitrate;
              }
            }
          }
          try {
            JSONObject event = new JSONObject();
            event.put("type", "maxBitrate");
            event.put("maxBitrate", maxBitrate);
            sendEvent(event);
          } catch (JSONException e) {
            throw new Error(e);
          }
          break;
        }

        case VO_OSMP_CB_AUDIO_RENDER_START:
          sendEvent("audioStarted");
          break;

        case VO_OSMP_CB_PLAY_COMPLETE:
          sendEvent("finished");
          break;

        case VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO:
          // Only the live-seekable info code produces an event; all other adaptive-streaming info
          // codes are dropped.
          if (param1 ==
              VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT.VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_LIVESEEKABLE.getValue()) {
            sendEvent("liveseekable");
          }
          break;

        case VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR:

          // A download failure gets its own error code. Every other adaptive-streaming error is
          // reported under unknownError with its enum name and hex value.
          if (param1 ==
              VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT.VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_DOWNLOADFAIL.getValue()) {
            sendStreamFailedEvent("downloadError", "Stream download failed");
          } else {
            VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT errorCode =
                VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT.valueOf(param1);
            sendStreamFailedEvent(
                "unknownError",
                "Adaptive streaming error: " + errorCode + " (0x" + Integer.toHexString(param1) +
                    ")");
          }

          break;

        case VO_OSMP_SRC_CB_PROGRAM_CHANGED:
          // Only a change in the playing video index produces an event, checked against
          // lastVideoPropertyIndex. An index of -1 updates the stored value but sends nothing.
          // Otherwise the first bitrate property of that track, reduced to digits, is sent; a
          // track without a bitrate key sends nothing.
          int index = player.getPlayingAsset().getVideoIndex();
          if (index == lastVideoPropertyIndex) {
            break;
          }
          lastVideoPropertyIndex = index;
          if (index != -1) {
            p = player.getVideoProperty(index);
            int bitrateIndex = -1;
            int propertyCount = p.getPropertyCount();
            for (int i = 0; i < propertyCount; i++) {
              if ("bitrate".equals(p.getKey(i))) {
                bitrateIndex = i;
                break;
              }
            }
            if (bitrateIndex != -1) {
              String bitrateString = (String) p.getValue(bitrateIndex);
              bitrateString = bitrateString.replaceAll("\\D+", "");
              double bitrate = Double.parseDouble(bitrateString);
              try {
                JSONObject event = new JSONObject();
                event.put("type", "bitrate");
                event.put("bitrate", bitrate);
                sendEvent(event);
              } catch (JSONException e) {
                throw new Error(e);
              }
            }
          }
          break;

        case VO_OSMP_CB_OUTPUT_CONTROL_BLOCK_OUTPUT:
          VO_OSMP_OUTPUT_CONTROL_TYPE type =
              VO_OSMP_OUTPUT_CONTROL_TYPE.VO_OSMP_OUTPUT_CONTROL_TYPE_ANTI_MIRRORING;
          // param1 is a bit mask. If the anti-mirroring bit is set, the mirroring error is
          // reported; otherwise the whole mask is shown in hex. Both cases end as streamFailed.
          if ((param1 & type.getValue()) != 0) {
            sendStreamFailedEvent(
                "outputControlScreenMirroringBlocked",
                "Video output blocked: screen mirroring detected");
          } else {
            sendStreamFailedEvent(
                "outputControlOutputBlocked",
                "Video output blocked: 0x" + Integer.toHexString(param1));
          }
          break;

        case VO_OSMP_SRC_CB_DRM_PROVISION_FINISH:
          // This is the only place drmInitialized becomes true.
          drmInitialized = true;
          sendEvent("drmInitialized");
          break;

        case VO_OSMP_SRC_CB_DRM_FAIL:
          // Listed DRM failure codes map to specific error names. Any other code is passed on as
          // unknownDrmError with its number in the message.
          switch (param1) {

            case 1:
              sendStreamFailedEvent("drmNoConnectError", "DRM Error: Could not connect");
              break;

            case 6:
              sendStreamFailedEvent("drmInvalidReplyError", "DRM Error: Invalid reply");
              break;

            case 13:
              sendStreamFailedEvent("drmBadReadStoreError", "DRM Error: Unable to read store file");
              break;

            case 14:
              sendStreamFailedEvent(
                  "drmBadStoreIntegrityError", "DRM Error: Invalid store file integrity");
              break;

            case 26:
              sendStreamFailedEvent("drmBadArgumentsError", "DRM Error: Invalid arguments");
              break;

            case 35:
              sendStreamFailedEvent("drmSecurityError", "DRM Error: Security Error");
              break;

            case 42:
              sendStreamFailedEvent("drmNoKeysAvailableError", "DRM Error: No keys available");
              break;

            case 48:
              sendStreamFailedEvent("drmAssetPolicySecurityError", "DRM Error: Insecure device");
              break;

            default:
              sendStreamFailedEvent("unknownDrmError", "DRM Error: " + param1);
          }
          break;
      }
      return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    // Synchronous events are acknowledged without any action.
    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE onVOSyncEvent(
        VO_OSMP_CB_SYNC_EVENT_ID id, int param1, int param2, Object obj) {
      return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }
  };

  /**
   * Only stores the context and the parent view that will receive the player frame; nothing is
   * created until init runs.
   */
  OSMPPlayer(Context context, ViewGroup parentView) {
    this.context = context;
    this.parentView = parentView;
  }

  /**
   * Starts the one-time setup. The callback given here becomes the event channel. It gets no
   * success reply from init: success arrives later as the initialized event once the surface
   * exists, while setup failures arrive as an error on it.
   */
  void init(
      final boolean enableDeviceCapabilityFile,
      final boolean enableCPUAdaptation,
      final CallbackContext callbackContext) {
    handler.post(
        new Runnable() {
          @Override
          public void run() {
            try {
              // initInvoked is set before setup runs, so a failed init cannot be retried on the
              // same instance.
              if (initInvoked || disposed) {
                throw new IllegalStateException();
              }
              initInvoked = true;
              eventCallbackContext = callbackContext;
              initPlayer(enableDeviceCapabilityFile, enableCPUAdaptation, callbackContext);
            } catch (Exception e) {
              Log.e(TAG, "init(): " + e, e);
              callbackContext.error(e.toString());
            }
          }
        });
  }

  /**
   * Runs after every Runnable posted before it. removeCallbacksAndMessages(null) then drops
   * anything queued behind it, including pending position reports, so those calls never reply. The
   * player is stopped, closed and destroyed in that order, and the frame is removed from the
   * parent view.
   */
  void dispose() {
    handler.post(
        new Runnable() {
          @Override
          public void run() {
            disposed = true;
            handler.removeCallbacksAndMessages(null);
            if (player != null) {
              player.stop();
              player.close();
              player.destroy();
              player = null;
            }
            if (frame != null) {
              parentView.removeView(frame);
              frame = null;
            }
            // The disposed event is sent without keep-callback, so it is the last result on the
            // event channel.
            if (eventCallbackContext != null) {
              sendDisposedEvent();
              eventCallbackContext = null;
            }
          }
        });
  }

  /**
   * Needs a finished init and may run only once. initDrmInvoked is set before any step, so a
   * failure cannot be retried. The DRM path, the DRM library and the verification info are set in
   * that order, and any result other than ERR_NONE is thrown and reported by the catch. Success
   * here only means the settings were accepted; readiness arrives later as the drmInitialized
   * event.
   */
  void initDrm(final String vcasAcsmHost, final CallbackContext callbackContext) {
    handler.post(
        new Runnable() {
          @Override
          public void run() {
            try {
              if (!initialized || initDrmInvoked || disposed) {
                throw new IllegalStateException();
              }
              initDrmInvoked = true;

              // Native library failures from the static block surface here rather than when the
              // class loads.
              if (loadDrmLibraryException != null) {
                throw loadDrmLibraryException;
              }

              Log.v(TAG, "Initializing DRM...");
              VO_OSMP_RETURN_CODE result = player.setDRMFilePath(drmFilePath.toString());
              if (result != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
                throw new RuntimeException("player.setDRMFilePath(): " + result);
              }

              result = player.setDRMLibrary(drmLibName, drmApiName);
              if (result != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
                throw new RuntimeException("player.setDRMLibrary(): " + result);
              }

              VOOSMPVerificationInfo verificationInfo = new VOOSMPVerificationInfo();

              result = verificationInfo.setVerificationString(vcasAcsmHost);
              if (result != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
                throw new RuntimeException("verificationInfo.setVerificationString(): " + result);
              }

              // Status is read before and after the call so the error message shows any state
              // change the failed call caused.
              VO_OSMP_STATUS status = player.getPlayerStatus();
              result = player.setDRMVerificationInfo(verificationInfo);
              if (result != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
                VO_OSMP_STATUS status2 = player.getPlayerStatus();
                throw new RuntimeException(
                    "player.setDRMVerificationInfo(): " +
                        result +
                        " (playerStatus before: " +
                        status +
                        ", playerStatus after: " +
                        status2 +
                        ")");
              }

              callbackContext.success();

            } catch (Exception e) {
              Log.e(TAG, "initDrm(): " + e, e);
              callbackContext.error(e.toString());
            }
          }
        });
  }

  /**
   * Opens asynchronously: success means the request was accepted, and the opened or streamFailed
   * event follows from the listener. absolutePositioning is stored before any player call, so
   * later position math uses the new value even if a step fails.
   */
  void open(
      final String url,
      final boolean absolutePositioning,
      final int initialBitrate,
      final CallbackContext callbackContext) {
    handler.post(
        new Runnable() {
          @Override
          public void run() {
            try {
              if (!initialized || disposed) {
                throw new IllegalStateException();
              }

              Log.v(TAG, "Opening " + url + "...");
              OSMPPlayer.this.absolutePositioning = absolutePositioning;

              VO_OSMP_RETURN_CODE bitrateResult = player.setInitialBitrate(initialBitrate);
              if (bitrateResult != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
                Log.e(TAG, "player.setInitialBitrate(): " + bitrateResult);
                callbackContext.error("player.setInitialBitrate(): " + bitrateResult);
                return;
              }

              VO_OSMP_SRC_FLAG flag = VO_OSMP_SRC_FLAG.VO_OSMP_FLAG_SRC_OPEN_ASYNC;

              VOOSMPOpenParam openParam = new VOOSMPOpenParam();

              VO_OSMP_SRC_FORMAT srcFormat = VO_OSMP_SRC_FORMAT.VO_OSMP_SRC_AUTO_DETECT;

              // The decoder type is a bit mask, so OR-ing the two flags asks for MediaCodec
              // decoding of both video and audio.
              VO_OSMP_RETURN_CODE decoderTypeResult =
                  openParam.setDecoderType(
                      VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_MEDIACODEC.getValue() |
                      VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_AUDIO_MEDIACODEC.getValue());

              if (decoderTypeResult != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
                Log.e(TAG, "openParam.setDecoderType(): " + decoderTypeResult);
                callbackContext.error("openParam.setDecoderType(): " + decoderTypeResult);
                return;
              }

              VO_OSMP_RETURN_CODE openResult = player.open(url, flag, srcFormat, openParam);
              if (openResult != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
                Log.e(TAG, "player.open(): " + openResult);
                callbackContext.error("player.open(): " + openResult);
                return;
              }

              callbackContext.success();
            } catch (Exception e) {
              Log.e(TAG, "open(): " + e, e);
              callbackContext.error(e.toString());
            }
          }
        });
  }

  /**
   * Picks the first audio track whose language property starts with the requested code plus a
   * dash. For example, "en" gives "en-", which matches "en-GB" but not "en" alone or "eng". If no
   * track matches, nothing changes and the call still succeeds; otherwise the index is selected
   * and then committed.
   */
  void setAudioLanguage(final String language, final CallbackContext callbackContext) {
    handler.post(
        new Runnable() {
          @Override
          public void run() {
            try {

              if (!initialized || disposed) {
                throw new IllegalStateException();
              }

              String languagePrefix = language + "-";

              int index = -1;
              int count = player.getAudioCount();

              // The label lets the inner loop end both loops at the first match.
              loop:
              for (int i = 0; i < count; i++) {
                VOCommonPlayerAssetSelection.VOOSMPAssetProperty p =
                    player.getAudioProperty(i);
                int propertyCount = p.getPropertyCount();
                for (int j = 0; j < propertyCount; j++) {
                  String key = p.getKey(j);
                  if (!key.equals("language")) {
                    continue;
                  }
                  String value = (String) p.getValue(j);
                  if (!value.startsWith(languagePrefix)) {
                    continue;
                  }
                  index = i;
                  break loop;
                }
              }

              if (index != -1) {
                Log.v(TAG, "Selecting audio " + language + " [" + index + "]...");
                VO_OSMP_RETURN_CODE selectResult = player.selectAudio(index);
                if (selectResult != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
                  Log.e(TAG, "player.selectAudio(): " + selectResult);
                  callbackContext.error("player.selectAudio(): " + selectResult);
                  return;
                }
                VO_OSMP_RETURN_CODE commitResult = player.commitSelection();
                if (commitResult != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
                  Log.e(TAG, "player.commitSelectionResult(): " + commitResult);
                  callbackContext.error("player.commitSelectionResult(): " + commitResult);
                  return;
                }
              } else {
                Log.v(TAG, "Audio language not found: " + language);
              }

              callbackContext.success();

            } catch (Exception e) {
              Log.e(TAG, "setAudioLanguage(): " + e, e);
              callbackContext.error(e.toString());
            }
          }
        });
  }

  /**
   * Seeks and applies a speed. When the requested speed differs from the stored one, the player is
   * paused first, which sets the stored speed to 0; the seek runs next, and the requested speed is
   * applied after it. Example: stored 1 and requested 2 pauses, seeks, then starts I-frame
   * playback at 2. Stored 1 and requested 0 only pauses, because the second check then compares 0
   * with 0.
   */
  void setPosition(final double position, final double speed, final CallbackContext callbackContext) {
    handler.post(
        new Runnable() {
          @Override
          public void run() {
            try {

              if (!initialized || disposed) {
                throw new IllegalStateException();
              }

              if (OSMPPlayer.this.speed != speed) {
                if (!setSpeedImpl(0, callbackContext)) {
                  return;
                }
              }

              // The cast truncates any fractional part.
              long pos = (long) position;

              // With absolute positioning, the caller's value is on the UTC scale, and subtracting
              // the current UTC-minus-player offset maps it back. Example: UTC position 50000 and
              // player position 2000 give an offset of 48000, so a request for 49000 seeks to
              // 1000.
              if (absolutePositioning) {
                pos -= (player.getUTCPosition() - player.getPosition());
              }

              Log.v(TAG, "Setting position to " + pos + "...");
              VOOSMPType.VO_OSMP_STATUS status = player.getPlayerStatus();
              long result = player.setPosition(pos);
              // setPosition signals failure by returning -1 rather than a return code.
              if (result == -1) {
                VOOSMPType.VO_OSMP_STATUS status2 = player.getPlayerStatus();
                Log.e(
                    TAG,
                    "player.setPosition(): " +
                        result +
                        " (playerStatus before: " +
                        status +
                        ", playerStatus after: " +
                        status2 +
                        ")");
                callbackContext.error(
                    "player.setPosition(): " +
                        result +
                        " (playerStatus before: " +
                        status +
                        ", playerStatus after: " +
                        status2 +
                        ")");
                return;
              }

              if (OSMPPlayer.this.speed != speed) {
                if (!setSpeedImpl(speed, callbackContext)) {
                  return;
                }
              }

              callbackContext.success();

            } catch (Exception e) {
              Log.e(TAG, "setPosition(): " + e, e);
              callbackContext.error(e.toString());
            }
          }
        });
  }

  /**
   * Passes a one-element preference list to the player. Unlike setAudioLanguage, it does not
   * search the current tracks.
   */
  void setPreferredAudioLanguage(final String language, final CallbackContext callbackContext) {
    handler.post(
        new Runnable() {
          @Override
          public void run() {
            try {

              if (!initialized || disposed) {
                throw new IllegalStateException();
              }

              Log.v(TAG, "Selecting preferred audio language: " + language + "...");

              VOOSMPType.VO_OSMP_RETURN_CODE result =
                  player.setPreferredAudioLanguage(new String[] {language});
              if (result != VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
                Log.e(TAG, "player.setPreferredAudioLanguage(): " + result);
                callbackContext.error("player.setPreferredAudioLanguage(): " + result);
                return;
              }

              callbackContext.success();

            } catch (Exception e) {
              Log.e(TAG, "setPreferredAudioLanguage(): " + e, e);
              callbackContext.error(e.toString());
            }
          }
        });
  }

  /**
   * Guard around setSpeedImpl, which reports its own errors; only success is acknowledged here.
   */
  void setSpeed(final double speed, final CallbackContext callbackContext) {
    handler.post(
        new Runnable() {
          @Override
          public void run() {
            try {

              if (!initialized || disposed) {
                throw new IllegalStateException();
              }

              if (!setSpeedImpl(speed, callbackContext)) {
                return;
              }

              callbackContext.success();

            } catch (Exception e) {
              Log.e(TAG, "setSpeed(): " + e, e);
              callbackContext.error(e.toString());
            }
          }
        });
  }

  /**
   * Stops and closes the current stream but keeps the player for another open. ERR_STATUS from
   * either call is logged and tolerated, so stopping a player with nothing playing still succeeds.
   * Any other failure ends the call with an error, and a failed stop skips close.
   */
  void stop(final CallbackContext callbackContext) {
    handler.post(
        new Runnable() {
          @Override
          public void run() {
            try {

              if (!initialized || disposed) {
                throw new IllegalStateException();
              }

              Log.v(TAG, "Stopping...");

              VO_OSMP_RETURN_CODE result = player.stop();
              if (result != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
                if (result != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS) {
                  Log.e(TAG, "player.stop(): " + result);
                  callbackContext.error("player.stop(): " + result);
                  return;
                }
                Log.w(TAG, "Ignoring VO_OSMP_ERR_STATUS error for player.stop()");
              }

              result = player.close();
              if (result != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
                if (result != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS) {
                  Log.e(TAG, "player.close(): " + result);
                  callbackContext.error("player.close(): " + result);
                  return;
                }
                Log.w(TAG, "Ignoring VO_OSMP_ERR_STATUS error for player.close()");
              }

              Log.v(TAG, "Stopped");

              callbackContext.success();

            } catch (Exception e) {
              Log.e(TAG, "stop(): " + e, e);
              callbackContext.error(e.toString());
            }
          }
        });
  }

  /**
   * Stores the period and drift with fractions truncated, cancels any pending report and sends one
   * at once; handleMessage then repeats it every interval. Removing pending messages first keeps a
   * single chain alive across repeated calls. This method does not check initialized.
   */
  void enablePositionEvents(
      final double interval, final double drift, final CallbackContext callbackContext) {
    handler.post(
        new Runnable() {
          @Override
          public void run() {
            try {
              positionUpdateInterval = (long) interval;
              positionUpdateDrift = (long) drift;
              handler.removeMessages(POSITION_UPDATE);
              handler.sendEmptyMessage(POSITION_UPDATE);
              callbackContext.success();
            } catch (RuntimeException e) {
              Log.e(TAG, "enablePositionEvents(): " + e, e);
              callbackContext.error(e.toString());
            }
          }
        });
  }

  /**
   * Setting the interval to -1 also stops a report that is already being handled from scheduling
   * the next one.
   */
  void disablePositionEvents(final CallbackContext callbackContext) {
    handler.post(
        new Runnable() {
          @Override
          public void run() {
            try {
              positionUpdateInterval = -1;
              handler.removeMessages(POSITION_UPDATE);
              callbackContext.success();
            } catch (RuntimeException e) {
              Log.e(TAG, "disablePositionEvents(): " + e, e);
              callbackContext.error(e.toString());
            }
          }
        });
  }

  /**
   * This method does not check initialized. Before initView has built the view it is null, and the
   * resulting exception is reported through the callback.
   */
  void setKeepScreenOn(final boolean keepScreenOn, final CallbackContext callbackContext) {
    handler.post(
        new Runnable() {
          @Override
          public void run() {
            try {
              view.setKeepScreenOn(keepScreenOn);
              callbackContext.success();
            } catch (RuntimeException e) {
              Log.e(TAG, "setKeepScreenOn(): " + e, e);
              callbackContext.error(e.toString());
            }
          }
        });
  }

  /**
   * A null language turns subtitles off. Otherwise the first subtitle track whose language starts
   * with the code plus a dash is selected and enabled. If none matches, subtitles are turned off
   * instead of failing. Unlike the audio path, no commitSelection follows the select.
   */
  void setSubtitleLanguage(final String language, final CallbackContext callbackContext) {
    handler.post(
        new Runnable() {
          @Override
          public void run() {
            try {

              if (!initialized || disposed) {
                throw new IllegalStateException();
              }

              boolean enable = language != null;

              if (enable) {

                String languagePrefix = language + "-";

                int index = -1;
                int count = player.getSubtitleCount();

                loop:
                for (int i = 0; i < count; i++) {
                  VOCommonPlayerAssetSelection.VOOSMPAssetProperty p =
                      player.getSubtitleProperty(i);
                  int propertyCount = p.getPropertyCount();
                  for (int j = 0; j < propertyCount; j++) {
                    String key = p.getKey(j);
                    if (!key.equals("language")) {
                      continue;
                    }
                    String value = (String) p.getValue(j);
                    if (!value.startsWith(languagePrefix)) {
                      continue;
                    }
                    index = i;
                    break loop;
                  }
                }

                if (index != -1) {
                  Log.v(TAG, "Selecting subtitle " + language + " [" + index + "]...");
                  VO_OSMP_RETURN_CODE selectResult = player.selectSubtitle(index);
                  if (selectResult != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
                    Log.e(TAG, "player.selectSubtitle(): " + selectResult);
                    callbackContext.error("player.selectSubtitle(): " + selectResult);
                    return;
                  }
                } else {
                  enable = false;
                }
              }

              Log.v(TAG, (enable ? "Enabling" : "Disabling") + " subtitles...");

              VO_OSMP_RETURN_CODE result = player.enableSubtitle(enable);
              if (result != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
                Log.e(TAG, "player.enableSubtitle(): " + result);
                callbackContext.error("player.enableSubtitle(): " + result);
                return;
              }

              callbackContext.success();

            } catch (Exception e) {
              Log.e(TAG, "setSubtitleLanguage(): " + e, e);
              callbackContext.error(e.toString());
            }
          }
        });
  }

  /**
   * Builds and configures the player in a fixed order, ending with initView. A failing player call
   * reports an error on the callback and returns early, leaving initialized false; thrown
   * exceptions reach init's catch. installFiles must run first, because the capability check below
   * expects the copied cap.xml in the data directory.
   */
  private void initPlayer(
      boolean enableDeviceCapabilityFile,
      boolean enableCPUAdaptation,
      CallbackContext callbackContext) throws Exception {

    Log.v(TAG, "Preparing VOCommonPlayer...");

    installFiles(context);

    String packageName = context.getPackageName();
    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
    ApplicationInfo applicationInfo = packageInfo.applicationInfo;
    // The library path handed to the player is the app's native library directory; setup stops if
    // it is missing.
    File libraryPath = new File(applicationInfo.nativeLibraryDir);

    if (!libraryPath.isDirectory()) {
      throw new RuntimeException("OSMP library directory not found: " + libraryPath);
    }

    File deviceCapabilityFilePath = null;
    if (enableDeviceCapabilityFile) {
      deviceCapabilityFilePath = new File(applicationInfo.dataDir, "cap.xml");
      if (!deviceCapabilityFilePath.isFile()) {
        throw new RuntimeException(
            "OSMP device capability file not found: " + deviceCapabilityFilePath);
      }
    }

    // The data directory must already exist; it is kept for initDrm.
    drmFilePath = new File(applicationInfo.dataDir);
    if (!drmFilePath.isDirectory()) {
      throw new RuntimeException("DRM directory not found: " + drmFilePath);
    }

    VO_OSMP_RETURN_CODE result;

    // From here on player is non-null, so dispose tears it down even if setup stops early.
    player = new VOCommonPlayerImpl();

    result = player.setOnEventListener(playerListener);
    if (result != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
      Log.e(TAG, "player.setOnEventListener(): " + result);
      callbackContext.error("player.setOnEventListener(): " + result);
      return;
    }

    Log.v(TAG, "Initializing VOCommonPlayer...");

    VO_OSMP_PLAYER_ENGINE engine = VO_OSMP_PLAYER_ENGINE.VO_OSMP_VOME2_PLAYER;
    VOOSMPInitParam initParam = new VOOSMPInitParam();

    result = initParam.setContext(context);
    if (result != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
      Log.e(TAG, "initParam.setContext(): " + result);
      callbackContext.error("initParam.setContext(): " + result);
      return;
    }

    // The path is passed with a trailing separator appended.
    result = initParam.setLibraryPath(libraryPath.toString() + File.separator);
    if (result != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
      Log.e(TAG, "initParam.setLibraryPath(): " + result);
      callbackContext.error("initParam.setLibraryPath(): " + result);
      return;
    }

    result = player.init(engine, initParam);
    if (result != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
      Log.e(TAG, "player.init(): " + result);
      callbackContext.error("player.init(): " + result);
      return;
    }

    result = player.enableLiveStreamingDVRPosition(false);
    if (result != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
      Log.e(TAG, "player.enableLiveStreamingDVRPosition(): " + result);
      callbackContext.error("player.enableLiveStreamingDVRPosition(): " + result);
      return;
    }

    if (deviceCapabilityFilePath != null) {

      result = player.setDeviceCapabilityByFile(deviceCapabilityFilePath.toString());

      if (result != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
        Log.e(TAG, "player.setDeviceCapabilityByFile(): " + result);
        // ERR_STATUS from the capability file is only logged as a warning; any other code aborts
        // setup.
        if (result != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS) {
          callbackContext.error("player.setDeviceCapabilityByFile(): " + result);
          return;
        }
        Log.w(TAG, "Ignoring VO_OSMP_ERR_STATUS error for player.setDeviceCapabilityByFile()");
      }
    }

    result = player.enableHTTPGzipRequest(true);
    if (result != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
      Log.e(TAG, "player.enableHTTPGzipRequestResult(): " + result);
      callbackContext.error("player.enableHTTPGzipRequestResult(): " + result);
      return;
    }

    result = player.enableCPUAdaptation(enableCPUAdaptation);
    if (result != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
      Log.e(TAG, "player.enableCPUAdaptation(): " + result);
      callbackContext.error("player.enableCPUAdaptation(): " + result);
      return;
    }

    byte[] licenseContent;
    // The license is read whole from the app assets. A missing asset throws from readFile and is
    // reported by init's catch.
    licenseContent = readFile(context, "www/voVidDec.dat");

    result = player.setLicenseContent(licenseContent);
    if (result != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
      Log.e(TAG, "player.setLicenseContentResult(): " + result);
      callbackContext.error("player.setLicenseContentResult(): " + result);
      return;
    }

    // A null SDK version aborts setup before any view is created.
    osmpPlayerSdkVersion = player.getVersion(VO_OSMP_MODULE_TYPE.VO_OSMP_MODULE_TYPE_SDK);
    if (osmpPlayerSdkVersion == null) {
      Log.e(TAG, "player.getVersion(): null");
      callbackContext.error("player.getVersion(): null");
      return;
    }

    initView(callbackContext);
  }

  /**
   * Creates the surface and a frame to hold it, and inserts the frame as the first child of the
   * parent view. The first surfaceCreated attaches the view to the player and marks it
   * initialized. Later calls resume playback on the new surface and restart position reports.
   * surfaceDestroyed stops reports and suspends the player, so destroy and create pair up as
   * suspend and resume.
   */
  private void initView(final CallbackContext callbackContext) {

    Log.v(TAG, "Initializing SurfaceView...");

    view = new SurfaceView(context);
    SurfaceHolder holder = view.getHolder();

    holder.addCallback(
        new SurfaceHolder.Callback() {

          @Override
          public void surfaceCreated(SurfaceHolder holder) {
            try {

              if (!initialized) {

                Log.v(TAG, "SurfaceView created");

                VO_OSMP_RETURN_CODE result = player.setView(view);
                if (result != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
                  Log.e(TAG, "player.setView(): " + result);
                  callbackContext.error("player.setView(): " + result);
                  return;
                }

                setInitialized();

              } else {

                Log.v(TAG, "Resuming player...");

                VO_OSMP_RETURN_CODE result = player.resume(view);
                if (result != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
                  Log.e(TAG, "player.resume(): " + result);
                  callbackContext.error("player.resume(): " + result);
                  return;
                }

                resumePositionUpdates();
              }

            } catch (Exception e) {
              Log.e(TAG, "surfaceCreated(): " + e, e);
              callbackContext.error(e.toString());
            }
          }

          @Override
          public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Intentionally blank
          }

          @Override
          public void surfaceDestroyed(SurfaceHolder holder) {
            try {

              // Reports are stopped even when dispose has already cleared the player.
              suspendPositionUpdates();

              if (player != null) {

                VO_OSMP_RETURN_CODE result = player.suspend(false);
                if (result != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
                  Log.e(TAG, "player.suspend(): " + result);
                  callbackContext.error("player.suspend(): " + result);
                  return;
                }
              }

            } catch (Exception e) {
              Log.e(TAG, "surfaceDestroyed(): " + e, e);
              callbackContext.error(e.toString());
            }
          }
        });

    holder.setFormat(PixelFormat.RGBA_8888);

    frame = new FrameLayout(context) {

      @Override
      public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The layout request is posted instead of called directly, so it runs after the current
        // size-change callback returns.
        handler.post(
            new Runnable() {
              @Override
              public void run() {
                frame.requestLayout();
              }
            });
      }

      @Override
      public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Hides the surface whenever the window loses focus and shows it again when focus returns.
        view.setVisibility(hasWindowFocus ? View.VISIBLE : View.INVISIBLE);
      }
    };

    frame.setBackgroundColor(Color.BLACK);

    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
        Gravity.CENTER);

    frame.addView(view, params);

    // Index 0 places the frame first among the parent's children, so it is drawn beneath any later
    // ones.
    parentView.addView(frame, 0);
  }

  /**
   * Sets the flag that every guarded method checks, then tells JavaScript which SDK version is
   * running.
   */
  private void setInitialized() {

    Log.v(TAG, "VOCommonPlayer initialized");

    initialized = true;

    try {
      JSONObject event = new JSONObject();
      event.put("type", "initialized");
      event.put("osmpPlayerSdkVersion", osmpPlayerSdkVersion);
      sendEvent(event);
    } catch (JSONException e) {
      throw new Error(e);
    }
  }

  private void suspendPositionUpdates() {
    handler.removeMessages(POSITION_UPDATE);
  }

  /**
   * Clears any pending message first so a resume never starts a second chain. Reports restart only
   * if they are enabled.
   */
  private void resumePositionUpdates() {
    handler.removeMessages(POSITION_UPDATE);
    if (positionUpdateInterval != -1) {
      handler.sendEmptyMessage(POSITION_UPDATE);
    }
  }

  /**
   * Sends a position event, or nothing when the player reports 0 or playback is where the last
   * report predicts. The event's position and bounds are shifted by the UTC offset when absolute
   * positioning is on, while the stored snapshot keeps raw values. Errors go to the event channel
   * rather than to a caller.
   */
  private void sendPositionUpdate() {

    try {
      long t = System.currentTimeMillis();

      long position = player.getPosition();

      // A raw position of exactly 0 is never reported.
      if (position == 0) {
        Log.v(TAG, "Ignoring position: 0");
        return;
      }

      long positionOffset;

      if (absolutePositioning) {
        positionOffset = player.getUTCPosition() - position;
      } else {
        positionOffset = 0;
      }

      long minPosition = player.getMinPosition();
      long maxPosition = player.getMaxPosition();

      // Skip the update while playback stays within the allowed drift of the extrapolated position
      if (positionUpdateSpeed == speed) {
        // Example: the last report was sent at t=1000 with position 10000 at speed 1, so at t=1500
        // the expected position is 10500. With drift 200, any position strictly between 10300 and
        // 10700 with unchanged bounds is skipped. A speed change always sends, because the
        // comparison above fails.
        long expectedPosition = positionUpdatePosition +
            (long) ((t - positionUpdateSend) * positionUpdateSpeed);
        if (position > expectedPosition - positionUpdateDrift &&
            position < expectedPosition + positionUpdateDrift &&
            minPosition == positionUpdateMinPosition &&
            maxPosition == positionUpdateMaxPosition) {
          return;
        }
      }

      JSONObject event = new JSONObject();
      event.put("type", "position");
      event.put("time", t);
      event.put("position", position + positionOffset);
      event.put("speed", speed);
      event.put("minPosition", minPosition + positionOffset);
      event.put("maxPosition", maxPosition + positionOffset);

      // The snapshot is updated only when an event is built, so the drift window is measured from
      // the last report actually sent.
      positionUpdateSend = t;
      positionUpdatePosition = position;
      positionUpdateSpeed = speed;
      positionUpdateMinPosition = minPosition;
      positionUpdateMaxPosition = maxPosition;

      sendEvent(event);

    } catch (Exception e) {
      Log.e(TAG, "sendPositionUpdate(): " + e, e);
      if (eventCallbackContext != null) {
        eventCallbackContext.error(e.toString());
      }
    }
  }

  /**
   * Applies one speed and stores it only on success; after reporting an error on the callback it
   * returns false. Speed 0 pauses only a playing stream and otherwise does nothing. Speed 1 leaves
   * I-frame mode when the stored speed was neither 0 nor 1, then starts unless already playing.
   * Any other value enables I-frame-only playback at that speed and starts the player if it was
   * paused.
   */
  private boolean setSpeedImpl(double speed, CallbackContext callbackContext) {

    VO_OSMP_STATUS status = player.getPlayerStatus();
    Log.v(TAG, "player.getPlayerStatus(): " + status);

    if (speed == 0) {
      if (status == VO_OSMP_STATUS.VO_OSMP_STATUS_PLAYING) {
        if (status != VO_OSMP_STATUS.VO_OSMP_STATUS_PAUSED) {
          Log.v(TAG, "Pausing...");
          VO_OSMP_RETURN_CODE result = player.pause();
          if (result != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
            VO_OSMP_STATUS status2 = player.getPlayerStatus();
            Log.e(
                TAG,
                "player.pause(): " +
                    result +
                    " (playerStatus before: " +
                    status +
                    ", playerStatus after: " +
                    status2 +
                    ")");
            callbackContext.error(
                "player.pause(): " +
                    result +
                    " (playerStatus before: " +
                    status +
                    ", playerStatus after: " +
                    status2 +
                    ")");
            return false;
          }
        } else {
          Log.v(TAG, "Paused already");
        }
      } else {
        Log.v(TAG, "Not pausing: stream not started");
      }
    } else if (speed == 1) {
      if (this.speed != 1 && this.speed != 0) {
        Log.e(TAG, "Stopping I-frame only playback... ");
        VO_OSMP_RETURN_CODE result = player.setPlayIFrameOnly(false, 1);
        if (result != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
          VO_OSMP_STATUS status2 = player.getPlayerStatus();
          Log.e(
              TAG,
              "player.setPlayIFrameOnly(false, 1.0f): " +
                  result +
                  " (playerStatus before: " +
                  status +
                  ", playerStatus after: " +
                  status2 +
                  ")");
          callbackContext.error(
              "player.setPlayIFrameOnly(false, 1.0f): " +
                  result +
                  " (playerStatus before: " +
                  status +
                  ", playerStatus after: " +
                  status2 +
                  ")");
          return false;
        }
      }
      if (status != VO_OSMP_STATUS.VO_OSMP_STATUS_PLAYING) {
        Log.v(TAG, "Starting...");
        VO_OSMP_RETURN_CODE result = player.start();
        if (result != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
          VO_OSMP_STATUS status2 = player.getPlayerStatus();
          Log.e(
              TAG,
              "player.start(): " +
                  result +
                  " (playerStatus before: " +
                  status +
                  ", playerStatus after: " +
                  status2 +
                  ")");
          // ERR_STATUS is sent as an object with error bad_state_for_start, so JavaScript can tell
          // it apart from other failures, which stay plain strings.
          if (result == VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS) {
            callbackContext.error(newErrorObject("error", "bad_state_for_start"));
          } else {
            callbackContext.error(
                "player.start(): " +
                    result +
                    " (playerStatus before: " +
                    status +
                    ", playerStatus after: " +
                    status2 +
                    ")");
          }
          return false;
        }
      } else {
        Log.v(TAG, "Started already");
      }
    } else {
      // The speed is narrowed to float for the player call; 2.0, for example, becomes 2.0f.
      float fSpeed = (float) speed;
      Log.v(TAG, "Starting I-frame only playback at " + fSpeed + "...");
      VO_OSMP_RETURN_CODE result = player.setPlayIFrameOnly(true, fSpeed);
      if (result != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
        VO_OSMP_STATUS status2 = player.getPlayerStatus();
        Log.e(
            TAG,
            "player.setPlayIFrameOnly(): " +
                result +
                " (playerStatus before: " +
                status +
                ", playerStatus after: " +
                status2 +
                ")");
        callbackContext.error(
            "player.setPlayIFrameOnly(): " +
                result +
                " (playerStatus before: " +
                status +
                ", playerStatus after: " +
                status2 +
                ")");
        return false;
      } else if (status == VO_OSMP_STATUS.VO_OSMP_STATUS_PAUSED) {
        Log.v(TAG, "Starting due previously paused...");
        result = player.start();
        if (result != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
          VO_OSMP_STATUS status2 = player.getPlayerStatus();
          Log.e(
              TAG,
              "player.start(): " +
                  result +
                  " (playerStatus before: " +
                  status +
                  ", playerStatus after: " +
                  status2 +
                  ")");
          callbackContext.error(
              "player.start(): " +
                  result +
                  " (playerStatus before: " +
                  status +
                  ", playerStatus after: " +
                  status2 +
                  ")");
          return false;
        }
      }
    }

    this.speed = speed;
    return true;
  }

  /**
   * Builds a one-key error object. JSONException is turned into an Error so callers need no
   * checked handling.
   */
  private JSONObject newErrorObject(String key, String value) {
    try {
      JSONObject result = new JSONObject();
      result.put(key, value);
      return result;
    } catch (JSONException e) {
      throw new Error(e);
    }
  }

  /**
   * Keep-callback leaves the Cordova callback open so more events can follow on it.
   * eventCallbackContext must be set, which holds after init has run and before dispose.
   */
  private void sendEvent(JSONObject event) {
    PluginResult result = new PluginResult(PluginResult.Status.OK, event);
    result.setKeepCallback(true);
    eventCallbackContext.sendPluginResult(result);
  }

  /**
   * Shorthand for an event whose only field is its type.
   */
  private void sendEvent(String type) {
    try {
      JSONObject event = new JSONObject();
      event.put("type", type);
      sendEvent(event);
    } catch (JSONException e) {
      throw new Error(e);
    }
  }

  /**
   * Shared shape of every failure event: type streamFailed plus an error code and a readable
   * message.
   */
  private void sendStreamFailedEvent(String error, String message) {
    try {
      JSONObject event = new JSONObject();
      event.put("type", "streamFailed");
      event.put("error", error);
      event.put("message", message);
      sendEvent(event);
    } catch (JSONException e) {
      throw new Error(e);
    }
  }

  /**
   * Unlike sendEvent, no keep-callback is set, so this result closes the event channel on the
   * JavaScript side.
   */
  private void sendDisposedEvent() {
    try {
      JSONObject event = new JSONObject();
      event.put("type", "disposed");
      PluginResult result = new PluginResult(PluginResult.Status.OK, event);
      eventCallbackContext.sendPluginResult(result);
    } catch (Exception e) {
      Log.e(TAG, "sendDisposedEvent(): " + e, e);
      if (eventCallbackContext != null) {
        eventCallbackContext.error(e.toString());
      }
    }
  }

  /**
   * Reads a whole asset into memory in 4 KB chunks; any failure is logged and rethrown unchecked.
   */
  private static byte[] readFile(Context context, String name) {

    try {

      InputStream inputStream = context.getAssets().open(name);
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];

      int length;
      while ((length = inputStream.read(buffer)) != -1) {
        outputStream.write(buffer, 0, length);
      }

      inputStream.close();

      return outputStream.toByteArray();

    } catch (Exception e) {
      Log.e(TAG, "Failed to read " + name + ": " + e, e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Synchronized and guarded by installFilesInvoked, so the copy happens at most once per process
   * and every instance shares the outcome. A failure is cached and rethrown on each call.
   */
  private static synchronized void installFiles(Context context) {

    if (!installFilesInvoked) {
      installFilesInvoked = true;

      try {
        installFile(context, "www/cap.xml", "cap.xml");
      } catch (RuntimeException e) {
        installFilesException = e;
      } catch (Throwable e) {
        installFilesException = new RuntimeException("OSMPPlayer.installFiles() failed: " + e, e);
      }
    }

    if (installFilesException != null) {
      throw installFilesException;
    }
  }

  /**
   * Copies an asset into the app data directory under the given name, deleting any earlier copy
   * first so a fresh file is written. Any error is logged and rethrown unchecked.
   */
  private static void installFile(Context context, String name, String installedFileName) {

    try {

      String packageName = context.getPackageName();
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);

      File dataDir = new File(packageInfo.applicationInfo.dataDir);
      File file = new File(dataDir, installedFileName);

      if (file.delete()) {
        Log.v(TAG, "Removed " + file);
      }

      InputStream inputStream = context.getAssets().open(name);
      OutputStream outputStream = new FileOutputStream(file);

      byte[] buffer = new byte[4096];
      int length;
      while ((length = inputStream.read(buffer)) != -1) {
        outputStream.write(buffer, 0, length);
      }

      inputStream.close();
      outputStream.close();

      Log.v(TAG, "Installed " + file);

    } catch (Exception e) {
      Log.e(TAG, "Failed to install " + installedFileName + ": " + e, e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Only Exception is wrapped here; link errors from System.loadLibrary pass through to the static
   * block's Throwable handler.
   */
  private static void loadLibrary(String name) {
    try {
      Log.v(TAG, "Loading " + name + "...");
      System.loadLibrary(name);
    } catch (Exception e) {
      Log.e(TAG, "Failed to load " + name + ": " + e, e);
      throw new RuntimeException(e);
    }
  }
}
