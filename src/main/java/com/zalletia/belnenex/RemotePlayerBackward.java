/*
 * A remote control screen for a player on a networked box. Buttons, list taps and volume keys
 * become text commands (a header line, the request, then a blank line) that sendCommand hands to
 * MsgPassService. The fetch methods instead write queries straight to the app's shared socket and
 * parse position, volume and duration from a single reply into fields, posting a code to handler
 * after each. FileListAdapter holds the playlist, and currentIndex together with playMode decides
 * what prev, next and list taps open. A Wi-Fi lock is held from onCreate until finish or
 * onDestroy.
 */
package com.zalletia.belnenex;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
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
import common.ui.toast.ToastUtil;
import com.belnenex.util.MsgPassService;
import com.jcast.client.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *TV端控制播放器
 */
public class RemotePlayerBackward extends AppCompatActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener {
    private ImageButton backButton;
    SeekBar progressSeekBar;
    SeekBar volumeSeekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    TextView timeText;
    /**
     * formatTime reuses this buffer through timeFormatter. Both are created in initViews, so
     * formatTime must not run before it.
     */
    private StringBuilder timeBuilder;
    private Formatter timeFormatter;
    TextView titleText;
    private Thread playerThread;
    private ImageButton rewButton;
    private ImageButton ffwdButton;
    private ImageButton nextButton;
    private ImageButton loopOneButton,loopButton,randomButton;
    private ImageButton prevButton;
    /**
     * Read from the needCloseSocket extra. When true, finish closes the app's socket, and the
     * playlist is built from the folder even if hasMedia is set.
     */
    private boolean needCloseSocket;
    private WifiManager.WifiLock wifiLock;
    private ListView musicList ;
    FileListAdapter fileAdapter;
    /**
     * Read from the hasmedia extra. Together with needCloseSocket being false, it makes the
     * playlist MainActivity.selectedFiles and scrolls the list to musicPosition.
     */
    private boolean hasMedia = false;
    private int musicPosition = 0;
    /**
     * Holds 0, 1 or 2 and starts at 1. In mode 0, next reopens the current file and previous does
     * nothing; mode 1 steps through the list; mode 2 picks a random entry.
     */
    int playMode = 1;
    boolean pollPosition = true;
    /**
     * position and mediaDuration are in milliseconds: formatTime divides by 1000, and rew and ffwd
     * move by 5000. volume and maxVolume come from a CurrentVolume:v/max reply and bound the
     * volume keys.
     */
    int mediaDuration,position,lastDuration,volume,maxVolume;

    long lastClickTime = -1;
    /** Start of a run of -1/-3 position reports; -1 while none is being timed. */
    long errorStartTime = -1;
    /**
     * Set in finish. It is volatile so that a thread other than the one calling finish sees the
     * write.
     */
    volatile boolean finishing;
    ContextApp app;
    Handler handler = new RemotePlayerBackwardHandler(this);

    //播放上一曲
    final void playPrevious() {
        // Mode 0 returns before any change. In order mode, going back stops at the first entry
        // with a toast: with five files, index 3 becomes 2, while index 0 shows the message and
        // nothing is sent.
        switch (playMode) {
        case 0:
            return;
        default:
            if (currentIndex <= fileAdapter.files.size() - 1 && currentIndex >= 1) {
                currentIndex--;
            } else {
                ToastUtil.makeText(getApplicationContext(), getString(R.string.firstplay))
                        .show();
                return;
            }
            break;
        // The switch matches by value, so 2 lands here even though this case follows default. An
        // empty list makes nextInt throw.
        case 2:
            currentIndex =  new Random().nextInt(fileAdapter.files.size());
            break;
        }
        File f = (File) fileAdapter.getItem(currentIndex);
        playFile(f);
        titleText.setText(f.getName());
        fileAdapter.notifyDataSetChanged();
        needsRefresh = true;
    }

    //播放下一曲
    final void playNext() {
        // Mode 0 leaves currentIndex as it is, so the same file is opened again. In order mode the
        // last entry wraps to the first: with four files, index 3 becomes 0 and index 1 becomes 2.
        // An index outside the list stays unchanged.
        switch (playMode) {
        case 0:
            break;
        default:
            if (currentIndex == fileAdapter.files.size() - 1) {
                currentIndex = 0;
            } else if (currentIndex < fileAdapter.files.size() - 1
                    && currentIndex >= 0) {
                currentIndex++;
            }
            break;
        case 2:
            currentIndex =  new Random().nextInt(fileAdapter.files.size());
            break;
        }
        File f = (File) fileAdapter.getItem(currentIndex);
        playFile(f);
        titleText.setText(f.getName());
        fileAdapter.notifyDataSetChanged();
        needsRefresh = true;
    }

    //在DTV盒子播放器上打开文件，并将时长归零
    void playFile(File f) {
        // Zeroed before the open command, so the previous file's value is gone until a reply
        // carries MediaDuration for the new file.
        mediaDuration = 0;
        handler.sendEmptyMessage(1);
        String absolutePath = f.getAbsolutePath();
        // The Open line carries the path, passed through FileNameEncoder, and the MIME type,
        // separated by single spaces. The trailing blank line ends the command.
        String command = "Openfile\r\n"
                + "Open "
                + FileNameEncoder.encode(absolutePath)
                + " " + MimeTypes.getMimeType(absolutePath) + "\r\n\r\n";
        sendCommand(command);
    }

    //发送
    private void sendMediaCommand(String string) {
        // The action word is followed by a space before the line break, the same form the socket
        // queries use, for example getVolume.
        sendCommand("MediaControl\r\n" + string + " \r\n\r\n");
    }

    private void sendCommand(String cmd) {
        // Nothing is written to the socket here. The command travels as the "command" extra to
        // MsgPassService through startService, and the call returns without waiting for the box.
        Intent intent = new Intent(this, MsgPassService.class);
        intent.putExtra("command", cmd);
        startService(intent);
    }

    //控制DTV盒子播放器进度
    final void seekTo(int i) {
        // Unlike sendMediaCommand's actions, seekTo and setVolume put no space before the line
        // break. For seekTo, i is in the same unit as position.
        String command = "MediaControl\r\n"
                + "seekTo " + i + "\r\n\r\n";
        sendCommand(command);
    }

    final void setVolume(int i) {
        String command = "MediaControl\r\n"
                + "setVolume " + i + "\r\n\r\n";
        sendCommand(command);
    }

    final String formatTime(int time) {
        // Splits milliseconds into parts. For example, 3,725,000 gives 1 h, 2 min and 5 s and
        // returns 01:02:05, while 65,000 has no hours and returns 01:05.
        int seconds = (time / 1000) % 60;
        int minutes = (time / (60 * 1000)) % 60;
        int hours = (time / (60 * 60 * 1000));

        // The Formatter appends to timeBuilder, so the buffer is emptied first; otherwise each
        // result would start with every earlier one.
        timeBuilder.setLength(0);
        return hours > 0 ? timeFormatter.format("%02d:%02d:%02d", hours,
                minutes, seconds).toString() : timeFormatter.format("%02d:%02d",
                minutes, seconds).toString();
    }

    //切控制DTV盒子播放模式
    private void cyclePlayMode() {
        // Cycles 1 → 2 → 0 → 1. Within this cycle, mode 1 is reached from 0, which has already
        // turned random's icon off, so only the loop icon changes.
        playMode += 1;
        if (playMode > 2) {
            playMode = 0;
        }
        switch (playMode) {
        case 0:
            randomButton.setImageResource(R.drawable.button_random_off);
            loopButton.setImageResource(R.drawable.button_single_on);
            ToastUtil.makeText(getApplicationContext(), getString(R.string.keep)).show();
            break;
        case 1:
            loopButton.setImageResource(R.drawable.button_order_on);
            ToastUtil.makeText(getApplicationContext(), getString(R.string.goon)).show();
            break;
        case 2:
            ToastUtil.makeText(getApplicationContext(), getString(R.string.random)).show();
            loopButton.setImageResource(R.drawable.button_order_off);
            randomButton.setImageResource(R.drawable.button_random_on);
            break;
        }

    }

    //自定义DTV盒子播放器的适配器
    class FileListAdapter extends BaseAdapter {

        /**
         * The playlist in display order. Its positions are the values that currentIndex, getItem
         * and list clicks use.
         */
        List<File> files = new ArrayList<File>();
        private LayoutInflater inflater;

        /**
         * Reads app, hasMedia and needCloseSocket from the activity, so it must be built after
         * onCreate sets them. The first source that applies wins: the selected files; else each
         * file in the root's parent folder whose MIME type contains audio, in listFiles order,
         * which File does not fix; else the root alone. A null root leaves the list empty.
         */
        public FileListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            File dir = app.getRootDir();
            if (dir != null) {
                if (hasMedia && !needCloseSocket) {
                    files.addAll(MainActivity.selectedFiles);
                } else if (dir.getParentFile().listFiles() != null
                        && dir.getParentFile().listFiles().length > 0) {
                    for (File f : dir.getParentFile().listFiles()) {
                        if (MimeTypes.getMimeType(f.getAbsolutePath())
                                .contains("audio")) {
                            files.add(f);
                        }
                    }
                } else {
                    files.add(dir);
                }
            }
        }

        /**
         * Returns the first index whose File equals the argument. It returns 0 when the argument
         * is null or not found, so a missing file selects the first entry.
         */
        public int indexOfFile(File file) {
            int index = 0;
            if (file != null) {
                for (int i = 0; i < files.size(); i++) {
                    if (file.equals(files.get(i))) {
                        index = i;
                        break;
                    }
                }
            }
            return index;
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class ViewHolder {
            TextView nameText;
            ImageView iconView;
            ImageView playingIcon;
        }

        /**
         * Reuses a recycled row through its ViewHolder tag. The playing icon is shown only on the
         * row at currentIndex, which is why each track change calls notifyDataSetChanged.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.play_item, null);
                holder = new ViewHolder();
                holder.iconView = (ImageView) convertView
                        .findViewById(R.id.playicon);
                holder.nameText = (TextView) convertView
                        .findViewById(R.id.playname);
                convertView.setTag(holder);
                holder.playingIcon = (ImageView) convertView
                        .findViewById(R.id.playing_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (currentIndex == position) {
                holder.playingIcon.setVisibility(View.VISIBLE);
            } else {
                holder.playingIcon.setVisibility(View.GONE);
            }
            // resId stays 0 unless the MIME type of the lowercased name contains audio.
            int resId = 0;
            File file = files.get(position);
            String fileName = file.getName().toLowerCase();
            if (MimeTypes.getMimeType(fileName).contains("audio")) {
                resId = R.drawable.audio_x_generic;
            }

            holder.nameText.setText(files.get(position).getName());
            holder.iconView.setImageResource(resId);
            holder.playingIcon.setId(R.id.playing_icon);
            return convertView;
        }

    }

    /** The box reported playback stopped (-4): offer play again. */
    final void onStopped() {
        playButton.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.GONE);
    }

    //DTV盒子指令
    public void sendKeyEvent(int keyValue) {
        // Sends an Android key code, for example KEYCODE_VOLUME_UP, as the body of a KEYEVENT
        // command.
        sendCommand("KEYEVENT\r\n" + keyValue + "\r\n\r\n");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A rotation destroys the screen without finish(), so its lock is released here too.
        if (wifiLock != null && wifiLock.isHeld())
            wifiLock.release();
    }

    @Override
    public void finish() {
        try {
            // Any exception from the release, such as for a lock that is already released, is
            // ignored so that shutdown continues.
            wifiLock.release();
        } catch (Exception e) {
        }
        // The finish command is sent twice, 200 ms apart. The sleep blocks the calling thread,
        // which is the UI thread when the call comes from the back button.
        sendMediaCommand("finish");
        finishing = true;
        try {
            Thread.sleep(200);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        sendMediaCommand("finish");
        finishing = true;
        super.finish();
        // The socket is closed only after super.finish. An IOException from either stream stops
        // the remaining closes.
        if (needCloseSocket) {
            if (app.getSocket() != null) {
                try {
                    app.getSocket().getInputStream().close();
                    app.getSocket().getOutputStream().close();
                    app.getSocket().close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // All three mode buttons share one action, so any of them only advances playMode.
        switch (v.getId()) {
        case R.id.music_loop:
        case R.id.music_random:
        case R.id.music_loop_one:
            cyclePlayMode();
            break;
        case R.id.prev:
            this.playPrevious();
            break;
        case R.id.next:
            this.playNext();
            break;
        case R.id.pause:
            // Play and pause swap their buttons at once, without waiting for the box to confirm.
            sendMediaCommand("pause");
            playButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.GONE);
            break;
        case R.id.play:
            sendMediaCommand("play");
            playButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.VISIBLE);
            break;
        case R.id.back:
            finish();
            break;
        case R.id.rew:
            // The target is the last polled position minus 5 s, or plus 5 s for fast-forward.
            seekTo(position - 5 * 1000);
            break;
        case R.id.ffwd:
            seekTo(position + 5 * 1000);
            break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        WifiManager manager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        wifiLock = manager.createWifiLock("remote player");
        wifiLock.acquire();
        setContentView(R.layout.remoteplayer);
        app = ((ContextApp) getApplication());
        File dir = app.getRootDir();
        // Both extras are read before the adapter is built, because its constructor chooses the
        // playlist from them.
        needCloseSocket = getIntent().getBooleanExtra("needCloseSocket", false);
        hasMedia = getIntent().getBooleanExtra("hasmedia", false);
        musicPosition = getIntent().getIntExtra("musicPosition", 0);
        AppLog.log("music position is "+musicPosition);

        titleText = (TextView) findViewById(R.id.musictitle);
        if (dir != null)
            titleText.setText(dir.getName());
        this.initViews();
        if (dir != null && MimeTypes.getMimeType(dir.getName()).contains("audio")) {
            fileAdapter = new FileListAdapter(this);
            musicList.setAdapter(fileAdapter);
            if(hasMedia){
                musicList.setSelection(musicPosition);
            }
            // setSelection only scrolls the list. The playing entry is the root's index, which is
            // 0 when the root is not in the list, for example when it is absent from the selected
            // files.
            currentIndex = fileAdapter.indexOfFile(dir);
        }
        if (dir != null && MimeTypes.getMimeType(dir.getName()).contains("video")) {
            prevButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            loopButton.setVisibility(View.GONE);
            loopOneButton.setVisibility(View.GONE);
            randomButton.setVisibility(View.GONE);
            musicList.setVisibility(View.GONE);
        }
    }

    //初始化界面
    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.back);
        backButton.setOnClickListener(this);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        pauseButton.setOnClickListener(this);
        playButton = (ImageButton) findViewById(R.id.play);
        playButton.setOnClickListener(this);
        timeBuilder = new StringBuilder();
        timeFormatter = new Formatter(timeBuilder, Locale.getDefault());
        rewButton = (ImageButton) findViewById(R.id.rew);
        rewButton.setOnClickListener(this);
        ffwdButton = (ImageButton) findViewById(R.id.ffwd);
        ffwdButton.setOnClickListener(this);
        prevButton = (ImageButton) findViewById(R.id.prev);
        prevButton.setOnClickListener(this);
        nextButton = (ImageButton) findViewById(R.id.next);
        nextButton.setOnClickListener(this);
        musicList = (ListView) findViewById(R.id.listmusic);
        loopOneButton=(ImageButton) findViewById(R.id.music_loop_one);
        loopOneButton.setOnClickListener(this);
        loopButton=(ImageButton) findViewById(R.id.music_loop);
        loopButton.setOnClickListener(this);
        randomButton=(ImageButton) findViewById(R.id.music_random);
        randomButton.setOnClickListener(this);
        musicList.setOnItemClickListener(this);
        volumeSeekBar = (SeekBar) findViewById(R.id.volumn_progress);
        volumeSeekBar.setProgress(0);
        progressSeekBar = (SeekBar) findViewById(R.id.mediacontroller_progress);
        progressSeekBar.setProgress(0);
        // Messages 1 and 2 are posted a second after setup. A new PlaybackUpdater thread is
        // started here on each onCreate.
        handler.sendEmptyMessageDelayed(1, 1000);
        volumeSeekBar
                .setOnSeekBarChangeListener(new BackwardVolumeListener(this));
        progressSeekBar
                .setOnSeekBarChangeListener(new BackwardScrubListener(this));
        playerThread = new Thread(new PlaybackUpdater(this));
        playerThread.start();

        handler.sendEmptyMessageDelayed(2, 1000);
    }

    volatile boolean newProtocol = true;
    /**
     * The index into fileAdapter.files of the entry last opened; getView highlights that row.
     */
    int currentIndex;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Set before notifyDataSetChanged so that the redraw moves the playing icon to the tapped
        // row.
        currentIndex = position;
        File f = (File) fileAdapter.getItem(position);
        fileAdapter.notifyDataSetChanged();
        playFile(f);
        titleText.setText(f.getName());
        needsRefresh = true;
    }

    //快捷键调大/调小音量
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed. The local value is clamped to 0..maxVolume and the key code is
        // sent to the box instead of changing this device's volume. maxVolume is 0 until a reply
        // sets it, so until then volume up stays at 0.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            volume--;
            if (volume <= 0) {
                volume = 0;
            }
            volumeSeekBar.setProgress(volume);
            sendKeyEvent(KeyEvent.KEYCODE_VOLUME_DOWN);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            volume++;
            if (volume > maxVolume) {
                volume = maxVolume;
            }
            volumeSeekBar.setProgress(volume);
            sendKeyEvent(KeyEvent.KEYCODE_VOLUME_UP);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Discards whatever is waiting on the socket by reading until a read blocks for 500 ms
     * (SocketTimeoutException is an IOException) or the stream ends. The 500 ms timeout stays set for later reads.
     */
    void drainSocket() {
        if (app.getSocket() != null) {
            byte[] buffer = new byte[1024];
            while (true) {
                try {
                    app.getSocket().setSoTimeout(500);
                    int n = app.getSocket().getInputStream().read(buffer);
                    if (n == -1)
                        break;
                } catch (IOException e) {
                    break;
                }
            }
        }
    }

    //获取当前DTV盒子播放器状态
    public String fetchCurrentVolume() {
        // Returns the v/max text of CurrentVolume, or the whole reply when it has none, or 0/0
        // when there is no socket or the read fails. At the end of the stream realLen is -1, the
        // String constructor throws and 0/0 stays. Only what one read returns is parsed. For
        // example, CurrentPosition:1200 CurrentVolume:7/15 sets position to 1200, posts 0 and
        // returns 7/15.
        String result = "0/0";
        if (app.getSocket() != null) {
            try {
                app.getSocket().getOutputStream()
                        .write("MediaControl\r\ngetCurrentVolume \r\n\r\n".getBytes());
                app.getSocket().getOutputStream().flush();
                byte[] buffer = new byte[1024];
                int realLen = app.getSocket().getInputStream().read(buffer);
                result = new String(buffer, 0, realLen);

                // Across the fetch methods, a new position is followed by message 0, new volume
                // values by message 1 and a new duration by message 2.
                Pattern pattern = Pattern.compile("CurrentPosition:(-?\\d+)");
                Matcher matcher = pattern.matcher(result);
                if (matcher.find()) {
                    position = Integer.valueOf(matcher.group(1));
                    handler.sendEmptyMessage(0);
                }
                Pattern durationPattern = Pattern
                        .compile("MediaDuration:(\\d+)");
                Matcher durationMatcher = durationPattern.matcher(result);
                if (durationMatcher.find()) {
                    mediaDuration = Integer.valueOf(durationMatcher.group(1));
                    handler.sendEmptyMessage(2);
                }
                Pattern volumePattern = Pattern
                        .compile("CurrentVolume:(\\d+)/(\\d+)");
                Matcher volumeMatcher = volumePattern.matcher(result);
                if (volumeMatcher.find()) {
                    result = volumeMatcher.group(0).replace("CurrentVolume:",
                            "");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public String fetchVolume() {
        // Returns up to 10 bytes of the raw reply, unparsed, or 0/0 when there is no socket or any
        // exception occurs.
        if (app.getSocket() != null) {
            try {
                app.getSocket().getOutputStream()
                        .write("MediaControl\r\ngetVolume \r\n\r\n".getBytes());
                app.getSocket().getOutputStream().flush();
                byte[] buffer = new byte[10];
                int realLen = app.getSocket().getInputStream().read(buffer);
                return new String(buffer, 0, realLen);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "0/0";
    }

    final int fetchCurrentPos() {
        int pos = 0;
        if (app.getSocket() != null) {
            try {
                app.getSocket().getOutputStream()
                        .write("MediaControl\r\ngetCurrentPos \r\n\r\n".getBytes());
                app.getSocket().getOutputStream().flush();
                byte[] buffer = new byte[10];
                int realLen = app.getSocket().getInputStream().read(buffer);
                // The whole reply, at most 10 bytes, must be a plain integer. Other text or
                // surrounding whitespace makes Integer.valueOf throw, and 0 is returned.
                pos = Integer.valueOf(new String(buffer, 0, realLen));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return pos;
    }

    final int fetchMediaDuration() {
        // Returns the MediaDuration value, or 0 when it is absent. It also stores position and
        // volume from the same reply.
        int result = 0;
        if (app.getSocket() != null) {
            try {
                app.getSocket().getOutputStream()
                        .write("MediaControl\r\ngetMediaDuration \r\n\r\n".getBytes());
                app.getSocket().getOutputStream().flush();
                byte[] buffer = new byte[1024];
                int realLen = app.getSocket().getInputStream().read(buffer);
                String ret = new String(buffer, 0, realLen);

                Pattern pattern = Pattern.compile("CurrentPosition:(-?\\d+)");
                Matcher matcher = pattern.matcher(ret);
                if (matcher.find()) {
                    position = Integer.valueOf(matcher.group(1));
                    handler.sendEmptyMessage(0);
                }
                Pattern volumePattern = Pattern
                        .compile("CurrentVolume:(\\d+)/(\\d+)");
                Matcher volumeMatcher = volumePattern.matcher(ret);
                if (volumeMatcher.find()) {
                    volume = Integer.valueOf(volumeMatcher.group(1));
                    maxVolume = Integer.valueOf(volumeMatcher.group(2));
                    handler.sendEmptyMessage(1);
                }

                Pattern durationPattern = Pattern
                        .compile("MediaDuration:(\\d+)");
                Matcher durationMatcher = durationPattern.matcher(ret);
                if (durationMatcher.find()) {
                    result = Integer.valueOf(durationMatcher.group(1));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    final int fetchDuration() {
        // Follows the same rules as fetchCurrentPos: a reply of at most 10 bytes holding only an
        // integer, else 0.
        int duration = 0;
        if (app.getSocket() != null) {
            try {
                app.getSocket().getOutputStream()
                        .write("MediaControl\r\ngetDuration \r\n\r\n".getBytes());
                app.getSocket().getOutputStream().flush();
                byte[] buffer = new byte[10];
                int realLen = app.getSocket().getInputStream().read(buffer);
                duration = Integer.valueOf(new String(buffer, 0, realLen));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return duration;
    }

    final int fetchPositionAndVolume() {
        // Unlike the other parsers, this returns the position without storing it in the field,
        // while volume, maxVolume and mediaDuration are stored. For example, CurrentPosition:-3
        // CurrentVolume:4/15 MediaDuration:90000 returns -3 and posts 1 and 2.
        int pos = 0;
        if (app.getSocket() != null) {
            try {
                app.getSocket().getOutputStream()
                        .write("MediaControl\r\ngetCurrentPosition \r\n\r\n".getBytes());
                app.getSocket().getOutputStream().flush();
                byte[] buffer = new byte[512];
                int realLen = app.getSocket().getInputStream().read(buffer);
                String ret = new String(buffer, 0, realLen);

                Pattern pattern = Pattern.compile("CurrentPosition:(-?\\d+)");
                Matcher matcher = pattern.matcher(ret);
                if (matcher.find()) {
                    pos = Integer.valueOf(matcher.group(1));
                }
                Pattern volumePattern = Pattern
                        .compile("CurrentVolume:(\\d+)/(\\d+)");
                Matcher volumeMatcher = volumePattern.matcher(ret);
                if (volumeMatcher.find()) {
                    volume = Integer.valueOf(volumeMatcher.group(1));
                    maxVolume = Integer.valueOf(volumeMatcher.group(2));
                    handler.sendEmptyMessage(1);
                }

                Pattern durationPattern = Pattern
                        .compile("MediaDuration:(\\d+)");
                Matcher durationMatcher = durationPattern.matcher(ret);
                if (durationMatcher.find()) {
                    this.mediaDuration = Integer.valueOf(durationMatcher
                            .group(1));
                    handler.sendEmptyMessage(2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return pos;
    }

    /**
     * Raised after each track change by playPrevious, playNext and onItemClick. It is volatile so
     * that other threads see it.
     */
    protected volatile boolean needsRefresh;

    /**
     * Defaults to 23 when there is no socket, no "version:N" in the reply, or an exception, such
     * as the end of the stream.
     */
    final int fetchServerVersion() {
        // Unlike the other queries, this one uses a serverinfo header. The first version:N found
        // in a single read sets the result.
        int version = 23;
        if (app.getSocket() != null) {
            try {
                app.getSocket().getOutputStream()
                        .write("serverinfo\r\nserverinfo \r\n\r\n".getBytes());
                app.getSocket().getOutputStream().flush();
                byte[] buffer = new byte[1024];
                int realLen = app.getSocket().getInputStream().read(buffer);
                String ret = new String(buffer, 0, realLen);

                Pattern pattern = Pattern.compile("version:(\\d+)");
                Matcher matcher = pattern.matcher(ret);
                if (matcher.find()) {
                    version = Integer.valueOf(matcher.group(1));
                }
            } catch (Exception e) {
            }
        }
        return version;
    }

}
