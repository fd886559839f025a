package com.zalletia.escreen.util;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.zalletia.belnenex.MimeTypes;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

/**
 * The phone's file scanner: the storage roots, and by type the image albums (directories that
 * hold images), audio, video, documents and apk files. A scan runs in the background each time a
 * listener is set; the listener hears on the main thread when it is done. Both name sets of its
 * callers are here (getImageFiles/getPhotoFiles, getAudioFiles/getMusicFiles,
 * loadRootFiles/getRootFiles, listFolder/listAlbum, onRefresh/onDataChanged).
 */
public class FileManager {

	/** Told on the main thread when a scan is done. */
	public interface FileManagerListener {
		default void onRefresh() {
		}

		default void onDataChanged() {
		}
	}

	private static final String[] DOCUMENT_EXTENSIONS = { "txt", "pdf", "doc", "docx", "xls",
			"xlsx", "ppt", "pptx", "htm", "html" };

	private static FileManager instance;

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ArrayList<File> albums = new ArrayList<File>();
	private final ArrayList<File> audios = new ArrayList<File>();
	private final ArrayList<File> videos = new ArrayList<File>();
	private final ArrayList<File> documents = new ArrayList<File>();
	private final ArrayList<File> apks = new ArrayList<File>();
	private volatile FileManagerListener listener;
	private volatile boolean released;

	public static synchronized FileManager getInstance(Context context) {
		if (instance == null) {
			instance = new FileManager(context.getApplicationContext());
		}
		return instance;
	}

	private FileManager(Context context) {
		this.context = context;
	}

	/** Sets the listener and scans anew (storage may have become readable since the last scan). */
	public void setListener(FileManagerListener listener) {
		this.listener = listener;
		scan();
	}

	/** Stops a running scan and forgets the listener; the next getInstance scans anew. */
	public void release() {
		released = true;
		listener = null;
		synchronized (FileManager.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}

	/** The storage roots: the primary external storage, then any other mounted volume. */
	public ArrayList<File> loadRootFiles() {
		ArrayList<File> roots = new ArrayList<File>();
		roots.add(Environment.getExternalStorageDirectory());
		File[] dirs = context.getExternalFilesDirs(null);
		if (dirs != null) {
			// dirs[0] lies on the primary storage; the others on removable volumes.
			for (int i = 1; i < dirs.length; i++) {
				File dir = dirs[i];
				if (dir == null) {
					continue;
				}
				String path = dir.getAbsolutePath();
				int cut = path.indexOf("/Android/data/");
				File root = new File(cut > 0 ? path.substring(0, cut) : path);
				if (cut > 0 && !roots.contains(root) && root.isDirectory()) {
					roots.add(root);
				}
			}
		}
		return roots;
	}

	public ArrayList<File> getRootFiles() {
		return loadRootFiles();
	}

	public boolean isRootDirectory(File dir) {
		return dir != null && loadRootFiles().contains(dir);
	}

	/** The children of dir, directories first; below a root a ".#" entry for going up is first. */
	public ArrayList<File> listDirectory(File dir) {
		ArrayList<File> result = new ArrayList<File>();
		if (!isRootDirectory(dir) && dir.getParentFile() != null) {
			result.add(new File(dir.getParentFile(), ".#"));
		}
		File[] children = dir.listFiles();
		if (children == null) {
			return result;
		}
		ArrayList<File> dirs = new ArrayList<File>();
		ArrayList<File> files = new ArrayList<File>();
		for (File child : children) {
			if (child.getName().startsWith(".")) {
				continue;
			}
			(child.isDirectory() ? dirs : files).add(child);
		}
		Collections.sort(dirs);
		Collections.sort(files);
		result.addAll(dirs);
		result.addAll(files);
		return result;
	}

	/** The images directly in dir, sorted by name. */
	public ArrayList<File> listFolder(File dir) {
		ArrayList<File> result = new ArrayList<File>();
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isFile() && isImage(child)) {
					result.add(child);
				}
			}
		}
		Collections.sort(result);
		return result;
	}

	public ArrayList<File> listAlbum(File dir) {
		return listFolder(dir);
	}

	public boolean isThumbnailable(File file) {
		return file.isFile() && isImage(file);
	}

	public synchronized ArrayList<File> getImageFiles() {
		return new ArrayList<File>(albums);
	}

	public ArrayList<File> getPhotoFiles() {
		return getImageFiles();
	}

	public synchronized ArrayList<File> getAudioFiles() {
		return new ArrayList<File>(audios);
	}

	public ArrayList<File> getMusicFiles() {
		return getAudioFiles();
	}

	public synchronized ArrayList<File> getVideoFiles() {
		return new ArrayList<File>(videos);
	}

	public synchronized ArrayList<File> getDocumentFiles() {
		return new ArrayList<File>(documents);
	}

	public synchronized ArrayList<File> getApkFiles() {
		return new ArrayList<File>(apks);
	}

	private void scan() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<File> a = new ArrayList<File>(), m = new ArrayList<File>(),
						v = new ArrayList<File>(), d = new ArrayList<File>(), p = new ArrayList<File>();
				for (File root : loadRootFiles()) {
					walk(root, a, m, v, d, p);
				}
				if (released) {
					return;
				}
				synchronized (FileManager.this) {
					albums.clear();
					albums.addAll(a);
					audios.clear();
					audios.addAll(m);
					videos.clear();
					videos.addAll(v);
					documents.clear();
					documents.addAll(d);
					apks.clear();
					apks.addAll(p);
				}
				AppLog.log("scan done: " + a.size() + " albums, " + m.size() + " audio, "
						+ v.size() + " video, " + d.size() + " documents, " + p.size() + " apk");
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						FileManagerListener l = listener;
						if (l != null) {
							l.onRefresh();
							l.onDataChanged();
						}
					}
				});
			}
		}, "FileManager-scan").start();
	}

	private void walk(File dir, ArrayList<File> albums, ArrayList<File> audios,
			ArrayList<File> videos, ArrayList<File> documents, ArrayList<File> apks) {
		File[] children = dir.listFiles();
		if (children == null || released) {
			return;
		}
		Arrays.sort(children);
		boolean album = false;
		for (File child : children) {
			if (child.getName().startsWith(".")) {
				continue;
			}
			if (child.isDirectory()) {
				walk(child, albums, audios, videos, documents, apks);
				continue;
			}
			String mime = MimeTypes.getMimeType(child.getName());
			if (mime.startsWith("image/")) {
				album = true;
			} else if (mime.startsWith("audio/")) {
				audios.add(child);
			} else if (mime.startsWith("video/")) {
				videos.add(child);
			} else if (child.getName().toLowerCase(Locale.ROOT).endsWith(".apk")) {
				apks.add(child);
			} else if (isDocument(child)) {
				documents.add(child);
			}
		}
		if (album) {
			albums.add(dir);
		}
	}

	private static boolean isImage(File file) {
		return MimeTypes.getMimeType(file.getName()).startsWith("image/");
	}

	private static boolean isDocument(File file) {
		String name = file.getName().toLowerCase(Locale.ROOT);
		for (String ext : DOCUMENT_EXTENSIONS) {
			if (name.endsWith("." + ext)) {
				return true;
			}
		}
		return false;
	}
}
