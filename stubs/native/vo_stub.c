/*
 * Stand-in for the video SDK's native libraries, which can't be had here. The build compiles this
 * file into libvoFrameBufferAPI.so and libViewRightVideoMarkClient.so, so that OSMPPlayer's
 * System.loadLibrary calls find both. They hold no decoder, renderer or DRM client.
 */
int vo_stub_library_loaded(void) {
  return 1;
}
