/*
 * Stand-in for the video SDK's player interface, which can't be had here: the members that
 * OSMPPlayer calls. VOCommonPlayerImpl is the stand-in behind it.
 */
package com.visualon.OSMPPlayer;

import android.view.View;

import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_MODULE_TYPE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_PLAYER_ENGINE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FLAG;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FORMAT;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_STATUS;

public interface VOCommonPlayer extends VOCommonPlayerAssetSelection {

  VO_OSMP_RETURN_CODE setOnEventListener(VOCommonPlayerListener listener);

  VO_OSMP_RETURN_CODE init(VO_OSMP_PLAYER_ENGINE engine, VOOSMPInitParam initParam);

  String getVersion(VO_OSMP_MODULE_TYPE module);

  VO_OSMP_RETURN_CODE setLicenseContent(byte[] content);

  VO_OSMP_RETURN_CODE setDeviceCapabilityByFile(String path);

  VO_OSMP_RETURN_CODE enableLiveStreamingDVRPosition(boolean enable);

  VO_OSMP_RETURN_CODE enableHTTPGzipRequest(boolean enable);

  VO_OSMP_RETURN_CODE enableCPUAdaptation(boolean enable);

  VO_OSMP_RETURN_CODE setView(View view);

  VO_OSMP_RETURN_CODE resume(View view);

  VO_OSMP_RETURN_CODE suspend(boolean keepAudio);

  VO_OSMP_RETURN_CODE setDRMFilePath(String path);

  VO_OSMP_RETURN_CODE setDRMLibrary(String libName, String apiName);

  VO_OSMP_RETURN_CODE setDRMVerificationInfo(VOOSMPVerificationInfo info);

  VO_OSMP_RETURN_CODE setInitialBitrate(int bitrate);

  VO_OSMP_RETURN_CODE setPreferredAudioLanguage(String[] languages);

  VO_OSMP_RETURN_CODE enableSubtitle(boolean enable);

  VO_OSMP_RETURN_CODE open(String url, VO_OSMP_SRC_FLAG flag, VO_OSMP_SRC_FORMAT format,
      VOOSMPOpenParam openParam);

  VO_OSMP_RETURN_CODE start();

  VO_OSMP_RETURN_CODE pause();

  VO_OSMP_RETURN_CODE setPlayIFrameOnly(boolean enable, float speed);

  VO_OSMP_RETURN_CODE stop();

  VO_OSMP_RETURN_CODE close();

  VO_OSMP_RETURN_CODE destroy();

  VO_OSMP_STATUS getPlayerStatus();

  boolean isLiveStreaming();

  long getPosition();

  long getUTCPosition();

  long getMinPosition();

  long getMaxPosition();

  /** Returns the position reached, or -1 where the seek fails. */
  long setPosition(long position);
}
