// Stand-in for Google Play services' Scope, which can't be had here: the scope a client asks for.
package com.google.android.gms.common.api;

public final class Scope {
}
