package com.ixtenix.funnetworks.promo.creative.image;

import java.util.HashMap;

import org.springframework.util.Assert;

/**
 * Container of {@link PromoCreativeImageCache} instances.
 * Use of <code>get(String)</code> and <code>set(String, PromoCreativeImageCache)</code>
 * methods are thread safe.
 */
public class PromoCreativeImageCachePool {
	
	protected final HashMap<String, PromoCreativeImageCache> filePathCaches = new HashMap<String, PromoCreativeImageCache>();
	
	/**
	 * Returns {@link PromoCreativeImageCache} instance with {@code filePath}.
	 * @param filePath
	 * @return {@link PromoCreativeImageCache} instance or <code>null</code> 
	 */
	public PromoCreativeImageCache get(String filePath) {
		// Guarded by the same lock as set and getOrCreate, since HashMap is not safe for
		// concurrent access.
		synchronized (this) {
			return this.filePathCaches.get(filePath);
		}
	}
	
	/**
	 * Adds {@link PromoCreativeImageCache} instance to pool.
	 * @param filePath
	 * @param cache
	 */
	public void set(String filePath, PromoCreativeImageCache cache) {
		// Checked before taking the lock so invalid arguments fail without touching the map.
		Assert.hasText(filePath, "filePath must not be empty");
		Assert.notNull(cache, "cache must not be null");
		
		synchronized (this) {
			this.filePathCaches.put(filePath, cache);
		}
	}
	
	/**
	 * If {@link PromoCreativeImageCache} instance exists for requested {@code filePath}, 
	 * it's returned. If it doesn't exist, new is created, set into the pool and returned.
	 * @param filePath
	 * @return {@link PromoCreativeImageCache} instance
	 */
	public PromoCreativeImageCache getOrCreate(String filePath) {
		// Holding the lock across get and set keeps lookup and insert atomic, so two callers for
		// the same path never create two caches. The nested synchronized calls re-enter the same
		// monitor.
		synchronized (this) {
			PromoCreativeImageCache cache = get(filePath);
			
			if (cache == null) {
				cache = create(filePath);
				set(filePath, cache);
			}
			
			return cache;
		}
	}
	
	/**
	 * Creates new {@link PromoCreativeImageCache} instance.
	 * @param filePath
	 * @return {@link PromoCreativeImageCache} instance
	 */
	protected PromoCreativeImageCache create(String filePath) {
		return new PromoCreativeImageCache(filePath);
	}

}
