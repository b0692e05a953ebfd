package com.zennotro.game.urldemo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.exj469656.co";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ar01v02";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String CHANNEL_NAME = "1940002";
  public static final String PRODUCT_URL = "https://landing.example/";
  public static final String REPORT_URL = "https://report.example";
}
