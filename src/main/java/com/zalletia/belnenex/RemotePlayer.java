/*
 * Runs a screen that controls playback of a local file on another device over the app's shared
 * socket, with a playlist for audio files. Most commands are plain-text requests handed to
 * MsgPassService through intents. setVolume and getPlayingInfo write straight to the socket from
 * ContextApp. A PlayingInfoPoller thread asks for playing info every 500 ms and parses the reply
 * into the shared fields duration, position, volume, playState and playing, then posts messages so
 * uiHandler can repaint on the UI thread. The poller runs between onResume and onPause and is
 * restarted by each playAt; prev, next and list taps pick a track by playMode.
 */
package com.zalletia.belnenex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalletia.escreen.util.AppLog;
import com.belnenex.util.MsgPassService;
import com.jcast.client.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import common.ui.toast.ToastUtil;

/**
 * Controls remote playback of video or audio.
 */
@SuppressLint("HandlerLeak")
public class RemotePlayer extends AppCompatActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener {
    private final static int MSG_UPDATE_INFO = 0x0;
    private final static int MSG_PLAY_START = 0x1;
    private final static int MSG_UPDATE_PROGRESS = 0x2;
    PlaylistAdapter adapter; // audio list
    /**
     * Row of adapter.files that is marked as playing and that playPrevious and playNext step from;
     * playAt stores it even when it is past the end of the list.
     */
    int currentIndex;
    private ListView playlistView; // audio view list
    private ImageButton backButton;

    ImageButton playButton;
    ImageButton pauseButton;

    private ImageButton rewButton;
    private ImageButton ffwdButton;
    private ImageButton prevButton;
    private ImageButton nextButton;
    private ImageButton loopOneButton;
    private ImageButton loopButton;
    private ImageButton randomButton;
    private ContextApp contextApp;
    private boolean closeSocketOnExit;

    /**
     * Written by the poller thread from each reply and read on the UI thread; duration and
     * position are milliseconds, as formatTime and seekTo treat them.
     */
    int duration;
    int position;
    int volume;
    int playState;
    boolean playing;

    TextView currentTimeText;
    TextView titleText;
    TextView totalTimeText;
    SeekBar volumeSeek;

    SeekBar progressSeek;
    int playMode = 1; /* 0 - single 1 - repeat 2- random */

    long pendingSeek = -1;
    int maxVolume = 15; // the box's volume scale: getPlayingInfo gives the volume but no maximum
    long errorStartTime = -1;

    private WifiManager.WifiLock wifiLock;
    private PlayingInfoPoller updateThread;
    private StringBuilder formatBuilder;
    private Formatter formatter;
    private volatile boolean finishing;
    /**
     * The top-level RemotePlayerHandler, not the nested one: it also acts on the end of a track
     * (-2) per playMode.
     */
    private Handler uiHandler = new com.zalletia.belnenex.RemotePlayerHandler(this);
    private boolean hasMedia = false;
    private int musicPosition = 0;

    /**
     * Repaints from the polled fields: a play-start message only refreshes the playlist rows,
     * while info and progress messages both redraw the times, both seek bars and which of play or
     * pause is shown.
     */
    static class RemotePlayerHandler extends Handler {
        private final WeakReference<RemotePlayer> clsRef;

        public RemotePlayerHandler(RemotePlayer activity) {
            clsRef = new WeakReference<RemotePlayer>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            RemotePlayer cls = clsRef.get();
            if (cls != null) {
                switch (msg.what) {
                    case MSG_PLAY_START:
                        if (cls.adapter != null)
                            cls.adapter.notifyDataSetChanged();
                        break;
                    case MSG_UPDATE_INFO:
                    case MSG_UPDATE_PROGRESS:
                        cls.totalTimeText.setText(cls.formatTime(cls.duration));
                        if (cls.duration != 0) {
                            // The progress bar is scaled 0 to 1000; position 45000 of duration
                            // 180000 gives 250. The long cast keeps position * 1000 from
                            // overflowing int past about 2,147,483 ms, and the duration check
                            // avoids dividing by zero before the first reply.
                            int progress = (int) ((long) cls.position * 1000 / cls.duration);
                            cls.progressSeek.setProgress(progress);
                        }
                        cls.currentTimeText.setText(cls.formatTime(cls.position));
                        cls.volumeSeek.setProgress(cls.volume);
                        if (cls.playing) {
                            cls.playButton.setVisibility(View.GONE);
                            cls.pauseButton.setVisibility(View.VISIBLE);
                        } else {
                            cls.playButton.setVisibility(View.VISIBLE);
                            cls.pauseButton.setVisibility(View.GONE);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Polls the remote side on its own thread; it must be started with startLoop and stopped with
     * stopLoop, since a plain interrupt leaves running true.
     */
    private class PlayingInfoPoller extends Thread {
        private volatile boolean running = false;
        private String numberRegex = "-?\\d+";
        private List<String> numbers = new ArrayList<String>();

        public void startLoop() {
            running = true;
            start();
        }

        public void stopLoop() {
            running = false;
            interrupt();
        }

        public void run() {
            // Throws away any stale bytes first, so an old reply is not parsed as the answer to
            // the first request; this also sets the 500 ms read timeout used below.
            drainInput();
            while (running) {
                try {
                    sleep(500);// 500ms
                    String reply = getPlayingInfo();
                    // Each signed integer in the reply is taken in order; a reply carrying 180000,
                    // 5000, 7, 3 and 1 gives duration 180000, position 5000, volume 7, playState 3
                    // and playing true.
                    numbers.clear();
                    AppLog.log("msg " + reply);
                    if (reply != null) {
                        Pattern p = Pattern.compile(numberRegex);
                        Matcher m = p.matcher(reply);
                        while (m.find()) {
                            numbers.add(m.group(0));
                        }
                        // Replies with fewer than four numbers change nothing and post no message.
                        if (numbers.size() >= 4) {
                            duration = Integer.valueOf(numbers.get(0));
                            position = Integer.valueOf(numbers.get(1));
                            volume = Integer.valueOf(numbers.get(2));
                            playState = Integer.valueOf(numbers.get(3));
                            if (numbers.size() >= 5) {
                                // A fifth number of exactly 1 means playing; any other value means
                                // not playing, and without a fifth number playing keeps its last
                                // value.
                                if (Integer.valueOf(numbers.get(4)) == 1) {
                                    playing = true;
                                } else {
                                    playing = false;
                                }
                                uiHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
                            }
                            uiHandler.sendEmptyMessage(MSG_UPDATE_INFO);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            AppLog.log("update thread is exit");
        }
    }

    void playFile(File file) {
        // Reset so the progress bar and seek listener fall back to 0 until the poller reads the
        // new track's length.
        duration = 0;
        String path = file.getAbsolutePath();
        AppLog.log("audio open file++++++++");
        // Requests are a command line, argument lines and a blank line, all ended by CRLF; here
        // the argument names the encoded path and its MIME type.
        sendCommand("Openfile\r\nOpen " + FileNameEncoder.encode(path) + " " + MimeTypes.getMimeType(path) + "\r\n\r\n");
    }

    /**
     * @param action media action, such as pause, play or finish
     */
    void sendMediaControl(String action) {
        sendCommand("MediaControl\r\n" + action + " \r\n\r\n");
    }

    private void sendCommand(String cmdstr) {
        Intent intent = new Intent(this, MsgPassService.class);
        intent.putExtra("command", cmdstr);
        startService(intent);
    }

    /**
     * Negative targets, such as rewinding 5 s from position 2000, are clamped to 0; targets past
     * the end are sent as they are.
     */
    final void seekTo(int msec) {
        if (msec < 0)
            msec = 0;
        sendCommand("MediaControl\r\nseekTo " + msec + "\r\n\r\n");
    }

    final void setVolume(int vol) {
        // Unlike sendCommand, this writes on the calling thread straight to the socket and does
        // nothing when no socket is open; write errors are only printed.
        if (contextApp.getSocket() != null) {
            try {
                String cmd = "MediaControl\r\nsetVolume " + vol + "\r\n\r\n";
                contextApp.getSocket().getOutputStream().write(cmd.getBytes());
                contextApp.getSocket().getOutputStream().flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns milliseconds into mm:ss, or hh:mm:ss from one hour up: 65000 gives "01:05" and 3723000
     * gives "01:02:03". Needs initViews to have built formatter first.
     */
    final String formatTime(int time) {
        time = time / 1000;
        int sec = time % 60;
        int min = time / 60 % 60;
        int hour = time / 3600;
        // formatter appends into formatBuilder, so the buffer is emptied first or each result
        // would carry all earlier ones.
        formatBuilder.setLength(0);
        String str = "";
        if (hour > 0) {
            str = formatter.format("%02d:%02d:%02d", hour, min, sec).toString();
        } else {
            str = formatter.format("%02d:%02d", min, sec).toString();
        }
        return str;
    }

    /**
     * Shows the icons and a toast for a mode: 0 plays one track, 1 plays the list in order, 2
     * picks at random.
     */
    private void updateLoopMode(int mode) {
        switch (mode) {
            case 0:// single
                randomButton.setImageResource(R.drawable.button_random_off);
                loopButton.setImageResource(R.drawable.button_single_on);
                ToastUtil.makeText(getApplicationContext(), getString(R.string.keep)).show();
                break;
            case 1:// list
                loopButton.setImageResource(R.drawable.button_order_on);
                ToastUtil.makeText(getApplicationContext(), getString(R.string.goon)).show();
                break;
            case 2:// random
                ToastUtil.makeText(getApplicationContext(), getString(R.string.random)).show();
                loopButton.setImageResource(R.drawable.button_order_off);
                randomButton.setImageResource(R.drawable.button_random_on);
                break;
        }
    }

    private void toggleMode() {
        // Cycles 1, 2, 0 and back to 1; all three mode buttons land here, so any of them moves to
        // the next mode.
        playMode = playMode + 1;
        if (playMode > 2)
            playMode = 0;
        updateLoopMode(playMode);
    }

    /**
     * Sends a new volume only for user drags, so setProgress calls from polling do not echo back
     * to the device.
     */
    private class RemotePlayerVolumeListener implements android.widget.SeekBar.OnSeekBarChangeListener {
        public void onProgressChanged(SeekBar seekbar, int progress, boolean fromuser) {
            if (fromuser) {
                setVolume(progress);
            }
        }

        public void onStartTrackingTouch(SeekBar seekbar) {
        }

        public void onStopTrackingTouch(SeekBar seekbar) {
        }
    }

    private class ProgressSeekListener implements android.widget.SeekBar.OnSeekBarChangeListener {
        public void onProgressChanged(SeekBar seekbar, int progress, boolean fromuser) {
            if (fromuser) {
                // Maps the 0 to 1000 bar back to milliseconds: 250 of a 180000 ms track seeks to
                // 45000, and with no known duration it seeks to 0.
                if (duration == 0)
                    progress = 0;
                else
                    progress = (int) ((long) progress * duration / 1000);
                seekTo(progress);
            }
        }

        public void onStartTrackingTouch(SeekBar seekbar) {
        }

        public void onStopTrackingTouch(SeekBar seekbar) {
        }
    }

    /**
     * Must run after setContentView; it also builds the formatter that formatTime needs before the
     * delayed messages below arrive.
     */
    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.back);
        backButton.setOnClickListener(this);
        currentTimeText = (TextView) findViewById(R.id.time_current);
        totalTimeText = (TextView) findViewById(R.id.time);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        pauseButton.setOnClickListener(this);
        playButton = (ImageButton) findViewById(R.id.play);
        playButton.setOnClickListener(this);
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());

        rewButton = (ImageButton) findViewById(R.id.rew);
        rewButton.setOnClickListener(this);
        ffwdButton = (ImageButton) findViewById(R.id.ffwd);
        ffwdButton.setOnClickListener(this);
        prevButton = (ImageButton) findViewById(R.id.prev);
        prevButton.setOnClickListener(this);
        nextButton = (ImageButton) findViewById(R.id.next);
        nextButton.setOnClickListener(this);

        playlistView = (ListView) findViewById(R.id.listmusic);
        loopOneButton = (ImageButton) findViewById(R.id.music_loop_one);
        loopOneButton.setOnClickListener(this);
        loopButton = (ImageButton) findViewById(R.id.music_loop);
        loopButton.setOnClickListener(this);
        randomButton = (ImageButton) findViewById(R.id.music_random);
        randomButton.setOnClickListener(this);
        playlistView.setOnItemClickListener(this);
        volumeSeek = (SeekBar) findViewById(R.id.volumn_progress);
        volumeSeek.setProgress(0);
        progressSeek = (SeekBar) findViewById(R.id.mediacontroller_progress);
        progressSeek.setProgress(0);

        updateLoopMode(playMode);

        // Delayed a second so the playlist adapter, made later in onCreate, exists when the rows
        // are refreshed.
        uiHandler.sendEmptyMessageDelayed(MSG_PLAY_START, 1000);

        volumeSeek.setOnSeekBarChangeListener(new com.zalletia.belnenex.RemotePlayerVolumeListener(this));
        progressSeek.setOnSeekBarChangeListener(new com.zalletia.belnenex.ProgressSeekListener(this));
        uiHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, 1000);
    }

    /**
     * Holds the audio files the screen can play, in list order; playAt, playPrevious and playNext
     * index into files.
     */
    class PlaylistAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        List<File> files = new ArrayList<>();

        /**
         * Needs contextApp set and hasMedia and closeSocketOnExit read from the intent first, as
         * onCreate does before building it.
         */
        public PlaylistAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            File fl = contextApp.getRootDir();
            if (fl != null) {
                // A hand-picked selection is used as it stands; otherwise every file with an audio
                // MIME type in the folder holding the root file is listed.
                if (hasMedia && !closeSocketOnExit) {
                    files.addAll(MainActivity.selectedFiles);
                } else {
                    File[] allFiles;
                    // When the folder lists nothing, or cannot be read, the root file alone makes
                    // up the list.
                    if (fl.getParentFile().listFiles() != null && fl.getParentFile().listFiles().length > 0) {
                        allFiles = fl.getParentFile().listFiles();
                        for (File f : allFiles) {
                            String type = MimeTypes.getMimeType(f.getAbsolutePath());
                            if (type.contains("audio")) {
                                files.add(f);
                            }
                        }
                    } else {
                        files.add(fl);
                    }

                }
            }
        }

        /**
         * Gives 0 when the file is null or not in the list, so the first row is then treated as
         * current.
         */
        public int indexOf(File fl) {
            int index = 0;
            if (fl != null) {
                for (int i = 0; i < files.size(); i++) {
                    if (fl.equals(files.get(i))) {
                        index = i;
                        break;
                    }
                }
            }
            return index;
        }

        public int getCount() {
            return files.size();
        }

        public Object getItem(int i) {
            return files.get(i);
        }

        public long getItemId(int i) {
            return i;
        }


        /**
         * Reuses row views through the ViewHolder kept in the tag; only the row at currentIndex
         * shows the playing marker, and non-audio names keep icon 0.
         */
        public View getView(int i, View view, ViewGroup vg) {
            View convertView = view;
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.play_item, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.playicon);
                holder.name = (TextView) convertView.findViewById(R.id.playname);
                convertView.setTag(holder);
                holder.playingIcon = (ImageView) convertView.findViewById(R.id.playing_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (currentIndex == i) {
                holder.playingIcon.setVisibility(View.VISIBLE);
            } else {
                holder.playingIcon.setVisibility(View.GONE);
            }
            int icon = 0;
            String type = MimeTypes.getMimeType(files.get(i).getName().toLowerCase());
            if (type.contains("audio")) {
                icon = R.drawable.audio_x_generic;
            }
            holder.name.setText(files.get(i).getName());
            holder.icon.setImageResource(icon);
            holder.playingIcon.setId(R.id.playing_icon);

            return convertView;
        }

        class ViewHolder {
            TextView name;
            ImageView icon;
            ImageView playingIcon;
        }
    }

    /**
     * Needs an adapter with at least one file: in random mode nextInt throws on an empty list. In
     * list mode stepping back from 0 wraps to the last track.
     */
    final void playPrevious() {
        if (playMode == 0) {
            currentIndex = currentIndex;
        } else if (playMode == 2) {
            // The random pick may land on the track already playing.
            currentIndex = new Random().nextInt(adapter.files.size());
        } else {
            currentIndex -= 1;
            if (currentIndex < 0)
                currentIndex = adapter.files.size() - 1;
        }
        playAt(currentIndex);
    }

    /**
     * Same preconditions as playPrevious; in list mode the last track wraps to 0, and an index
     * already out of range is replayed unchanged.
     */
    final void playNext() {
        if (playMode == 0) {
            currentIndex = currentIndex;
        } else if (playMode == 2) {
            currentIndex = new Random().nextInt(adapter.files.size());
        } else {
            if (currentIndex == adapter.files.size() - 1) {
                currentIndex = 0;
            } else if (currentIndex >= 0 && currentIndex < adapter.files.size() - 1) {
                currentIndex += 1;
            }
        }
        playAt(currentIndex);
    }

    final void startUpdater() {
        // The old poller is stopped first, so at most one thread talks to the socket. A new
        // PlayingInfoPoller is needed because a Thread cannot be started twice.
        stopUpdater();
        updateThread = new PlayingInfoPoller();
        updateThread.startLoop();
    }

    final void stopUpdater() {
        if (updateThread != null) {
            updateThread.stopLoop();
            // A read cannot be interrupted, so the old poller is waited for (its reads time out
            // after 500 ms) before a new one may use the socket.
            try {
                updateThread.join();
            } catch (InterruptedException e) {
            }
            updateThread = null;
        }
    }

    /**
     * Reads and discards pending socket input until a read times out.
     */
    void drainInput() {
        if (contextApp.getSocket() != null) {
            int size = 1024;
            byte[] buffer = new byte[size];
            try {
                while (true) {
                    // setSoTimeout persists on the socket, so the reads in getPlayingInfo also
                    // give up after 500 ms. The loop ends when a read throws or the stream ends.
                    contextApp.getSocket().setSoTimeout(500);
                    int n = contextApp.getSocket().getInputStream().read(buffer);
                    if (n == -1)
                        break;
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Shows pause at once instead of waiting for the next poll; an index past the list only logs
     * an error.
     */
    public void playAt(int index) {
        currentIndex = index;
        if (index < adapter.getCount()) {
            File file = (File) adapter.getItem(index);
            playFile(file);
            adapter.notifyDataSetChanged();
            playButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.VISIBLE);
            AppLog.log("play file " + file.getName());
        } else {
            Log.e("belnenex", "the song index is not right");
        }
        // Restarting the poller makes it drain the socket again and read fresh info for the new
        // track.
        startUpdater();
    }

    final void onPlaybackComplete() {
        progressSeek.setProgress(0);
    }

    /**
     * Needs the adapter and a currentIndex inside the list, so it cannot serve video files, which
     * have no playlist.
     */
    final void updateCurrentTrack() {
        titleText.setText(((File) adapter.getItem(currentIndex)).getName());
    }

    final void onStopped() {
        playButton.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.GONE);
    }

    public void sendKeyEvent(int keycode) {
        sendCommand("KEYEVENT\r\n" + keycode + "\r\n\r\n");
    }

    /**
     * Lock release errors are ignored, which covers a lock that was never made. The finish command
     * is sent twice, 200 ms apart; the socket is closed only when the intent asked for it.
     */
    @Override
    public void finish() {
        try {
            wifiLock.release();
        } catch (Exception e) {
        }
        sendMediaControl("finish");
        finishing = true;
        try {
            Thread.sleep(200);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        sendMediaControl("finish");
        finishing = true;
        super.finish();
        if (closeSocketOnExit && contextApp.getSocket() != null) {
            try {
                contextApp.getSocket().getInputStream().close();
                contextApp.getSocket().getOutputStream().close();
                contextApp.getSocket().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Play and pause swap the buttons at once; the next info reply sets them again from the remote
     * state.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.play:
                sendMediaControl("play");
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
                break;
            case R.id.pause:
                sendMediaControl("pause");
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
                break;
            case R.id.rew:
                // Rewind and fast-forward move 5000 ms from the last polled position.
                seekTo(position - 5000);
                break;
            case R.id.ffwd:
                seekTo(position + 5000);
                break;
            case R.id.music_loop_one:
            case R.id.music_loop:
            case R.id.music_random:
                toggleMode();
                break;
            case R.id.prev:
                playPrevious();
                break;
            case R.id.next:
                playNext();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Permits network work on the main thread, where setVolume and finish write to or close
        // the socket.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The Wi-Fi lock is held from here until finish or onDestroy releases it, so the link can
        // stay up while playback is controlled.
        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (manager != null) {
            wifiLock = manager.createWifiLock("remote player");
            wifiLock.acquire();
        }
        setContentView(R.layout.remoteplayer);
        contextApp = (ContextApp) this.getApplication();
        File fl = contextApp.getRootDir();
        // These extras set when the socket is closed on exit, whether the playlist comes from
        // MainActivity.selectedFiles, and which row the list scrolls to.
        closeSocketOnExit = getIntent().getBooleanExtra("needCloseSocket", false);
        hasMedia = getIntent().getBooleanExtra("hasmedia", false);
        musicPosition = getIntent().getIntExtra("musicPosition", 0);
        AppLog.log("music position is " + musicPosition);
        titleText = (TextView) findViewById(R.id.musictitle);
        if (fl != null)
            titleText.setText(fl.getName());
        initViews();
        // Only an audio root file gets a playlist; in every other case adapter stays null.
        if (fl != null && MimeTypes.getMimeType(fl.getName()).contains("audio")) {
            adapter = new PlaylistAdapter(this);
            playlistView.setAdapter(adapter);
            if (hasMedia) {
                playlistView.setSelection(musicPosition);
            }
            currentIndex = adapter.indexOf(fl);
        }
        // For video the list and all track and mode controls are hidden, so playPrevious and
        // playNext cannot be reached without an adapter.
        if (fl != null && MimeTypes.getMimeType(fl.getName()).contains("video")) {
            prevButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            loopButton.setVisibility(View.GONE);
            loopOneButton.setVisibility(View.GONE);
            randomButton.setVisibility(View.GONE);
            playlistView.setVisibility(View.GONE);
        }
    }

    public void onItemClick(AdapterView<?> adapterview, View view, int pos, long id) {
        playAt(pos);
    }

    /**
     * Volume keys are forwarded to the remote side as Android key codes and consumed, so they do
     * not change this device's volume.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                sendKeyEvent(KeyEvent.KEYCODE_VOLUME_DOWN);
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                sendKeyEvent(KeyEvent.KEYCODE_VOLUME_UP);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A rotation destroys the screen without finish(), so its lock is released here too.
        if (wifiLock != null && wifiLock.isHeld())
            wifiLock.release();
    }

    /**
     * The poller runs only while the screen is in the foreground; onResume starts a fresh one.
     */
    protected void onPause() {
        super.onPause();
        stopUpdater();
    }

    protected void onResume() {
        super.onResume();
        startUpdater();
    }

    /**
     * Sends one info request and returns one read of up to 256 bytes, or null when there is no
     * socket or the write or read fails.
     */
    public String getPlayingInfo() {
        byte[] buffer = new byte[256];
        if (contextApp.getSocket() != null) {
            try {
                contextApp.getSocket().getOutputStream()
                        .write("MediaControl\r\ngetPlayingInfo \r\n\r\n".getBytes());
                contextApp.getSocket().getOutputStream().flush();
                // Waits at most the 500 ms timeout set in drainInput; a longer reply is cut, and
                // its remainder is read as part of the next reply.
                int len = contextApp.getSocket().getInputStream().read(buffer);
                // A read at end of stream returns -1, which makes this constructor throw, so the
                // method then gives null.
                String msg = new String(buffer, 0, len);
                return msg;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
