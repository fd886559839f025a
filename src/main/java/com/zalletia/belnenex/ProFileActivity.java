/*
 * Lets the user browse local photos, music, videos, documents and folders, and send a chosen file
 * or a set of images to the connected device over the application socket; a tools grid lists apps
 * reported by that device. Tab and item clicks call show methods that set currentMode, refill
 * currentItems and post a message to uiHandler. The app list is fetched on AppInfoThread, parsed
 * on the UI thread through uiHandler, and cached with the host IP so that reconnecting to the same
 * host skips the request. Opening a file ends the activity.
 */
package com.zalletia.belnenex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalletia.escreen.util.FileManager;
import com.zalletia.belnenex.tvremote.AppsInfoManager;
import com.zalletia.belnenex.tvremote.RemoteController;
import com.belnenex.util.MsgPassService;
import com.jcast.client.R;

import common.ui.toast.ToastUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

public class ProFileActivity extends AppCompatActivity implements View.OnClickListener,
		AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, FileManager.FileManagerListener 
{

	/**
	 * Static, so the chosen image set outlives this activity; it is refilled on each image open.
	 */
	public static List<File> selectedFiles = new ArrayList<File>();
	ListView fileList;
	GridView fileGrid, toolsGrid;
	FileListAdapter fileListAdapter;
	FileGridAdapter fileGridAdapter;
	RemoteController tvRemoteSender;
	private FileManager fileManager;
	private ArrayList<File> rootFiles;
	/**
	 * Holds one of the MSG_ codes; the file-browsing show methods send uiHandler the same code
	 * they store here.
	 */
	private int currentMode;
	private TextView photoTab, musicTab, videoTab, documentTab, directoryLabel,
			toolsTab;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Positions from list clicks and from all long clicks are looked up in this list.
	 */
	ArrayList<File> currentItems = new ArrayList<File>();

	boolean permissionsGranted = false;

	private ContextApp appContext;

	private final ServiceConnection serviceConnection = new ProFileServiceConnection(this);

	/**
	 * Reused for every app-list reply and reset at the start of each.
	 */
	private ByteArrayOutputStream receiveBuffer = new ByteArrayOutputStream();

	/**
	 * Its apps list object is shared with toolsAdapter, so changes to it are posted to the UI
	 * thread.
	 */
	AppsInfoManager remoteData = new AppsInfoManager();

	ProgressBar loadingBar;
	IHttpServer httpServer;
	boolean appsLoaded = false;

	ProFileActivity.ToolsGridAdapter toolsAdapter;

	/**
	 * toolsShown keeps the loading bar visible in updateTabStyles; onClick clears it before
	 * handling any tab.
	 */
	boolean appsLoadFailed = false, toolsShown = false;

	int retryCount = 0;

	/**
	 * Codes 1 to 7 name the browsing modes and double as handler messages; 8 and 9 report the
	 * app-list result, and 10 is sent when the tools page is shown.
	 */
	private final int MSG_CONNECT_OK = 8, MSG_CONNECT_FAIL = 9, MSG_TOOLS_READY = 10,
	MSG_ROOT = 1, MSG_PHOTOS = 2, MSG_ALBUM = 3, MSG_MUSIC = 4, MSG_VIDEOS = 5,
			MSG_DOCUMENTS = 6, MSG_TOOLS = 7;

	private long startTime = 0;
	private Handler uiHandler = new ProFileHandler(this);

	/**
	 * The loading bar stays visible because toolsShown is true when updateTabStyles runs. Message
	 * 11 is queued one second later only when appsLoadFailed is set.
	 */
	private void showToolsPage() {
		currentMode = MSG_TOOLS;

		if (!appsLoaded)
			loadingBar.setVisibility(View.VISIBLE);
		if (appsLoadFailed)
			uiHandler.sendEmptyMessageDelayed(11, 1000);

		// Sent every time, whether or not the app list has arrived yet.
		uiHandler.sendEmptyMessage(MSG_TOOLS_READY);

		toolsShown = true;
	}

	private void showMusicFiles() {
		currentMode = MSG_MUSIC;
		currentItems.clear();
		currentItems.addAll(fileManager.getMusicFiles());
		uiHandler.sendEmptyMessage(MSG_MUSIC);
	}

	private void showDocumentFiles() {
		currentMode = MSG_DOCUMENTS;
		currentItems.clear();
		currentItems.addAll(fileManager.getDocumentFiles());
		uiHandler.sendEmptyMessage(MSG_DOCUMENTS);
	}

	private void showPhotoFiles() {
		currentMode = MSG_PHOTOS;
		currentItems.clear();
		currentItems.addAll(fileManager.getPhotoFiles());
		uiHandler.sendEmptyMessage(MSG_PHOTOS);
	}

	private void showRootFiles() {
		// With a single storage root, the root level is skipped and that root's contents are
		// listed directly.
		if (rootFiles.size() == 1) {
			showDirectory(rootFiles.get(0));
		} else {
			currentMode = MSG_ROOT;
			currentItems.clear();
			currentItems.addAll(rootFiles);
			uiHandler.sendEmptyMessage(MSG_ROOT);
		}
	}

	private void showVideoFiles() {
		currentMode = MSG_VIDEOS;
		currentItems.clear();
		currentItems.addAll(fileManager.getVideoFiles());
		uiHandler.sendEmptyMessage(MSG_VIDEOS);
	}

	private void bindWebServer() {
		// BIND_AUTO_CREATE creates WebServer if it is not running; onDestroy undoes the binding.
		bindService(new Intent(this, WebServer.class), serviceConnection,
				Context.BIND_AUTO_CREATE);
	}

	private void releaseFileManager() {
		if (fileManager != null) {
			fileManager.release();
		}
	}

	private void releaseWakeLock() {
		if (wakeLock != null) {
			// Any exception from release is swallowed, so finish can go on.
			try {
				wakeLock.release();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Resets all six tabs to dimmed 0.6 alpha and normal size, then brightens and enlarges the one
	 * matching currentMode; album mode highlights the photo tab.
	 */
	private void updateTabStyles() {
		photoTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.file_text_size));
		musicTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.file_text_size));
		videoTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.file_text_size));
		documentTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.file_text_size));
		directoryLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.file_text_size));
		toolsTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.file_text_size));

		photoTab.setAlpha(0.6f);
		musicTab.setAlpha(0.6f);
		videoTab.setAlpha(0.6f);
		documentTab.setAlpha(0.6f);
		directoryLabel.setAlpha(0.6f);
		toolsTab.setAlpha(0.6f);

		if (currentMode == MSG_MUSIC) {
			musicTab.setAlpha(1.0f);
			musicTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
					R.dimen.file_text_size_selected));
		}
		if (currentMode == MSG_VIDEOS) {
			videoTab.setAlpha(1.0f);
			videoTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
					R.dimen.file_text_size_selected));
		}
		if (currentMode == MSG_DOCUMENTS) {
			documentTab.setAlpha(1.0f);
			documentTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
					R.dimen.file_text_size_selected));
		}
		if (currentMode == MSG_ALBUM || currentMode == MSG_PHOTOS) {
			photoTab.setAlpha(1.0f);
			photoTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
					R.dimen.file_text_size_selected));
		}
		if (currentMode == MSG_ROOT) {
			directoryLabel.setAlpha(1.0f);
			directoryLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
					R.dimen.file_text_size_selected));
		}
		if (currentMode == MSG_TOOLS) {
			toolsTab.setAlpha(1.0f);
			toolsTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
					R.dimen.file_text_size_selected));
		}

		if (!toolsShown)
			loadingBar.setVisibility(View.GONE);
	}

	private Bitmap decodeBitmap(byte[] data) {
		Bitmap bitmap = null;
		// An empty array yields null without calling the decoder.
		if (data.length != 0) {
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		return bitmap;
	}

	private void showSaveDialog(File file) {
		// Not cancelable, so only its two buttons close it; the positive listener receives the
		// file.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.tips)
				.setMessage(
						getString(R.string.save_file) + " " + file.getName() + "?")
				.setCancelable(false)
				.setPositiveButton(R.string.yes,
						new ProFileSaveClickListener(this, file))
				.setNegativeButton(R.string.cancel,
						new ProFileCancelClickListener(this));

		builder.create().show();
	}

	/**
	 * Hands the text to MsgPassService in the "command" extra instead of writing to a socket here.
	 */
	private void sendCommand(String command) {
		Intent intent = new Intent(this, MsgPassService.class);
		intent.putExtra("command", command);
		startService(intent);
	}

	public static void sendOpenImages(Socket socket, String path, List<String> names, int currentPos) {
		if (socket == null)
			return;

		try {
			// Four CRLF-ended fields: folder path, external storage directory, selected index and
			// the encoded name list, then a blank line.
			String request = FileNameEncoder.encode(path) + "\r\n"
					+ FileNameEncoder.encode(StoragePaths.externalStorageDir) + "\r\n"
					+ currentPos + "\r\n"
					+ FileNameEncoder.encode(names.toString()) + "\r\n" + "\r\n";

			// the request is sent in chunks of 1024 characters
			int msgCount = request.length() / 1024 + 1;
			// msgCount is length / 1024 + 1, so a 2500-character request goes as 3 messages
			// covering 0-1024, 1024-2048 and 2048-2500, each headed by "OpenImages", its index and
			// the total.
			for (int i = 0; i < msgCount; i++) {
				// Only the final chunk gets no extra blank line, since the request itself already
				// ends with one.
				if (i == msgCount - 1) {
					StringBuilder msg = new StringBuilder();
					msg.append("OpenImages").append("\r\n").append(i).append("\r\n")
							.append(msgCount).append("\r\n")
							.append(request.substring(i * 1024, request.length()));
					socket.getOutputStream().write(msg.toString().getBytes());
					socket.getOutputStream().flush();
				} else {
					StringBuilder msg = new StringBuilder();
					msg.append("OpenImages").append("\r\n").append(i).append("\r\n")
							.append(msgCount).append("\r\n")
							.append(request.substring(i * 1024, i * 1024 + 1024))
							.append("\r\n").append("\r\n");
					socket.getOutputStream().write(msg.toString().getBytes());
					socket.getOutputStream().flush();
				}
			}
		} catch (IOException e) {
			// An IOException stops the remaining chunks and is only logged.
			e.printStackTrace();
		}
	}

	void sendStartAppEvent(String appItem) {
		StringBuilder request = new StringBuilder();
		request.append("STARTAPPEVNET").append("\r\n").append(appItem).append("\r\n")
				.append("\r\n");
		sendCommand(request.toString());
	}

	private boolean isSpecialDir(File file) {
		// The ".#" entry is treated as a link upward, both when opened and when the back key is
		// pressed.
		return file.getName().equalsIgnoreCase(".#");
	}

	private void goUp(File file) {
		File parent = file.getParentFile();
		// Returns to the root listing when the entry's parent is a storage root, otherwise lists
		// that parent.
		if (fileManager.isRootDirectory(parent)) {
			showRootFiles();
		} else {
			showDirectory(parent);
		}
	}

	private void showDirectory(File file) {
		currentMode = MSG_ROOT;
		currentItems.clear();
		currentItems.addAll(fileManager.listDirectory(file));
		uiHandler.sendEmptyMessage(MSG_ROOT);
	}

	private void showAlbum(File file) {
		currentMode = MSG_ALBUM;
		currentItems.clear();
		currentItems.addAll(fileManager.listAlbum(file));
		uiHandler.sendEmptyMessage(MSG_ALBUM);
	}

	private void exitActivity() {
		finish();
	}

	final void requestAppList() {
		Socket s = appContext.getSocket();
		// Fetching happens on AppInfoThread; this catch only covers creating and starting it.
		try {
			AppInfoThread t = new AppInfoThread(s);
			t.start();
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtil.makeText(this,
					getText(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
		}
	}

	private void initConnection() {
		// A complete cached list for the same host makes the network request unnecessary, so
		// success is reported at once.
		if (isSameHost()) {
			uiHandler.sendEmptyMessage(MSG_CONNECT_OK);
		} else {
			requestAppList();
		}
	}

	private void initFields() {
		appContext = (ContextApp) getApplication();
		tvRemoteSender = new RemoteController(appContext);
		fileManager = FileManager.getInstance(this);
		rootFiles = fileManager.getRootFiles();
		// Replaces the list created by the field initializer.
		currentItems = new ArrayList<File>();
	}

	private void initViews() {
		directoryLabel = (TextView) findViewById(R.id.tv_file_directory);
		directoryLabel.setSelected(true);
		fileList = (ListView) findViewById(R.id.lv_file_list);
		fileGrid = (GridView) findViewById(R.id.gv_file_grid);
		fileListAdapter = new FileListAdapter(this);
		fileList.setAdapter(fileListAdapter);
		fileList.setOnItemClickListener(this);
		fileList.setOnItemLongClickListener(this);
		fileGridAdapter = new FileGridAdapter(this);
		// Both file views share this activity as click listener; onItemClick tells them apart by
		// view id.
		fileGrid.setOnItemClickListener(this);
		fileGrid.setOnItemLongClickListener(this);
		fileGrid.setAdapter(fileGridAdapter);
		toolsGrid = (GridView) findViewById(R.id.gv_tools_grid);
		loadingBar = (ProgressBar) findViewById(R.id.pb_tools_loading);
		toolsAdapter = new ProFileActivity.ToolsGridAdapter(remoteData, this);
		toolsGrid.setAdapter(toolsAdapter);
		toolsGrid.setOnItemClickListener(new ProFileItemClickListener(this));
		directoryLabel.setOnClickListener(this);
		photoTab = (TextView) findViewById(R.id.tv_file_photo);
		photoTab.setOnClickListener(this);
		musicTab = (TextView) findViewById(R.id.tv_file_music);
		musicTab.setOnClickListener(this);
		videoTab = (TextView) findViewById(R.id.tv_file_video);
		videoTab.setOnClickListener(this);
		documentTab = (TextView) findViewById(R.id.tv_file_document);
		documentTab.setOnClickListener(this);
		toolsTab = (TextView) findViewById(R.id.tv_file_tools);
		toolsTab.setOnClickListener(this);
	}

	private class AppInfoThread extends Thread {

		Socket socket;

		AppInfoThread(Socket s) {
			socket = s;
		}

		@Override
		public void run() {
			// Order: drain stale bytes, send the request, read the reply with a 3 s timeout,
			// report the result, then drop the timeout to 500 ms.
			drainSocket();
			if (socket != null) {
				try {
					// Bounds each read in receiveAppList, so a stalled reply ends as
					// MSG_CONNECT_FAIL.
					socket.setSoTimeout(3000);

					StringBuilder request = new StringBuilder();
					request.append("GETAPPINFOSEVNET").append("\r\n").append("1")
							.append("\r\n").append("\r\n");

					socket.getOutputStream().write(request.toString().getBytes());
					socket.getOutputStream().flush();
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (receiveAppList(socket)) {
					uiHandler.sendEmptyMessage(MSG_CONNECT_OK);
				} else {
					uiHandler.sendEmptyMessage(MSG_CONNECT_FAIL);
				}

				try {
					socket.setSoTimeout(500);
				} catch (SocketException e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Reads and discards input until 500 ms pass without data or the stream ends, so leftover
	 * bytes are not read as the start of the app-list reply.
	 */
	void drainSocket() {
		if (appContext.getSocket() != null) {
			byte[] buffer = new byte[1024];
			try {
				while (true) {
					appContext.getSocket().setSoTimeout(500);
					int n = appContext.getSocket().getInputStream().read(buffer);
					if (n == -1)
						break;
				}
			} catch (IOException e) {
				// read timed out: nothing left to drain
			}
		}
	}

	/*
	 * 接收tv端安装的应用列表
	 */
	boolean receiveAppList(Socket socket) {
		boolean received = true;
		// Set for the whole exchange and cleared on both the success and the error exit.
		RemoteController.receiving = true;
		byte[] buffer = new byte[4096];
		Socket newSocket = appContext.getSocket();

		receiveBuffer.reset();
		// The tools adapter holds this same list object, so it is changed only on the UI thread;
		// clearing it also empties the tools grid until it is filled again.
		uiHandler.post(remoteData.apps::clear);
		try {
			int bytesRead = 0;
			// the first int of the reply holds its total length
			while ((bytesRead = socket.getInputStream().read(buffer)) != -1) {
				receiveBuffer.write(buffer, 0, bytesRead);
				// The length is reread from the start of the buffer after each read; with 10000,
				// three 4096-byte reads give 12288 and stop the loop, while two (8192) do not.
				int contentLen = AppsInfoManager.readInt(receiveBuffer.toByteArray(), 0);
				if (receiveBuffer.size() < contentLen) {
					continue;
				} else {
					break;
				}
			}
		} catch (Exception e) {
			// A timeout or read error ends the exchange with false and leaves the list cleared.
			e.printStackTrace();
			RemoteController.receiving = false;
			return false;
		}

		// Only a complete reply is parsed and cached; the bytes are copied to a local for the
		// posted lambda.
		if (remoteData.isComplete(receiveBuffer.toByteArray())) {
			byte[] data = receiveBuffer.toByteArray();
			uiHandler.post(() -> remoteData.parseApps(data));
			remoteData.saveDataCache(receiveBuffer.toByteArray());
			// Stored with the list so isSameHost can later match the host.
			remoteData.saveIpCache(newSocket.getInetAddress().getHostAddress().getBytes());
		} else {
			received = false;
		}
		RemoteController.receiving = false;
		return received;
	}

	/**
	 * An image is sent with the other images of its folder in currentItems, at its index among
	 * them. Opening any file closes the activity.
	 */
	public void openListItem(int index) {
		File file = currentItems.get(index);
		if (isSpecialDir(file)) {
			goUp(file);
		} else if (file.isDirectory()) {
			showDirectory(file);
		} else {
			appContext.setRootDir(file);
			String type = MimeTypes.getMimeType(file.getAbsolutePath());
			// Non-image files are sent singly; for an image, e.g. currentItems [a.jpg, b.txt,
			// c.png] in one folder, tapping c.png sends [a.jpg, c.png] with index 1.
			if (!type.contains("image")) {
				tvRemoteSender.sendFile(file);
			} else {
				selectedFiles.clear();
				for (File f : currentItems) {
					if (file.getParent().equals(f.getParent()) && MimeTypes.getMimeType(f.getAbsolutePath()).contains("image"))
						selectedFiles.add(f);
				}
				List<String> imageNames = new ArrayList<>();
				String openPath = selectedFiles.get(0).getParent();
				for (File f : selectedFiles) {
					imageNames.add(f.getName());
				}
				sendOpenImages(appContext.getSocket(), openPath, imageNames, selectedFiles.indexOf(file));
			}
			finish();
		}
	}

	@Override
	public void finish() {
		// Resources are released right after super.finish, so every exit through finish frees
		// them.
		super.finish();
		releaseFileManager();
		releaseWakeLock();
	}

	@Override
	public void onDataChanged() {
		switch (currentMode) {
		case MSG_PHOTOS:
			showPhotoFiles();
			break;
		case MSG_VIDEOS:
			showVideoFiles();
			break;
		case MSG_MUSIC:
			showMusicFiles();
			break;
		case MSG_DOCUMENTS:
			showDocumentFiles();
			break;
		case MSG_TOOLS:
			if (remoteData.apps.size() != toolsGrid.getCount())
				showToolsPage();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled request 10 closes this screen.
		if (resultCode == RESULT_CANCELED) {
			switch (requestCode) {
			case 10:
				finish();
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {

		// Cleared first so only the tools tab, which sets it again, keeps the loading bar visible.
		toolsShown = false;

		switch (v.getId()) {
		case R.id.tv_file_directory:
			// File tabs open only when permissionsGranted is set; otherwise the storage permission is
			// requested again.
			if (permissionsGranted)
				showRootFiles();
			else
				ProFilePermissionHelper.requestReadStoragePermission(this);
			break;

		case R.id.tv_file_photo:
			if (permissionsGranted)
				showPhotoFiles();
			else
				ProFilePermissionHelper.requestReadStoragePermission(this);
			break;

		case R.id.tv_file_music:
			if (permissionsGranted)
				showMusicFiles();
			else
				ProFilePermissionHelper.requestReadStoragePermission(this);
			break;

		case R.id.tv_file_video:
			if (permissionsGranted)
				showVideoFiles();
			else
				ProFilePermissionHelper.requestReadStoragePermission(this);
			break;

		case R.id.tv_file_document:
			if (permissionsGranted)
				showDocumentFiles();
			else
				ProFilePermissionHelper.requestReadStoragePermission(this);
			break;

		case R.id.tv_file_tools:
			showToolsPage();
			break;
		}
		// Runs after the mode change so the highlight follows the new currentMode.
		updateTabStyles();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// permitAll turns off thread-policy checks, so disk or network access on the main thread
		// is not reported.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.permitAll().build());

		super.onCreate(savedInstanceState);

		// Must come before setContentView for the title bar to be removed.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_pro_file);
		setFinishOnTouchOutside(true);
		// initFields sets appContext, which initConnection reads, so it runs first.
		initFields();
		initViews();
		initConnection();

		// Results arrive in onRequestPermissionsResult and go to ProFilePermissionHelper.
		ProFilePermissionHelper.requestReadStoragePermission(this);
		bindWebServer();
		ProFilePermissionHelper.requestWriteStoragePermission(this);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
		case R.id.lv_file_list:
			openListItem(position);
			break;

		case R.id.gv_file_grid:
			File file = (File) fileGridAdapter.getItem(position);
			// A directory opens as an album and its path goes to the cache service; a file sends
			// the whole grid list, so position is also its index in selectedFiles.
			if (file.isDirectory()) {
				showAlbum(file);
				Intent intent = new Intent("com.zalletia.belnenex.intent.CACHE_1920X1080");
				intent.setPackage(getPackageName());
				intent.putExtra("dir", file.getAbsolutePath());
				startService(intent);
				Log.e("Avery", "startService: ProFileActivity1 = " + file.getAbsolutePath());
			} else {
				appContext.setRootDir(file);
				selectedFiles.clear();
				selectedFiles.addAll(fileGridAdapter.getItems());
				List<String> imageNames = new ArrayList<>();
				String openPath = selectedFiles.get(0).getParent();
				for (File f : selectedFiles) {
					imageNames.add(f.getName());
				}
				sendOpenImages(appContext.getSocket(), openPath, imageNames, position);
				finish();
			}
			break;
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// The position is looked up in currentItems for the list and the grid alike.
		File dir = currentItems.get(position);
		showSaveDialog(dir);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In album mode back returns to the photo list. In a directory whose
		// first entry is ".#" it goes up one level. Anywhere else it closes the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (currentMode == MSG_ALBUM) {
				currentMode = MSG_PHOTOS;
				currentItems.clear();
				currentItems.addAll(fileManager.getPhotoFiles());
				uiHandler.sendEmptyMessage(MSG_PHOTOS);
			} else {
				if (currentMode == MSG_ROOT) {
					File file = currentItems.get(0);
					if (isSpecialDir(file)) {
						goUp(file);
						return true;
					}
				}
				exitActivity();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Pairs with bindWebServer in onCreate.
		unbindService(serviceConnection);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
            String[] permissions,
            int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		ProFilePermissionHelper.handlePermissionResult(this, requestCode, grantResults);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Returns true only if a cached IP equals the socket peer address and the cached list is
	 * complete; that list is then parsed on the calling thread.
	 */
	boolean isSameHost() {
		byte[] cachedIp = remoteData.readIpCache();
		if (cachedIp != null && appContext.getSocket() != null) {
			String ip = new String(cachedIp);
			String hostIp = appContext.getSocket().getInetAddress().getHostAddress();
			if (hostIp.equalsIgnoreCase(ip)) {
				byte[] cachedList = remoteData.readDataCache();
				if (cachedList != null && remoteData.isComplete(cachedList)) {
					remoteData.parseApps(cachedList);
					return true;
				}
			}
		}
		return false;
	}

	void showPermissionRationale() {
		ToastUtil.makeText(this, getString(R.string.permission_storage_rationale)).show();
	}

	/**
	 * Holds remoteData.apps itself, so getCount reflects the shared list as it changes.
	 */
	class ToolsGridAdapter extends BaseAdapter {
		class ToolsViewHolder {
			ImageView icon;
			TextView label;
		}

		private Context context;
		private LayoutInflater inflater;
		private ArrayList<AppsInfoManager.AppInfo> items;

		ToolsGridAdapter(AppsInfoManager remoteData, Context context) {
			this.context = context;
			items = remoteData.apps;
			inflater = LayoutInflater.from(ProFileActivity.this);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ToolsViewHolder toolsViewHolder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.tools_grid_item, null);
				toolsViewHolder = new ToolsViewHolder();
				toolsViewHolder.icon = (ImageView) convertView.findViewById(R.id.iv_tools_grid_item);
				toolsViewHolder.label = (TextView) convertView.findViewById(R.id.tv_tools_grid_item);
				convertView.setTag(toolsViewHolder);
			} else {
				toolsViewHolder = (ToolsViewHolder) convertView.getTag();
			}
			// The icon is decoded again on every bind; an empty icon gives a null bitmap.
			BitmapDrawable drawable = new BitmapDrawable(context.getResources(),
					decodeBitmap(items.get(position).icon));
			toolsViewHolder.icon.setImageDrawable(drawable);
			toolsViewHolder.label.setText(items.get(position).label);
			return convertView;
		}
	}

	public void startCameraCacheService() {
		// Tries /storage/sdcard1/DCIM/Camera, then external_sd/DCIM/Camera and finally DCIM/Camera
		// under external storage; a folder is taken if it exists, is a directory and File.length()
		// is positive, and the path is lowercased before sending.
		String path = "/storage/sdcard1/DCIM/Camera";
		File file = new File(path);
		if (!file.exists() || !file.isDirectory() || file.length() <= 0) {
			File externalFile = new File(Environment.getExternalStorageDirectory().toString() + "/external_sd/DCIM/Camera");
			if (externalFile.exists() && externalFile.isDirectory() && externalFile.length() > 0)
				path = Environment.getExternalStorageDirectory().toString() + "/external_sd/DCIM/Camera";
			else
				path = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera";
		}
		Intent intent = new Intent("com.zalletia.belnenex.intent.CACHE_1920X1080");
		intent.setPackage(getPackageName());
		intent.putExtra("dir", path.toLowerCase());
		startService(intent);
		Log.e("Avery", "startService: ProFileActivity2 = " + path);
	}

	public void refreshFiles() {
		// Creates fileManager and rootFiles only if absent, registers this as listener so
		// onDataChanged fires, then shows the root listing with tab styles updated.
		if (fileManager == null)
			fileManager = FileManager.getInstance(this);
		if (rootFiles == null)
			rootFiles = fileManager.getRootFiles();

		fileManager.setListener(this);
		showRootFiles();
		updateTabStyles();
	}
}
