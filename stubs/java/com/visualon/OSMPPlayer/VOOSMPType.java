/*
 * Stand-in for the video SDK's type definitions, which can't be had here: only the enums and
 * constants that OSMPPlayer uses. The numbers behind them are the stand-in's own.
 */
package com.visualon.OSMPPlayer;

public class VOOSMPType {

  public enum VO_OSMP_RETURN_CODE {
    VO_OSMP_ERR_NONE,
    VO_OSMP_ERR_STATUS;

    public int getValue() {
      return ordinal();
    }

    /** Returns null for a number that names no code. */
    public static VO_OSMP_RETURN_CODE valueOf(int value) {
      return value >= 0 && value < values().length ? values()[value] : null;
    }
  }

  /** Bit flags, combined with | for VOOSMPOpenParam.setDecoderType. */
  public enum VO_OSMP_DECODER_TYPE {
    VO_OSMP_DEC_VIDEO_MEDIACODEC,
    VO_OSMP_DEC_AUDIO_MEDIACODEC;

    public int getValue() {
      return 1 << ordinal();
    }
  }

  /** A bit of the param1 mask of VO_OSMP_CB_OUTPUT_CONTROL_BLOCK_OUTPUT. */
  public enum VO_OSMP_OUTPUT_CONTROL_TYPE {
    VO_OSMP_OUTPUT_CONTROL_TYPE_ANTI_MIRRORING;

    public int getValue() {
      return 1 << ordinal();
    }
  }

  public enum VO_OSMP_MODULE_TYPE {
    VO_OSMP_MODULE_TYPE_SDK
  }

  public enum VO_OSMP_PLAYER_ENGINE {
    VO_OSMP_VOME2_PLAYER
  }

  public enum VO_OSMP_SRC_FLAG {
    VO_OSMP_FLAG_SRC_OPEN_ASYNC
  }

  public enum VO_OSMP_SRC_FORMAT {
    VO_OSMP_SRC_AUTO_DETECT
  }

  public enum VO_OSMP_STATUS {
    VO_OSMP_STATUS_STOPPED,
    VO_OSMP_STATUS_PLAYING,
    VO_OSMP_STATUS_PAUSED
  }
}
