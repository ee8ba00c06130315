// Stand-in for Google Play services' exception of the same name, which can't be had here. Nothing
// in the stand-ins throws it; the project catches it.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
