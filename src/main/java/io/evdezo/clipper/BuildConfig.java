package io.evdezo.clipper;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "io.evdezo.clipper";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 22;
  public static final String VERSION_NAME = "1.3";
  public static final String BUILD_TIME = "25 Nov 2026";

  public static final String SITE = "https://studio.clipper-app.example";
  public static final String ANIMO_API = "https://api.clipper-app.example";
}
