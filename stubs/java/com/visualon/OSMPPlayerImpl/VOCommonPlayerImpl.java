/*
 * Stand-in for the video SDK's player, which can't be had here. It decodes and shows nothing and
 * holds no valid licence: every open is answered, on the main looper, with VO_OSMP_CB_LICENSE_FAIL,
 * so no stream is ever opened, and every DRM provisioning with VO_OSMP_SRC_CB_DRM_FAIL (1, no
 * connection), as the operator's licence server can't be reached. Set-up calls are accepted.
 */
package com.visualon.OSMPPlayerImpl;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.visualon.OSMPPlayer.VOCommonPlayer;
import com.visualon.OSMPPlayer.VOCommonPlayerListener;
import com.visualon.OSMPPlayer.VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID;
import com.visualon.OSMPPlayer.VOOSMPInitParam;
import com.visualon.OSMPPlayer.VOOSMPOpenParam;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_MODULE_TYPE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_PLAYER_ENGINE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FLAG;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FORMAT;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_STATUS;
import com.visualon.OSMPPlayer.VOOSMPVerificationInfo;

public class VOCommonPlayerImpl implements VOCommonPlayer {

  private static final VO_OSMP_RETURN_CODE NONE = VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;

  /** DRM error code for a licence server that could not be reached. */
  private static final int DRM_NO_CONNECT = 1;

  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  /** Cleared by destroy, so that no event reaches a destroyed player's owner. */
  private VOCommonPlayerListener listener;

  /** Kept as given; the stand-in accepts no licence, whatever it holds. */
  private byte[] licenseContent;

  @Override
  public VO_OSMP_RETURN_CODE setOnEventListener(VOCommonPlayerListener listener) {
    this.listener = listener;
    return NONE;
  }

  @Override
  public VO_OSMP_RETURN_CODE init(VO_OSMP_PLAYER_ENGINE engine, VOOSMPInitParam initParam) {
    return NONE;
  }

  @Override
  public String getVersion(VO_OSMP_MODULE_TYPE module) {
    return "stand-in 0.0.0";
  }

  @Override
  public VO_OSMP_RETURN_CODE setLicenseContent(byte[] content) {
    this.licenseContent = content;
    return NONE;
  }

  @Override
  public VO_OSMP_RETURN_CODE setDeviceCapabilityByFile(String path) {
    return NONE;
  }

  @Override
  public VO_OSMP_RETURN_CODE enableLiveStreamingDVRPosition(boolean enable) {
    return NONE;
  }

  @Override
  public VO_OSMP_RETURN_CODE enableHTTPGzipRequest(boolean enable) {
    return NONE;
  }

  @Override
  public VO_OSMP_RETURN_CODE enableCPUAdaptation(boolean enable) {
    return NONE;
  }

  @Override
  public VO_OSMP_RETURN_CODE setView(View view) {
    return NONE;
  }

  @Override
  public VO_OSMP_RETURN_CODE resume(View view) {
    return NONE;
  }

  @Override
  public VO_OSMP_RETURN_CODE suspend(boolean keepAudio) {
    return NONE;
  }

  @Override
  public VO_OSMP_RETURN_CODE setDRMFilePath(String path) {
    return NONE;
  }

  @Override
  public VO_OSMP_RETURN_CODE setDRMLibrary(String libName, String apiName) {
    return NONE;
  }

  /** Accepts the request; provisioning then fails, as no licence server answers. */
  @Override
  public VO_OSMP_RETURN_CODE setDRMVerificationInfo(VOOSMPVerificationInfo info) {
    postEvent(VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_DRM_FAIL, DRM_NO_CONNECT);
    return NONE;
  }

  @Override
  public VO_OSMP_RETURN_CODE setInitialBitrate(int bitrate) {
    return NONE;
  }

  @Override
  public VO_OSMP_RETURN_CODE setPreferredAudioLanguage(String[] languages) {
    return NONE;
  }

  @Override
  public VO_OSMP_RETURN_CODE enableSubtitle(boolean enable) {
    return NONE;
  }

  /** Accepts the request; the licence check then fails, so the stream is never opened. */
  @Override
  public VO_OSMP_RETURN_CODE open(String url, VO_OSMP_SRC_FLAG flag, VO_OSMP_SRC_FORMAT format,
      VOOSMPOpenParam openParam) {
    postEvent(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_LICENSE_FAIL, 0);
    return NONE;
  }

  /** Nothing is open to start, pause or play I-frames only. */
  @Override
  public VO_OSMP_RETURN_CODE start() {
    return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
  }

  @Override
  public VO_OSMP_RETURN_CODE pause() {
    return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
  }

  @Override
  public VO_OSMP_RETURN_CODE setPlayIFrameOnly(boolean enable, float speed) {
    return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
  }

  @Override
  public VO_OSMP_RETURN_CODE stop() {
    return NONE;
  }

  @Override
  public VO_OSMP_RETURN_CODE close() {
    return NONE;
  }

  @Override
  public VO_OSMP_RETURN_CODE destroy() {
    listener = null;
    return NONE;
  }

  @Override
  public VO_OSMP_STATUS getPlayerStatus() {
    return VO_OSMP_STATUS.VO_OSMP_STATUS_STOPPED;
  }

  @Override
  public boolean isLiveStreaming() {
    return false;
  }

  @Override
  public long getPosition() {
    return 0;
  }

  @Override
  public long getUTCPosition() {
    return 0;
  }

  @Override
  public long getMinPosition() {
    return 0;
  }

  @Override
  public long getMaxPosition() {
    return 0;
  }

  @Override
  public long setPosition(long position) {
    return -1;
  }

  @Override
  public int getVideoCount() {
    return 0;
  }

  @Override
  public int getAudioCount() {
    return 0;
  }

  @Override
  public int getSubtitleCount() {
    return 0;
  }

  @Override
  public VOOSMPAssetProperty getVideoProperty(int index) {
    throw noTrack(index);
  }

  @Override
  public VOOSMPAssetProperty getAudioProperty(int index) {
    throw noTrack(index);
  }

  @Override
  public VOOSMPAssetProperty getSubtitleProperty(int index) {
    throw noTrack(index);
  }

  @Override
  public VO_OSMP_RETURN_CODE selectAudio(int index) {
    return NONE;
  }

  @Override
  public VO_OSMP_RETURN_CODE selectSubtitle(int index) {
    return NONE;
  }

  @Override
  public VO_OSMP_RETURN_CODE commitSelection() {
    return NONE;
  }

  @Override
  public VOOSMPAssetIndex getPlayingAsset() {
    return new VOOSMPAssetIndex() {
      @Override
      public int getVideoIndex() {
        return -1;
      }
    };
  }

  private static IndexOutOfBoundsException noTrack(int index) {
    return new IndexOutOfBoundsException("No track " + index + ": no stream is open");
  }

  /** Tells the listener after the call that caused it has returned, as the SDK's thread would. */
  private void postEvent(final VO_OSMP_CB_EVENT_ID id, final int param1) {
    mainHandler.post(
        new Runnable() {
          @Override
          public void run() {
            if (listener != null) {
              listener.onVOEvent(id, param1, 0, null);
            }
          }
        });
  }
}
