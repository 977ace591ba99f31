/**
 * Build constants of the app (the Android Gradle plugin would generate this class; the Maven build keeps it
 * written once).
 */
package com.draratia.peaceofmind.patient;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "com.draratia.peaceofmind.patient";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1282;
  public static final String VERSION_NAME = "1.2.0.82";
}
