package com.ixtenix.funnetworks.promo.news.manual;

/**
 * Which creative a manual news shows: always the first (NONE), or the next one after the one
 * shown last, round (NEXT).
 */
public enum ManualNewsShowPolicy {
	/**
	 * NONE is also what a missing or unknown "sP" parses to.
	 */
	NONE, NEXT
}
