/*
 * Stand-in for Google Play services' error: the services need an update the user can make.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
