// Stand-in for the httpimage library's HttpImageManager: a small working image loader with a
// memory cache, a file cache, and background downloads that fill the request's ImageView.
package httpimage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class HttpImageManager {
	private static final String TAG = "HttpImageManager";
	private static final String CROP_PREFIX = "crop:";

	private final LruCache<String, Bitmap> memoryCache;
	private final FileSystemPersistence persistence;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ExecutorService executor = Executors.newFixedThreadPool(2, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "HttpImageManager");
			t.setDaemon(true);
			return t;
		}
	});
	/** The key last asked for each view, so a late download does not cover a newer image. */
	private final Map<ImageView, String> viewKeys =
			Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	public static class LoadRequest {
		private final Uri uri;
		private final ImageView imageView;

		public LoadRequest(Uri uri) {
			this(uri, null);
		}

		public LoadRequest(Uri uri, ImageView imageView) {
			this.uri = uri;
			this.imageView = imageView;
		}
	}

	/** A memory cache of an eighth of the heap, sized by bitmap bytes. */
	public static LruCache<String, Bitmap> createDefaultMemoryCache() {
		int maxBytes = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
		return new LruCache<String, Bitmap>(maxBytes) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	public HttpImageManager(LruCache<String, Bitmap> memoryCache, FileSystemPersistence persistence) {
		this.memoryCache = memoryCache;
		this.persistence = persistence;
	}

	/**
	 * Returns the image at once if it is in memory or on file; otherwise returns null, downloads
	 * it in the background and then sets it into the request's ImageView, if any.
	 */
	public Bitmap loadImage(LoadRequest request) {
		return load(request, false);
	}

	/** Like loadImage, but gives the centred square crop of the image. */
	public Bitmap loadImageCrop(LoadRequest request) {
		return load(request, true);
	}

	private Bitmap load(final LoadRequest request, final boolean crop) {
		final String url = request.uri.toString();
		final String key = crop ? CROP_PREFIX + url : url;
		if (request.imageView != null) {
			viewKeys.put(request.imageView, key);
		}
		Bitmap bitmap = fromCache(url, crop);
		if (bitmap != null) {
			return bitmap;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap full = download(url);
				if (full == null) {
					return;
				}
				final Bitmap result = crop ? putCrop(url, full) : full;
				if (request.imageView != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (key.equals(viewKeys.get(request.imageView))) {
								request.imageView.setImageBitmap(result);
							}
						}
					});
				}
			}
		});
		return null;
	}

	/** The image (or its crop) from memory, else from file (then kept in memory), else null. */
	private Bitmap fromCache(String url, boolean crop) {
		if (crop) {
			Bitmap cropped = memoryCache.get(CROP_PREFIX + url);
			if (cropped != null) {
				return cropped;
			}
		}
		Bitmap full = memoryCache.get(url);
		if (full == null) {
			full = persistence.loadData(url);
			if (full == null) {
				return null;
			}
			memoryCache.put(url, full);
		}
		return crop ? putCrop(url, full) : full;
	}

	/** Crops the image to its centred square and keeps the crop in memory. */
	private Bitmap putCrop(String url, Bitmap full) {
		int size = Math.min(full.getWidth(), full.getHeight());
		Bitmap cropped = Bitmap.createBitmap(full, (full.getWidth() - size) / 2,
				(full.getHeight() - size) / 2, size, size);
		memoryCache.put(CROP_PREFIX + url, cropped);
		return cropped;
	}

	/** Downloads and decodes the image, keeps it in memory and on file; null on failure. */
	private Bitmap download(String url) {
		URLConnection connection = null;
		try {
			connection = new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			// Throws for HTTP error codes.
			InputStream in = connection.getInputStream();
			byte[] data;
			try {
				data = FileSystemPersistence.readAll(in);
			} finally {
				in.close();
			}
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bitmap == null) {
				Log.w(TAG, "not an image: " + url);
				return null;
			}
			memoryCache.put(url, bitmap);
			persistence.storeData(url, data);
			return bitmap;
		} catch (IOException e) {
			Log.w(TAG, "download failed: " + url, e);
			return null;
		} finally {
			if (connection instanceof HttpURLConnection) {
				((HttpURLConnection) connection).disconnect();
			}
		}
	}
}
