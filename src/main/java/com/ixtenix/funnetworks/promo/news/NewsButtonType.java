package com.ixtenix.funnetworks.promo.news;

/**
 * The look of a news creative's button; NO_BUTTON shows none.
 */
public enum NewsButtonType {
	/**
	 * If these are looked up by name or ordinal, renaming or reordering a constant breaks the
	 * match.
	 */
	SKY, BLUE, BLUE_WHITE, BLUE_GRADIENT, BLUE_RED, DEEP_BLUE, DARK_BLUE, NAVY_BLUE,
	PINK, PINK_WHITE,
	LILA, VIOLET, VIOLET_WHITE,
	RED, LIGHT_RED, BORDEAUX, WINE,
	YELLOW, GOLD,
	WHITE, WHITE_RED, WHITE_BLACK,
	GREY,
	ORANGE,
	GREEN, TOM_GREEN,
	BLACK,
	NO_BUTTON
}
