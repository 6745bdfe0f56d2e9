/*
 * Stand-in for the video SDK's init parameters, which can't be had here: the setters that
 * OSMPPlayer calls.
 */
package com.visualon.OSMPPlayer;

import android.content.Context;

import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;

public class VOOSMPInitParam {

  private Context context;
  private String libraryPath;

  public VO_OSMP_RETURN_CODE setContext(Context context) {
    this.context = context;
    return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
  }

  public VO_OSMP_RETURN_CODE setLibraryPath(String libraryPath) {
    this.libraryPath = libraryPath;
    return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
  }
}
