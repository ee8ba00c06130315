// Stand-in for Play Billing's AccountIdentifiers, which can't be had here: the obfuscated profile id a purchase flow was given.
package com.android.billingclient.api;

public final class AccountIdentifiers {

    private final String obfuscatedProfileId;

    AccountIdentifiers(String obfuscatedProfileId) {
        this.obfuscatedProfileId = obfuscatedProfileId;
    }

    public String getObfuscatedProfileId() {
        return obfuscatedProfileId;
    }
}
