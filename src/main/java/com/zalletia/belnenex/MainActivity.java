/*
 * Main screen that links the phone to a remote device over a TCP socket and lets the user browse
 * local files and hand them to player, image or remote-control screens. On create it reconnects to
 * the last saved device when the current Wi-Fi network id matches the stored one; otherwise it
 * opens FindDeviceActivity for a result. ConnectTask opens the socket off the main thread, writes
 * an auth header, saves the device in the default shared preferences, and then shows a password
 * dialog or sends a hello. The browser state is currentMode plus displayedFiles: each show method
 * refills the list from the FileManager and posts the mode to the handler. Tab clicks, the back
 * key and the onRefresh callback all go through those methods, and finish tears down the scanner,
 * wake lock, mirror service, web server binding and shared socket.
 */
package com.zalletia.belnenex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.projection.MediaProjectionManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalletia.emylive.EMyLiveActivity;
import com.zalletia.emylive.EMyLiveActivity9;
import com.zalletia.emylive.EMyLiveProActivity;
import com.zalletia.escreen.util.AppLog;
import com.zalletia.escreen.util.FileManager;
import com.zalletia.belnenex.tvremote.NewRemoteMainActivity;
import com.zalletia.belnenex.tvremote.RemoteController;
import com.zalletia.belnenex.tvremote.RemoteMainActivity;
import com.belnenex.mirror.AndroidMirrorScreenCaptureService;
import com.belnenex.mirror.MirrorHelper;
import com.belnenex.util.ClickGuard;
import com.jcast.client.R;
import common.ui.toast.ToastUtil;
import permissions.dispatcher.PermissionRequest;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity implements
        AdapterView.OnItemClickListener, View.OnClickListener,
        AdapterView.OnItemLongClickListener, FileManager.FileManagerListener {

    /**
     * Values of currentMode, also sent as the message code to the handler. updateTabSelection maps
     * them to tabs, and modeFolder shares the image tab with modeImage.
     */
    final static int modeDirectory = 1;
    final static int modeImage = 2;
    final static int modeFolder = 3;
    final static int modeAudio = 4;
    final static int modeVideo = 5;
    final static int modeDocument = 6;
    final static int modeApk = 7;

    /**
     * Request code for the screen-capture consent screen; it is kept apart from 10 (device search)
     * and 11 (settings), which onActivityResult handles on their own branches.
     */
    private final int requestCodeMirror = 100;
    private LinearLayout emyliveLayout;
    private LinearLayout escreenLayout;
    private LinearLayout entertainmentLayout;
    private LinearLayout keyMouseLayout;
    private LinearLayout mirrorTvLayout;
    private LinearLayout settingLayout;
    private LinearLayout fileShareLayout;
    private RelativeLayout imageLayout;
    private RelativeLayout directoryLayout;
    private RelativeLayout audioLayout;
    private RelativeLayout videoLayout;
    private RelativeLayout documentLayout;
    private RelativeLayout apkLayout;
    private RelativeLayout deviceListLayout;
    private ImageView arrowView;
    ListView fileListView;
    GridView gridView;
    FileListAdapter fileListAdapter;
    FileGridAdapter gridAdapter;

    /**
     * Loaded once in initMediaScanner. showRootDirectory dereferences it, so it stays null until
     * initMediaScanner has run.
     */
    private ArrayList<File> rootFiles;

    /**
     * Shared list that openItemAt and onItemLongClick index by adapter position. Each show method
     * clears and refills it in place; initState swaps in a fresh instance at start-up.
     */
    ArrayList<File> displayedFiles = new ArrayList<File>();

    private MediaProjectionManager projectionManager;
    private MirrorHelper mirrorHelper;
    SharedPreferences prefs;
    private FileManager mediaScanner;
    private PowerManager.WakeLock wakeLock;
    ContextApp app;
    private TextView deviceNameView;
    /**
     * Refreshed from the "device_feature_pro" preference on every resume; it picks the audio
     * player class and the cache service action.
     */
    private boolean proFeature;
    /**
     * Set to true only by autoConnect. ConnectTask then asks passwordDialog whether a password is
     * needed.
     */
    private boolean connecting = false;
    private int currentMode;
    /**
     * While false, every file tab asks for read-storage permission instead of listing files.
     */
    boolean permissionsGranted = false;
    /**
     * Bound in bindWebServer and unbound in unbindWebServer when the activity finishes.
     */
    private ServiceConnection serviceConnection = new BinderServiceConnection(this);
    PasswordDialog passwordDialog;
    /**
     * When not null, ConnectTask polls it for the port to announce; when null, the port comes from
     * app.getPort().
     */
    IHttpServer httpServer;
    /**
     * Static list that the launched player and image screens can read. It is cleared before each
     * launch and refilled only for media opened from its own tab or from the grid.
     */
    public static List<File> selectedFiles = new ArrayList<File>();

    /**
     * Time of the last back press that showed the exit toast; handleBackKey compares against it
     * for the 2000 ms double-press exit.
     */
    private long lastBackTime = 0;
    RemoteController remoteHelper;
    /**
     * Receives currentMode as an empty message after each show method has refilled displayedFiles.
     */
    private Handler handler = new GridUpdateHandler(this);

    /**
     * Handles a tap on a list row. A ".#" marker entry goes to its parent, a directory is listed
     * in place, and any other file is recorded as the app root dir. It is then sent to the device
     * unless it is an image, and the viewer is chosen by a substring of its MIME type. For
     * example, a type containing "audio" opens RemotePlayerBackward when proFeature is set and
     * RemotePlayer otherwise.
     */
    public void openItemAt(final int position) {
        // When ClickGuard.isFastClick() reports true, the tap is dropped before any file is read.
        if (ClickGuard.isFastClick()) {
            return;
        }
        final File file = displayedFiles.get(position);
        AppLog.log("onclick " + file.getAbsolutePath() + " " + position);
        if (isHiddenMarker(file)) {
            navigateToParent(file);
        } else if (file.isDirectory()) {
            showDirectory(file);
        } else {
            app.setRootDir(file);
            String mimeType = MimeTypes.getMimeType(file.getAbsolutePath());
            // Images are not sent here; they open ImageControl without a transfer from this
            // method.
            if (!mimeType.contains("image")) {
                remoteHelper.sendFile(file);
            }

            // Cleared before every launch so a viewer does not see the previous list. Audio and
            // video only refill it in their own tab; opening an audio file from directory mode
            // leaves it empty and adds no "hasmedia" extra.
            selectedFiles.clear();
            Intent intent;
            if (mimeType.contains("audio")) {
                if (proFeature)
                    intent = new Intent(MainActivity.this, RemotePlayerBackward.class);
                else
                    intent = new Intent(MainActivity.this, RemotePlayer.class);
                if (currentMode == modeAudio) {
                    selectedFiles.addAll(fileListAdapter.getFiles());
                    intent.putExtra("hasmedia", true);
                    intent.putExtra("musicPosition", position);
                }
            } else if (mimeType.contains("video")) {
                intent = new Intent(MainActivity.this, VideoPlayerActivity.class);
                if (currentMode == modeVideo) {
                    selectedFiles.addAll(fileListAdapter.getFiles());
                    intent.putExtra("hasmedia", true);
                }
            } else if (mimeType.contains("image")) {
                intent = new Intent(this, ImageControl.class);
            } else {
                // Any type that is not audio, video or image opens the remote-control screen.
                intent = new Intent(MainActivity.this, NewRemoteMainActivity.class);
            }
            startActivity(intent);
            overridePendingTransition(R.anim.left_to_rigth, R.anim.rigth_to_left);
        }
    }

    /**
     * Cleanup runs after super.finish() on every finish path, including the double back press and
     * a cancelled device search. closeSockets comes last and also clears the app's root dir.
     */
    @Override
    public void finish() {
        super.finish();
        releaseScanner();
        releaseWakeLock();
        stopMirrorService();
        unbindWebServer();
        closeSockets();
    }

    /**
     * FileManager listener callback that re-reads the list for the current tab. Directory and
     * folder modes fall to default, so their lists are not re-read.
     */
    @Override
    public void onRefresh() {
        AppLog.log("onRefresh.....");
        switch (currentMode) {
            case modeImage:
                showImageList();
                break;
            case modeAudio:
                showAudioList();
                break;
            case modeVideo:
                showVideoList();
                break;
            case modeDocument:
                showDocumentList();
                break;
            case modeApk:
                showApkList();
                break;

            default:
                break;
        }

    }

    /**
     * Each close sits in one try, so a failure on the input stream skips the remaining closes. The
     * app's socket record is reset afterwards in every case, even when no socket was held.
     */
    private void closeSockets() {
        Socket socket = app.getSocket();
        if (socket != null) {
            try {
                socket.getInputStream().close();
                socket.getOutputStream().close();
                socket.close();

            } catch (IOException e) {

            }
        }
        app.setSocket(null, null, 0);
        app.setRootDir(null);
    }

    /**
     * Network id of the current Wi-Fi connection (-1 when none). It is saved after a successful
     * connect, and autoConnect compares it to decide whether a reconnect is attempted.
     */
    private int getWifiNetworkId() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getNetworkId();
    }

    /**
     * Used right after the capture service starts, so this activity moves to the background behind
     * the launcher.
     */
    private void goToHome() {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);// 回到主页
        startActivity(home);

    }

    /**
     * Runs in onCreate after autoConnect, so an auto-reconnect task may already have started.
     * hasProFeature fetches app itself when this method has not yet set it.
     */
    private void initState() {
        app = (ContextApp) getApplication();
        remoteHelper = new RemoteController(app);
        passwordDialog = new PasswordDialog(this);
        displayedFiles = new ArrayList<File>();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Overlay permission only exists from API 23; when it is missing, the custom permission
        // dialog is shown at start-up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean canDraw = Settings.canDrawOverlays(this);
            if (!canDraw)
                showOverlayPermissionDialog();
        }
    }

    /**
     * Binds every tab to this activity's onClick. The entertainment and APK tabs are always
     * hidden, and the screen-mirror tab is hidden below API 21 or when the projection service
     * lookup throws.
     */
    private void initViews() {

        emyliveLayout = (LinearLayout) findViewById(R.id.layout_emylive);
        emyliveLayout.setOnClickListener(this);
        escreenLayout = (LinearLayout) findViewById(R.id.layout_escreen);
        escreenLayout.setOnClickListener(this);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            escreenLayout.setVisibility(View.GONE);
        } else {
            // The result of the lookup is discarded; only an exception hides the tab.
            try {
                getApplicationContext().getSystemService(
                        Context.MEDIA_PROJECTION_SERVICE);

            } catch (Exception e) {
                escreenLayout.setVisibility(View.GONE);
                e.printStackTrace();
            }
        }
        entertainmentLayout = (LinearLayout) findViewById(R.id.layout_wuxianyule);
        entertainmentLayout.setOnClickListener(this);
        entertainmentLayout.setVisibility(View.GONE);
        keyMouseLayout = (LinearLayout) findViewById(R.id.layout_key_mouse);
        keyMouseLayout.setOnClickListener(this);
        mirrorTvLayout = (LinearLayout) findViewById(R.id.layout_mirror_tv);
        mirrorTvLayout.setOnClickListener(this);
        mirrorTvLayout.setVisibility(View.VISIBLE);

        deviceListLayout = (RelativeLayout) findViewById(R.id.ll_devicelist);
        deviceListLayout.setOnClickListener(this);

        settingLayout = (LinearLayout) findViewById(R.id.ll_setting);
        settingLayout.setOnClickListener(this);
        arrowView = (ImageView) findViewById(R.id.arrow);
        arrowView.setVisibility(View.GONE);
        directoryLayout = (RelativeLayout) findViewById(R.id.layout_directory);
        // The directory tab starts highlighted before any mode has been shown.
        directoryLayout.setSelected(true);

        fileListView = (ListView) findViewById(R.id.file_list);
        gridView = (GridView) findViewById(R.id.gridview);
        // The list and the grid share this activity's item listeners; onItemClick tells them apart
        // by parent id.
        fileListAdapter = new FileListAdapter(this);
        fileListView.setAdapter(fileListAdapter);
        fileListView.setOnItemClickListener(this);
        fileListView.setOnItemLongClickListener(this);

        gridAdapter = new FileGridAdapter(this);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);
        gridView.setAdapter(gridAdapter);

        fileShareLayout = (LinearLayout) findViewById(R.id.ll_file_share);
        fileShareLayout.setOnClickListener(this);
        directoryLayout = (RelativeLayout) findViewById(R.id.layout_directory);
        directoryLayout.setOnClickListener(this);
        imageLayout = (RelativeLayout) findViewById(R.id.layout_image);
        imageLayout.setOnClickListener(this);
        audioLayout = (RelativeLayout) findViewById(R.id.layout_audio);
        audioLayout.setOnClickListener(this);
        videoLayout = (RelativeLayout) findViewById(R.id.layout_video);
        videoLayout.setOnClickListener(this);
        documentLayout = (RelativeLayout) findViewById(R.id.layout_document);
        documentLayout.setOnClickListener(this);
        apkLayout = (RelativeLayout) findViewById(R.id.layout_apk);
        apkLayout.setOnClickListener(this);
        apkLayout.setVisibility(View.GONE);
        deviceNameView = (TextView) findViewById(R.id.tv_curdevice);

    }

    // Bit 6 of the "sn=0x..." feature value marks a device that needs a password
    private boolean hasProFeature() {
        // ConnectTask calls this from its background thread, possibly before initState has set
        // app.
        if (app == null) {
            app = (ContextApp) getApplication();
        }
        final String message = app.getMessage();
        if (!TextUtils.isEmpty(message)) {
            // find() uses the first "sn=0x" match in the message; later matches are ignored.
            final Matcher matcher = Pattern.compile("sn=0x(\\w+)").matcher(message);
            if (matcher.find()) {
                Log.e("belnenex", "feature is " + matcher.group(1));
                // Worked example: "sn=0x40" gives 0x40 = 64, and 64 >> 6 = 1, so the result is
                // true. "sn=0x3f" gives 63 >> 6 = 0, so it is false. A value with characters that
                // are not hex digits, or above 0x7fffffff, is not read and counts as false.
                try {
                    if (((Integer.valueOf(matcher.group(1), 16) >> 6) & 1) == 1) {
                        return true;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

        }
        return false;
    }

    /**
     * Runs on every resume, so returning to this screen sends a stop request to a running mirror
     * session.
     */
    private void sendStopMirrorBroadcast() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Intent stopMirror = new Intent("com.belnenex.mirror.stopmirror");
            sendBroadcast(stopMirror);
        }
    }

    private void showOverlayPermissionDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        View view = getLayoutInflater().inflate(R.layout.belnenex_permission_request, null);

        // The view is set with zero padding so the inflated layout fills the dialog.
        alertDialog.setView(view, 0, 0, 0, 0);

        alertDialog.show();

        Display display = getWindowManager().getDefaultDisplay();
        // The width is read only after show(), once the dialog window exists and its attributes
        // can be changed.
        int width = display.getWidth();

        WindowManager.LayoutParams p = alertDialog.getWindow().getAttributes();
        // The dialog takes five sixths of the display width: on a 1080 px screen, 1080 - 1080 / 6
        // = 1080 - 180 = 900 px.
        p.width = width - width / 6;
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        p.gravity = Gravity.CENTER;
        alertDialog.getWindow().setAttributes(p);

        view.findViewById(R.id.eshar_tv_per_request_allow).setOnClickListener(
                new OverlayPermissionClickListener(this, alertDialog));
    }

    /**
     * Each show method follows the same order: set the mode, replace displayedFiles from the
     * scanner, then post the mode. The scanner must exist, so these need initMediaScanner to have
     * run.
     */
    private void showApkList() {
        currentMode = modeApk;
        displayedFiles.clear();
        displayedFiles.addAll(mediaScanner.getApkFiles());
        handler.sendEmptyMessage(currentMode);
    }

    private void showAudioList() {
        currentMode = modeAudio;
        displayedFiles.clear();
        displayedFiles.addAll(mediaScanner.getAudioFiles());
        handler.sendEmptyMessage(currentMode);
        AppLog.log("show audios " + displayedFiles.size());
    }

    private void showDocumentList() {
        currentMode = modeDocument;
        displayedFiles.clear();
        displayedFiles.addAll(mediaScanner.getDocumentFiles());
        handler.sendEmptyMessage(currentMode);
    }

    private void showImageList() {
        currentMode = modeImage;
        displayedFiles.clear();
        displayedFiles.addAll(mediaScanner.getImageFiles());
        handler.sendEmptyMessage(currentMode);
    }

    /**
     * With exactly one storage root, the root chooser is skipped and that root's contents are
     * listed directly. With none, or with two or more, the roots themselves are listed in
     * directory mode; none gives an empty list.
     */
    private void showRootDirectory() {
        if (rootFiles.size() == 1) {
            showDirectory(rootFiles.get(0));
        } else {
            currentMode = modeDirectory;
            displayedFiles.clear();
            displayedFiles.addAll(rootFiles);
            handler.sendEmptyMessage(currentMode);
        }
    }

    private void showVideoList() {
        currentMode = modeVideo;
        displayedFiles.clear();
        displayedFiles.addAll(mediaScanner.getVideoFiles());
        handler.sendEmptyMessage(currentMode);
    }

    /**
     * Shows the overlay rationale as a dialog with allow and deny buttons, unlike the toast
     * rationales below.
     */
    void showSystemAlertRationale(final PermissionRequest request) {
        showPermissionRationale(request, getString(R.string.permission_system_alert_rationale));
    }

    /**
     * Code 10 is the device search and code 11 is settings. Settings returning RESULT_FIRST_USER
     * reopens the search. RESULT_OK from either starts ConnectTask with the returned extras
     * (devicePort, deviceName, deviceIp, speakerPort), and cancelling the search finishes this
     * activity. For example, backing out of FindDeviceActivity gives RESULT_CANCELED with code 10
     * and runs the full teardown in finish.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // PermissionHelper sees every result first, whatever its request code.
        PermissionHelper.onOverlayPermissionResult(this, requestCode);
        if (resultCode == Activity.RESULT_FIRST_USER && requestCode == 11) {
            openFindDevice();
        } else if (resultCode == Activity.RESULT_OK && (requestCode == 10 || requestCode == 11)) {
            new ConnectTask().execute(intent);
        } else if (resultCode == Activity.RESULT_CANCELED && requestCode == 10) {
            finish();
        } else if (requestCode == requestCodeMirror) {
            // A refused capture consent returns before super.onActivityResult is reached.
            if (resultCode != Activity.RESULT_OK)
                return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // projectionManager and mirrorHelper were set in startScreenMirror, which is the
                // only caller that uses requestCodeMirror. The projection is handed to the helper
                // before the capture service starts.
                mirrorHelper.setProjection(projectionManager.getMediaProjection(resultCode, intent));
            }
            startService(new Intent(getApplicationContext(), AndroidMirrorScreenCaptureService.class));
            goToHome();
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void openRemoteControl() {
        Intent intent = new Intent(this, NewRemoteMainActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
    }

    /**
     * Same remote screen as the mirror tab, but with the "startMirror" extra set to true.
     */
    private void openMirrorRemote() {
        Intent intent = new Intent(this, RemoteMainActivity.class);
        intent.putExtra("startMirror", true);
        startActivity(intent);
        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
    }

    private void openSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        // Result code 11 lets onActivityResult either reconnect or reopen the device search.
        startActivityForResult(intent, 11);
    }

    private void openUploadActivity() {
        Intent intent = new Intent(this, UploadActivity.class);
        // The port is passed as a string extra, not an int.
        intent.putExtra("port", String.valueOf(app.getPort()));
        startActivity(intent);
    }

    private void bindWebServer() {
        Intent serverIntent = new Intent(this, WebServer.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the matching unbind happens
        // in finish.
        bindService(serverIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void stopMirrorService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            stopService(new Intent(this, AndroidMirrorScreenCaptureService.class));
        }
    }

    private void releaseScanner() {
        if (mediaScanner != null) {
            mediaScanner.release();
        }
    }

    /**
     * unbindService throws when nothing is bound; that is swallowed so stopService still runs.
     */
    private void unbindWebServer() {
        Intent serverIntent = new Intent(this, WebServer.class);
        try {
            unbindService(serviceConnection);
        } catch (Exception e) {
        }
        stopService(serverIntent);
    }

    /**
     * Errors from release, such as a lock that is not held, are ignored so finish can go on.
     */
    private void releaseWakeLock() {
        if (wakeLock != null) {
            try {
                wakeLock.release();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Dispatches taps on the tabs and shortcut buttons. updateTabSelection runs after every
     * accepted click, including those that open another screen, so the highlight follows
     * currentMode rather than the tapped view.
     */
    @Override
    public void onClick(final View view) {
        if (ClickGuard.isFastClick()) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.ll_devicelist) {
            openFindDevice();
        } else if (id == R.id.layout_escreen) {
            // The mirror starts once the overlay permission is granted (PermissionHelper).
            PermissionHelper.requestOverlayPermission(this);
        } else if (id == R.id.layout_key_mouse) {//打开遥控器
            openRemoteControl();
        } else if (id == R.id.layout_emylive) {
            PermissionHelper.requestCameraPermission(this);
        } else if (id == R.id.layout_mirror_tv) {
            openMirrorRemote();
        } else if (id == R.id.ll_setting) {
            openSettings();
        } else if (id == R.id.ll_file_share) {
            openUploadActivity();
        } else if (id == R.id.layout_directory) {
            // Without permission, currentMode is not changed, so the highlight stays on the
            // previous tab while the permission request runs.
            if (permissionsGranted)
                showRootDirectory();
            else
                PermissionHelper.requestReadStoragePermission(this);
        } else if (id == R.id.layout_image) {
            if (permissionsGranted)
                showImageList();
            else
                PermissionHelper.requestReadStoragePermission(this);
        } else if (id == R.id.layout_audio) {
            if (permissionsGranted)
                showAudioList();
            else
                PermissionHelper.requestReadStoragePermission(this);
        } else if (id == R.id.layout_document) {
            if (permissionsGranted)
                showDocumentList();
            else
                PermissionHelper.requestReadStoragePermission(this);
        } else if (id == R.id.layout_video) {
            if (permissionsGranted)
                showVideoList();
            else
                PermissionHelper.requestReadStoragePermission(this);
        } else if (id == R.id.layout_apk) {
            if (permissionsGranted)
                showApkList();
            else
                PermissionHelper.requestReadStoragePermission(this);
        }
        updateTabSelection();

    }

    /**
     * autoConnect runs before the views exist. ConnectTask.onPreExecute runs inside execute on
     * this thread and shows its progress dialog. onPostExecute can only run after onCreate
     * returns, by which point initState and initViews have set passwordDialog and deviceNameView.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // sayHello and the heartbeat write to the socket on the main thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView to take effect.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        autoConnect();
        setContentView(R.layout.main);
        initState();
        initViews();
        bindWebServer();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.edit_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * List rows go to openItemAt. Grid taps either open a folder in folder mode and start the
     * cache service for it, or open ImageControl with every grid item as the media list.
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                            final long id) {
        switch (parent.getId()) {
            case R.id.file_list:
                openItemAt(position);
                break;
            case R.id.gridview:
                final File file = (File) gridAdapter.getItem(position);
                if (file.isDirectory()) {
                    showFolderContents(file);
                    // The action picks one of two cache service actions by proFeature, and the
                    // folder path travels in the "dir" extra.
                    final Intent intent = new Intent(getApplicationContext(), CacheServer.class);
                    intent.setAction(proFeature ? "com.zalletia.belnenex.intent.CACHE_1920X1080"
                            : "com.zalletia.belnenex.intent.CACHE_480X320");
                    intent.putExtra("dir", file.getAbsolutePath());
                    startService(intent);
                    Log.e("Lee", "startService: MainActivity1 = " + file.getAbsolutePath());

                } else {
                    app.setRootDir(file);
                    selectedFiles.clear();
                    selectedFiles.addAll(gridAdapter.getItems());
                    final Intent intent = new Intent(this, ImageControl.class);
                    intent.putExtra("hasmedia", true);
                    startActivity(intent);
                    AppLog.log("open it " + file.getAbsolutePath());
                }
                break;

            default:
                break;
        }

    }

    /**
     * Both the list and the grid index displayedFiles by position. Returning true consumes the
     * long press so no click follows.
     */
    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, final View view,
                                   final int position, final long id) {
        showSaveFileDialog(displayedFiles.get(position));
        return true;
    }

    /**
     * Back is always consumed. In folder mode it returns to the image list. In directory mode an
     * empty list asks for exit, and a first entry that is a ".#" marker goes to the parent. Every
     * other case goes to the double-press exit check.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back from a folder returns to the image album list.
            if (currentMode == modeFolder) {
                currentMode = modeImage;
                displayedFiles.clear();
                displayedFiles.addAll(mediaScanner.getImageFiles());
                handler.sendEmptyMessage(currentMode);
            } else {
                if (currentMode == modeDirectory) {
                    // An empty directory listing has no entry 0 to inspect, so it goes straight to
                    // the exit check.
                    if (displayedFiles.size() < 1) {
                        handleBackKey();
                        return true;
                    }
                    final File curFile = displayedFiles.get(0);
                    if ((curFile != null) && isHiddenMarker(curFile)) {
                        navigateToParent(curFile);
                        return true;
                    }
                }
                handleBackKey();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.rescancontrol) {
            openFindDevice();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Re-reading the flag on each resume lets a change made in settings apply as soon as the user
     * comes back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        sendStopMirrorBroadcast();
        proFeature = prefs.getBoolean("device_feature_pro", false);

    }

    /**
     * 授权提示
     */
    void showPermissionRationale(PermissionRequest request, String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.button_allow,
                        new ConfirmDialogListener(this, request))
                .setNegativeButton(R.string.button_deny,
                        new CancelDialogListener(this, request)).show();
    }


    void showCameraRationale() {
        ToastUtil.makeText(this, getString(R.string.permission_camera_rationale)).show();
    }


    void showStorageRationale() {
        ToastUtil.makeText(this, getString(R.string.permission_storage_rationale)).show();
    }

    void showOverlayRationale() {
        ToastUtil.makeText(this, getString(R.string.permission_system_alert_rationale)).show();
    }

    /**
     * Picks the camera folder in this order: /storage/sdcard1/DCIM/Camera, then
     * external_sd/DCIM/Camera under external storage, then DCIM/Camera under external storage.
     * Each of the first two is used only if it exists, is a directory and has a positive length.
     * The cache service is then started with the chosen path, restricted to this package.
     */
    public void startCameraCache() {
        String dir = "/storage/sdcard1/DCIM/Camera";
        File sdcard1 = new File(dir);
        if (!sdcard1.exists() || !sdcard1.isDirectory() || sdcard1.length() <= 0) {
            File externalSd = new File(Environment.getExternalStorageDirectory().toString() + "/external_sd/DCIM/Camera");
            dir = externalSd.exists() && externalSd.isDirectory() && externalSd.length() > 0
                    ? Environment.getExternalStorageDirectory().toString() + "/external_sd/DCIM/Camera"
                    : Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera";

        }
        final Intent intent = new Intent(proFeature ? "com.zalletia.belnenex.intent.CACHE_1920X1080"
                : "com.zalletia.belnenex.intent.CACHE_480X320");
        intent.setPackage(getPackageName());
        // The path is lowercased, so ".../DCIM/Camera" is sent as ".../dcim/camera".
        intent.putExtra("dir", dir.toLowerCase());
        startService(intent);
        Log.e("Lee", "startService: MainActivity2 = " + dir);
    }

    /**
     * Above API 8, the pro screen opens when either the pro or the windows feature preference is
     * set, and EMyLiveActivity9 opens otherwise. EMyLiveActivity is used only on API 8 and below.
     */
    public void openEMyLive() {
        final Intent intent;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            final boolean windowsFeature = prefs.getBoolean("device_feature_windows", false);
            if (prefs.getBoolean("device_feature_pro", false) || windowsFeature) {
                intent = new Intent(this, EMyLiveProActivity.class);
            }else{
                intent = new Intent(this, EMyLiveActivity9.class);
            }
        } else {
            intent = new Intent(this, EMyLiveActivity.class);
        }
        startActivity(intent);
        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
    }

    /**
     * Request code 10 means a cancelled search finishes this activity and an OK result starts
     * ConnectTask.
     */
    public void openFindDevice() {
        final Intent intent = new Intent(this, FindDeviceActivity.class);
        intent.putExtra("isResancontrol", true);
        intent.setAction("com.zalletia.IP_VIEW");
        startActivityForResult(intent, 10);
        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
    }

    /**
     * Does nothing below API 21. If MirrorHelper reports a running session, a start broadcast is
     * sent. Otherwise the system consent screen opens, and its result arrives in onActivityResult
     * under requestCodeMirror.
     */
    public void startScreenMirror() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            mirrorHelper = MirrorHelper.getInstance();
            if (mirrorHelper.isRunning()) {
                AppLog.log("service already start");
                final Intent startMirror = new Intent("com.belnenex.mirror.startmirror");
                sendBroadcast(startMirror);
            } else {
                startActivityForResult(projectionManager.createScreenCaptureIntent(), requestCodeMirror);
            }
        }
    }

    /**
     * Clears every tab, then highlights the one for currentMode. Folder mode highlights the image
     * tab, and mode 0 before any list has been shown leaves none highlighted.
     */
    private void updateTabSelection() {
        audioLayout.setSelected(false);
        videoLayout.setSelected(false);
        documentLayout.setSelected(false);
        imageLayout.setSelected(false);
        directoryLayout.setSelected(false);
        apkLayout.setSelected(false);

        switch (currentMode) {
            case modeAudio:
                audioLayout.setSelected(true);
                break;
            case modeVideo:
                videoLayout.setSelected(true);
                break;
            case modeDocument:
                documentLayout.setSelected(true);
                break;
            case modeFolder:
            case modeImage:
                imageLayout.setSelected(true);
                break;
            case modeDirectory:
                directoryLayout.setSelected(true);
                break;
            case modeApk:
                apkLayout.setSelected(true);
                break;

            default:
                break;
        }
    }

    /**
     * Not cancelable, so the user must choose yes, which copies the file, or cancel.
     */
    private void showSaveFileDialog(final File file) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.tips)
                .setMessage(getString(R.string.save_file) + " " + file.getName() + "?")
                .setCancelable(false)
                .setPositiveButton(R.string.yes,
                        new CopyFileClickListener(this, file))
                .setNegativeButton(R.string.cancel,
                        new MainSaveFileCancelListener(this));
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Compared case-insensitively. openItemAt and the back key treat such an entry as a link to
     * its parent.
     */
    private boolean isHiddenMarker(final File file) {
        return file.getName().equalsIgnoreCase(".#");
    }

    /**
     * When the FileManager reports the parent as a root, the root chooser is shown; with a single
     * root that lists the root again.
     */
    private void navigateToParent(final File file) {
        final File parent = file.getParentFile();
        if (mediaScanner.isRootDirectory(parent)) {
            showRootDirectory();
        } else {
            showDirectory(parent);
        }
    }

    /**
     * Directory mode is used by the file browser; back then follows ".#" markers upward.
     */
    private void showDirectory(final File file) {
        currentMode = modeDirectory;
        displayedFiles.clear();
        displayedFiles.addAll(mediaScanner.listDirectory(file));
        handler.sendEmptyMessage(currentMode);
    }

    /**
     * Folder mode comes from the image grid; back from it returns to the image list, not to a
     * parent.
     */
    private void showFolderContents(final File file) {
        currentMode = modeFolder;
        displayedFiles.clear();
        displayedFiles.addAll(mediaScanner.listFolder(file));
        handler.sendEmptyMessage(currentMode);
    }

    /**
     * Exit needs two back presses within 2000 ms. A press at 10000 ms shows the toast and stores
     * 10000; a second at 11500 ms (1500 ≤ 2000) finishes. A second at 12500 ms (2500 > 2000) only
     * shows the toast again and resets the timer. Since lastBackTime starts at 0, the first press
     * always shows the toast.
     */
    private void handleBackKey() {
        AppLog.log("OnKeyBackAction ");
        if (System.currentTimeMillis() - lastBackTime > 2000) {
            ToastUtil.makeShortText(getApplicationContext(), getString(R.string.outapp)).show();
            lastBackTime = System.currentTimeMillis();
        } else {
            AppLog.log("keyDownTime " + lastBackTime);
            finish();

        }
    }

    /**
     * Connects to the chosen device in the background and reports 1 for success or 0 for failure.
     * Its fields carry the device address, the socket and the password decision from
     * doInBackground to onPostExecute.
     */
    class ConnectTask extends AsyncTask<Intent, Void, Integer> {

        final MainActivity activity = MainActivity.this;
        private ProgressDialog progressDialog;
        Socket socket;
        String deviceIp;
        int devicePort;
        private int speakerPort;
        private boolean success;
        /**
         * When true, onPostExecute shows the password dialog instead of registering the socket and
         * sending a hello.
         */
        private boolean proDeviceFlag;
        String deviceName = "";

        /**
         * A null socket returns silently. An IOException is logged and rethrown, so the connect
         * loop treats it as a failed attempt.
         */
        private void sendAuthHeader(Socket sock,
                                    int port, String auth) throws IOException {
            if (sock == null)
                return;
            try {
                // Example: with port 8080 the frame is "auth\r\n<external storage path> 8080
                // onelong\r\n\r\n". The empty line at the end closes the header.
                final String cmd = "auth\r\n" + Environment.getExternalStorageDirectory().getAbsolutePath() + " " + port + " " + auth + "\r\n\r\n";
                // getBytes() uses the platform default charset.
                sock.getOutputStream().write(cmd.getBytes());

            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }

        }

        /**
         * Missing extras fall back to port 2012 and speaker port 25123. device_config is cleared
         * first, so the saved device counts as unconfigured until a connection succeeds.
         */
        @Override
        protected Integer doInBackground(final Intent... intent) {
            devicePort = intent[0].getIntExtra("devicePort", 2012);
            deviceName = intent[0].getStringExtra("deviceName");
            deviceIp = intent[0].getStringExtra("deviceIp");
            speakerPort = intent[0].getIntExtra("speakerPort", 25123);
            final SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(MainActivity.this).edit();
            editor.putBoolean("device_config", false).apply();
            success = false;
            // The password decision starts from the feature bit in the app's message; an
            // auto-reconnect may replace it below.
            proDeviceFlag = hasProFeature();
            socket = app.getSocket();
            // Each close has its own try, so a failing stream close does not stop the socket
            // itself from being closed.
            if (socket != null) {
                try {
                    socket.getOutputStream().close();
                } catch (final Exception ex) {

                }
                try {
                    socket.getInputStream().close();
                } catch (final Exception ex) {

                }

                try {
                    socket.close();
                } catch (final Exception ex) {

                }
            }
            // i runs from 0 to 3, so there are at most four attempts, and cancellation is checked
            // before each. Each attempt waits 1 s and then allows 1 s to connect, so four
            // unreachable tries take about 8 s. An empty deviceIp skips every attempt with no
            // waiting.
            for (int i = 0; i <= 3; i++) {
                if (isCancelled()) {
                    break;
                }
                if (!TextUtils.isEmpty(deviceIp)) {
                    try {

                        Thread.sleep(1000);
                        socket = new Socket();
                        socket.connect(
                                new InetSocketAddress(InetAddress.getByName(deviceIp), devicePort),
                                1000);
                        // Later reads on this socket throw SocketTimeoutException after 500 ms
                        // without data.
                        socket.setSoTimeout(500);
                        app.setSpeakerPort(speakerPort);
                        int port;
                        if (httpServer == null) {
                            // With no web server bound, the port value comes from the app;
                            // openUploadActivity passes the same value as "port".
                            port = app.getPort();
                        } else {
                            try {
                                final long startTime = System.currentTimeMillis();
                                // Polls until a positive port arrives or 2000 ms pass. If the
                                // time runs out, the value that is not positive is still sent in
                                // the auth header.
                                do {
                                    port = httpServer.getPort();

                                } while (port <= 0
                                        && ((System.currentTimeMillis() - startTime) < 2000));
                            } catch (final Exception e) {
                                // An exception from the provider closes the socket just
                                // connected and skips straight to the next attempt.
                                socket.close();
                                continue;
                            }

                        }
                        app.setSpeakerPort(speakerPort);
                        // On an auto-reconnect, passwordDialog gets the new socket, and its
                        // configured state overrides the feature-bit result.
                        if (connecting) {
                            passwordDialog.setSocket(socket);
                            proDeviceFlag = passwordDialog.isPasswordConfigured();

                        }

                        sendAuthHeader(socket, port, "onelong");
                        // Success is set only after the header is written; any exception in this
                        // block moves on to the next attempt.
                        success = true;
                        break;

                    } catch (final Exception ex) {
                        Log.e("ecloud", "the exception is:" + ex.getMessage());
                    }
                }

            }
            // The saved network id is what autoConnect compares on the next start.
            if (success) {
                editor.putString("device_ip", deviceIp).apply();
                editor.putString("device_name", deviceName).apply();
                editor.putInt("device_port", devicePort).apply();
                editor.putInt("device_speaker_port", speakerPort).apply();
                editor.putBoolean("device_config", true).apply();
                editor.putInt("device_network_id", getWifiNetworkId()).apply();
            } else {
                editor.putBoolean("device_config", false).apply();
            }
            return success ? 1 : 0;
        }

        @Override
        protected void onPostExecute(final Integer result) {
            // Failure reopens the device search and shows a retry toast. The progress dialog is
            // dismissed on both paths.
            if (result.intValue() == 0) {
                openFindDevice();
                ToastUtil.makeShortText(getApplicationContext(),
                        getString(R.string.connect_err_try_again)).show();

            } else {
                Log.i("ecloud", "this is sucessful connected");
                refreshDeviceName();
                if (proDeviceFlag) {
                    passwordDialog.setSocket(socket);
                    passwordDialog.setSuccessListener(new AuthSuccessListener(this));
                    passwordDialog.showPasswordDialog(deviceName);

                } else {
                    // Without a password, the socket is registered with the app straight away and
                    // a hello is sent on it.
                    app.setSocketWithName(socket, deviceIp, deviceName, devicePort);
                    passwordDialog.setSocket(socket);
                    passwordDialog.sendHello();

                }

            }
            progressDialog.dismiss();

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setTitle(getResources().getString(R.string.connecting));
            progressDialog.setMessage(getResources().getString(R.string.pleasewait));
            // Back can dismiss the dialog, but no cancel listener is attached, so the task keeps
            // running.
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
            super.onPreExecute();
        }

    }

    /**
     * Reconnects only when the saved network id (default 0) equals the current one and
     * device_config is true. For example, saved id 3 with current id 3 and a saved config starts
     * ConnectTask; no Wi-Fi gives -1 and opens the search. Both search branches use request code
     * 10, so cancelling there closes the app.
     */
    private void autoConnect() {

        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        final int oldWifiId = prefs.getInt("device_network_id", 0);
        final int currentNetworkId = getWifiNetworkId();
        Intent intent;
        if (oldWifiId == currentNetworkId) {
            final boolean oldDevice = prefs.getBoolean("device_config", false);
            if (oldDevice) {
                final int devicePort = prefs.getInt("device_port", 2012);
                final int speakerPort = prefs.getInt("device_speaker_port", 25123);
                final String deviceName = prefs.getString("device_name", "");
                final String deviceIp = prefs.getString("device_ip", "0.0.0.0");
                intent = new Intent();
                intent.putExtra("devicePort", devicePort);
                intent.putExtra("deviceName", deviceName);
                intent.putExtra("deviceIp", deviceIp);
                intent.putExtra("speakerPort", speakerPort);
                // Marks this as an automatic reconnect. ConnectTask then takes the password
                // requirement from passwordDialog rather than from the sn feature bit.
                connecting = true;
                new ConnectTask().execute(intent);
                return;
            } else {
                intent = new Intent(this, FindDeviceActivity.class);
                startActivityForResult(intent, 10);
            }

        } else {
            intent = new Intent(this, FindDeviceActivity.class);
            startActivityForResult(intent, 10);
        }

    }

    /**
     * Runs after each successful connect: it shows the saved device name, then asks for both
     * storage permissions.
     */
    private void refreshDeviceName() {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(MainActivity.this);
        final String deviceName = prefs.getString("device_name", "");
        deviceNameView.setText(deviceName);
        PermissionHelper.requestReadStoragePermission(this);
        PermissionHelper.requestStoragePermission(this);
    }

    /**
     * The scanner and the root list are fetched only on the first call; later calls keep them. The
     * listener is set on every call, then the root directory is listed and its tab highlighted.
     */
    public void initMediaScanner() {
        if (mediaScanner == null) {
            mediaScanner = FileManager.getInstance(this);
        }
        if (rootFiles == null) {
            rootFiles = mediaScanner.loadRootFiles();
        }
        mediaScanner.setListener(this);
        showRootDirectory();
        updateTabSelection();
    }

}
