package com.quamevan.timetable;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quamevan.timetable";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "kushichang";
  public static final int VERSION_CODE = 24;
  public static final String VERSION_NAME = "4.0.6";
}
