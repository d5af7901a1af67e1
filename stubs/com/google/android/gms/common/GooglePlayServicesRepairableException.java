// Stand-in for Google Play services' exception: the services need an update by the user.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
