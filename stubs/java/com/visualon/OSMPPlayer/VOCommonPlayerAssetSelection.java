/*
 * Stand-in for the video SDK's track selection, which can't be had here: the members that
 * OSMPPlayer calls.
 */
package com.visualon.OSMPPlayer;

import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;

public interface VOCommonPlayerAssetSelection {

  /** Key and value pairs that describe one track, such as "language" or "bitrate". */
  interface VOOSMPAssetProperty {
    int getPropertyCount();

    String getKey(int index);

    Object getValue(int index);
  }

  /** The tracks being played; -1 where none is. */
  interface VOOSMPAssetIndex {
    int getVideoIndex();
  }

  int getVideoCount();

  int getAudioCount();

  int getSubtitleCount();

  VOOSMPAssetProperty getVideoProperty(int index);

  VOOSMPAssetProperty getAudioProperty(int index);

  VOOSMPAssetProperty getSubtitleProperty(int index);

  VO_OSMP_RETURN_CODE selectAudio(int index);

  VO_OSMP_RETURN_CODE selectSubtitle(int index);

  VO_OSMP_RETURN_CODE commitSelection();

  VOOSMPAssetIndex getPlayingAsset();
}
