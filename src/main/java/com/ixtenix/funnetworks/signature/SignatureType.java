package com.ixtenix.funnetworks.signature;

/**
 * What a backend request is signed for: the grid, or the ad provider list.
 */
public enum SignatureType {
	GRID, ADS
}
