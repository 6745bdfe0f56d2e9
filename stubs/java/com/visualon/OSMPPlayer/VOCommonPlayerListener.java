/*
 * Stand-in for the video SDK's event listener, which can't be had here: the events and their
 * enums that OSMPPlayer handles. The numbers behind them are the stand-in's own.
 */
package com.visualon.OSMPPlayer;

public interface VOCommonPlayerListener {

  enum VO_OSMP_CB_EVENT_ID {
    VO_OSMP_CB_LICENSE_FAIL,
    VO_OSMP_SRC_CB_OPEN_FINISHED,
    VO_OSMP_CB_CODEC_NOT_SUPPORT,
    VO_OSMP_CB_VIDEO_RENDER_START,
    VO_OSMP_CB_AUDIO_RENDER_START,
    VO_OSMP_CB_PLAY_COMPLETE,
    VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO,
    VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR,
    VO_OSMP_SRC_CB_PROGRAM_CHANGED,
    VO_OSMP_CB_OUTPUT_CONTROL_BLOCK_OUTPUT,
    VO_OSMP_SRC_CB_DRM_PROVISION_FINISH,
    VO_OSMP_SRC_CB_DRM_FAIL
  }

  /** The stand-in sends no synchronous events. */
  enum VO_OSMP_CB_SYNC_EVENT_ID {
  }

  /** param1 of VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO. */
  enum VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT {
    VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_LIVESEEKABLE;

    public int getValue() {
      return ordinal() + 1;
    }
  }

  /** param1 of VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR. */
  enum VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT {
    VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_DOWNLOADFAIL;

    public int getValue() {
      return ordinal() + 1;
    }

    /** Returns null for a number that names no event. */
    public static VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT valueOf(int value) {
      return value >= 1 && value <= values().length ? values()[value - 1] : null;
    }
  }

  VOOSMPType.VO_OSMP_RETURN_CODE onVOEvent(VO_OSMP_CB_EVENT_ID id, int param1, int param2,
      Object obj);

  VOOSMPType.VO_OSMP_RETURN_CODE onVOSyncEvent(VO_OSMP_CB_SYNC_EVENT_ID id, int param1, int param2,
      Object obj);
}
