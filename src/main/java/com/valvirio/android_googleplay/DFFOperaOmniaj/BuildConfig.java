package com.valvirio.android_googleplay.DFFOperaOmniaj;

/**
 * What the Android Gradle plugin would generate for this application.
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.valvirio.android_googleplay.DFFOperaOmniaj";
}
