/*
 * Downloads image bytes over HTTP, caches them as files named by the MD5 of the source URL, and
 * turns bytes into a bitmap rescaled for the current screen density. storeToDisk and
 * deleteFromDisk derive the file name from the URL, but readFromDisk takes a finished File, so a
 * caller must build that path from the same md5 name to hit the cache. The disk methods are static
 * synchronized, so they share the class lock and never run at the same time as each other.
 */
package com.cybeto.sdk.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.cybeto.sdk.common.communication.Bee7HttpClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class IconDrawableHelper {
	
	/**
	 * Produces the cache file name used by storeToDisk and deleteFromDisk; any failure in the
	 * digest is rethrown unchecked, so callers never handle a checked exception.
	 */
	public static String md5(String value) {
		try {
			return Utils.encodeWithAlgorithm(Utils.EncodingAlgorithm.MD5, value);
		} catch (Exception e) {
			throw new RuntimeException();
		}
	}
	
	/**
	 * Returns the body only for an HTTP 200; a null response, any other status, or any exception
	 * gives null, so callers cannot tell a missing resource from a network error.
	 */
	public static byte[] download(URL url) {
		Bee7HttpClient client = new Bee7HttpClient();
		try {			
			Bee7HttpClient.HttpRequest req = new Bee7HttpClient.HttpRequest(url.toString());		
			Bee7HttpClient.HttpResponse response = client.execute(req);
			if (response == null)
				return null;
			if (response.getStatusCode() != 200)
				return null;
			return response.getByteArray();
		} catch (Exception e) {
			try {
				Logger.debug("IconDrawableHelper", e, "Failed to download url {0}", url.toString());
			} catch (Exception e2) {
				Logger.error("IconDrawableHelper", e2, "Failed to download url {0}", url.toString());
			}
			return null;
		}
	}
	
	/**
	 * Allocates a buffer of the file's length and reads until it is full or the stream ends; a
	 * missing file or a failed open gives null, while a read error midway still returns the buffer
	 * with its unread tail left as zeros.
	 */
	public static synchronized byte[] readFromDisk(File path) {
		if (!path.exists())
			return null;
		byte[] ret = null;
		InputStream is;
		try {			
			is = new BufferedInputStream(new FileInputStream(path));			
		} catch (Exception e) {
			Logger.debug(Utils.class.getSimpleName(), e, "Failed to read file {0}", path.toString());
			return ret;
		}
		try {
			ret = new byte[(int)path.length()];			
			int offset = 0;
			int numRead = 0;
			int len = ret.length;
			// read may return fewer bytes than asked, so offset and len advance by each partial
			// count until the buffer is full or read reports end of stream.
			while (offset < ret.length && len != 0 && (numRead = is.read(ret, offset, len)) != -1) {
				offset += numRead;
				len -= numRead;
			}
		} catch (Exception e) {
			Logger.debug(Utils.class.getSimpleName(), e, "Failed to read file {0}", path.toString());
		} finally {
			try {
				is.close();
			} catch (Exception e) {
				Logger.debug(Utils.class.getSimpleName(), e, "Failed to read file {0}", path.toString());
			}
		}
		return ret;
	}
	
	public static synchronized void deleteFromDisk(File dir, URL url) {
		String fileName = md5(url.toString());
		File filePath = new File(dir, fileName);
		filePath.delete();
	}
	
	/**
	 * Does nothing unless dir is an existing directory; write and close failures are only logged,
	 * so a partly written file can remain under the hashed name.
	 */
	public static synchronized void storeToDisk(File dir, byte[] data, URL url) {
		if (dir == null || !dir.exists() || !dir.isDirectory())
			return;
		String fileName = md5(url.toString());
		File file = new File(dir, fileName);
		try {
			OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
			try {
				out.write(data);
			} catch (Exception e) {
				Logger.debug(IconDrawableHelper.class.getSimpleName(), e, "Failed to store {0}", file.toString());
			} finally {
				out.close();
			}
		} catch (Exception e) {
			Logger.debug(IconDrawableHelper.class.getSimpleName(), e, "Failed to store {0}", file.toString());
		}		
	}
	
	/**
	 * Scale is the current densityDpi divided by origDisplayDensity, applied to both sides and
	 * truncated: a 100x50 image made for 160 dpi shown on a 480 dpi screen becomes 300x150.
	 * Undecodable data makes decodeStream return null, the exception that follows is caught, and
	 * the method returns null.
	 */
	public static Bitmap makeBitmap(byte[] data, int origDisplayDensity, Context ctx) {
		ByteArrayInputStream is = null;
		try {			
			is = new ByteArrayInputStream(data);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPurgeable = true;
			opts.inInputShareable = true;
			// RGB_565 drops alpha and uses half the memory per pixel of ARGB_8888; dithering
			// softens the colour banding that this causes.
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			opts.inDither = true; 
			Bitmap origBitmap = BitmapFactory.decodeStream(is, null, opts);
			DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
			float currentScale = metrics.densityDpi / (float)origDisplayDensity;
			int desiredWidth = (int)(origBitmap.getWidth() * currentScale);
			int desiredHeight = (int)(origBitmap.getHeight() * currentScale);
			return Bitmap.createScaledBitmap(origBitmap, desiredWidth, desiredHeight, true);			
		} catch (Exception e) {
			Logger.debug(IconDrawableHelper.class.getSimpleName(), e, "Failed to make bitmap");
			return null;
		} finally {
			try {
				if (is != null)
					is.close();				
			} catch (IOException e) {
				// not much to do here
			}
		}
	}
	
}
