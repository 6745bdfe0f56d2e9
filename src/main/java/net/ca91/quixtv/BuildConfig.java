package net.ca91.quixtv;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.ca91.quixtv";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 220700;
  public static final String VERSION_NAME = "22.7.0";
}
