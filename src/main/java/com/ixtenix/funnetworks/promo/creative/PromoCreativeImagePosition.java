package com.ixtenix.funnetworks.promo.creative;

/**
 * Where a creative's image is placed in the news view.
 */
public enum PromoCreativeImagePosition {
	TOP, CENTER, BOTTOM
}
