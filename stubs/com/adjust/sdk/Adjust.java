// Stand-in for the Adjust SDK's Adjust entry point, which can't be had here and sends nothing: it
// keeps the config it was started with and whether a session is in the foreground.
package com.adjust.sdk;

public final class Adjust {

    private static AdjustConfig config;
    private static boolean sessionActive;

    private Adjust() {
    }

    /**
     * Stores only; the real SDK starts tracking.
     */
    public static synchronized void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
    }

    public static synchronized void onResume() {
        sessionActive = true;
    }

    public static synchronized void onPause() {
        sessionActive = false;
    }

    public static synchronized AdjustConfig getConfig() {
        return config;
    }

    public static synchronized boolean isSessionActive() {
        return sessionActive;
    }
}
