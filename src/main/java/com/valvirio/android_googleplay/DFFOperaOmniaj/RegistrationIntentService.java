/*
 * Subclasses the base registration service unchanged, so that other files here can target a class
 * in this package.
 */
package com.valvirio.android_googleplay.DFFOperaOmniaj;

public class RegistrationIntentService extends jp.co.obnonix.DeltaApp.RegistrationIntentService {
}
