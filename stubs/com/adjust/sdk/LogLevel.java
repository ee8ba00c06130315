// Stand-in for the Adjust SDK's LogLevel, which can't be had here.
package com.adjust.sdk;

public enum LogLevel {
    /**
     * Only VERBOSE here; the SDK's enum has more levels.
     */
    VERBOSE
}
