/*
 * Stand-in for the video SDK's DRM verification info, which can't be had here: the setter that
 * OSMPPlayer calls.
 */
package com.visualon.OSMPPlayer;

import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;

public class VOOSMPVerificationInfo {

  private String verificationString;

  public VO_OSMP_RETURN_CODE setVerificationString(String verificationString) {
    this.verificationString = verificationString;
    return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
  }
}
