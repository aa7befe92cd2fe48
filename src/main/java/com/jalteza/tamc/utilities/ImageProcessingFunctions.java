/*
 * Turns picture bytes from a local file or an HTTP URL into a Bitmap scaled down by a power of two
 * to fit a requested size. Both sources first read every byte into memory through readAll;
 * decodeSampledBitmap then reads only the bounds, picks a sample size with calculateInSampleSize
 * and decodes for real. Downloads go through fetch, which posts progress only when the caller
 * asked for it and the instance was built with a handler. Every failure is logged and becomes a
 * null result rather than an exception.
 */
package com.jalteza.tamc.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Decodes pictures from a file or a URL, sampled down to a requested size. Built with a Handler,
 * it also posts the percent fetched so far as msg.what while downloading.
 */
public class ImageProcessingFunctions {

	/**
	 * Connect and read timeouts in milliseconds; CHUNK_SIZE is both the read buffer and the
	 * starting capacity when the length is unknown.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;
	private static final int CHUNK_SIZE = 8 * 1024;

	/**
	 * Null when built without a handler, and then no progress is ever posted.
	 */
	private final Handler progressHandler;

	public ImageProcessingFunctions() {
		this.progressHandler = null;
	}

	/**
	 * The context is not needed to fetch or decode; the handler receives the progress.
	 */
	public ImageProcessingFunctions(Context context, Handler progressHandler) {
		this.progressHandler = progressHandler;
	}

	/**
	 * The picture at path, at most reqWidth by reqHeight (in powers of two), or null when the file
	 * is missing or can't be decoded.
	 */
	public Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		try (InputStream in = new FileInputStream(path)) {
			// A total of -1 and no handler: the file is read whole with no progress messages.
			return decodeSampledBitmap(readAll(in, -1, null), reqWidth, reqHeight);
		} catch (IOException e) {
			MLog.log("Image file error: " + e);
			return null;
		}
	}

	/**
	 * The picture fetched from url, sampled as above, or null on a bad URL, an HTTP error or data
	 * that is not a picture.
	 */
	public Bitmap decodeSampledBitmapFromStream(String url, int reqWidth, int reqHeight) {
		return decodeSampledBitmap(fetch(url, null), reqWidth, reqHeight);
	}

	/**
	 * As decodeSampledBitmapFromStream, posting 0..100 to the handler as the bytes arrive.
	 */
	public Bitmap decodeSampledBitmapFromStreamWithProgress(String url, int reqWidth, int reqHeight) {
		return decodeSampledBitmap(fetch(url, progressHandler), reqWidth, reqHeight);
	}

	/**
	 * The body of a successful GET of url, or null.
	 */
	private byte[] fetch(String url, Handler progress) {
		if (url == null || url.length() == 0) {
			return null;
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setInstanceFollowRedirects(true);
			int code = conn.getResponseCode();
			// Any status outside 2xx, redirects having been followed, yields null with no body
			// read.
			if (code < 200 || code >= 300) {
				MLog.log("Image HTTP " + code + " for " + url);
				return null;
			}
			try (InputStream in = conn.getInputStream()) {
				// getContentLength is -1 when the server sends no length; readAll then posts no
				// percents, only the final 100.
				return readAll(in, conn.getContentLength(), progress);
			}
		} catch (IOException | RuntimeException e) {
			MLog.log("Image fetch error for " + url + ": " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Reads the stream to its end. With a handler and a known total, each new percent is posted
	 * as msg.what; 100 is always posted at the end.
	 */
	private static byte[] readAll(InputStream in, int total, Handler progress) throws IOException {
		// Presizing to a known total avoids the buffer growing while the body is copied.
		ByteArrayOutputStream out = new ByteArrayOutputStream(total > 0 ? total : CHUNK_SIZE);
		byte[] buffer = new byte[CHUNK_SIZE];
		// A long keeps done * 100 from overflowing, which an int would do past about 21 MB.
		long done = 0;
		int lastPercent = -1;
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
			done += read;
			if (progress != null && total > 0) {
				// Example: total 20000 with 8192-byte reads posts 40, then 81; the last read
				// reaches 100, which is left to the post after the loop.
				int percent = (int) Math.min(100, done * 100 / total);
				// Only changes are posted, and never 100 here, so 100 arrives exactly once.
				if (percent != lastPercent && percent < 100) {
					lastPercent = percent;
					progress.sendEmptyMessage(percent);
				}
			}
		}
		// Posted even when the length was unknown or nothing was read, so a listener always sees
		// the end.
		if (progress != null) {
			progress.sendEmptyMessage(100);
		}
		return out.toByteArray();
	}

	/**
	 * Reads the bounds first, then decodes with the sample size that fits reqWidth by reqHeight;
	 * null when the data is not a picture.
	 */
	private static Bitmap decodeSampledBitmap(byte[] data, int reqWidth, int reqHeight) {
		if (data == null || data.length == 0) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass fills only outWidth and outHeight and allocates no pixels.
		options.inJustDecodeBounds = true;
		try {
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (RuntimeException e) {
			// The host's decoder throws on data that is not a whole picture, where Android's gives null
			MLog.log("Image data error: " + e);
			return null;
		}
		// A bounds pass on data that is not a picture leaves the sizes at zero or negative.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
		// The second pass must decode pixels, or it would return no bitmap.
		options.inJustDecodeBounds = false;
		try {
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (OutOfMemoryError e) {
			MLog.log("Image too large to decode: " + e);
			return null;
		} catch (RuntimeException e) {
			MLog.log("Image data error: " + e);
			return null;
		}
	}

	/**
	 * The smallest power of two that brings width and height within reqWidth by reqHeight. The
	 * sampled sizes are rounded up, as a decoder may round them.
	 */
	private static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		// A zero or negative request means no downsampling.
		if (reqWidth <= 0 || reqHeight <= 0) {
			return inSampleSize;
		}
		// Sizes are rounded up before comparing. Example: width 601 against reqWidth 300 gives 301
		// at 2, so the loop goes on to 4; width 1000 and height 600 against 300 by 300 end at 4,
		// giving 250 by 150.
		while ((width + inSampleSize - 1) / inSampleSize > reqWidth
				|| (height + inSampleSize - 1) / inSampleSize > reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}
}
