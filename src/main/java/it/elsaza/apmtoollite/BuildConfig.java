package it.elsaza.apmtoollite;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "it.elsaza.apmtoollite";
  public static final String BUILD_TYPE = "release";
  // Fields from default config.
  public static final String VERSION_NAME = "2.6.0.";
  public static final int VERSION_CODE = 22;
}
