/*
 * Stand-in for Google Play services' error: the services are not on the device.
 */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
