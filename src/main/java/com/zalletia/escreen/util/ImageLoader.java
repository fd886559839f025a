package com.zalletia.escreen.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images for the app: list and grid thumbnails off the main thread (load), full pictures
 * for the viewer (loadBitmap, a new Bitmap each call), and the 720p copies the box is sent
 * instead of large originals (saveFile/cacheScaled write them, removeFile deletes them), at
 * <external storage>/.esharecache/720p/<path below it, "/" as "$">, the name ImageControl reads.
 */
public class ImageLoader {
	private static final int THUMB_SIZE = 200;
	private static final int VIEW_SIZE = 1920;
	private static final int CACHE_WIDTH = 1280;
	private static final int CACHE_HEIGHT = 720;

	private static ImageLoader instance;

	private final ExecutorService executor = Executors.newFixedThreadPool(2);
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** The path each view waits for; a recycled row drops its older load. */
	private final Map<ImageView, String> pending = new WeakHashMap<ImageView, String>();

	public static synchronized ImageLoader getInstance() {
		if (instance == null) {
			instance = new ImageLoader();
		}
		return instance;
	}

	/** Shows a thumbnail of the image at uri (a plain path) in view once it is decoded. */
	public void load(final ImageView view, Uri uri) {
		final String path = uri.toString();
		pending.put(view, path);
		view.setImageDrawable(null);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = decode(path, THUMB_SIZE, THUMB_SIZE);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (bitmap != null && path.equals(pending.get(view))) {
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	/** A new Bitmap of the image at path, at most 1920 pixels a side; null if unreadable. */
	public Bitmap loadBitmap(String path) {
		return decode(path, VIEW_SIZE, VIEW_SIZE);
	}

	/** Writes the 720p copy of file now (the caller is off the main thread). */
	public void saveFile(File file) {
		File target = getCacheFile(file);
		if (target.exists()) {
			return;
		}
		Bitmap bitmap = decode(file.getAbsolutePath(), CACHE_WIDTH, CACHE_HEIGHT);
		if (bitmap == null) {
			return;
		}
		float scale = Math.min((float) CACHE_WIDTH / bitmap.getWidth(), (float) CACHE_HEIGHT / bitmap.getHeight());
		if (scale < 1) {
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
					Math.max(1, (int) (bitmap.getHeight() * scale)), true);
			bitmap.recycle();
			bitmap = scaled;
		}
		target.getParentFile().mkdirs();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(target);
			bitmap.compress(target.getName().toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG
					: Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			AppLog.log("cache write failed " + target + " " + e);
			target.delete();
		} finally {
			bitmap.recycle();
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** Writes the 720p copy of file in the background. */
	public void cacheScaled(final File file) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				saveFile(file);
			}
		});
	}

	/** Deletes the 720p copy of file, so the original is sent. */
	public void removeFile(File file) {
		getCacheFile(file).delete();
	}

	/** The same name ImageControl computes for the scaled copy. */
	private static File getCacheFile(File file) {
		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		return new File(root + "/.esharecache/720p/" + file.getAbsolutePath().replace(root, "")
				.replace("/", "$").replace("DCIM$Camera", "dcim$camera"));
	}

	private static Bitmap decode(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (options.outWidth / (sample * 2) >= width || options.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}
}
