package com.selrivel.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valvibex.tv.next.x96";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.2";
  // The panel; runs and tests point it at a local stand-in with -Dtv.site=...
  public static final String TV_SITE_URL = System.getProperty("tv.site", "https://203.0.113.10/");
  public static final String TV_CAPTURE_DATE = "";
  public static final boolean PREVIEW_TEST = false;
  public static final boolean NATIVE_CLEAN_BUILD = false;
}
