/*
 * Streams a live camera preview to a server as JPEG frames over UDP, with optional audio and a
 * text command connection. onResume opens a camera, and when needConnect is set and a server IP is
 * known, startStreaming sends a start command, opens the datagram socket and starts CaptureThread.
 * The preview callback stores each NV21 frame in yuvFrame and queues a wake-up. CaptureThread
 * compresses the latest frame, or a standby image, tags it with a rotation and hands it to
 * encoder, whose listener sends the packets. finish stops the threads and socket and repeats the
 * finish command before closing the connection.
 */
package com.zalletia.emylive;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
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
import com.belnenex.util.ClickGuard;
import com.jcast.client.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 预览图片.
 */
public class EMyLiveActivity9 extends AppCompatActivity implements View.OnClickListener, CommandListener, ExitListener, View.OnLongClickListener {
	/**
	 * The one open camera, static so every instance shares it; each place that replaces it stops
	 * the preview, clears the callback and releases it first.
	 */
	static Camera camera;
	private SurfaceView cameraView;
	private SurfaceHolder surfaceHolder;
	/**
	 * Latest preview frame, written by previewCallback and read by captureJpeg on the capture
	 * thread; null before the first frame and after the surface is destroyed, which makes the
	 * capture thread send the standby image.
	 */
	YuvImage yuvFrame;
	/**
	 * Passed to compressToJpeg, so it must stay within 0..100.
	 */
	private int jpegQuality = 80;
	/**
	 * Start values only; updatePreviewSize and previewCallback overwrite both with the real
	 * preview size, which sets the JPEG crop rect and the aspect used by adjustPreviewLayout.
	 */
	int previewWidth = 320;
	int previewHeight = 240;
	private Button closeButton;
	private ImageView speakerView;
	private ImageView lightView;
	private ImageView saveView;
	private ImageView switchView;
	private WifiManager.WifiLock wifiLock;
	/**
	 * Splits each JPEG into packets and hands them to the listener set in onCreate.
	 */
	private StreamSender encoder = new StreamSender();
	/**
	 * Scratch buffer reused for every frame; its 1450 bytes match the datagram length used in
	 * onPacket.
	 */
	private byte[] packetBuffer = new byte[1450];
	InetAddress address;
	/**
	 * Static so a running capture or audio thread is reachable from a new instance, which stops
	 * the old capture thread before starting streaming again.
	 */
	private static CaptureThread captureThread;
	private static AudioSendThread voiceThread;
	/**
	 * Wake-up signals only: the capture thread polls it and ignores the value. Capacity is 10, and
	 * further offers are dropped.
	 */
	private BlockingQueue<Integer> eventQueue;

	/**
	 * True when a socket and capture thread still have to be set up; startStreaming clears it once
	 * the thread starts, and finish and a capture thread that exits set it again.
	 */
	private volatile boolean needConnect = true;
	private ContextApp app;
	private NetworkReceiver networkReceiver;
	
	/**
	 * Device orientation snapped to 0, 90, 180 or 270 by OrientationListener; the capture thread
	 * reads it to pick the rotation sent with each frame.
	 */
	private int displayRotation = 0;
    private boolean frontCamera;
    /**
     * Camera index used for rotation; set when a camera is opened by index, and to 0 when
     * switching back or when onResume opens the back camera.
     */
    private volatile int cameraId = 0; // 0, 1
    private boolean flashOn;
    private static ScreenCapClient cmdConnection;
    boolean voiceOn;
    
    /**
     * Number of camera frames dropped after a camera switch.
     */
    private  final int defaultSkipFrames = 3;
    /**
     * Decremented by the capture thread once per camera frame; the frame is dropped while the
     * value before the decrement is above 0. Starting from 3, three frames are dropped.
     */
    private volatile int skipFrames = 0;
    private OrientationListener orientationListener;
    /**
     * Last raw sensor angle, kept to tell a sudden jump from a steady reading.
     */
    private int lastOrientation = 0;
    
    /**
     * Set in initViews on API levels above 8; it gates the rotation sent with frames and the
     * camera switch button.
     */
    private boolean hasSensorOrientation;
	/**
	 * Set by takeSnapshot and cleared by the capture thread when it saves the next camera frame.
	 */
	private volatile boolean snapshotRequested;
	static DatagramSocket socket;
	/**
	 * The capture thread posts message 0 with the saved file name here.
	 */
	Handler handler = new EMyLiveActivity9MessageHandler(this);
	private final String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath();

	/**
	 * Does nothing when no command connection has been opened yet.
	 */
	private void sendFinishCommand() {
		if (cmdConnection != null) {
			cmdConnection.send("ScreenCap\r\nfinish\r\n\r\n".getBytes());
		}
	}

	/**
	 * flashOn is set before the camera check, so updatePreviewSize applies torch mode again when a
	 * camera is opened later.
	 */
	private void turnOnFlash() {
		flashOn = true;
		if (camera != null) {
			Camera.Parameters p = camera.getParameters();
			p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			try {//异常不能捕获的话，会终止程序
				camera.setParameters(p);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sizes the SurfaceView to the preview aspect ratio so it fits inside rootView. It compares
	 * the aspects by cross-multiplying, without division; before layout both root sizes are 0 and
	 * the view gets 0x0.
	 */
	private void adjustPreviewLayout() {
		int w, h;
		float cx = 0, cy = 0;
		// Height-limited case, e.g. root 800x480 and preview 640x480: 307200 < 384000, scale
		// 480/480 = 1, so the view is 640x480.
		if (previewWidth * rootView.getHeight() < rootView.getWidth() * previewHeight) {
			//if UI height 480, w 320, h 240
			//then result should be w 640, h 480
			cx =  ((float) rootView.getHeight()) / previewHeight;
			w = (int) (previewWidth * cx);
			cy = rootView.getHeight();
			h = (int) cy;
		} else {
			// Width-limited case, e.g. root 480x800 and preview 640x480: 512000 >= 230400, so w =
			// 480 and h = 480 * 480/640 = 360.
			cx = rootView.getWidth();
			w = (int) cx;
			cy = ((float) rootView.getWidth()) / previewWidth;
			h = (int) (previewHeight * cy);
		}
		LinearLayout.LayoutParams cameraRect = new LinearLayout.LayoutParams(w, h);
		cameraView.setLayoutParams(cameraRect);
	}
    
	/**
	 * Uses the current screen rotation and cameraId, so it must run after cameraId matches the
	 * open camera.
	 */
	private void updateDisplayOrientation() {
		if (camera != null) {
			int result = computeCameraRotation(getScreenRotation(this), cameraId);
			camera.setDisplayOrientation(result);
		}
	}

	/**
	 * Synchronized so overlapping calls cannot build two command connections or sockets.
	 */
	private synchronized void startStreaming() {
		// register receiver
		IntentFilter mNetFilter = new IntentFilter();
		// onPause unregisters this receiver, so it is registered again on each start.
		mNetFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		mNetFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		registerReceiver(networkReceiver, mNetFilter);

		// Queues a wake-up so the first poll of a new capture thread returns at once.
		onCommand(0);//发送一个命令

		// An earlier command connection is closed before it is replaced.
		if (cmdConnection != null) {
			cmdConnection.close();
		}
		cmdConnection = new ScreenCapClient(this,app);
		cmdConnection.send("ScreenCap\r\nstart\r\n\r\n".getBytes());

		// Starts audio only if voice was switched on and no audio thread is already running.
		if (voiceOn) {
			if (voiceThread == null) {
				voiceThread = new AudioSendThread(app.getServerIp(), app.getSpeakerPort());
				voiceThread.start();
			}		
		}

		if (needConnect) {
			// The old socket is closed first; a capture thread that is still running loses its
			// socket, and its sends fail and are printed.
			if (socket != null) {
				socket.disconnect();
				socket.close();
			} 
			try {
				socket = new DatagramSocket();
			} catch (SocketException e) {
				// needConnect stays true, so the next onResume tries again.
				return;
			}

			try {
				address = InetAddress.getByName(app.getServerIp());
			} catch (UnknownHostException e) {
				// Same retry rule as the socket failure. The name lookup is a blocking network
				// call, which the permitAll StrictMode policy from onCreate allows on this thread.
				return;
			}
			
			// Cleared before the thread starts, so a later onResume does not start a second
			// capture thread.
			needConnect = false;
			captureThread = new CaptureThread();
			captureThread.start();
		}
	}
	
	/**
	 * restart preview.
	 */
	final void restartPreview() {
		// The preview is stopped first so the frame callback and display orientation are set
		// before it starts again; if startPreview throws, the preview stays stopped.
		if (camera != null) {
			camera.stopPreview();
			camera.setPreviewCallback(previewCallback); //再重新回调一次,回调所占用的图片数据	
			try {
				updateDisplayOrientation();//设置显示方向
				camera.startPreview(); //再次启动预览
			} catch (Exception e) {
				e.printStackTrace();//捕获相机的异常
			}
		}
	}

	/*
	 * 0 = 0 1 = 90 2 = 180 3 = 270
	 */
	public static int computeCameraRotation(int degrees, int cameraID) {
		// degrees is the screen rotation in degrees from getScreenRotation. Back camera with
		// sensor 90 and screen 0: (90 - 0 + 360) % 360 = 90. Front camera with sensor 270 and
		// screen 90: (270 + 90) % 360 = 0, then (360 - 0) % 360 = 0, which undoes the mirroring.
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraID, info);
		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (360 - (info.orientation + degrees) % 360) % 360;
		} else { // back-facing
			result = (info.orientation - degrees + 360) % 360;
		}
		return result;
	}

	/**
	 * Maps the display's rotation constant to degrees; any other value gives 0.
	 */
	public static int getScreenRotation(Activity activity) {
		int degrees = 0;
		switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_0: degrees = 0; break;
			case Surface.ROTATION_90: degrees = 90; break;
			case Surface.ROTATION_180: degrees = 180; break;
			case Surface.ROTATION_270: degrees = 270; break;
		}
		return degrees;
	}

	/**
	 * Hysteresis for orientation. It snaps to the nearest multiple of 90 only when the current
	 * value is unknown or the new angle is at least 50 degrees away around the circle; otherwise
	 * it keeps the current value. With current 0, sensor 40 keeps 0, and 350 keeps 0 (distance
	 * min(350, 10) = 10). Sensor 60 gives (105/90)*90 = 90, and 316 gives 361/90*90 % 360 = 0.
	 */
	public static int snapOrientation(int ori, int defaultOri) {
		boolean flag = true;
		if (defaultOri == OrientationEventListener.ORIENTATION_UNKNOWN)
            flag = true;
        else {
        	int dist = Math.abs(ori - defaultOri);
        	dist = Math.min( dist, 360 - dist );
            flag = (dist >= 50);
        }
        if (flag) {
        	return (((ori + 45) / 90 * 90) % 360);
        }
        return defaultOri;
    }
	
	/**
	 * w only sets the target ratio; the choice is by height closest to h. First only sizes within
	 * 0.05 of the ratio count, then, if none match, every size does. Ties keep the earlier size.
	 * It returns null only for a null or empty list. Target 640x480: 1280x720 (ratio 1.78) is
	 * skipped and 640x480 (height difference 0) wins.
	 */
	private Camera.Size chooseOptimalSize(final List<Camera.Size> parameterSizes, int w, int h) {
		final double ASPECT_TOLERANCE = 0.05;
		double targetRatio = (double) w / h;//targetRatio为宽和高的比
		if (parameterSizes == null) return null;//相机支持的图片大小为空时

		//Size类是相机框架中定义的，表示像素宽高值
		Camera.Size optimalSize = null;

		// Try to find an size match aspect ratio and size
		double minDiff = Double.MAX_VALUE;//MAX_VALUE 是Double型的最大值

		// Try to find an size match aspect ratio and size
		for (Camera.Size size : parameterSizes) {
			double ratio = (double) size.width / size.height;
			//如果比例相等，并且高度与预览界面高度相等，
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
				continue;

			//如果高度与目标高度相等
			if (Math.abs(size.height - h) < minDiff) {
				optimalSize = size;
				//size的高度与目标高度的差值
				minDiff = Math.abs(size.height - h);
			}
		}

		// Cannot find the one match the aspect ratio, ignore the requirement
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Camera.Size size : parameterSizes) {
				//先找到高度相同或相近的size
				if (Math.abs(size.height - h) < minDiff) {
					//通过size把数据存起来
					optimalSize = size;
					minDiff = Math.abs(size.height - h);
				}
			}
		}
		return optimalSize;
	}


	/**
	 * 获取输入流转换成byte[]数组
	 *
	 * @param inStream 输入流
	 * @return
	 */
	private byte[] readStream(InputStream inStream) {
		// The buffer length comes from available() and one read fills it; the stream is closed
		// here. If available() throws, the result is null; if read throws, it is the allocated
		// array.
		byte[] buffer = null;
		try {
			int len = inStream.available();
			buffer = new byte[len];
			inStream.read(buffer);
			ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
			outSteam.write(buffer);
			buffer = outSteam.toByteArray();
			outSteam.close();
			inStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return buffer;
	}


	/**
	 * Sends one frame per loop pass until requestStop; stopping takes effect only after the
	 * current pass, which can include a wait of up to 120 ms and a send.
	 */
	class CaptureThread extends Thread {
		volatile boolean stopRequested;
		
		void requestStop() {
			stopRequested = true;
		}
		
        @Override
        public void run() {
        	long frameNo = 0;
        	while (!stopRequested) {
        		try {
        			// Returns on a new frame signal or after 120 ms, so the latest yuvFrame (or
        			// the standby image) is sent again even without new frames.
        			eventQueue.poll(120, TimeUnit.MILLISECONDS);
        		} catch (InterruptedException e) {
        			break;
        		}
        		// null when no preview frame exists yet or compression failed.
        		byte[] jpegBuf = captureJpeg();
        		if (jpegBuf == null) {
        			// The standby image is read from the raw resource on each pass and sent with
        			// rotation 0; skipFrames and snapshots apply only to camera frames.
        			jpegBuf = getStandbyImage();
        			if (jpegBuf == null) continue;
        			
        			long nowt = System.currentTimeMillis();
    	        	encoder.sendFrame(0, nowt, frameNo++, 0, packetBuffer, jpegBuf);
        		} else {
        			// Dropped frames still use up a frame number, so numbering stays continuous
        			// across a camera switch.
        			if (skipFrames-- > 0) {
        				frameNo++;
        				continue;
        			}

        			// The flag is cleared before writing, so a failed write is not retried. The
        			// saved bytes are the same JPEG that is streamed next.
        			if (snapshotRequested) {
        				snapshotRequested = false;
        				try {
        					String fileName = storageDir+"/belnenex_image/mylive-" + System.currentTimeMillis() + ".jpg";
        					FileOutputStream fos = new FileOutputStream(fileName);
        					try {
        						fos.write(jpegBuf);
        					} finally {
        						fos.close();
        					}
        					Message msg = handler.obtainMessage(0, fileName);
        					handler.sendMessage(msg);
        				} catch (Exception e) {
        					e.printStackTrace();//把异常信息，各个函数的调用过程打印出来
        				}
        			}
        			
        			long nowt = System.currentTimeMillis();
        			
                	// Rotation tag for the frame, from the camera sensor orientation and
                	// displayRotation. Sensor 90 with displayRotation 0 gives (270 - 0 + 360) %
                	// 360 = 270, and with 90 it gives 180. Without sensor support, or for any
                	// other sensor orientation, it stays 0.
                	int degrees = 0;
                	if (hasSensorOrientation) {
                		Camera.CameraInfo info = new Camera.CameraInfo();
                		Camera.getCameraInfo(cameraId, info);
                    	int orientation = info.orientation;
                    	switch (orientation) {
                    	case 0:
                    		if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    			degrees = (360 - displayRotation) % 360;
                    		} else {
                    			degrees = displayRotation % 360;
                    		}
							break;
                    	case 90:
                    		degrees = (270 - displayRotation + 360) % 360;
							break;
                    	case 180:
                    		degrees = (displayRotation % 360);
							break;
                    	case 270:
                    		degrees = (90 + displayRotation + 360) % 360;
							break;
                    	}
                	}
        			
                	if (jpegBuf == null) {
                		continue;
                	}
        			encoder.sendFrame(0, nowt, frameNo++, degrees, packetBuffer, jpegBuf);
        		}
        	}
        	// After stopping, the next onResume builds a new socket and thread, and any audio
        	// thread is stopped too.
        	needConnect = true;
			if (voiceThread != null) {
				voiceThread.stopSending();
				voiceThread = null;
			}
        }
	}
	
	/**
	 * Needs the multi-camera API from Gingerbread, which the camera count check at the end uses.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)//被编译器使用，在编译之前检测API程序的版本等级，
	private void initViews () {
		cameraView = (SurfaceView) findViewById(R.id.cameraview);//预览界面
		rootView = findViewById(R.id.root_view);//预览界面的父界面
		cameraView.setOnClickListener(this);
		cameraView.setOnLongClickListener(this);
		surfaceHolder = cameraView.getHolder();//获得surfaceHolder对象
		surfaceHolder.addCallback(surfaceCallback);//设置callback
		// Push buffers were required for camera preview surfaces on older platforms; newer ones
		// ignore this call.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);//设置事件类型
		
		//相关控件
		closeButton = (Button) findViewById(R.id.camora_close);
		speakerView = (ImageView) findViewById(R.id.speaker);
		
		lightView = (ImageView) findViewById(R.id.light);
		switchView = (ImageView) findViewById(R.id.switchover);
		saveView = (ImageView) findViewById(R.id.image_save);
		bottomBar = findViewById(R.id.bottom_bar);
		
		//bind listener
		closeButton.setOnClickListener(this);
		speakerView.setOnClickListener(this);
		lightView.setOnClickListener(this);
		switchView.setOnClickListener(this);
		saveView.setOnClickListener(this); 

		saveView.setVisibility(View.GONE);
		
		// When external storage is mounted, the snapshot directory is created here, because the
		// capture thread opens files in it without creating it.
		String state = android.os.Environment.getExternalStorageState(); 
		if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
			File dir = new File(storageDir+"/belnenex_image");
			if (!dir.exists()) {
				dir.mkdirs();
			}
		} else {
			saveView.setVisibility(View.GONE);
		}
		
		//判断是否支持设备旋转
		if (Build.VERSION.SDK_INT > 8) {
			hasSensorOrientation = true;
		}
		// Camera switching is offered only with that API and at least two cameras.
		if (!hasSensorOrientation || Camera.getNumberOfCameras() < 2) {
			switchView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The permission helper receives every result code and the grant array.
		EMyLiveActivity9Permissions.onPermissionResult(this, requestCode, grantResults);
	}


	/**
	 * Starts an audio thread only if none is running and stops it when disabling. The speaker icon
	 * is swapped to match the new state.
	 */
	public void setVoiceEnabled(boolean voiceEnabled) {
		voiceOn = voiceEnabled;
		if (voiceEnabled) {
			if (voiceThread == null) {
				voiceThread = new AudioSendThread(app.getServerIp(), app.getSpeakerPort());
				voiceThread.start();
			}
			speakerView.setImageResource(R.drawable.voice_close);
		}else {
			if (voiceThread != null) {
				voiceThread.stopSending();
				voiceThread = null;
			}
			speakerView.setImageResource(R.drawable.voice_open);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);//方法在相关声明周期控制方法中必须加
		// Allows network calls on the main thread, such as the host lookup in startStreaming.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build()); //在onCreate()方法中永久关闭StrictMode
		//去除标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window mywin = getWindow();
		mywin.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//相机预览时保持屏幕常亮
		mywin.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.ecamera);//设置布局文件
		app = (ContextApp)getApplication();

		// Held for the life of the stream and released in finish.
		WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifiLock = wm.createWifiLock("belnenex:wifi mylive");
		if (!wifiLock.isHeld()) {
			wifiLock.acquire();
		}
		
		// Must exist before startStreaming and the preview callback call onCommand.
		eventQueue = new ArrayBlockingQueue<Integer>(10);
		networkReceiver = new NetworkReceiver(this);
		// Each packet goes out as one datagram of length 1450 to the resolved server address on
		// fixed port 48689, using the static socket; send errors are printed and the packet is
		// dropped.
		encoder.setPacketListener(new StreamSender.PacketListener() {
			
			@Override
			public void onPacket(byte[] bytes) {
				DatagramPacket send_packet = new DatagramPacket(bytes, 1450, address, 48689);
				try {
					socket.send(send_packet);
				} catch (Exception e) {
					e.printStackTrace();
				}			
			}
		});
		
		initViews();
		// Created here but enabled only in onResume and disabled in onPause and onDestroy.
		orientationListener = new OrientationListener(this, 600000);

	}
	
	/**
	 * Changes displayRotation only when two readings in a row are close. A jump of more than 44
	 * degrees from the last raw reading is just recorded. For example, with last 10 and new 80 it
	 * records 80; then 85 differs by 5 and snaps to 90 from 0. The difference is not taken around
	 * the circle, so 359 to 1 counts as a jump.
	 */
	private class OrientationListener extends OrientationEventListener {
		public OrientationListener(Context context, int rate) {
			super(context, rate);
		}

		@Override
		public void onOrientationChanged(int orientation) {
			if (orientation == ORIENTATION_UNKNOWN) return;
			if (Math.abs(orientation - lastOrientation) > 44) {
				lastOrientation = orientation;
			} else {
				displayRotation = snapOrientation(orientation, displayRotation);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		if (orientationListener != null) {
			orientationListener.disable();
			orientationListener = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The menu key toggles the bottom bar, the same as a long press.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			int visible = bottomBar.getVisibility();
			bottomBar.setVisibility(visible == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onLongClick(View v) {
		if (bottomBar.getVisibility() == View.INVISIBLE) {
			bottomBar.setVisibility(View.VISIBLE);
		} else {
			bottomBar.setVisibility(View.INVISIBLE);
		}
		// Returning false leaves the long press unconsumed, so the view's click handling
		// (autofocus) can still run on release.
		return false;
	}

	@Override
	protected void onPause() {
		if (orientationListener != null) orientationListener.disable();
		try {
			// Unregistering a receiver that is not registered throws; that is ignored here, so
			// pausing after finish or before streaming has started is harmless.
			unregisterReceiver(networkReceiver);
		} catch (Exception e) {
		}
		super.onPause();
	}
	
	@Override
  	public void onResume() {
  		super.onResume();//调用父类的onResume()方法

		if (orientationListener != null) orientationListener.enable();
		
  		// if camera unloaded for some reason, reopen it
  		if (camera != null) {
  			// Any camera left open, e.g. from an earlier instance, is released so it can be opened
  			// fresh.
  			camera.stopPreview();
  			camera.setPreviewCallback(null);
			camera.release();
  			camera = null;
  		}

  		// Camera.open() gives the first back camera, or null when there is none, in which case
  		// openAnyCamera tries every camera next.
  		try {
  			if (camera == null) {
  				camera = Camera.open();
  				frontCamera = false;
  				cameraId = 0;
  			}
  		} catch (Exception exception) {
  		}
  		
  		try {
  			if (camera == null) {
  				openAnyCamera();
  			}
  		} catch (Exception exception) {
  		}
  		
  		// Without any camera the activity finishes and nothing is streamed: finish() sets
  		// needConnect again, so the test below must not be reached.
  		if (camera == null) {
  			needConnect = false;
  			finish();
  			return;
  		}

		// Streaming starts only while needConnect is set and a server IP is known; an old capture
		// thread is asked to stop first.
		if (needConnect && app.getServerIp() != null) {
			if (captureThread != null) {
				captureThread.requestStop();
			}
			startStreaming();
		}
  	}
	
	/**
	 * Ties camera setup to the preview surface's lifetime.
	 */
	private SurfaceHolder.Callback surfaceCallback  = new SurfaceHolder.Callback() {
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int surfaceWidth, int surfaceHeight) {
			// The surface size is not used; updatePreviewSize picks from fixed targets. restartPreview
			// sets the display orientation and starts the preview with its frame callback.
			updatePreviewSize(surfaceWidth, surfaceHeight);
			restartPreview();
		}
		
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// The camera cannot outlive its preview surface; it is released here and reopened in
			// onResume.
			if (camera != null) {
				camera.stopPreview();
				camera.setPreviewCallback(null);
				camera.release();
				camera = null;
			}

			// Cleared so the capture thread switches to the standby image.
			yuvFrame = null;
		}
	};
	/**
	 * Runs for every preview frame: it stores the frame and wakes the capture thread.
	 */
	private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			// The preview size is read from the camera for each frame and stored when it differs,
			// so captureJpeg's crop rect matches the frame's real dimensions.
			Camera.Parameters pa = camera.getParameters();  
			Camera.Size previewSize = pa.getPreviewSize();
			if (previewSize.width != previewWidth || previewSize.height != previewHeight) {
				previewWidth = pa.getPreviewSize().width;  
				previewHeight = pa.getPreviewSize().height;
				yuvFrame = new YuvImage(data, ImageFormat.NV21, previewWidth, previewHeight, null);
			} else {
				yuvFrame = new YuvImage(data, ImageFormat.NV21, previewWidth, previewHeight, null);
			}
			// One wake-up per frame; if the queue is full the signal is dropped and the next 120
			// ms timeout covers it.
			onCommand(0);
		}
	};
	/**
	 * Called when a tap-triggered autofocus ends.
	 */
	Camera.AutoFocusCallback focusCallback = new EMyLiveActivity9FocusCallback(this);
	
	/**
	 * Compresses the whole stored frame at jpegQuality; any failure returns null, and the capture
	 * thread then sends the standby image.
	 */
	public byte[] captureJpeg() {
		byte[] dataBuffer = null;
		if (yuvFrame != null) {
			ByteArrayOutputStream streamer = new ByteArrayOutputStream();
			Rect mRect = new Rect(0, 0, previewWidth, previewHeight);
			try {
				yuvFrame.compressToJpeg(mRect, jpegQuality, streamer);//转换为图片
				dataBuffer = streamer.toByteArray();
				streamer.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return dataBuffer;
	}
	
	/**
	 * Returns a fresh copy of the standby picture on each call.
	 */
	public byte[] getStandbyImage() {
		return readStream(getResources().openRawResource(R.raw.emylive_standby));
	}

	private void turnOffFlash() {
		// Like turnOnFlash, the flag is set first so updatePreviewSize keeps flash off on later
		// cameras.
		flashOn = false;
		if (camera != null) {
			Camera.Parameters p = camera.getParameters();
			p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			try {//like turnOnFlash()
				camera.setParameters(p);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Uses the first front-facing camera that opens. The current camera is released only once a
	 * front camera is found; if none exists, nothing changes and frontCamera stays false.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void switchToFrontCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
    	int number = Camera.getNumberOfCameras();
        for (int i = 0; i < number; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
        		if (camera != null) {
        			camera.stopPreview();
        			camera.setPreviewCallback(null);
        			camera.release();
        			camera = null;
        		}
        		
        		// If this open fails, the loop tries the next front camera, with the previous
        		// camera already released.
        		try {
        			camera = Camera.open(i);
        			cameraId = i;
    	  			updatePreviewSize(previewWidth, previewHeight);
    	  			restartPreview();
    	  			frontCamera = true;
                    return;
                } catch (RuntimeException e) {
                	e.printStackTrace();
                	continue;
                }
            }
        }
	}
	
	/**
	 * Opens the first camera that opens, back or front, and leaves camera null when none does.
	 * frontCamera is not updated here.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void openAnyCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
    	int number = Camera.getNumberOfCameras();
        for (int i = 0; i < number; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK
            	|| info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                try {
                    camera = Camera.open(i);
                    cameraId = i;
                    return;
                } catch (RuntimeException e) {
                }
            }
        }
	}
	
	/**
	 * Both arguments are ignored; the targets are fixed. It binds the surface, picks a preview
	 * size, applies it and then resizes the view.
	 */
	final void updatePreviewSize(int parameterWidth, int parameterHeight) {//解决屏幕翻转自动调整尺寸
		if (camera != null && surfaceHolder.getSurface() != null) {
			 try {
                 camera.setPreviewDisplay(surfaceHolder);//设置camera的预览
             } catch (Throwable t) {
                 Log.e("EMyLiveActivity", "Exception in setPreviewDisplay()", t);
             }
			// Set new preview size.
			Camera.Parameters params = camera.getParameters();
			List<Camera.Size> supportedPreviewSizes = params.getSupportedPreviewSizes();
			// Tries 640x480, then 480x320, then 320x240. With only 1280x720 and 960x540 supported,
			// no 4:3 or 3:2 size matches, so each step picks by height and 960x540 wins every
			// time.
			Camera.Size selectedPreview = chooseOptimalSize(supportedPreviewSizes, 640, 480);
			if (selectedPreview.width != 640) {
				selectedPreview = chooseOptimalSize(supportedPreviewSizes, 480, 320);
			}
			if (selectedPreview.width != 640 && selectedPreview.width != 480) {
				selectedPreview = chooseOptimalSize(supportedPreviewSizes, 320, 240);
			}
			previewHeight = selectedPreview.height;
			previewWidth = selectedPreview.width;
			params.setPreviewSize(previewWidth, previewHeight);
			// setParameters applies the whole parameter set, so the flash mode from flashOn is
			// written again with the new size.
			if (flashOn) {
				params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			} else {
				params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			}
			try {
				camera.setParameters(params);//把参数操作保存在Camera中
			} catch (Exception e) {
				e.printStackTrace();
			}
			adjustPreviewLayout();
		}
	}
	
	private View rootView;
	private View bottomBar;

	/**
	 * Called by previewCallback, startStreaming and, through CommandListener, from outside; only
	 * the wake-up matters.
	 */
	@Override
	public void onCommand(final int cmd) {
		//调用queue的offer() 插入元素.
		//如果元素超过指定的长度，
		//返回false, 并且元素无法插入，不抛出异常.
		//否则，插入元素，返回true.
		eventQueue.offer(cmd);
	}

	/**
	 * Ends the activity through finish, so the full teardown runs.
	 */
	@Override
	public void onExit() {
		finish();
	}

	/**
	 * Teardown order: flags and threads first, then the socket, audio, receiver and Wi-Fi lock,
	 * then the finish command. It blocks the calling thread for about 900 ms while sending four
	 * finish commands 300 ms apart.
	 */
	@Override
	public void finish() {
		needConnect = true;
		if (captureThread != null) {
			captureThread.requestStop();
		}
		// Closing the socket ends any UDP send the capture thread is making.
		if (socket != null) {
			socket.close();
		}
		if (voiceThread != null) {
			voiceThread.stopSending();
			voiceThread = null;
		}
		try {
			unregisterReceiver(networkReceiver);
		} catch (Exception e) {
		}
		try {
			wifiLock.release();//释放wifiLock 的锁
		} catch (Exception e) {
		}
		sendFinishCommand();
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
		}
		sendFinishCommand();
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
		}
		sendFinishCommand();
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
		}
		//发送关闭消息
		sendFinishCommand();
		// stop socket listener
		if (cmdConnection != null) {
			// Closed only after the finish commands, which need the open connection.
			cmdConnection.close();
		}
		super.finish();
	}

	@Override
	public void onClick(View v) {
		// Rapid repeated clicks are ignored for every button.
		if (ClickGuard.isFastClick()) {
			return;
		}
		switch(v.getId()){
		case R.id.cameraview:
			//自动聚焦
			if (camera != null) {
				camera.autoFocus(focusCallback);
			}
			break;
		case R.id.camora_close:
			finish();
			break;
		case R.id.speaker:
			// The permission helper gets the state to switch to: false to turn voice off, true to
			// turn it on.
			if (voiceOn) {
				EMyLiveActivity9Permissions.ensureAudioThenRun(this, false);
			} else {
				EMyLiveActivity9Permissions.ensureAudioThenRun(this, true);
			}
			break;
		case R.id.image_save:
			EMyLiveActivity9Permissions.ensureStorageThenRun(this);
			break;
		case R.id.light:
			// The icon shows the action the next tap takes.
			if (flashOn) {
				turnOffFlash();
				lightView.setImageResource(R.drawable.icon_light_on);
			} else {
				turnOnFlash();
				lightView.setImageResource(R.drawable.icon_light_off);
			}
			break;
		case R.id.switchover:
			// The first frames after a switch are dropped by the capture thread.
			skipFrames = defaultSkipFrames;
            if (frontCamera) {
                frontCamera = false;
                // 重新打开Camera
        		if (camera != null) {
        			camera.stopPreview();
					camera.setPreviewCallback(null);
        			camera.release();
        			camera = null;
        		}
        		try {
        			// Flash is reset to off for the new camera, so updatePreviewSize writes
        			// FLASH_MODE_OFF.
        			flashOn = false;
        			lightView.setImageResource(R.drawable.icon_light_on);
    	  			camera = Camera.open();
    	  			cameraId = 0;
    	  			updatePreviewSize(previewWidth, previewHeight);
    	  			restartPreview();
				} catch(Exception e) {
					e.printStackTrace();
				}
			} else {
				flashOn = false;
				lightView.setImageResource(R.drawable.icon_light_on);
				switchToFrontCamera();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The capture thread saves the next camera frame it sends; the standby image is never saved.
	 */
	void takeSnapshot() {
		snapshotRequested = true;
	}
}
