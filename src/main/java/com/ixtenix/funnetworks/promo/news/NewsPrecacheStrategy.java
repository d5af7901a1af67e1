package com.ixtenix.funnetworks.promo.news;

/**
 * Which creatives are prepared before the news is ready, and which only when it is opened
 * (see {@link NewsPreparer}).
 */
public enum NewsPrecacheStrategy {
	NONE, FIRST, FIRST_THEN_OPEN, FIRST_THEN_ALL, ALL, ALL_ON_OPEN
}
