/*
 * Stand-in for the video SDK's open parameters, which can't be had here: the setter that
 * OSMPPlayer calls.
 */
package com.visualon.OSMPPlayer;

import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;

public class VOOSMPOpenParam {

  /** VO_OSMP_DECODER_TYPE values, combined with |. */
  private int decoderType;

  public VO_OSMP_RETURN_CODE setDecoderType(int decoderType) {
    this.decoderType = decoderType;
    return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
  }
}
