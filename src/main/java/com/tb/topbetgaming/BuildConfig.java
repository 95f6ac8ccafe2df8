package com.tb.topbetgaming;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ar.goa.games";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "2.2";
  public static final String apiendpoint = "https://backend.example";
  public static final String releaseUrl = "https://release.example/index.html?merchant=MERCHANT_ID";
  public static final String showUpdateDialoue = "0";
}
