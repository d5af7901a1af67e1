package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' exception of that name (not the real library).
 */
public class GooglePlayServicesNotAvailableException extends Exception {
}
