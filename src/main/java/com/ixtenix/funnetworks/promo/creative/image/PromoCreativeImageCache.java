package com.ixtenix.funnetworks.promo.creative.image;

import com.ixtenix.funnetworks.util.Log;

import java.io.File;
import java.io.IOException;

import org.springframework.util.Assert;
import org.springframework.util.FileCopyUtils;

/**
 * Responsible for file caching for {@link PromoCreativeImageHandler}.
 * Use of public methods are thread safe.
 * @see PromoCreativeImageHandler
 */
public class PromoCreativeImageCache {
	
	protected String TAG = getClass().getSimpleName();
	
	private final String filePath;
	
	public PromoCreativeImageCache(String filePath) {
		Assert.hasText(filePath, "filePath must not be empty");
		
		this.filePath = filePath;
	}
	
	/**
	 * Reads cache and returns cached binary data.
	 * @return cached binary data or <code>null</code>
	 * @throws IOException
	 */
	public byte[] readData() throws IOException {
		// Locking on this instance serializes reads with writeData, so a read never sees a file
		// half written by the same cache object.
		synchronized (this) {
			return readFile(filePath);
		}
	}
	
	private byte[] readFile(String filePath) throws IOException {
		// A missing file is reported as null rather than an exception, and callers treat null as
		// "no cache yet".
		if (!(new File(filePath)).exists()) {
			Log.v(TAG, "No file: " + filePath);
			return null;
		}

		Log.v(TAG, "Reading data from file: " + filePath);
		return FileCopyUtils.copyToByteArray(new File(filePath));
	}

	/**
	 * Writes data into cache.
	 * @param data
	 * @throws IOException
	 */
	public void writeData(byte[] data) throws IOException {
		// Same lock as readData; the pool hands out one instance per path, so readers and writers
		// of one file share this lock.
		synchronized (this) {
			// Create the cache directories if they don't exist yet.
			String cacheDir = (new File(filePath)).getParent();
			(new File(cacheDir)).mkdirs();

			writeFile(filePath, data);
		}
	}
	
	private void writeFile(String filePath, byte[] data) throws IOException {
		Log.v(TAG, String.format("Writing data (%d B) to file %s", data.length, filePath));
		FileCopyUtils.copy(data, new File(filePath));
	}

	/**
	 * @return complete path to cache file
	 */
	public String getFilePath() {
		return filePath;
	}
}
