package com.drabevo.vsuite.android.core;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.drabevo.vsuite.android.core";
  @Deprecated
  public static final String APPLICATION_ID = "com.drabevo.vsuite.android.core";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 24;
  public static final String VERSION_NAME = "2.0.7-RELEASE";
}
