package com.fenrovan.spot;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "gov.fortworthtexas.service";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fort_worth";
  public static final int VERSION_CODE = 1686;
  public static final String VERSION_NAME = "3.25.0 (1686)";
}
