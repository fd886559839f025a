/*
 * Controls video playback that happens on the connected remote side, while this screen shows
 * title, times, seek bar and buttons. Commands that need no answer, such as open, play, seek and
 * key events, go through MsgPassService as CRLF-framed text. Queries instead write directly on the
 * application's shared socket, read one reply and pick values out with regular expressions,
 * storing them in fields and posting empty messages to uiHandler. A VideoStatusUpdater runs on its
 * own thread from initViews. A Wi-Fi lock is held from onCreate until finish or onDestroy.
 */
package com.zalletia.belnenex;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belnenex.util.MsgPassService;
import com.jcast.client.R;

import java.io.File;
import java.io.IOException;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoPlayerActivity extends AppCompatActivity implements View.OnClickListener{
	private WifiManager.WifiLock wifiLock;
	private Vibrator vibrator;
	ContextApp app;
	ImageButton pauseButton;
	ImageButton playButton;
	SeekBar seekBar;
	TextView currentTimeView, totalTimeView;
	/**
	 * Position, duration and the volume pair as reported by the remote side; formatTime treats
	 * times as milliseconds.
	 */
	int maxVolume, currentVolume, currentPosition, mediaDuration,
			ticks; 
	private TextView titleView;
	/**
	 * Volatile so a write on one thread is seen by the others; finish sets stopped to true.
	 */
	volatile boolean newProtocol = true, stopped;
	private StringBuilder formatBuilder;
	private Formatter formatter;
	private TextView backgroundView;
	/**
	 * Set only by the play-in-background button; it makes finish skip sending the finish command.
	 */
	private boolean inBackground = false;
	private Thread playbackThread;
	/**
	 * Taken from MainActivity's selection, or null for online video; playIndex is the current
	 * entry.
	 */
	private List<File> playlist = null;
	private int playIndex;
	/**
	 * From the needCloseSocket intent extra; when true, finish closes the shared socket.
	 */
	private boolean needCloseSocket;
	/**
	 * Set when playNext or playPrevious opens a new track; this class never clears it.
	 */
	protected volatile boolean trackPending;
	private ImageButton volUpButton;
	private ImageButton volDownButton;
	private ImageButton prevButton;
	private ImageButton nextButton;
	private ImageButton closeButton;


	boolean pollPosition = true;

	private boolean onlineVideo;

	private LinearLayout videoBackLayout;


	Handler uiHandler = new VideoUiHandler(this);
	/**
	 * Advances to the next entry, wrapping past the end, so index 4 of 5 goes to 0, and an index
	 * of -1 from a file missing in the list also goes to 0. It opens the file remotely and resets
	 * title, times and seek bar. Returns false without a playlist or with an empty one.
	 */
	private boolean playNext() {
		int next = playIndex + 1;
		if (playlist != null && playlist.size() > 0) {
			playIndex = next < playlist.size() ? next : 0;
			File nextFile = playlist.get(playIndex);
			openFile(nextFile);
			titleView.setText(nextFile.getName());
			currentTimeView.setText("00:00");
			totalTimeView.setText("00:00");
			seekBar.setProgress(0);
			trackPending = true;
			return true;
		}
		return false;
	}

	/**
	 * Steps back one entry, wrapping from 0 to the last, so with 5 entries index 0 goes to 4;
	 * otherwise behaves like playNext.
	 */
	private boolean playPrevious() {
		int pre = playIndex - 1;
		if (playlist != null && playlist.size() > 0) {
			playIndex = pre >= 0 ? pre : playlist.size() - 1;
			File nextFile = playlist.get(playIndex);
			openFile(nextFile);
			titleView.setText(nextFile.getName());
			currentTimeView.setText("00:00");
			totalTimeView.setText("00:00");
			seekBar.setProgress(0);
			trackPending = true;
			return true;
		}
		return false;
	}

	/**
	 * Resets mediaDuration before the request so the old track's duration is dropped, then asks
	 * the remote side to open the absolute path with its MIME type.
	 */
	private void openFile(File file) {
		mediaDuration = 0;
		uiHandler.sendEmptyMessage(1);
		String filepath = file.getAbsolutePath();
		// Frame: a command line, then Open, the encoded path and the MIME type, then an empty
		// line; every command in this class ends with CRLF CRLF.
		sendCommand("Openfile\r\n"+"Open " + FileNameEncoder.encode(filepath) + " "+MimeTypes.getMimeType(filepath)+"\r\n\r\n");
	}

	private void sendMediaControl(String action) {
		sendCommand("MediaControl\r\n"+action+" "+"\r\n\r\n");
	}

	/**
	 * true sends a volume-up key event to the remote side, false a volume-down one.
	 */
	private void sendVolumeKey(boolean direction) {
		sendKey(direction?KeyEvent.KEYCODE_VOLUME_UP:KeyEvent.KEYCODE_VOLUME_DOWN);
	}
	/**
	 * Hands the command to MsgPassService in a start intent; this path reads no reply.
	 */
	private void sendCommand(String command) {
		Intent intent = new Intent(this, MsgPassService.class);
		intent.putExtra("command", command);
		startService(intent);
	}

	/**
	 * Sends the target time as decimal text; no reply is read.
	 */
	final void seekTo(int time) {
		sendCommand("MediaControl\r\nseekTo " + time + "\r\n\r\n");
	}

	/**
	 * Formats milliseconds as mm:ss, or hh:mm:ss from one hour up: 3725000 gives 01:02:05 and
	 * 65000 gives 01:05. The shared builder is cleared first because the Formatter appends to it;
	 * both are created in initViews, which must run before this.
	 */
	final String formatTime(int time) {
		time /= 1000;
		final int seconds = time % 60;
		final int minutes = (time / 60) % 60;
		final int hours = time / 3600;
		formatBuilder.setLength(0);
		final String timeformat = hours > 0 ? formatter.format(
				"%02d:%02d:%02d", hours, minutes, seconds).toString() : formatter
				.format("%02d:%02d", minutes, seconds).toString();
		return timeformat;
	}

	/**
	 * Writes the request on the shared socket and blocks for one reply of at most 10 bytes, parsed
	 * whole as an int; any error, including a non-numeric reply, leaves 0.
	 */
	final int getCurrentPos() {
		int pos = 0;
		if (app.getSocket() != null) {
			try {
				app.getSocket().getOutputStream().write(("MediaControl\r\n" + "getCurrentPos" + " " + "\r\n\r\n").getBytes());
				app.getSocket().getOutputStream().flush();
				byte[] data = new byte[10];
				int count = app.getSocket().getInputStream().read(data);
				String msg = new String(data, 0, count);
			    pos =  Integer.valueOf(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return pos;
	}

	/**
	 * Reads up to 512 bytes and returns the CurrentPosition tag, which may be negative, or 0 when
	 * absent. A CurrentVolume:a/b pair and a MediaDuration value in the same reply are stored and
	 * each posts a message to uiHandler. A reply of CurrentPosition:1500 CurrentVolume:7/15
	 * returns 1500 and sets volume 7 of 15.
	 */
	final int queryCurrentPosition() {
		int pos = 0;
		if (app.getSocket() != null) {
			try {
				app.getSocket().getOutputStream().write(("MediaControl\r\n" + "getCurrentPosition" + " " + "\r\n\r\n").getBytes());
				app.getSocket().getOutputStream().flush();
				byte[] data = new byte[512];
				int count = app.getSocket().getInputStream().read(data);
				String msg = new String(data, 0, count);
				Pattern p = Pattern.compile("CurrentPosition:(-?\\d+)");
				Matcher m = p.matcher(msg);
				if (m.find()) {
					String value = m.group(1);
					pos = Integer.valueOf(value);
				}
				Pattern p1 = Pattern.compile("CurrentVolume:(\\d+)/(\\d+)");
				Matcher m1 = p1.matcher(msg);
				if (m1.find()) {
					String value1 = m1.group(1);
					String value2 = m1.group(2);
					currentVolume=Integer.valueOf(value1);
					maxVolume=Integer.valueOf(value2);
					uiHandler.sendEmptyMessage(1);
				}
				Pattern p2 = Pattern.compile("MediaDuration:(\\d+)");
				Matcher m2 = p2.matcher(msg);
				if (m2.find()) {
					String value = m2.group(1);
					mediaDuration = Integer.valueOf(value);
					uiHandler.sendEmptyMessage(2);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return pos;
	}
	/**
	 * Same exchange as getCurrentPos but for getDuration: the whole reply of up to 10 bytes must
	 * be a number, else 0.
	 */
	final int getDuration() {
		int duration = 0;
		if (app.getSocket() != null) {
			try {
				app.getSocket().getOutputStream().write(("MediaControl\r\n" + "getDuration" + " " + "\r\n\r\n").getBytes());
				app.getSocket().getOutputStream().flush();
				byte[] data = new byte[10];
				int count = app.getSocket().getInputStream().read(data);
				String msg = new String(data, 0, count);
				duration = Integer.valueOf(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return duration;
	}
	/**
	 * Returns the MediaDuration tag from a reply of up to 1024 bytes, or 0. Position and volume
	 * tags in the same reply are stored and posted to uiHandler, but the duration itself is only
	 * returned, not stored in mediaDuration.
	 */
	final int queryMediaDuration() {
		int dur = 0;
		if (app.getSocket() != null) {
			try {
				app.getSocket().getOutputStream().write(("MediaControl\r\n" + "getMediaDuration" + " " + "\r\n\r\n").getBytes());
				app.getSocket().getOutputStream().flush();
				byte[] data = new byte[1024];
				int count = app.getSocket().getInputStream().read(data);
                String msg = new String(data, 0, count);
                Pattern p = Pattern.compile("CurrentPosition:(-?\\d+)");
                Matcher m = p.matcher(msg);
                if (m.find()) {
                    String pos = m.group(1);
                    currentPosition = Integer.valueOf(pos);
					uiHandler.sendEmptyMessage(0);
                }
                p = Pattern.compile("CurrentVolume:(\\d+)/(\\d+)");
                m = p.matcher(msg);
                if (m.find()) {
                    String vol = m.group(1);
                    String max = m.group(2);
                    currentVolume=Integer.valueOf(vol);
                    maxVolume=Integer.valueOf(max);
                    uiHandler.sendEmptyMessage(1);
                }
                p = Pattern.compile("MediaDuration:(\\d+)");
                m = p.matcher(msg);
                if (m.find()) {
                    String duration = m.group(1);
                    dur = Integer.valueOf(duration);
                }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return dur;
	}


	/**
	 * Asks for server info and returns the number after version:; with no socket, a failed
	 * exchange or no tag it returns 23, and errors are not printed.
	 */
	final int getServerVersion() {
		int ret = 23;
		if (app.getSocket() != null) {
			try {

				app.getSocket().getOutputStream().write(("serverinfo\r\n" + "serverinfo" + " " + "\r\n\r\n").getBytes());
				app.getSocket().getOutputStream().flush();
				byte[] data = new byte[1024];
				int count = app.getSocket().getInputStream().read(data);
				String msg = new String(data, 0, count);
				Pattern p = Pattern.compile("version:(\\d+)");
				Matcher m = p.matcher(msg);
				if (m.find()) {
					String version = m.group(1);
					ret = Integer.valueOf(version);
				}
			} catch (Exception e) {

			}
		}
		return ret;
	}
	/**
	 * Binds the controls, so it must run after setContentView, and creates the formatter that
	 * formatTime needs. It also starts the status thread and posts a message with code 2 to
	 * uiHandler one second later.
	 */
	private void initViews() {
		pauseButton = (ImageButton) findViewById(R.id.ibutn_pause);
		pauseButton.setOnClickListener(this);
		playButton = (ImageButton) findViewById(R.id.ibutn_play);
		playButton.setOnClickListener(this);
			formatBuilder = new StringBuilder();
			formatter = new Formatter(formatBuilder, Locale.getDefault());
		
		prevButton = (ImageButton) findViewById(R.id.ibutn_lastitem);
		prevButton.setOnClickListener(this);
		nextButton = (ImageButton) findViewById(R.id.ibutn_nextitem);
		nextButton.setOnClickListener(this);
		volUpButton = (ImageButton) findViewById(R.id.ibutn_volup);
		volUpButton.setOnClickListener(this);
		volDownButton = (ImageButton) findViewById(R.id.ibutn_voldown);
		volDownButton.setOnClickListener(this);
		closeButton = (ImageButton) findViewById(R.id.video_back);
		closeButton.setOnClickListener(this);
		videoBackLayout=(LinearLayout) findViewById(R.id.ll_videoback);
		videoBackLayout.setOnClickListener(this);
		backgroundView = (TextView) findViewById(R.id.playinbackground);
		backgroundView.setOnClickListener(this);
		currentTimeView = (TextView) findViewById(R.id.tv_current);
		totalTimeView = (TextView) findViewById(R.id.tv_max);
		seekBar = (SeekBar) findViewById(R.id.sb_duration);
		seekBar.setProgress(0);
		seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
		playbackThread = new Thread(new VideoStatusUpdater(this));
		playbackThread.start();
		uiHandler.sendEmptyMessageDelayed(2, 1000);
	}


	/**
	 * Discards pending input by reading 1024-byte chunks until end of stream or until a read waits
	 * 500 ms without data, so a later query does not read an older reply. The socket's read
	 * timeout stays at 500 ms afterwards.
	 */
	void drainSocket() {
		if (app.getSocket() != null) {
			byte[] b = new byte[1024];
			while (true) {
				try {
					app.getSocket().setSoTimeout(500);
					int n = app.getSocket().getInputStream().read(b);
					if (n == -1)
						break;
				} catch (IOException e) {
					break;
				}
			}
		}
	}

	/**
	 * Sends an Android key code as decimal text in a KEYEVENT command; volume up, for example, is
	 * sent as 24.
	 */
	public void sendKey(int keycode) {
		sendCommand("KEYEVENT\r\n" + keycode + "\r\n\r\n");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A rotation destroys the screen without finish(), so its lock is released here too.
		if (wifiLock != null && wifiLock.isHeld())
			wifiLock.release();
	}

	/**
	 * Releases the Wi-Fi lock and, unless playing in background, sends the finish command before
	 * and after a 200 ms pause, setting stopped each time. After super.finish it closes the shared
	 * socket only when needCloseSocket was passed.
	 */
	@Override
	public void finish() {
		Log.d("asmith", "videplayer finish tracestack="+ Log.getStackTraceString(new Throwable()));
		try {
			// Release throws when the lock is not held; that exception is ignored here.
			wifiLock.release();
		} catch (Exception e) {
		}
		if (!inBackground) {
			sendMediaControl("finish");
		}
		stopped = true;
		try {
			// Blocks the calling thread, the UI thread when a button triggers finish, for 200 ms.
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (!inBackground){
			sendMediaControl("finish");
		}
		stopped = true;
		super.finish();
		// Closes input, output and then the socket itself, which every other user of app.getSocket
		// shares.
		if(this.needCloseSocket && app.getSocket()!=null){
			try {
				app.getSocket().getInputStream().close();
				app.getSocket().getOutputStream().close();
				app.getSocket().close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each handled control except close and play-in-background vibrates for 100 ms after acting;
	 * those two return early because finish ends the screen. Next and previous do nothing without
	 * a playlist.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.ibutn_pause:
				sendMediaControl("pause");
				// Swaps the play and pause buttons at once, without a reply from the remote side.
				playButton.setVisibility(View.VISIBLE);
				pauseButton.setVisibility(View.GONE);
				break;
			case R.id.ibutn_play:
				sendMediaControl("play");
				playButton.setVisibility(View.GONE);
				pauseButton.setVisibility(View.VISIBLE);
				break;
			case R.id.ibutn_nextitem:
				playNext();
				break;
			case R.id.ibutn_lastitem:
				playPrevious();
				break;
			case R.id.ibutn_volup:
				sendVolumeKey(true);
				break;
			case R.id.ibutn_voldown:
				sendVolumeKey(false);
				break;
			case  R.id.video_back:
			case R.id.ll_videoback:
				finish();
				return;
			case R.id.playinbackground:
				// Set before finish so finish skips both finish commands.
				inBackground = true;
				Log.e("jdoe", "click playi background.........");
				finish();
				return;
			default:
				return;
		}
		vibrator.vibrate(100);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The permit-all policy lets the socket queries run on the main thread without StrictMode
		// raising an error.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which follows below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WifiManager wm = (WifiManager) getApplicationContext()
				.getSystemService(WIFI_SERVICE);
		wifiLock = wm.createWifiLock("remote player video");
		vibrator = ((Vibrator) getSystemService(VIBRATOR_SERVICE));
		wifiLock.acquire();
		setContentView(R.layout.remoteplayer_video);
		app = (ContextApp)getApplication();

		Intent startIntent = getIntent();
		// The application's root dir is taken as the file being played; its position in the
		// selection list becomes playIndex, or -1 when it is not in the list.
		File file = app.getRootDir();
		needCloseSocket = startIntent.getBooleanExtra("needCloseSocket", false);
		titleView = (TextView) findViewById(R.id.videotitle);
		if (file != null) {
			titleView.setText(file.getName());
		}

		// Runs before playlist and playIndex are set, so the status thread is already started
		// while they still hold their defaults.
		initViews();
		playlist = MainActivity.selectedFiles;
		if (playlist != null) {
			playIndex = playlist.indexOf(file);
		}

		onlineVideo = startIntent.getBooleanExtra("online_video", false);		

		// Online video shows the Title extra and drops the playlist, so next and previous do
		// nothing.
		if (onlineVideo) {
			final String name = startIntent.getStringExtra("Title");
			titleView.setText(name);
			playlist = null;
		}
	}

	/**
	 * Hardware volume keys are forwarded to the remote side and consumed, so the phone's own
	 * volume stays unchanged; other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			sendKey(KeyEvent.KEYCODE_VOLUME_DOWN);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			sendKey(KeyEvent.KEYCODE_VOLUME_UP);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	/**
	 * Returns the volume as current/max, so CurrentVolume:7/15 yields 7/15. Without that tag it
	 * returns the raw reply, and 0/0 with no socket or when the exchange fails before a reply.
	 * Position and duration tags in the same reply are stored and posted to uiHandler.
	 */
	public String queryCurrentVolume() {
		String result="0/0";
		if (app.getSocket() != null) {
			try {
				app.getSocket().getOutputStream().write(("MediaControl\r\ngetCurrentVolume \r\n\r\n").getBytes());
				app.getSocket().getOutputStream().flush();
				byte[] data = new byte[1024];
				int count = app.getSocket().getInputStream().read(data);
				String msg = new String(data, 0, count);
				result = msg;
				Pattern p = Pattern.compile("CurrentPosition:(-?\\d+)");
				Matcher m = p.matcher(msg);
				if (m.find()) {
					String pos = m.group(1);
					currentPosition = Integer.valueOf(pos);
					uiHandler.sendEmptyMessage(0);
				}
				p = Pattern.compile("MediaDuration:(\\d+)");
				m = p.matcher(msg);
				if (m.find()) {
					String duration = m.group(1);
					mediaDuration = Integer.valueOf(duration);
					uiHandler.sendEmptyMessage(2);
				}
				p = Pattern.compile("CurrentVolume:(\\d+)/(\\d+)");
				m = p.matcher(msg);
				if (m.find()) {
					result = m.group(0);
					result = result.replace("CurrentVolume:","");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	/**
	 * Returns the raw, unparsed reply to getVolume, up to 10 bytes; 0/0 with no socket or when the
	 * exchange fails.
	 */
	public String getVolumeInfo() {
		String result="0/0";
		if (app.getSocket() != null) {
			try {
				app.getSocket().getOutputStream().write(("MediaControl\r\ngetVolume \r\n\r\n").getBytes());
				app.getSocket().getOutputStream().flush();
				byte[] data = new byte[10];
				int count = app.getSocket().getInputStream().read(data);
				String msg = new String(data, 0, count);
				result = msg;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

}
