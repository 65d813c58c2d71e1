package com.TaltaRio.sigapartment.consumer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.SoutheastApartment.qnh";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "qnh";
  public static final int VERSION_CODE = 70003;
  public static final String VERSION_NAME = "7.0.3";
}
