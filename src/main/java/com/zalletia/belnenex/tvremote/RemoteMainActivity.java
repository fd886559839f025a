/*
 * Runs the phone side of a remote control for a receiving device. It builds a side toolbar, which
 * is a pen and paint panel when the "device_feature_pro" preference is set and a home/back/exit
 * panel otherwise. It binds touch pads to the shared static RemoteController and forwards keys,
 * keyboard text and accelerometer readings. In mirror mode it opens a UDP socket and starts a
 * receive thread and a display thread, which share frameQueue, frameAssembler and the volatile
 * stopThreads flag. onResume restarts those threads and onPause stops them. When launched with the
 * MAIN action it first opens a device picker under request code 20, and onActivityResult
 * reconnects the TCP socket to the chosen device.
 */
package com.zalletia.belnenex.tvremote;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalletia.emylive.EMyLiveActivity9;
import com.zalletia.emylive.EMyLiveProActivity;
import com.zalletia.escreen.Paintview;
import com.zalletia.escreen.util.DensityUtil;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.FindDeviceActivity;
import com.zalletia.belnenex.ProFileActivity;
import com.zalletia.belnenex.tvremote.widget.FadingTextView;
import com.zalletia.belnenex.tvremote.widget.FloatWindowManager;
import com.zalletia.belnenex.tvremote.widget.KeyCodeButton;
import com.zalletia.belnenex.tvremote.widget.KeyCodeSource;
import com.belnenex.util.ClickGuard;
import com.jcast.client.R;
import common.ui.toast.ToastUtil;
import remote.control.protocol.ListenerSocket;
import remote.control.protocol.MessageParser;
import remote.control.protocol.SocketMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class RemoteMainActivity extends Activity
    implements SensorEventListener, KeyCodeButton.OnKeyCodeListener, View.OnClickListener
{
  /**
   * Shared by every pad listener and static helper. It is replaced in onCreate and again after a
   * device is picked, so listeners bound earlier keep the old instance until initTouchPad rebinds
   * them.
   */
  public static RemoteController controller;
  /**
   * Bytes received since the last bitrate sample. computeBitrate divides this by the elapsed time
   * and resets it to zero.
   */
  static long receivedBytes;
  static int lastBitrate;
  static int lastFrameSize;
  static long lastRateTime;
  static long currentRateTime;
  static long statStartTime;
  static long statEndTime;
  /**
   * Counts screen-capture requests since the last bitrate sample. computeBitrate returns 0 while
   * this is zero.
   */
  private static long packetCount;
  /**
   * Holds whichever panel initRightPanel inflated, so its child ids depend on proFeature. It is
   * static, so it points at the newest instance's panel.
   */
  static View rightPanelView;
  /**
   * Set in initRightPanel. Both toolbar listeners read it in their constructors, so initRightPanel
   * (called from onCreate) must run before onResume builds them.
   */
  private static WindowManager windowManager;
  /**
   * Set in onCreate and cleared in finish, but only while it still refers to this activity.
   */
  public static RemoteMainActivity instance;
  private static final String cacheDirPath = Environment.getExternalStorageDirectory().getAbsolutePath();
  /**
   * Values passed to controller.setMode: enablePenMode sends modePen and disablePenMode sends
   * modeTouch.
   */
  private static int modeTouch = 0;
  private static int modePen = 1;
  /**
   * Static, so the tool choice survives a new activity instance. enablePenMode writes 1 and
   * disablePenMode writes 0, while onClick and refreshToolState also branch on 2 and 3.
   */
  static int currentMode = 0;

  private boolean startMirror;
  private Sensor accelerometerSensor;
  private Sensor gyroSensor;
  private SensorManager sensorManager;
  /**
   * Bounded at 15 events. onSensorChanged drops the oldest event when the queue is full.
   */
  BlockingQueue<SensorEvent> sensorEventQueue;
  private ListenerSocket keyBoardListener;
  private AnimationSet hideAnimation;
  private AnimationSet showAnimation;
  private LinearLayout rightPanel;
  private ImageButton exitButton;
  private ImageButton homeButton;
  private ImageButton backButton;
  private ImageButton getOutButton;
  private FloatWindowManager floatingWindowHelper;
  private WindowManager.LayoutParams floatingLayoutParams;
  private ToolbarClickListener toolbarClickListener;
  FadingTextView hiddenEditText;
  InputMethodManager inputMethodManager;
  View mirrorRootView;
  boolean softKeyboardShown;
  boolean proFeature;
  public Paintview paintView;
  private Dialog penDialog;
  public ViewGroup.LayoutParams paintLayoutParams;
  private ToolbarTouchListener toolbarTouchListener;
  private ContextApp appContext;
  private boolean mirrorMode;
  ImageView touchPadMouseView;
  private ImageView touchPadArrowView;
  public Bitmap screenBitmap;
  DatagramSocket udpSocket;
  private Vibrator vibrator;
  /**
   * Written from finish. It is volatile so other threads see it without locking.
   */
  private volatile boolean finishing;
  /**
   * Worker threads read this flag. startConnection clears it, and each stop method sets it before
   * interrupting.
   */
  volatile boolean stopThreads;
  /**
   * Holds at most 2 frames. It is created in onCreate before any mirror thread can start.
   */
  BlockingQueue<ByteArrayOutputStream> frameQueue;
  FrameAssembler frameAssembler = new FrameAssembler();
  private Thread udpThread = null;
  private Thread screenCapThread = null;
  private final long timeoutMillis = 100L;
  long lastSendTime = 0L;
  long lastRecvTime = 0L;
  /**
   * Set to true in onCreate. startConnection does nothing while it is false.
   */
  private boolean connected = true;
  private final Object lock = new Object();
  Thread sensorThread = null;
  String deviceIp = "";
  public boolean penMode = false;
  /**
   * Ids of the selected colour and size buttons in the pen dialog. setPenOption moves the
   * selection, and showPenSettingDialog restores it.
   */
  private int penColorId = R.id.bcb_back_color_11;
  private int penSizeId = R.id.bsb_back_size_02;
  /**
   * removeMessages(2) is called from onDestroy and stopAllThreads. sendKeyMessage posts 4 or 5,
   * and the eraser button posts 6.
   */
  Handler uiHandler = new MainHandler(this);

  public RemoteMainActivity()
  {
  }

  private void initRightPanel()
  {
    windowManager = ((WindowManager)getSystemService(WINDOW_SERVICE));

    // Pro mode fills this container with the paint tools, and the plain mode fills it with the
    // remote buttons.
    this.rightPanel = ((LinearLayout)findViewById(R.id.ll_right_panel));
    if (this.proFeature) {
      // Needs controller to exist already, since the paint view's touch listener is bound to it
      // here.
      initPaintView();
      this.rightPanel.setBackgroundResource(R.color.bg_side_menu_pro);

      rightPanelView = LayoutInflater.from(this).inflate(R.layout.paint_tools, null);
      this.rightPanel.addView(rightPanelView);
      rightPanelView.findViewById(R.id.btn_home_pro).setOnClickListener(this);
      rightPanelView.findViewById(R.id.btn_back_pro).setOnClickListener(this);
      rightPanelView.findViewById(R.id.btn_file).setOnClickListener(this);
      rightPanelView.findViewById(R.id.btn_touch).setOnClickListener(this);
      rightPanelView.findViewById(R.id.btn_pen).setOnClickListener(this);
      rightPanelView.findViewById(R.id.btn_eraser).setOnClickListener(this);
      rightPanelView.findViewById(R.id.btn_screen).setOnClickListener(this);
      rightPanelView.findViewById(R.id.btn_min).setOnClickListener(this);
    }
    else {
      // Plain mode keeps the paint view hidden. exitButton and the other three fields stay null in
      // pro mode, which is why hideToolbar, showToolbar and onResume branch on proFeature or check
      // for null.
      this.paintView = ((Paintview)findViewById(R.id.my_paint_view));
      this.paintView.setVisibility(View.GONE);

      rightPanelView = LayoutInflater.from(this).inflate(R.layout.tv_mirror_right_panel, null);
      this.rightPanel.addView(rightPanelView);
      this.exitButton = ((ImageButton)rightPanelView.findViewById(R.id.btn_exit_tv));

      this.homeButton = ((ImageButton)rightPanelView.findViewById(R.id.btn_home));
      this.backButton = ((ImageButton)rightPanelView.findViewById(R.id.btn_back));
      this.getOutButton = ((ImageButton)rightPanelView.findViewById(R.id.btn_get_out));

      this.exitButton.setOnClickListener(this);
      this.homeButton.setOnClickListener(this);
      this.backButton.setOnClickListener(this);
      this.getOutButton.setOnClickListener(this);
    }
  }

  public static RemoteMainActivity getInstance()
  {
    return instance;
  }

  private void loadProSetting()
  {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    // Defaults to plain mode. This must run before initRightPanel, which picks the panel layout
    // from this flag.
    this.proFeature = preferences.getBoolean("device_feature_pro", false);
  }

  private void initAnimations()
  {
    this.hideAnimation = new AnimationSet(false);
    this.showAnimation = new AnimationSet(false);

    // This pair fades from opaque to clear and slides right by the view's own width (type 1 is
    // RELATIVE_TO_SELF). hideToolbar plays it through hideAnimation.
    AlphaAnimation alpha1 = new AlphaAnimation(1.0F, 0.0F);
    // Only the x offset moves. It goes from 0 to 1.0 times the panel's own width, so a panel at
    // the right edge slides fully off screen.
    TranslateAnimation anim1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 1.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F);
    // This pair fades in and slides back from one width to the right. showToolbar plays it through
    // showAnimation.
    AlphaAnimation alpha2 = new AlphaAnimation(0.0F, 1.0F);
    TranslateAnimation anim2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F);

    this.hideAnimation.addAnimation(alpha1);
    this.hideAnimation.addAnimation(anim1);
    this.showAnimation.addAnimation(alpha2);
    this.showAnimation.addAnimation(anim2);

    // Both transitions last only 50 ms, so the panel appears or disappears almost at once.
    this.hideAnimation.setDuration(50L);
    this.showAnimation.setDuration(50L);

    this.hideAnimation.setFillBefore(true);
    this.showAnimation.setFillBefore(true);

    // Keeping the end state leaves a hidden panel shifted out and transparent until showAnimation
    // plays. The buttons are also set to GONE separately.
    this.hideAnimation.setFillAfter(true);
    this.showAnimation.setFillAfter(true);
  }

  private void initEditListeners()
  {
    // DeleteTrackingWatcher watches the hidden field's text, and FeedbackListener intercepts its
    // input.
    this.hiddenEditText.addTextChangedListener(new DeleteTrackingWatcher(this));
    this.hiddenEditText.setInterceptor(new FeedbackListener(this));
  }

  private void startScreenCapThread()
  {
    // A new thread is created on every call. The stop methods only interrupt the previous thread,
    // so the old one must notice stopThreads or the interrupt and exit on its own.
    screenCapThread = new Thread(new FrameDisplayRunnable(this));
    screenCapThread.start();
  }

  private void startUdpSocket()
  {
    // The socket is created once and reused across restarts. If creation fails it stays null and
    // the receive thread is still started.
    if (udpSocket == null) {
      try {
        udpSocket = new DatagramSocket();
        // The 100 ms timeout makes a blocking receive return regularly instead of waiting forever.
        udpSocket.setSoTimeout(100);
        // Doubles whatever receive buffer size the system reported by default.
        udpSocket.setReceiveBufferSize(2 * udpSocket.getReceiveBufferSize());
      } catch (SocketException e) {
        e.printStackTrace();
      }
    }
    udpThread = new Thread(new ReceiveRunnable(this));
    udpThread.start();
  }

  private void initPaintView()
  {
    this.paintView = ((Paintview)findViewById(R.id.my_paint_view));
    // The pen dialog is created up front in pro mode. showPenSettingDialog creates it lazily if it
    // is still null.
    this.penDialog = new Dialog(this, R.style.Dialog);
    this.paintLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    // Strokes on the paint view go to PaintTouchListener as well as to the controller that exists
    // when this runs.
    new RemoteTouchListener(this.paintView, controller).setMotionListener(new PaintTouchListener(this));
  }

  void initTouchPad()
  {
    // In mirror mode onCreate has already set scale 1.0 and mouse mode 1, so these defaults apply
    // only to the plain remote.
    if (!this.startMirror)
    {
      controller.setMouseMode(0);
      controller.setScale(1.5F, 1.5F);
    }

    // Called again after a new controller is made, so every pad gets a fresh listener bound to the
    // current controller.
    new RemoteTouchListener(findViewById(R.id.touch_pad), controller);
    new RemoteTouchListener(findViewById(R.id.slide_pad), controller);
    new RemoteTouchListener(findViewById(R.id.full_touchPad_mouse), controller).setMotionListener(new ScaleTouchListener(this));
  }

  void startConnection()
  {
    // stopThreads is cleared before the threads start so they do not exit straight away.
    if (!this.connected) {
      return;
    }
    this.stopThreads = false;
    startUdpSocket();
    startScreenCapThread();
  }

  private void stopUdpThread()
  {
    Thread thread = this.udpThread;
    if (thread != null)
    {
      // The thread is interrupted but not joined, so it may still be running when this returns.
      this.stopThreads = true;
      thread.interrupt();
    }
  }

  private void stopScreenCapThread()
  {
    Thread thread = this.screenCapThread;
    if (thread != null)
    {
      // Sets the same shared flag as stopUdpThread, so either call also stops the other thread.
      this.stopThreads = true;
      thread.interrupt();
    }
  }

  static void sendScreenCapRequest(RemoteMainActivity activity, DatagramSocket socket)
  {
    activity.requestScreenCap(socket);
  }

  // Packet layout: five big-endian ints (type 26, 0, 0, payload length, 0) followed by the payload.
  void requestScreenCap(DatagramSocket socket) {
    // The payload is the 12 ASCII bytes of this literal. With the 20-byte header that fills 32 of
    // the 50 bytes sent, and the last 18 stay zero.
    String info = "getScreenCap";
    byte[] data = info.getBytes();
    byte[] m = new byte[50];
    // Counting requests lets computeBitrate tell an active session from an idle one.
    packetCount += 1L;
    writeInt32(m, 0, 26);
    writeInt32(m, 4, 0);
    writeInt32(m, 8, 0);
    writeInt32(m, 12, data.length);
    writeInt32(m, 16, 0);
    System.arraycopy(data, 0, m, 20, data.length);
    try {
      // The server address is looked up on every request and the packet goes to UDP port 48689. A
      // send failure is only logged.
      socket.send(new DatagramPacket(m, m.length, InetAddress.getByName(this.appContext.getServerIp()), 48689));
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  // Writes value as a big-endian 32-bit integer starting at index.
  private static void writeInt32(byte[] data, int index, int value)
  {
    data[index] = ((byte)(value >> 24 & 0xFF));
    index++;
    data[index] = ((byte)(value >> 16 & 0xFF));
    index++;
    data[index] = ((byte)(value >> 8 & 0xFF));
    index++;
    data[index] = ((byte)(value & 0xFF));
  }

  static int computeBitrate()
  {
    int bitrate = 0;
    // Returns 0, and leaves the counters untouched, when no bytes or requests were counted or the
    // time window is zero. Counts therefore keep adding up across zero results.
    if ((receivedBytes != 0L) && (packetCount != 0L) && (currentRateTime - lastRateTime != 0L)) {
      // For example, 50000 bytes over an interval of 1000 gives 50000 × 100000 / 1000 = 5000000.
      // The 100000 factor is applied before dividing so the result does not truncate.
      bitrate = (int)(receivedBytes * 100000L / (currentRateTime - lastRateTime));

      // The counters reset only after a real sample, which starts the next window at
      // currentRateTime.
      receivedBytes = 0L;
      packetCount = 0L;
      lastRateTime = currentRateTime;
    }
    return bitrate;
  }

  public static void sendTouchEvent(int x, int y)
  {
    // Uses the static controller, so it is null until onCreate has run.
    controller.sendPosition(x, y);
  }

  private void hideToolbar(View toolbar)
  {
    // In pro mode an open pen dialog is closed as well, so it does not float over the hidden
    // panel.
    toolbar.startAnimation(this.hideAnimation);
    if (this.proFeature) {
      if (this.penDialog != null)
      {
        if (this.penDialog.isShowing()) {
          this.penDialog.cancel();
        }
      }
      rightPanelView.findViewById(R.id.btn_home_pro).setVisibility(View.GONE);
      rightPanelView.findViewById(R.id.btn_back_pro).setVisibility(View.GONE);
      rightPanelView.findViewById(R.id.btn_file).setVisibility(View.GONE);
      rightPanelView.findViewById(R.id.btn_touch).setVisibility(View.GONE);
      rightPanelView.findViewById(R.id.btn_pen).setVisibility(View.GONE);
      rightPanelView.findViewById(R.id.btn_eraser).setVisibility(View.GONE);
      rightPanelView.findViewById(R.id.btn_screen).setVisibility(View.GONE);
      rightPanelView.findViewById(R.id.btn_min).setVisibility(View.GONE);
    }
    else {
      this.exitButton.setVisibility(View.GONE);
      this.homeButton.setVisibility(View.GONE);
      this.backButton.setVisibility(View.GONE);
      this.getOutButton.setVisibility(View.GONE);
    }
  }

  private void showToolbar(View toolbar) {
    // Reverses hideToolbar: it plays the slide-in and makes the same button set visible again.
    toolbar.startAnimation(this.showAnimation);
    if (this.proFeature) {
      rightPanelView.findViewById(R.id.btn_home_pro).setVisibility(View.VISIBLE);
      rightPanelView.findViewById(R.id.btn_back_pro).setVisibility(View.VISIBLE);
      rightPanelView.findViewById(R.id.btn_file).setVisibility(View.VISIBLE);
      rightPanelView.findViewById(R.id.btn_touch).setVisibility(View.VISIBLE);
      rightPanelView.findViewById(R.id.btn_pen).setVisibility(View.VISIBLE);
      rightPanelView.findViewById(R.id.btn_eraser).setVisibility(View.VISIBLE);
      rightPanelView.findViewById(R.id.btn_screen).setVisibility(View.VISIBLE);
      rightPanelView.findViewById(R.id.btn_min).setVisibility(View.VISIBLE);
    } else {
      this.exitButton.setVisibility(View.VISIBLE);
      this.homeButton.setVisibility(View.VISIBLE);
      this.backButton.setVisibility(View.VISIBLE);
      this.getOutButton.setVisibility(View.VISIBLE);
    }
  }

  private void deleteCacheFiles()
  {
    // Fixed paths on external storage. A missing file is skipped, and the result of delete is
    // ignored.
    File infoCache = new File("/sdcard/.esharecache/", "AppsInfoData");
    File ipCache = new File("/sdcard/.esharecache/", "AppsInfoIp");
    if (infoCache.exists()) {
      infoCache.delete();
    }
    if (ipCache.exists()) {
      ipCache.delete();
    }
  }

  private void refreshToolState()
  {
    // Re-applies the static currentMode to this instance's panel, because the mode may have been
    // set by an earlier instance.
    if (this.proFeature) {
      switch (currentMode) {
        case 1:
          enablePenMode();
          rightPanelView.findViewById(R.id.btn_pen).setSelected(true);
          rightPanelView.findViewById(R.id.btn_touch).setSelected(false);
          break;
        case 3:
          disablePenMode();
          rightPanelView.findViewById(R.id.btn_pen).setSelected(false);
          rightPanelView.findViewById(R.id.btn_touch).setSelected(true);
          break;
        case 0:
          // penMode is forced to true first so that the guard in disablePenMode passes and the
          // paint view is actually hidden and switched to touch.
          this.penMode = true;
          disablePenMode();
          rightPanelView.findViewById(R.id.btn_pen).setSelected(false);

          rightPanelView.findViewById(R.id.btn_touch).setSelected(true);
          break;
      }

      // A visible pen button means the full panel is showing, so the floating button is hidden to
      // avoid showing both.
      if (rightPanelView.findViewById(R.id.btn_pen).getVisibility() == View.VISIBLE)
        this.floatingWindowHelper.hide();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Runs for every request code, before the device-picker handling below.
    PermissionHelper.onOverlayResult(this, requestCode);
    if (requestCode == 20 && resultCode == RESULT_OK) {
      // The picker's port defaults to 2012 when the extra is missing.
      int devicePort = data.getIntExtra("devicePort",2012);
      String deviceIp = data.getStringExtra("deviceIp");
      Socket socket = this.appContext.getSocket();
      if (socket != null) {
        try {
          // The output stream, the input stream and the socket are each closed in their own try,
          // so one failure does not skip the rest.
          socket.getOutputStream().close();
        }
        catch (Exception e) {
          e.printStackTrace();
        }
        try {
          socket.getInputStream().close();
        }
        catch (Exception e) {
          e.printStackTrace();
        }
        try {
          socket.close();
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
      if (!TextUtils.isEmpty(deviceIp))
        try {
          Socket newSocket = new Socket();
          // This blocking connect runs on the UI thread, which the permitAll thread policy set in
          // onCreate allows. It waits up to 3 s to connect, and reads then time out after 6.5 s.
          newSocket.connect(new InetSocketAddress(InetAddress.getByName(deviceIp), devicePort), 3000);
          newSocket.setSoTimeout(6500);
          this.appContext.setSocket(newSocket, deviceIp, devicePort);
          this.deviceIp = deviceIp;
          // A new controller is made for the new socket, and initTouchPad rebinds the pads to it.
          controller = new RemoteController(this.appContext);
          initTouchPad();
        }
        catch (UnknownHostException e) {
          e.printStackTrace();
        }
        catch (SocketTimeoutException e) {
        }
        catch (IOException e) {
          e.printStackTrace();
        }
    }
    else if (requestCode == 20 && resultCode == RESULT_CANCELED) {
      // Cancelling the device picker closes the remote as well.
      finish();
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onAttachedToWindow()
  {
    super.onAttachedToWindow();
  }

  @Override
  public void onClick(View v)
  {
    // Any other button closes an open pen dialog. This happens before the fast-click guard, so a
    // quick second tap still dismisses it.
    if ((this.proFeature) && (v.getId() != R.id.btn_pen) &&
            (this.penDialog != null) && (this.penDialog.isShowing())) {
      this.penDialog.cancel();
    }

    if (ClickGuard.isFastClick()) {
      return;
    }
    switch (v.getId())
    {
      case R.id.btn_file:
        // The file, screen and pen buttons hand off to PermissionHelper, and what happens next
        // depends on the permission result.
        PermissionHelper.requestStoragePermission(this);
        return;
      case R.id.btn_min:
      case R.id.btn_get_out:
        hideToolbar(this.rightPanel);
        // Minimising swaps the panel for the floating button, and tapping that button swaps them
        // back.
        this.floatingWindowHelper.show();
        return;
      case R.id.btn_exit_tv:
        finish();
        return;
      case R.id.btn_pen:
        if (currentMode == 3)
          return;
        // Coming from mode 2, the eraser is switched off locally and on the receiver. The switch
        // then falls to the end, which selects the pen and sets mode 1.
        if (currentMode == 2) {
          this.paintView.setEraser(false);
          controller.setEraser(false);
          rightPanelView.findViewById(R.id.btn_eraser).setSelected(false);
        }
        else if (currentMode != 0) {
          // Already in pen mode, the pen button toggles: it closes an open dialog, or otherwise
          // asks for the overlay permission that the dialog's window type needs.
          if ((this.penDialog != null) && (this.penDialog.isShowing()))
          {
            this.penDialog.cancel();
            break;
          }
          PermissionHelper.requestOverlayPermission(this);
          break;
        }
        else {
          enablePenMode();
          rightPanelView.findViewById(R.id.btn_touch).setSelected(false);
        }
        break;
      case R.id.btn_eraser:
        // The eraser wipes the local canvas and the receiver's, then leaves the mode at 1 (pen)
        // rather than 2.
        if (currentMode != 0) {
          v.setSelected(true);
          rightPanelView.findViewById(R.id.btn_pen).setSelected(false);
          this.paintView.clear();
          controller.sendClear(true);
          currentMode = 1;
          this.uiHandler.sendEmptyMessage(6);
        }
        return;
      case R.id.btn_touch:
        if (currentMode == 3)
          return;
        // From a pen mode the touch button returns to touch. From touch it switches to pen, and v
        // is changed to the pen button so the code after the switch selects the pen.
        if (currentMode != 0) {
          disablePenMode();
          v.setSelected(true);
          rightPanelView.findViewById(R.id.btn_pen).setSelected(false);
          rightPanelView.findViewById(R.id.btn_eraser).setSelected(false);
          currentMode = 0;
          return;
        }
        enablePenMode();
        v.setSelected(false);
        v = rightPanelView.findViewById(R.id.btn_pen);
        break;
      case R.id.btn_home:
      case R.id.btn_home_pro:
        // Home and back on both panel variants send the matching Android key code to the receiver.
        controller.sendKey(KeyEvent.KEYCODE_HOME);
        return;
      case R.id.btn_back:
      case R.id.btn_back_pro:
        controller.sendKey(KeyEvent.KEYCODE_BACK);
        return;
      case R.id.btn_screen:
        PermissionHelper.requestCameraPermission(this);
        return;
      default:
        return;
    }
    // The pen and touch branches end here by selecting the pen tool.
    v.setSelected(true);
    currentMode = 1;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_remotemain);
    instance = this;
    // Lifting the thread policy lets socket work run on the UI thread, as onActivityResult and
    // finish do.
    if (Build.VERSION.SDK_INT > 9)
    {
      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
      StrictMode.setThreadPolicy(policy);
    }
    loadProSetting();
    this.appContext = ((ContextApp)getApplication());

    this.vibrator = ((Vibrator)getSystemService(VIBRATOR_SERVICE));
    this.connected = true;
    // Created before the listener is attached, so StreamListener never sees a null queue.
    this.frameQueue = new ArrayBlockingQueue<ByteArrayOutputStream>(2);
    this.frameAssembler.setListener(new StreamListener(this));

    // Only a MAIN-action launch opens the device picker. Its result arrives in onActivityResult
    // under code 20.
    if ((getIntent().getAction() != null) && (getIntent().getAction().equals("android.intent.action.MAIN"))) {
      Intent intent = new Intent("com.zalletia.esharetvx.CONTROLPANE");
      intent.setClass(this, FindDeviceActivity.class);
      startActivityForResult(intent, 20);
    }

    // Created before initRightPanel and initTouchPad, which bind listeners to it.
    controller = new RemoteController(this.appContext);
    this.touchPadMouseView = ((ImageView)findViewById(R.id.full_touchPad_mouse));
    this.touchPadArrowView = ((ImageView)findViewById(R.id.touch_pad_arrow));
    // The "startMirror" extra switches to landscape, absolute scale and mouse mode 1, and it sets
    // mirrorMode so onResume starts the UDP threads.
    this.startMirror = getIntent().getBooleanExtra("startMirror", false);

    if (this.startMirror) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

      controller.setScale(1.0F, 1.0F);
      controller.setMouseMode(1);

      this.mirrorMode = true;
      if (this.connected) {
        findViewById(R.id.slide_pad_arrow).setVisibility(View.GONE);
      }

    }

    initRightPanel();

    initAnimations();

    initTouchPad();

    // registerSensor sends its messages to this address. onActivityResult later overwrites it with
    // the picked device's address.
    this.deviceIp = this.appContext.getServerIp();
    this.sensorEventQueue = new ArrayBlockingQueue<SensorEvent>(15);
    this.sensorManager = ((SensorManager)getSystemService(SENSOR_SERVICE));
    this.accelerometerSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    this.gyroSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
    this.inputMethodManager = ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE));

    this.hiddenEditText = ((FadingTextView)findViewById(R.id.pesudo_edittest));
    initEditListeners();

    // Listens on port 12305, the same port that registerSensor sends its messages to.
    this.keyBoardListener = new ListenerSocket(12305, "keyBoardListenerSocket");
    this.keyBoardListener.setListener(new KeyboardCommandListener(this));
    this.keyBoardListener.start();

    this.mirrorRootView = findViewById(R.id.root_mirror_tv);
    // Watches layout changes on the root view, which change when the soft keyboard opens or
    // closes.
    this.mirrorRootView.getViewTreeObserver().addOnGlobalLayoutListener(new SoftKeyboardLayoutListener(this));

  }

  @Override
  public void onDestroy()
  {
    if (this.keyBoardListener != null) {
      this.keyBoardListener.stop();
    }

    // Clears any message 2 still queued so it is not handled after destruction.
    this.uiHandler.removeMessages(2);

    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    switch (keyCode) {
      case KeyEvent.KEYCODE_VOLUME_DOWN:
      case KeyEvent.KEYCODE_VOLUME_UP:
        // Volume keys are sent to the receiver and always consumed, so the phone's own volume does
        // not change.
        if (controller != null) {
          controller.sendKey(keyCode);
        }
        return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    // Every key-up is consumed. Delete is forwarded, and back closes the remote instead of the
    // default back handling.
    if (keyCode == KeyEvent.KEYCODE_DEL)
      controller.sendKey(keyCode);
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
      finish();
    }

    return true;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    PermissionHelper.onPermissionResult(this, requestCode, grantResults);
  }

  @Override
  protected void onResume()
  {
    // The threads are stopped before being restarted, so a resume never stacks a second receive or
    // display thread on a running one.
    if (this.mirrorMode) {
      stopAllThreads();
      startConnection();
    }

    // The floating button is created on each resume and removed in onPause. Its icon depends on
    // proFeature.
    this.floatingWindowHelper = FloatWindowManager.getInstance();
    int iconRes = this.proFeature ? R.drawable.icon_arrow_left : R.drawable.out;
    this.floatingWindowHelper.create(this, iconRes);
    this.floatingLayoutParams = this.floatingWindowHelper.getLayoutParams();
    this.toolbarClickListener = new ToolbarClickListener();
    this.floatingWindowHelper.setOnClickListener(this.toolbarClickListener);
    // Only pro mode gets the drag listener. The plain floating button can only be tapped.
    if (this.proFeature) {
      this.toolbarTouchListener = new ToolbarTouchListener();
      this.floatingWindowHelper.setOnTouchListener(this.toolbarTouchListener);
    }
    // In plain mode, a visible home button means the panel is open, so the floating button is
    // hidden.
    if ((this.homeButton != null) && (this.homeButton.getVisibility() == View.VISIBLE)) {
      this.floatingWindowHelper.hide();
    }
    // Only the accelerometer is switched on here, but stopAllSensing unregisters both sensors.
    registerSensor(Sensor.TYPE_ACCELEROMETER, true);
    startSensorThread();
    refreshToolState();
    super.onResume();
  }

  void startSensorThread()
  {
    // Starts only when no thread object exists. stopAllSensing interrupts the thread but keeps the
    // reference.
    if (this.sensorThread != null) {
      return;
    }
    this.sensorThread = new Thread(new SensorSendRunnable(this));
    this.sensorThread.start();
  }

  void stopAllThreads()
  {
    this.stopThreads = true;
    // Drops a pending message 2 as well as stopping both UDP-side threads.
    this.uiHandler.removeMessages(2);
    stopUdpThread();
    stopScreenCapThread();
  }

  void stopAllSensing()
  {
    if (this.sensorThread != null) {
      this.sensorThread.interrupt();
    }
    registerSensor(Sensor.TYPE_ACCELEROMETER, false);
    registerSensor(Sensor.TYPE_GYROSCOPE, false);
  }

  @Override
  protected void onPause()
  {
    if (this.mirrorMode) {
      stopAllThreads();
    }
    stopAllSensing();
    // The floating button is null until the first onResume has run.
    if (this.floatingWindowHelper != null) {
      this.floatingWindowHelper.remove();
    }
    super.onPause();
  }

  @Override
  public void onSensorChanged(SensorEvent event)
  {
    // Only accelerometer events are queued. When the 15-slot queue is full the oldest one is dropped.
    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
      if (this.sensorEventQueue.size() >= 15) {
        this.sensorEventQueue.poll();
      }
      this.sensorEventQueue.offer(event);
    }
  }

  @Override
  public void onKeyPressed(KeyCodeSource source) {
    // Forwards the key code of any KeyCodeButton that reports a press. Releases are ignored.
    if (controller != null) {
      controller.sendKey(source.getKeyCode());
    }
  }

  @Override
  public void onKeyReleased(KeyCodeSource source) {

  }

  public void setPenColor(int id)
  {
    if (this.penDialog != null) {
      this.penDialog.cancel();
    }
    // Unlike setPenSize, this does not check paintView for null, so it relies on pro mode having
    // found it.
    this.paintView.setPenColor(id);
  }

  public void setPenSize(int id)
  {
    if (this.penDialog != null) {
      this.penDialog.cancel();
    }
    if (this.paintView != null)
      this.paintView.setPenSize(id);
  }

  public void setPenOption(int id, boolean colorFlag)
  {
    // colorFlag selects which group changes: the old button is deselected and the new id is
    // selected and stored. It needs the dialog's content view to be set already, and nothing
    // happens while penDialog is null.
    if ((this.penDialog != null) && (colorFlag))
    {
      this.penDialog.findViewById(this.penColorId).setSelected(false);
      this.penColorId = id;
      this.penDialog.findViewById(this.penColorId).setSelected(true);
    }
    else if ((this.penDialog != null) && (!colorFlag))
    {
      this.penDialog.findViewById(this.penSizeId).setSelected(false);
      this.penSizeId = id;
      this.penDialog.findViewById(this.penSizeId).setSelected(true);
    }
  }

  public void sendKeyMessage(boolean finished)
  {
    // Posts message 5 when finished and 4 otherwise.
    if (finished)
      this.uiHandler.sendEmptyMessage(5);
    else
      this.uiHandler.sendEmptyMessage(4);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event)
  {
    // Enter arrives as a press and a release; only the release goes to the box.
    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)
    {
      // Sent before the local field is reset, so the receiver gets Enter even though super still
      // handles the event afterwards.
      controller.sendKey(KeyEvent.KEYCODE_ENTER);
      this.hiddenEditText.clearFocus();
      // The hidden field is made unfocusable so it cannot grab focus and reopen the keyboard until
      // something makes it focusable again.
      this.hiddenEditText.setFocusable(false);
      this.hiddenEditText.setFocusableInTouchMode(false);

      this.inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
      this.inputMethodManager.hideSoftInputFromWindow(this.hiddenEditText.getWindowToken(), 0);
    }
    return super.dispatchKeyEvent(event);
  }

  public void sendTouchEvent(MotionEvent event, int x, int y)
  {
    controller.sendMotionEvent(event, x, y);
  }

  void showStoragePermissionRationale()
  {
    ToastUtil.makeText(this, getString(R.string.permission_storage_rationale)).show();
  }

  public void showPenSettingDialog()
  {
    if (this.penDialog == null) {
      this.penDialog = new Dialog(this, R.style.Dialog);
    }
    // The content view is set again on every show, so the saved colour and size ids are
    // re-selected on fresh views.
    this.penDialog.setContentView(R.layout.dialog_penset);
    this.penDialog.findViewById(this.penColorId).setSelected(true);
    this.penDialog.findViewById(this.penSizeId).setSelected(true);
    PenSetClickListener.attach(this, this.penDialog);

    Window window = this.penDialog.getWindow();
    WindowManager.LayoutParams params = window.getAttributes();
    params.width = WindowManager.LayoutParams.WRAP_CONTENT;
    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
    // The dialog sits against the right edge, vertically centred, offset inward by a dimension
    // resource.
    params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
    float x = getResources().getDimension(R.dimen.dialog_penset_x);
    params.x = DensityUtil.toPx(this, x);
    // From Android O the overlay window type replaces TYPE_PHONE. Both need the overlay permission
    // that onClick requests.
    params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
    window.setAttributes(params);
    this.penDialog.setCanceledOnTouchOutside(true);
    this.penDialog.show();
  }

  public void enablePenMode()
  {
    // The penMode guard makes repeat calls no-ops. It also keeps the panel selection, currentMode
    // and the controller's mode in step.
    if (!this.penMode) {
      this.paintView.setVisibility(View.VISIBLE);
      this.paintView.reset();
      this.penMode = true;
      rightPanelView.findViewById(R.id.btn_pen).setSelected(true);
      rightPanelView.findViewById(R.id.btn_touch).setSelected(false);
      currentMode = 1;
      controller.setMode(modePen);
    }
  }

  public void disablePenMode()
  {
    if (this.penMode) {
      this.paintView.setVisibility(View.GONE);
      this.penMode = false;
      rightPanelView.findViewById(R.id.btn_pen).setSelected(false);
      rightPanelView.findViewById(R.id.btn_eraser).setSelected(false);

      rightPanelView.findViewById(R.id.btn_touch).setSelected(true);
      currentMode = 0;
      controller.setMode(modeTouch);
    }
  }

  public void openLiveActivity()
  {
    disablePenMode();
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    boolean windowsFeature = preferences.getBoolean("device_feature_windows", false);
    // Either the pro preference or "device_feature_windows" chooses EMyLiveProActivity; otherwise
    // EMyLiveActivity9 is used.
    Intent intent = (this.proFeature) || (windowsFeature) ? new Intent(this, EMyLiveProActivity.class) : new Intent(this, EMyLiveActivity9.class);

    startActivity(intent);
    overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
    this.appContext.setRootDir(new File(cacheDirPath));
  }

  public void openProFileActivity()
  {
    // Clears both canvases before leaving pen mode, so no strokes stay on the receiver.
    this.paintView.clear();
    controller.sendClear(true);
    disablePenMode();
    startActivity(new Intent(this, ProFileActivity.class));
  }

  @Override
  public void finish()
  {
    this.finishing = true;
    // A closed remote left in pen mode must not keep later pads (KeyboardActivity's) dead.
    if (instance == this) instance = null;
    // State 0 is sent twice with a 100 ms gap, and both sends sleep on the UI thread.
    controller.sendState(0);
    try
    {
      Thread.sleep(100L);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    controller.sendState(0);
    stopAllThreads();
    // Only a MAIN-launched remote owns the connection. It drops the app-wide socket and root
    // directory after another 30 ms.
    if ((getIntent().getAction() != null) && (getIntent().getAction().equals("android.intent.action.MAIN")))
    {
      try {
        Thread.sleep(30L);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      this.appContext.setSocket(null, null, 0);
      this.appContext.setRootDir((File) null);

    }

    if (this.vibrator != null) {
      this.vibrator.cancel();
    }
    // The socket is closed but the field is not cleared. startUdpSocket only creates a new socket
    // when the field is null.
    if (this.udpSocket != null) {
      this.udpSocket.disconnect();
      this.udpSocket.close();
    }
    deleteCacheFiles();
    super.finish();
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy)
  {
  }

  void registerSensor(int type, boolean flag)
  {
    SocketMessage sender = null;
    // Accelerometer on/off sends codes 258 and 259, and gyroscope on/off sends 260 and 261. A
    // sensor the device lacks sends nothing and registers nothing.
    switch (type) {
      case Sensor.TYPE_ACCELEROMETER:
        if (this.accelerometerSensor != null) {
          if (flag) {
            sender = new MessageParser(258);
            this.sensorManager.registerListener(this, this.accelerometerSensor, SensorManager.SENSOR_DELAY_GAME);
          } else {
            sender = new MessageParser(259);
            this.sensorManager.unregisterListener(this, this.accelerometerSensor);
          }

        }

        break;
      case Sensor.TYPE_GYROSCOPE:
        if (this.gyroSensor != null) {
          if (flag) {
            sender = new MessageParser(260);
            this.sensorManager.registerListener(this, this.gyroSensor, SensorManager.SENSOR_DELAY_GAME);
          } else {
            sender = new MessageParser(261);
            this.sensorManager.unregisterListener(this, this.gyroSensor);
          }
        }
    }

    if (sender != null) {
      // The message goes to deviceIp on port 12305. It reads deviceIp when the message is sent, so
      // a newly picked device is used.
      sender.setIp(this.deviceIp);
      sender.setPort(12305);
      sender.send();
    }
  }

  class ToolbarTouchListener
          implements View.OnTouchListener
  {
    /**
     * The height in pixels is read once, when the listener is built.
     */
    private int screenHeight = 0;
    private float touchY;
    private float touchStartY;
    private long touchDownTime;
    private long touchUpTime;
    private int moveCount = 0;

    public ToolbarTouchListener()
    {
      DisplayMetrics dm = new DisplayMetrics();

      RemoteMainActivity.windowManager.getDefaultDisplay().getMetrics(dm);
      this.screenHeight = dm.heightPixels;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
      // Converts the raw y into a distance from the bottom edge. For example, on a 1920 px screen
      // a touch at 400 gives 1520.
      this.touchY = Math.abs(this.screenHeight - event.getRawY());
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          this.moveCount = 0;
          this.touchDownTime = System.currentTimeMillis();
          this.touchStartY = this.touchY;

          break;
        case MotionEvent.ACTION_MOVE:
          this.moveCount += 1;
          // The first two move events are ignored, so a small jitter during a tap does not drag
          // the button.
          if (this.moveCount > 2) {
            // The button follows the finger (y counts from the bottom edge).
            RemoteMainActivity.this.floatingLayoutParams.y = (int) this.touchY - v.getHeight() / 2;
            RemoteMainActivity.windowManager.updateViewLayout(v, RemoteMainActivity.this.floatingLayoutParams);
          }

          break;
        case MotionEvent.ACTION_UP:
          this.touchUpTime = System.currentTimeMillis();
          // Re-applies the last position on release, even when the finger never moved enough to
          // drag.
          RemoteMainActivity.windowManager.updateViewLayout(v, RemoteMainActivity.this.floatingLayoutParams);

          // A tap is a press shorter than 200 ms that moved less than 15 px. It swaps the
          // floating button for the full panel.
          if ((Math.abs(this.touchY - this.touchStartY) < 15.0F) && (this.touchUpTime - this.touchDownTime < 200L))
          {
            RemoteMainActivity.this.floatingWindowHelper.hide();
            RemoteMainActivity.this.showToolbar(RemoteMainActivity.this.rightPanel);
          }break;
      }
      return true;
    }

  }

  private class ToolbarClickListener
          implements View.OnClickListener
  {
    private int screenHeight = 0;

    public ToolbarClickListener()
    {
      DisplayMetrics dm = new DisplayMetrics();

      RemoteMainActivity.windowManager.getDefaultDisplay().getMetrics(dm);
      this.screenHeight = dm.heightPixels;
    }

    @Override
    public void onClick(View v)
    {
      if (ClickGuard.isFastClick()) {
        return;
      }

      RemoteMainActivity.this.floatingWindowHelper.hide();
      RemoteMainActivity.this.showToolbar(RemoteMainActivity.this.rightPanel);
      // Recentres the floating button vertically. For example, a 1920 px screen and a 100 px
      // button give y = 960 - 50 = 910.
      RemoteMainActivity.this.floatingLayoutParams.y = (this.screenHeight / 2 - v.getHeight() / 2);
      RemoteMainActivity.windowManager.updateViewLayout(v, RemoteMainActivity.this.floatingLayoutParams);
    }
  }
}
