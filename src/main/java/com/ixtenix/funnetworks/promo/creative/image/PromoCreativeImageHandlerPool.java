package com.ixtenix.funnetworks.promo.creative.image;

import java.io.File;
import java.util.HashMap;

/**
 * Container of {@link PromoCreativeImageHandler} instances: one handler per image URL and cache
 * directory, so creatives that share an image share its download and its data.
 */
public class PromoCreativeImageHandlerPool {

	private final PromoCreativeImageCachePool cachePool = new PromoCreativeImageCachePool();
	private final HashMap<String, PromoCreativeImageHandler> handlers = new HashMap<String, PromoCreativeImageHandler>();

	/**
	 * Synchronized so that two callers asking for the same image at once get one handler and so
	 * one download.
	 */
	public synchronized PromoCreativeImageHandler getOrCreate(String url, String cacheDirPath) {
		// The directory and the URL are joined as a path, so the same URL under two cache
		// directories gets two handlers.
		String key = new File(cacheDirPath, url).getPath();
		PromoCreativeImageHandler handler = handlers.get(key);
		if (handler == null) {
			handler = new PromoCreativeImageHandler(cachePool, cacheDirPath, url);
			handlers.put(key, handler);
		}
		return handler;
	}
}
