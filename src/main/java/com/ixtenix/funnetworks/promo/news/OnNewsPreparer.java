package com.ixtenix.funnetworks.promo.news;

import com.ixtenix.funnetworks.promo.creative.image.PromoCreativeImageHandler;

/**
 * Hears how a creative image is prepared: read from the cache or downloaded, and its errors.
 */
public interface OnNewsPreparer {

	void onCacheReadError(PromoCreativeImageHandler imageHandler, Exception e);

	/**
	 * Reports a cache read that gave no data, apart from a read that threw.
	 */
	void onZeroCacheReadError(PromoCreativeImageHandler imageHandler);

	void onCacheWriteError(PromoCreativeImageHandler imageHandler, int count, Exception e);

	void onDownloadStart(PromoCreativeImageHandler imageHandler);

	void onDownloadError(PromoCreativeImageHandler imageHandler, Exception e);

	void onPrepareStart(PromoCreativeImageHandler imageHandler);

	/**
	 * fromCache tells whether the image was read from the cache or downloaded.
	 */
	void onPrepareFinish(PromoCreativeImageHandler imageHandler, boolean fromCache);
}
