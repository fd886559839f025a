/*
 * Streams camera preview frames as JPEG images over UDP to the server address held by the
 * application object, with an optional audio sender and a text control channel. onResume opens a
 * camera, and while needConnect is set, startNetwork registers a Wi-Fi receiver, restarts the
 * ScreenCapClient, and starts the audio and FrameSendThread workers. The frame thread wakes on a
 * queued command or after 100 ms, compresses whatever YuvImage is held in previewImage (or a
 * standby resource image), and hands it to streamSender, whose packet listener is a UdpSender.
 * finish stops both workers, closes the socket, and sends the capture finish message four times
 * before closing the client.
 */
package com.zalletia.emylive;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.zalletia.escreen.client.ScreenCapClient;
import com.zalletia.escreen.net.CommandListener;
import com.zalletia.escreen.net.ExitListener;
import com.zalletia.escreen.net.NetworkReceiver;
import com.zalletia.escreen.net.StreamSender;
import com.zalletia.belnenex.ContextApp;
import com.jcast.client.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@TargetApi(8)
public class EMyLiveActivity extends AppCompatActivity implements View.OnClickListener, CommandListener, ExitListener , View.OnLongClickListener{
  /**
   * Set on the UI thread by the save button, then read and cleared by the frame thread; volatile
   * makes the write visible across those threads.
   */
  private volatile boolean saveRequested;
  /**
   * flashOn is reapplied by applyCameraParams each time the camera parameters are rebuilt, so it
   * must match the torch state that the UI shows.
   */
  private boolean flashOn,audioOn,frontCameraActive,multiCameraSupported;
  private WifiManager.WifiLock wifiLock;
  private Camera.AutoFocusCallback autoFocusCallback = new EMyLiveActivityFocusCallback(this);
  private  View rootView;
  private View bottomBar;
  private SurfaceView cameraView;
  private SurfaceHolder surfaceHolder;
  private Button closeButton;
  /**
   * JPEG quality on the 0–100 scale expected by YuvImage.compressToJpeg.
   */
  private int jpegQuality = 80;
  YuvImage previewImage;
  /**
   * Defaults that stay in use until applyCameraParams stores the chosen supported size;
   * captureJpeg crops every frame to this rectangle.
   */
  int previewWidth = 320, previewHeight = 240;
  private StreamSender streamSender = new StreamSender();
  /**
   * Scratch buffer that is passed to streamSender.sendFrame for every frame, standby and camera
   * alike.
   */
  private byte[] sendBuffer = new byte[1450];
  /**
   * Static so the camera and socket outlive a single activity instance; onResume and finish
   * release them explicitly.
   */
  static Camera camera;
  static DatagramSocket udpSocket;
  InetAddress serverAddress;
  private EMyLiveActivity.RotationListener orientationListener;
  private ImageView speakerView, lightView, switchView, imageSaveView;
  /**
   * True means the next onResume must rebuild the socket and frame thread. startNetwork clears it
   * only after the socket and address are ready, and finish and a stopping frame thread set it
   * again.
   */
  private volatile boolean needConnect = true;
  /**
   * Degrees snapped to 0, 90, 180 or 270 by calcRotation and updated by RotationListener.
   */
  private int rotation = 0;
  private volatile int cameraId = 0;
  private ContextApp app;

  /**
   * Static, so a worker started by one instance is still seen by the next; the null checks keep a
   * second audio thread from starting.
   */
  private static AudioSendThread audioThread;
  private static FrameSendThread frameThread;

  private NetworkReceiver networkReceiver;
  /**
   * Capacity 10; onCommand uses offer, so commands are dropped silently once the queue is full.
   */
  private BlockingQueue<Integer> commandQueue;

  private SurfaceHolder.Callback surfaceCallback = new PreviewSurfaceCallback(this);

private Handler handler = new ToastHandler(this);

// number of frames dropped after switching cameras
private final int frameSkipInit = 3;
/**
 * Decremented by the frame thread and reset to frameSkipInit by the camera switch button.
 */
private volatile int skipFrames = 0;

private final String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath();

  /*执行转身操作*/
  private class RotationListener extends OrientationEventListener {

    public RotationListener(Context context) {
      super(context);
    }

    @Override
    public void onOrientationChanged(int orientation) {
      // The listener reports ORIENTATION_UNKNOWN when the device lies flat, and the last rotation
      // is kept.
      if (orientation == ORIENTATION_UNKNOWN) {
        return;
      }
      rotation = calcRotation(orientation, rotation);
    }
  }

  /*确定转身数值方法*/
  public static int calcRotation(int orientation, int currentRotation) {
    // Hysteresis: the rotation changes only when the new angle is at least 50° from the current
    // one, measured the short way round the circle. For example, current 0 and orientation 40 keep
    // 0; orientation 60 gives (105/90*90)%360 = 90; orientation 350 is only 10° away, so 0 is
    // kept.
    boolean important = true;
    if (currentRotation != OrientationEventListener.ORIENTATION_UNKNOWN) {
      int absDiff = Math.abs(orientation - currentRotation);
      important = Math.min(absDiff, 360 - absDiff) >= 50;
    }
    if (important) {
      // Rounds to the nearest multiple of 90 and wraps 360 to 0, e.g. 315 → 360 → 0.
      int result = ((orientation + 45) / 90 * 90) % 360;
      return result;
    }
    return currentRotation;
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_MENU) {
      // The menu key toggles the bottom bar, as a long press on the preview does.
      bottomBar.setVisibility(bottomBar.getVisibility() == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
    }
    return super.onKeyUp(keyCode, event);
  }

  private static ScreenCapClient screenCapClient;

  private void adjustPreviewLayout() {
    float scaledWidth = 0, scaledHeight = 0;
    // Fits the preview aspect ratio inside the root view, comparing cross products to avoid
    // dividing. Example: preview 640x480 and root 1080x1920: 1228800 is not less than 518400, so
    // the width is 1080 and the height is 1080/640*480 = 810.
    if (previewWidth * rootView.getHeight() < rootView.getWidth() * previewHeight) {
      scaledWidth = (float) rootView.getHeight() / previewHeight * previewWidth;
      scaledHeight = rootView.getHeight();
    } else {
      scaledWidth = rootView.getWidth();
      scaledHeight = (float) rootView.getWidth() / previewWidth * previewHeight;
    }
    cameraView.setLayoutParams(new LinearLayout.LayoutParams((int) scaledWidth, (int) scaledHeight));
  }

  final void applyCameraParams(int width, int height) {
    // Does nothing until both a camera and a created surface exist.
    if (camera == null || surfaceHolder.getSurface() == null) {
      return;
    }
    try {
      camera.setPreviewDisplay(surfaceHolder);
    } catch (Throwable ex) {
      Log.e("EMyLiveActivity", "Exception in setPreviewDisplay()", ex);
    }
    Camera.Parameters parameters = camera.getParameters();
    List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();

    // Size ladder: accept a 640-wide result, else try 480x320, and if the result is neither 640
    // nor 480 wide, take the size closest to 240 tall. chooseSize can return a size of any ratio,
    // so each width is checked.
    Camera.Size size = chooseSize(sizes, 640, 480);

    if (size.width != 640) {
      size = chooseSize(sizes, 480, 320);
    }
    if (size.width != 640 && size.width != 480) {
     size = chooseSize(sizes, 320, 240);
    }

    previewHeight = size.height;
    previewWidth = size.width;

    parameters.setPreviewSize(previewWidth, previewHeight);
    // The new Parameters object carries the flash mode, so the stored flashOn state is applied
    // again here.
    parameters.setFlashMode(!flashOn ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
    try {
      camera.setParameters(parameters);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Resizes the SurfaceView to the size just chosen.
    adjustPreviewLayout();
  }

  /**
   * First pass keeps sizes whose width/height ratio is within 0.05 of the preferred one and picks
   * the closest height, with the earlier size winning ties. Example for 640x480: 720x480 (1.5) is
   * skipped, and 640x480 (diff 0) beats 800x600 (diff 120). If no ratio matches, a second pass
   * ignores the ratio. An empty or null list yields null.
   */
  private Camera.Size chooseSize(List<Camera.Size> sizes, int preferredWidth, int preferredHeight) {
    if (sizes == null) {
      return null;
    }
    double preferredAspectRatio = (double) preferredWidth / preferredHeight;
    double ratioTolerance = 0.05;
    Camera.Size closestHeightSize = null;
    double minHeightDiff = Double.MAX_VALUE;
    for (Camera.Size size : sizes) {
      double aspectRatio = (double) size.width / size.height;
      if (Math.abs(aspectRatio - preferredAspectRatio) > ratioTolerance) {
        continue;
      }
      double heightDiff = Math.abs(size.height - preferredHeight);
      if (heightDiff < minHeightDiff) {
        closestHeightSize = size;
        minHeightDiff = heightDiff;
      }
    }
    if (closestHeightSize == null) {
      double minAnyRatioHeightDiff = Double.MAX_VALUE;
      for (Camera.Size size : sizes) {
        double heightDiff = Math.abs(size.height - preferredHeight);
        if (heightDiff < minAnyRatioHeightDiff) {
          closestHeightSize = size;
          minAnyRatioHeightDiff = heightDiff;
        }
      }
    }
    return closestHeightSize;
  }

  /**
   * synchronized keeps two calls from interleaving. Queuing a command wakes a waiting frame
   * thread, and the previous static capture client is closed before it is replaced.
   */
  private synchronized void startNetwork() {

    IntentFilter filter = new IntentFilter();
    filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
    registerReceiver(networkReceiver, filter);

    onCommand(0);

    if (screenCapClient != null) {
      screenCapClient.close();
    }
    screenCapClient = new ScreenCapClient(this, app);
    screenCapClient.send("ScreenCap\r\nstart\r\n\r\n".getBytes());

    if (audioOn && audioThread == null) {
      audioThread = new AudioSendThread(app.getServerIp(), app.getSpeakerPort());
      audioThread.start();
    }

    if (needConnect) {
      // The old static socket is closed before the field is replaced.
      if (udpSocket != null) {
        udpSocket.disconnect();
        udpSocket.close();
      }
      try {
        udpSocket = new DatagramSocket();
      } catch (SocketException e1) {
        // needConnect stays true, so the next onResume tries again.
        return;
      }
      try {
        serverAddress = InetAddress.getByName(app.getServerIp());
      } catch (UnknownHostException e1) {
        // needConnect also stays true here, so a later onResume retries with a fresh socket.
        return;
      }
      // Cleared only once the socket and the server address both succeeded, so the frame thread
      // never starts without them.
      needConnect = false;
      frameThread = new FrameSendThread();
      frameThread.start();
    }
  }

  final void restartPreview() {
    if (camera != null) {
      camera.stopPreview();
      // The callback is registered again before startPreview, so frames from a newly opened camera
      // reach previewCallback.
      camera.setPreviewCallback(previewCallback);
      try {
        camera.startPreview();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private Camera.PreviewCallback previewCallback = new EMyLiveActivityPreviewCallback(this);

  @TargetApi(9)
  private void openAnyCamera() {
      // Opens the first front- or back-facing camera that opens without a RuntimeException and
      // records its index. Camera stays null if none opens, and no preview parameters are set
      // here.
      Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
      int numberOfCameras = Camera.getNumberOfCameras();
      for (int i = 0; i < numberOfCameras; i++) {
        Camera.getCameraInfo(i, cameraInfo);
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT || cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
          try {
            camera = Camera.open(i);
            cameraId = i;
            break;
          } catch (RuntimeException e) {

          }
        }
      }

  }

  @TargetApi(9)
  private void openFrontCamera() {
      // The current camera is released only once a front camera is found. If opening it throws,
      // camera stays null and the loop tries the next front camera. frontCameraActive is set only
      // on success.
      Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
      int numberOfCameras = Camera.getNumberOfCameras();
      for (int i = 0; i < numberOfCameras; i++) {
        Camera.getCameraInfo(i, cameraInfo);
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
          if (camera != null) {
        	    camera.stopPreview();
        	    camera.setPreviewCallback(null);
    	    camera.release();
    	    camera = null;
    	}
          try {
            camera = Camera.open(i);
            cameraId = i;

            applyCameraParams(previewWidth, previewHeight);
            restartPreview();

            frontCameraActive = true;

            break;
          } catch (RuntimeException e) {
        	 e.printStackTrace();
          }
        }
      }

  }

  @TargetApi(Build.VERSION_CODES.GINGERBREAD)
  private void initViews() {
    cameraView = (SurfaceView) findViewById(R.id.cameraview);
    rootView = findViewById(R.id.root_view);
    cameraView.setOnClickListener(this);
    cameraView.setOnLongClickListener(this);
    surfaceHolder = cameraView.getHolder();
    surfaceHolder.addCallback(surfaceCallback);
    surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    closeButton = (Button) findViewById(R.id.camora_close);
    speakerView = (ImageView) findViewById(R.id.speaker);
    lightView = (ImageView) findViewById(R.id.light);
    switchView = (ImageView) findViewById(R.id.switchover);
    imageSaveView = (ImageView) findViewById(R.id.image_save);
    bottomBar = findViewById(R.id.bottom_bar);

    closeButton.setOnClickListener(this);
    speakerView.setOnClickListener(this);
    lightView.setOnClickListener(this);
    switchView.setOnClickListener(this);
    imageSaveView.setOnClickListener(this);

    imageSaveView.setVisibility(View.GONE);
    // Creates the directory that the frame thread writes saved frames into, only when external
    // storage is mounted.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      File dir = new File(storageDir + "/belnenex_image");
      if (!dir.exists()) {
        dir.mkdirs();
      }
    } else {
      imageSaveView.setVisibility(View.GONE);
    }

    // Camera.getNumberOfCameras needs API level 9, hence the SDK check.
    if (Build.VERSION.SDK_INT > 8) {
      multiCameraSupported = true;
    }

    // Short-circuit evaluation keeps getNumberOfCameras from being called when multi-camera
    // support is off.
    if (!multiCameraSupported || Camera.getNumberOfCameras() < 2) {
      switchView.setVisibility(View.GONE);
    }

  }

  @SuppressWarnings("deprecation")
@Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Window features must be requested before setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    Window window = getWindow();
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.ecamera);
    app = (ContextApp) getApplication();
    WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
    // The Wi-Fi lock keeps the radio active while streaming; finish releases it.
    wifiLock = manager.createWifiLock("wifi mylive");

    if (!wifiLock.isHeld()) {
    	wifiLock.acquire();
    }
    commandQueue = new ArrayBlockingQueue<Integer>(10);
    networkReceiver = new NetworkReceiver(this);
    // The sender's packets go out through UdpSender. The orientation listener is created here but
    // enabled only in onResume.
    streamSender.setPacketListener(new UdpSender(this));
    initViews();
    orientationListener = new EMyLiveActivity.RotationListener(this);

  }

  /**
   * finish sends this message four times, 300 ms apart.
   */
  private void sendScreenCapFinish() {
    if (screenCapClient != null) {
      screenCapClient.send("ScreenCap\r\nfinish\r\n\r\n".getBytes());
    }
  }

  @Override
  protected void onPause() {
    if (orientationListener != null) {
      orientationListener.disable();
    }
    try {
      // unregisterReceiver throws if the receiver is not registered, which happens whenever
      // startNetwork was skipped; the exception is ignored.
      unregisterReceiver(networkReceiver);
    } catch (Exception e) {

    }
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();

    if (orientationListener != null) {
      orientationListener.enable();
    }

    // The camera is always released and reopened on resume, so a fresh default camera is used each
    // time.
    if (camera != null) {
      camera.stopPreview();
      camera.setPreviewCallback(null);
      camera.release();
      camera = null;
    }
    if (camera == null) {
      try {
        // Camera.open() opens the first back-facing camera and returns null when there is none, so
        // openAnyCamera is the fallback.
        camera = Camera.open();
        frontCameraActive = false;
        cameraId = 0;
      } catch (Exception e) {

      }
    }
    if (camera == null) {
      try {
        openAnyCamera();
      } catch (Exception e) {
      }
    }
    // With no usable camera the activity closes and returns here: finish() sets needConnect
    // again, so startNetwork below must not be reached.
    if (camera == null) {
      needConnect = false;
      finish();
      return;
    }

    // Any previous frame thread is told to stop before startNetwork creates a new one, and nothing
    // starts without a server IP.
    if (needConnect && app.getServerIp() != null) {
      if (frameThread != null) {
        frameThread.requestStop();
      }
      startNetwork();
    }

  }

  @Override
  public void onCommand(int cmd) {
    // offer never blocks the caller; the value itself is never read, only used to wake the frame
    // thread.
    commandQueue.offer(cmd);
  }

  class FrameSendThread extends Thread {
    volatile boolean stopped;

    void requestStop() {
      stopped = true;
    }

    @Override
    public void run() {
      // frameNo also advances for dropped frames, so the receiver sees a gap in the numbering
      // after a camera switch.
      long frameNo = 0;
      while (!stopped) {
        try {
          // The poll result is discarded: the thread waits up to 100 ms or until a command
          // arrives, which limits it to about ten frames a second. An interrupt ends the loop.
          commandQueue.poll(100, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
          break;
        }

        byte[] jpeg = EMyLiveActivity.this.captureJpeg();
        if (jpeg == null) {
          // The standby resource is read again on every iteration that has no preview image.
          jpeg = standbyImage();
          if (jpeg == null) {
            continue;
          }
          streamSender.sendFrame(0, System.currentTimeMillis(), frameNo++, 0, sendBuffer, jpeg);
        } else {
            // drop frames right after a camera switch
            if(skipFrames-->0){
		    	  // skipFrames-- is post-decrement, so a value of 3 drops three frames. Later
		    	  // frames keep pushing the counter below zero, and only positive values drop
		    	  // frames.
		    	  frameNo++;
			      continue;
			    }
          // Only the next camera frame after the tap is saved; standby frames never are.
          if (saveRequested) {
            saveRequested = false;

            try {
              final String filename = storageDir + "/belnenex_image/mylive-" + System.currentTimeMillis() + ".jpg";
              FileOutputStream fos = new FileOutputStream(filename);
              try {
                fos.write(jpeg);
              } finally {
                fos.close();
              }

              // The saved file's path goes to the UI-thread handler as message 0.
              Message msg = handler.obtainMessage(0, filename);
              handler.sendMessage(msg);
            } catch (Exception e) {
             e.printStackTrace();
            }
          }

          streamSender.sendFrame(0, System.currentTimeMillis(), frameNo++, 0, sendBuffer, jpeg);
        }

      }
      // Once the loop ends, needConnect is set so the next onResume rebuilds the network, and the
      // audio sender is stopped with this thread.
      needConnect = true;

      if (audioThread != null) {
        audioThread.stopSending();
        audioThread = null;
      }

    }
  }

  @Override
  public void onExit() {
    // The network exit callback closes the activity the same way the close button does.
    finish();
  }

  @Override
  public void finish() {
    // Marks the network for a rebuild and stops the frame thread before its socket is closed
    // underneath it.
    needConnect = true;

    if (frameThread != null) {
      frameThread.requestStop();
    }
    if (udpSocket != null) {
      udpSocket.close();
    }

    if (audioThread != null) {
      audioThread.stopSending();
      audioThread = null;
    }

    try {
      unregisterReceiver(networkReceiver);
    } catch (Exception e) {

    }
    try {
      wifiLock.release();
    } catch (Exception e) {

    }

    // Each sleep blocks the calling thread; three of them add about 900 ms before super.finish.
    sendScreenCapFinish();
    try {
      Thread.sleep(300);
    } catch (InterruptedException e) {

    }
    sendScreenCapFinish();
    try {
      Thread.sleep(300);
    } catch (InterruptedException e) {

    }
    sendScreenCapFinish();
    try {
      Thread.sleep(300);
    } catch (InterruptedException e) {

    }
    sendScreenCapFinish();

    if (screenCapClient != null) {
      screenCapClient.close();
    }
    super.finish();
  }

  public byte[] captureJpeg() {
    // Null until a preview image exists, which makes the frame thread fall back to the standby
    // image.
    if (previewImage == null) {
      return null;
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Rect r = new Rect(0, 0, previewWidth, previewHeight);

    try {
      // Compresses the full previewWidth x previewHeight area at jpegQuality; any exception yields
      // null.
      previewImage.compressToJpeg(r, jpegQuality, out);
      byte[] bytes = out.toByteArray();
      out.close();
      return bytes;
    } catch (Exception e) {
      e.printStackTrace();
    }

    return null;
  }

  public byte[] standbyImage() {
    return readStream(getResources().openRawResource(R.raw.emylive_standby));
  }

  private byte[] readStream(InputStream inStream) {
    int bufferSize;
    byte[] buffer = null;
    try {
      // Sizes the buffer from available() and reads once; an IOException returns null, and the
      // frame thread then skips that iteration.
      bufferSize = inStream.available();
      byte[] data = new byte[bufferSize];
      inStream.read(data);
      ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
      outSteam.write(data);
      buffer = outSteam.toByteArray();
      outSteam.close();
      inStream.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return buffer;
  }

  /**
   * Starts or stops the shared audio thread and records the state that startNetwork checks on the
   * next connect.
   */
  private void setAudioOn(boolean audioOn) {
    this.audioOn = audioOn;
    if (audioOn) {
      if (audioThread == null) {
        audioThread = new AudioSendThread(app.getServerIp(), app.getSpeakerPort());
        audioThread.start();
      }
    } else if (audioThread != null) {
      audioThread.stopSending();
      audioThread = null;
    }
  }

  /**
   * Sets the torch directly and stores the state so applyCameraParams can reapply it.
   */
  private void turnOnFlash() {
    flashOn = true;

    if (camera != null) {
      Camera.Parameters params = camera.getParameters();
      params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
      try {
    	  camera.setParameters(params);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

  }

  private void turnOffFlash() {
    flashOn = false;

    if (camera != null) {
      Camera.Parameters params = camera.getParameters();
      params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
      try {
    	  camera.setParameters(params);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void onClick(View view) {
    final int id = view.getId();
    switch (id) {
    case R.id.camora_close:
      finish();
      break;
    case R.id.cameraview:
          if (camera != null) {
          // Tapping the preview starts autofocus with the stored callback.
          camera.autoFocus(autoFocusCallback);
          }
          break;
    case R.id.image_save:
      // Only raises the flag; the frame thread writes the file.
      saveRequested = true;
      break;

    case R.id.speaker:
      if (audioOn) {
        setAudioOn(false);
        // The icon is set to the opposite of the new audio state, and the light button below works
        // the same way.
        speakerView.setImageResource(R.drawable.icon_voice_on);
      } else {
        setAudioOn(true);
        speakerView.setImageResource(R.drawable.icon_voice_off);
      }
      break;

    case R.id.light:
      if (flashOn) {
        turnOffFlash();
        lightView.setImageResource(R.drawable.icon_light_on);
      } else {
        turnOnFlash();
        lightView.setImageResource(R.drawable.icon_light_off);
      }
      break;

    case R.id.switchover:
    	 // The frames right after the switch are dropped by the frame thread.
    	 skipFrames = frameSkipInit;
    	 if (frontCameraActive) {
    		 frontCameraActive = false;
    		      if (camera != null) {
    		    camera.stopPreview();
    		    camera.setPreviewCallback(null);
    		    camera.release();
    		    camera = null;
    		}
    	    try {
          // flashOn is reset before applyCameraParams, so the newly opened camera starts with its
          // flash off.
          flashOn = false;
          lightView.setImageResource(R.drawable.icon_light_on);
          camera = Camera.open();
          cameraId = 0;
          applyCameraParams(previewWidth, previewHeight);
          restartPreview();
		    } catch (Exception e) {
		        e.printStackTrace();
		    }
        } else {
                flashOn = false;
                lightView.setImageResource(R.drawable.icon_light_on);
                // openFrontCamera sets frontCameraActive only if a front camera opens.
                openFrontCamera();
          }
      break;

    default:
      break;
    }
  }

@Override
public boolean onLongClick(View v) {
	if (bottomBar.getVisibility() == View.INVISIBLE) {
		bottomBar.setVisibility(View.VISIBLE);
	} else {
		bottomBar.setVisibility(View.INVISIBLE);
		}

	// Returning false leaves the long press unconsumed, so the click handler, and with it
	// autofocus, can still run on release.
	return false;
}

}
