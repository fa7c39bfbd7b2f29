package com.dortelio.imos_poc;

public final class BuildConfig {
  public static final boolean DEMO_MODE = false;
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.dortelio.imos_poc";
  public static final String VERSION_NAME = "3.3";
  public static final String API_BASE_URL = "${api.base.url}";
  public static final String UPDATE_INFO_URL = "${update.info.url}";
  public static final int VERSION_CODE = 18;
}
