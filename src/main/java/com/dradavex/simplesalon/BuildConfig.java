package com.dradavex.simplesalon;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dradavex.simplesalon";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "SimpleSalon";
  public static final int VERSION_CODE = 110;
  public static final String VERSION_NAME = "1.8.1";
}
