package com.solredex.app;

/** Build config of this variant/build type. */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.solredex.app.demo";
  public static final String FLAVOR = "demo";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "3.6-DEMO";
  public static final String NEWS_SERVER_URL = "";
  public static final String NEWS_APP_TOKEN = "";
  public static final boolean DEMO = true;
}
