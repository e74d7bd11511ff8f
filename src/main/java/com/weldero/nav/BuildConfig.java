package com.weldero.nav;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String BUILD_TYPE = "debug";
  public static final String APPLICATION_ID = "com.weldero.nav.guest";
  public static final int VERSION_CODE = 9006;
  public static final String VERSION_NAME = "0.10.0-guest6";
}
