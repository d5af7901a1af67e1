package com.ixtenix.funnetworks;

/**
 * Why the grid is downloaded; sent with the request. NONE is the regular check.
 */
public enum GridRefreshReason {
	/**
	 * Any value other than NONE makes GridSetup.checkGrid download the grid whatever the timing.
	 */
	NONE
}
