package com.selvero.xyxpos.manager;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.selvero.xyxpos.manager";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String ENV = "PROD";
  public static final String COUNTRYCODE = "OUV";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.0.1";
}
