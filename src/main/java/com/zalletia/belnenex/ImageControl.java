/*
 * Activity that shows images in a swipe gallery on the phone and mirrors each selection, rotation,
 * zoom and pan to a connected receiver over the app's shared socket. Every command is a header
 * line ("ImageControl" or "Openfile"), a body line and a blank-line terminator. Selections and
 * buttons update the playing flag and post messages to a ControlHandler. Pinch and pan gestures
 * arrive from MyGallery through ScaleOrTranslateListener. A background PositionPoller asks the
 * receiver for its position once a second, and an AutoPlayTask thread runs the slideshow. finish()
 * ends the poller loop, tells the receiver to finish, and can also close the socket.
 */
package com.zalletia.belnenex;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.belnenex.util.ClickGuard;
import com.jcast.client.R;
import com.zalletia.escreen.util.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class ImageControl extends AppCompatActivity implements AdapterView.OnItemSelectedListener,
		View.OnClickListener,MyGallery.ScaleOrTranslateListener {
	MyGallery gallery;
	/**
	 * Absolute paths of the neighbours of the selected image; they are empty at either end of the
	 * list and are sent with every Openfile command.
	 */
	String previousPath="",nextPath="";
	AlwaysMarqueeTextView titleView;
	LinearLayout playButton,stopButton;
	ImageAdapter adapter;
	private LinearLayout leftButton,upturnButton,rightButton,closeButton;
	/**
	 * Only the first selection opens its image at once; later selections go through the 550 ms
	 * delayed message.
	 */
	private boolean firstSelection = true;
	private Thread playThread;
	private Thread pollThread;
	/**
	 * Cleared when play starts; while false the poller keeps polling but no longer posts refreshes
	 * or stops.
	 */
	private boolean pollingEnabled = true;
	int currentIndex;
	boolean selectionChanged;
	private boolean hasMedia=false;
	/**
	 * Holds the bitmap only weakly, so the adapter keeps no strong reference to images that have
	 * left the screen.
	 */
	private WeakReference<Bitmap> cachedBitmap;
	private ImageLoader imageLoader;
	private ContextApp appContext;
	private String storageRoot = Environment.getExternalStorageDirectory()
			.getAbsolutePath();
	/**
	 * Set once a reply containing "@" arrives; rotation and selection post refresh messages only
	 * after that.
	 */
	private boolean positionReceived;
	String currentPosition;
	/**
	 * Taken from the "needCloseSocket" extra. When true, finish() closes the shared socket, and
	 * the adapter ignores the selected-media list.
	 */
	private boolean closeSocketOnFinish;
	/**
	 * Sends the 720p cached copy of the image when one exists; otherwise it sends the original
	 * file and asks the loader to build a scaled copy for next time.
	 */
	void openFile(File file) {
		// Example with root "/sdcard" and file "/sdcard/DCIM/Camera/a.jpg": removing the root
		// gives "/DCIM/Camera/a.jpg", "$" for "/" gives "$DCIM$Camera$a.jpg", and the case swap
		// gives "/sdcard/.esharecache/720p/$dcim$camera$a.jpg".
		String scaledFilePath = storageRoot+"/.esharecache/720p/"+file.getAbsolutePath().replace(storageRoot, "").replace("/", "$").replace("DCIM$Camera", "dcim$camera");
		File scaledFile = new File(scaledFilePath);
		if(scaledFile.exists()){
			file = scaledFile;
		}else{
			imageLoader.cacheScaled(file);
		}	
			 String mimeType = MimeTypes.getMimeType(file
					.getAbsolutePath());
			 String path = FileNameEncoder.encode(file.getAbsolutePath());
			 String previousEncodedPath=FileNameEncoder.encode(previousPath);
			 String nextEncodedPath=FileNameEncoder.encode(nextPath);
			 // Body is "Open", then the encoded path, the mime type and the encoded previous and
			 // next paths, separated by spaces.
			 send("Openfile\r\nOpen " + path + " " + mimeType+" "+previousEncodedPath+" "+nextEncodedPath + "\r\n\r\n");
		 	
		
	}

	/**
	 * Supplies the gallery's image list. Each view shows the scaled cache copy when it exists and
	 * reuses recycled views.
	 */
	class ImageAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater inflater;
		List<File> files = new ArrayList<File>();
		private String externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();

		/**
		 * Fills the list in one of three ways: the selected media when hasMedia is set and the
		 * socket stays open; otherwise every image-typed file in the root's folder; or the root
		 * alone when that folder lists nothing.
		 */
		public ImageAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(ImageControl.this);
			File rootDir = appContext.getRootDir();
			if (rootDir != null) {
				if (hasMedia && !closeSocketOnFinish) {
					files.addAll(MainActivity.selectedFiles);
				} else if(rootDir.getParentFile().listFiles()!=null&&rootDir.getParentFile().listFiles().length>0){
					for (File file : rootDir.getParentFile().listFiles()) {
						if (MimeTypes.getMimeType(file.getAbsolutePath())
								.contains("image")) {
							files.add(file);
						}
					}
				}else{
					files.add(rootDir);
				}
			}
		}

		/**
		 * Returns 0 for null or for a file not in the list, so the gallery then starts on the
		 * first item.
		 */
		public int indexOf(File file) {
			if (file == null) {
				return 0;
			}
			for (int i = 0; i < files.size(); i++) {
				if (file.equals(files.get(i))) {
					return i;
				}
			}
			return 0;
		}

		@Override
		public int getCount() {
			return files == null ? 0 : files.size();
		}

		@Override
		public Object getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			File file;
			// During a slideshow the current slide is drawn whatever position is asked for, unless
			// the user has just scrolled.
			if(playing){
			file = files.get(currentIndex);
			if(gallery.scrolled){
				file=files.get(position);
				}
			}else{
				file = files.get(position);
			}
			// Reset on every call, so a single scroll affects only the next view built.
			gallery.scrolled=false;
			// Same cache naming as openFile, without the camera-folder lowercasing.
			File scaledFile = new File(externalRoot+"/.esharecache/720p/"+file.getAbsolutePath().replace(externalRoot, "").replace("/", "$"));
			if(scaledFile.exists()){
				file=scaledFile;
			}
			Bitmap bitmap = imageLoader.loadBitmap(file.getAbsolutePath());	
			cachedBitmap=new WeakReference<Bitmap>(bitmap);
			MyImageView imageView;
			
				if (convertView == null) {
					imageView = new MyImageView(context);
					imageView.setTag(imageView);
					imageView.setLayoutParams(new Gallery.LayoutParams(
							Gallery.LayoutParams.MATCH_PARENT,
							Gallery.LayoutParams.MATCH_PARENT));
				} else {
					// The tag holds the view itself, so a recycled view is reused as the
					// MyImageView.
					imageView = (MyImageView) convertView.getTag();
				}
				imageView.setImageBitmap(cachedBitmap.get());			
			return imageView;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// permitAll lifts the StrictMode checks, so socket writes made from click handlers on the
		// main thread are not rejected.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imageview);
		appContext = (ContextApp) getApplication();
		closeSocketOnFinish = getIntent().getBooleanExtra("needCloseSocket", false);
		hasMedia = getIntent().getBooleanExtra("hasmedia", false);
		// finish() does not end onCreate, so initViews still runs; with a null root the adapter
		// list stays empty.
		if(appContext.getRootDir()==null){
			finish();
		}
		initViews();
		// Assigned after initViews; getView uses it only when the gallery first lays out, which
		// happens after onCreate returns.
		imageLoader = ImageLoader.getInstance();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

		
	/**
	 * Set by finish(); PositionPoller checks it on each pass and exits its loop.
	 */
	boolean finished;

	/**
	 * Wraps a command under the ImageControl header, with a trailing space before the terminator,
	 * e.g. "ImageControl\r\nfinish \r\n\r\n".
	 */
	void sendCommand(String command) {
		send("ImageControl\r\n" + command + " \r\n\r\n");
	}

	/**
	 * Does nothing when the app has no socket; a write error is only printed, so that command is
	 * lost.
	 */
	private void send(String str) {
		if (appContext == null) {
			appContext = (ContextApp) getApplication();
		}
		Socket tempSocket=appContext.getSocket();
		if(tempSocket!=null){
		try {
			tempSocket.getOutputStream().write(str.getBytes());
			tempSocket.getOutputStream().flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	}

	/**
	 * Asks the box to use the image it shows as its desktop.
	 */
	void switchTheme(String theme) {
		sendCommand(theme);
	}

	/**
	 * With x 0.5, y 0.25 and scale 2.0 it writes "ImageControl\r\nscale 0.5 0.25 2.0\r\n\r\n".
	 */
	private void sendScale(float x, float y, float scale) {
		send("ImageControl\r\n" + "scale" + " " + x + " " + y + " " + scale
				+ "\r\n\r\n");
	}

	private void sendTranslate(float x, float y, float scale) {
		send("ImageControl\r\n" + "translate" + " " + x + " " + y + " "
				+ scale + "\r\n\r\n");
	}

	private void sendRotate(int degree) {
		send("ImageControl\r\n" + "rotate" + " " + degree + "\r\n\r\n");
	}

	/**
	 * Loops until finished: it queries the position, sleeps one second, and gives up after more
	 * than five exceptions.
	 */
	private class PositionPoller implements Runnable {
		@Override
		public void run() {
			int errTimes = 0;
			while (!finished) {
				try {
					
					currentPosition=readCurrentPosition();
					// A reply counts as a position only if it contains "@"; after it, the poller
					// stops unless a slideshow is playing.
					if (pollingEnabled) {
						if (currentPosition != null&&currentPosition.contains("@")) {
							positionReceived = true;
							handler.sendEmptyMessage(MESSAGE_REFRESH);
							if(!playing){
								break;
							}
						}
					}
					Thread.sleep(1 * 1000);

				} catch (Exception e) {

					if (++errTimes > 5) {
						break;
					}
				}
			}
		}
	}

	/**
	 * Writes the position query and does one blocking read of up to 2048 bytes on the same socket
	 * that send() uses; it returns null when there is no socket.
	 */
	private String readCurrentPosition() throws IOException {
		String result=null;
		if (appContext.getSocket() != null) {
			
			String cmd = "ImageControl\r\n" + "imagecurrentpos" + " "
					+ "\r\n\r\n";
			appContext.getSocket().getOutputStream().write(cmd.getBytes());
			appContext.getSocket().getOutputStream().flush();
			byte[] buf = new byte[2048];
			// At end of stream read returns -1 and the String constructor throws; the poller
			// counts that as an error.
			int n = appContext.getSocket().getInputStream().read(buf);
			result=new String(buf, 0, n);
			}
	
		return result;
	}

	private void initViews() {
		titleView = (AlwaysMarqueeTextView) findViewById(R.id.tv_image_title);
		 File rootDir = appContext.getRootDir();
		 if(rootDir!=null){
			 titleView.setText(rootDir.getName());
			 }
		gallery = (MyGallery) findViewById(R.id.gallery);
		gallery.setVerticalFadingEdgeEnabled(false);
		gallery.setHorizontalFadingEdgeEnabled(false);
		
		leftButton=(LinearLayout) findViewById(R.id.l_left);
		leftButton.setOnClickListener(this);
		upturnButton = (LinearLayout) findViewById(R.id.l_upturn);
		upturnButton.setOnClickListener(this);
		rightButton  =(LinearLayout) findViewById(R.id.l_right);
		rightButton.setOnClickListener(this);
		playButton=(LinearLayout) findViewById(R.id.l_play);
		playButton.setOnClickListener(this);
		stopButton=(LinearLayout) findViewById(R.id.l_stop);
		stopButton.setOnClickListener(this);
		closeButton = (LinearLayout) findViewById(R.id.ll_close);
		closeButton.setOnClickListener(this);
		stopButton.setVisibility(View.GONE);
		
		adapter = new ImageAdapter(this);
		gallery.setAdapter(adapter);
		gallery.setOnItemSelectedListener(this);
		gallery.setScaleOrTranslateListener(this);
		// Selects the item matching the root directory, or the first item when it is not found.
		int position = adapter.indexOf(rootDir);
		gallery.setSelection(position);

		// The first poller starts with the views. Play starts another only if this one has ended.
		pollThread = new Thread(new PositionPoller());
		pollThread.start();
		
	}

	/**
	 * True while a slideshow runs. Any rotation, selection or stop clears it.
	 */
	boolean playing;
	private final int MESSAGE_REFRESH = 1;
	private final int MESSAGE_SHOW_NEXT_IMAGE = 2;
	private final int MESSAGE_OPEN_SELECTED_IMAGE = 3;

          /**
           * ControlHandler gets this activity; the three message codes below are the ones this
           * class posts to it.
           */
          Handler handler=new ControlHandler(this);

	@Override
	public void onClick(View v) {
		// Taps that come too fast one after another are dropped before any command is sent.
		if (ClickGuard.isFastClick()) {
			return;
		}
		int id = v.getId();
		int degree=0;
		switch (id) {
		//close button
		case R.id.ll_close:
			finish();
			break;
		// rotate button
		case R.id.l_left:
			// The rotation buttons send 270, 180 or 90 degrees. They also end a slideshow.
			degree=270;
			playing = false;
			if(positionReceived){
				handler.sendEmptyMessage(MESSAGE_REFRESH);
			}
			break;
		case R.id.l_upturn:
			degree=180;
			playing = false;
			if(positionReceived){
				handler.sendEmptyMessage(MESSAGE_REFRESH);
			}
			break;
		case R.id.l_right:
			degree=90;
			playing = false;
			if(positionReceived){
				handler.sendEmptyMessage(MESSAGE_REFRESH);
			}
			break;
			//play button
		case R.id.l_play:
			// A running slideshow thread is interrupted and dropped before a new one is started.
			if (playThread != null && playThread.isAlive()) {
				playThread.interrupt();
				playThread = null;
			}
			pollingEnabled = false;
			stopButton.setVisibility(View.VISIBLE);
			playButton.setVisibility(View.GONE);
			playing = true;
			// One poller at a time: a live one goes on polling for the slideshow.
			if (pollThread == null || !pollThread.isAlive()) {
				pollThread = new Thread(new PositionPoller());
				pollThread.start();
			}
			gallery.pinching=false;
			gallery.scrolled=false;
			selectionChanged = false;
			playThread = new Thread(new AutoPlayTask(this));
			playThread.start();
			break;
			//stop button
		case R.id.l_stop:
			playing = false;
			handler.sendEmptyMessage(MESSAGE_REFRESH);
			break;
		default:
			break;
		}
		
		// Rotates the view on screen first, then sends the same angle to the receiver; close, play
		// and stop leave degree at 0 and skip this.
		if(degree>0){
			View selectedView = gallery.getSelectedView();
			if(selectedView instanceof MyImageView){
				MyImageView item=(MyImageView) selectedView;
				item.rotateImage(degree);
			}
			sendRotate(degree);
		}
		// Every tap that leaves the slideshow stopped posts a refresh, so a stop tap posts two.
		if(!playing){
		handler.sendEmptyMessage(MESSAGE_REFRESH);
		}

	}
	@Override
	public void onItemSelected(AdapterView<?> parent, View view,
			int position, long id) {
		selectionChanged = true;
		playing = false;
		if(positionReceived){
		handler.sendEmptyMessage(MESSAGE_REFRESH);
		}
		

		// With three files, position 0 gives previous "" and next the second file; position 2
		// gives the second file and "".
		if (position > 0) {
			previousPath = ((File) adapter.getItem(position - 1)).getAbsolutePath();
		} else {
			previousPath = "";
		}
		if (position < adapter.files.size() - 1) {
			nextPath = ((File) adapter.getItem(position + 1)).getAbsolutePath();
		} else {
			nextPath = "";
		}

		currentIndex = position;
		if (firstSelection) {
			firstSelection = false;
			handler.sendEmptyMessage(MESSAGE_OPEN_SELECTED_IMAGE);
		}else{
			// Drops any pending open before scheduling a new one, so quick swipes send only the
			// last selection, 550 ms after it.
			handler.removeMessages(MESSAGE_OPEN_SELECTED_IMAGE);
			handler.sendEmptyMessageDelayed(MESSAGE_OPEN_SELECTED_IMAGE, 550);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void translate(float relateX, float relateY, float scale) {
		sendTranslate(relateX, relateY, scale);

	}

	@Override
	public void onRefresh(Boolean pinching) {
		handler.sendEmptyMessage(MESSAGE_REFRESH);

	}

	@Override
	public void scale(float relateX, float relateY, float scale) {
		sendScale(relateX, relateY, scale);
	}

	@Override
	public void finish() {
		// Stops the poller loop before the farewell commands so it no longer writes queries on the
		// socket.
		finished=true;
		// "finish" is sent twice, 100 ms apart, and the sleep blocks the calling thread for that
		// time.
		sendCommand("finish");
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		sendCommand("finish");
		playing = false;
		super.finish();
		// Closes both streams and then the socket, ignoring any error.
		if(closeSocketOnFinish){
			Socket tempSocket=appContext.getSocket();
			if(tempSocket!=null){
			try {
				tempSocket.getInputStream().close();
				tempSocket.getOutputStream().close();
				tempSocket.close();
			} catch (Exception e) {
			}
			}
		}
	}
	/**
	 * The dialog cannot be dismissed with back; yes goes to ThemeClickListener and cancel to
	 * ImageDesktopCancelListener.
	 */
	private void showWarningDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ImageControl.this);
		builder.setIcon(R.drawable.dialog_warning)
				.setTitle(R.string.tips)
				.setMessage(
						String.format(getString(R.string.photo_desktop)))
				.setCancelable(false)
				.setPositiveButton(R.string.yes,
						new ThemeClickListener(this))
				.setNegativeButton(R.string.cancel,
						new ImageDesktopCancelListener(this));
		builder.create().show();// 从建造器中建立警告对话框
	}
	@Override
	public void showDesktopWarning() {
		showWarningDialog();
	}
}
