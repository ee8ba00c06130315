/*
 * Holds one shared BuildConfig instance, reachable as Config.BuildConfig.
 */
package jp.co.obnonix.DeltaApp;

import com.valvirio.android_googleplay.DFFOperaOmniaj.BuildConfig;

public final class Config
{
  public static final BuildConfig BuildConfig = new BuildConfig();
}
