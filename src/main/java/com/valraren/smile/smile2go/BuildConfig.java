package com.valraren.smile.smile2go;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valraren.smile2go";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 1806061132;
  public static final String VERSION_NAME = "2.0-1806061132";
  public static final String SERVER_HOST = "www.travelportal.example";
  public static final boolean CRASHLYTICS_ON = false;
}
