/*
 * Turns phone motion into cursor positions for a remote box, with touch buttons alongside. Once
 * any gyroscope event arrives, rotation rates move an internal cursor clamped to 1280 by 720, sent
 * at most once per mouseFactor*100 ms; before that, accelerometer readings fill ten-slot ring
 * buffers whose trimmed means are sent when an axis changes by more than mouseFactor. onTouch
 * layers touch states and button actions on top. An ACTION_MAIN launch first runs a device picker,
 * and onActivityResult connects the socket stored in ContextApp, which finish later clears.
 * onResume and onPause pair sensor registration with remoteClient.startAirMouse and stopAirMouse.
 */
package com.zalletia.belnenex;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalletia.belnenex.tvremote.KeyboardActivity;
import com.zalletia.belnenex.tvremote.NewRemoteMainActivity;
import com.zalletia.belnenex.tvremote.RemoteController;
import com.jcast.client.R;
import remote.control.protocol.ListenerSocket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AirMouseActivity extends AppCompatActivity implements SensorEventListener,
        View.OnTouchListener {
    /**
     * Shared sensitivity, loaded from preferences in onCreate with default 0.06. Accelerometer
     * mode uses it as the per-axis change threshold; gyroscope mode uses mouseFactor*100 both as
     * the divisor of each rotation step and as the minimum milliseconds between sends. Being
     * static, it outlives any one instance.
     */
    static float mouseFactor = 0.12f;
    ContextApp contextApp;
    RemoteController remoteClient = null;
    TextView tipText;
    private SensorManager sensorManager;
    private Sensor gyroscopeSensor;
    private Sensor accelerometerSensor;
    private ImageView touchPadView;
    private ImageButton calibrateButton;
    private ImageButton homeButton;
    private ImageButton backButton;
    private ImageButton keyboardButton;
    private SeekBar factorSeekBar;
    private ListenerSocket keyboardSocket;
    /**
     * -1 marks no reading yet: the first accelerometer event only records x and y, and sends can
     * start from the second.
     */
    private float lastAccelX = -1;
    private float lastAccelY = -1;
    private float lastAccelZ = -1;
    /**
     * Ring buffer write slot, advanced before each write and wrapped from 9 to 0, so the first
     * event fills slot 1 and slot 0 is first written on the tenth; unfilled slots stay 0 and count
     * in the average.
     */
    private int sampleIndex = 0;
    private float[] xSamples = new float[10];
    private float[] ySamples = new float[10];
    private float[] zSamples = new float[10];
    private Vibrator vibrator;
    /**
     * Time of the last send in ms, shared by both sensor paths for throttling.
     */
    private long lastSendTime = -1L;
    /**
     * Set on the first gyroscope event; from then on accelerometer events are dropped. initSensors
     * resets it.
     */
    boolean gyroActive = false;
    /**
     * Cursor bounds in gyroscope mode: positions are clamped to 0..1280 and 0..720.
     */
    float screenWidth = 1280;
    float screenHeight = 720;
    /**
     * Last rotation-derived step; a new event moves the cursor only when its step differs from
     * this one.
     */
    private float cursorDeltaX = 0;
    private float cursorDeltaY = 0;
    private float cursorX = 0;
    private float cursorY = 0;
    /**
     * Touch state sent with each sensor-driven position: -1 idle, 2 while a touch moves; down and
     * up go out directly from onTouch as 0 and 1.
     */
    private volatile int touchState = -1;

    Handler handler = new Handler();

    // Mean of the samples without the two lowest and the two highest values.
    private float average(float[] samples) {
        // Sorting a clone keeps the ring buffer order intact for later writes.
        float[] list = samples.clone();
        Arrays.sort(list);
        float a = 0;
        for (int i = 2; i < list.length - 2; i++) {
            a += list[i];
        }
        // With the ten-slot buffers, sorted indices 2 through 7 are summed and divided by 6.
        a /= (list.length - 4);
        return a;
    }

    /**
     * commit writes synchronously; loadAccelerometerDelta reads the same key.
     */
    void saveAccelerometerDelta(float value) {
        getPreferences(MODE_PRIVATE).edit().putFloat("DELTA_ACCELEROMETER", value)
                .commit();
    }

    /**
     * Calibrate target: with the default bounds the cursor goes to 640, 360.
     */
    final void centerCursor() {
        cursorX = screenWidth / 2;
        cursorY = screenHeight / 2;
    }

    /**
     * Either sensor may be absent; onResume registers only the non-null ones.
     */
    private void initSensors() {
        gyroscopeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        gyroActive = false;
    }

    private float loadAccelerometerDelta() {
        return getPreferences(MODE_PRIVATE).getFloat("DELTA_ACCELEROMETER", 0.06f);
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the target forward and finishes
     * activities stacked above it.
     */
    protected void openActivity(Class<?> pClass) {
        Intent intent = new Intent(this, pClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public boolean isNumeric(String pString) {
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher matcher = pattern.matcher(pString);

        return matcher.matches();
    }

    /**
     * Tears down in order: stop air mouse, stop the keyboard listener, wait 100 ms, stop air mouse
     * again. The sleeps block the calling thread.
     */
    public void finish() {
        remoteClient.stopAirMouse(0);

        if (keyboardSocket != null)
            keyboardSocket.stop();

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        remoteClient.stopAirMouse(0);

        // Only an ACTION_MAIN launch went through the picker and connected in onActivityResult, so
        // only then, after a further 500 ms, does ContextApp get null socket and root dir.
        if ((getIntent().getAction() != null)
                && (getIntent().getAction().equals(Intent.ACTION_MAIN))) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            contextApp.setSocket(null, null, 0);
            contextApp.setRootDir(null);
        }

        super.finish();
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Result of the FindDeviceActivity request started in onCreate with code 20; the extras
     * deviceIp and devicePort are read, the port defaulting to 2012.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode == 20) && (resultCode == RESULT_OK)) {
            int port = data.getIntExtra("devicePort", 2012);
            String ip = data.getStringExtra("deviceIp");
            Socket old = contextApp.getSocket();

            // Output stream, input stream and socket are closed in separate try blocks so a
            // failure in one still lets the others run.
            if (old != null) {
                try {
                    old.getOutputStream().close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    old.getInputStream().close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    old.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // An empty or missing ip leaves the old socket closed and stores nothing new.
            if (!TextUtils.isEmpty(ip)) {
                try {
                    Socket socket = new Socket();
                    // Blocks up to 3000 ms on connect, then sets a 6500 ms read timeout. A connect
                    // timeout is swallowed here and caught by the check below.
                    socket.connect(new InetSocketAddress(InetAddress.getByName(ip), port), 3000);

                    socket.setSoTimeout(6500);

                    contextApp.setSocket(socket, ip, port);
                    // remoteClient is replaced only after a successful connect and setSocket.
                    remoteClient = new RemoteController(contextApp);
                    remoteClient.startAirMouse(0);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (SocketTimeoutException e) {
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A box that did not answer leaves only the closed old socket: say so and close.
                if (contextApp.getSocket() == old) {
                    Toast.makeText(this, R.string.connect_err_try_again, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        } else if ((requestCode == 20) && (resultCode == RESULT_CANCELED))
            finish();
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onClickClose(View view) {
        finish();
    }

    protected void onCreate(Bundle savedInstanceState) {
        // permitAll lets onActivityResult connect to the picked box on the main thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        setContentView(R.layout.airmouse);
        // The screen stays on while the activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        this.contextApp = ((ContextApp) getApplication());
        this.remoteClient = new RemoteController(this.contextApp);

        // ACTION_MAIN launches first pick a device through FindDeviceActivity; other launches use
        // whatever socket ContextApp already holds.
        if ((getIntent().getAction() != null)
                && (getIntent().getAction().equals(Intent.ACTION_MAIN))) {
            Intent intent = new Intent("com.zalletia.esharetvx.CONTROLPANE");
            intent.setClass(this, FindDeviceActivity.class);
            startActivityForResult(intent, 20);
        }

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        initSensors();

        touchPadView = (ImageView) findViewById(R.id.full_touchPad_mouse);
        touchPadView.setOnTouchListener(this);

        calibrateButton = (ImageButton) findViewById(R.id.calibrate);
        calibrateButton.setOnTouchListener(this);

        homeButton = (ImageButton) findViewById(R.id.home);
        homeButton.setOnTouchListener(this);

        backButton = (ImageButton) findViewById(R.id.back);
        backButton.setOnTouchListener(this);

        keyboardButton = (ImageButton) findViewById(R.id.keyboard);
        keyboardButton.setOnTouchListener(this);

        tipText = (TextView) findViewById(R.id.tiptext);

        mouseFactor = loadAccelerometerDelta();

        // The tip shows the factor doubled: the default 0.06 reads as 0.12.
        tipText.setText(String.format("%s%.2f",
                getString(R.string.tip_airmouse_factor_msg_fromat),
                mouseFactor * 2.0F));

        factorSeekBar = (SeekBar) findViewById(R.id.seekfactor);
        // Progress holds the factor in hundredths, so 0.06 gives 6.
        factorSeekBar.setProgress((int) (100.0F * mouseFactor));
        factorSeekBar.setThumb(null);

        factorSeekBar.setOnSeekBarChangeListener(new AirMouseFactorListener(this));

        SeekBar vol_Bar = (SeekBar) findViewById(R.id.vol_progresss);
        vol_Bar.setThumb(null);
        vol_Bar.setProgress(NewRemoteMainActivity.volumeProgress);
        vol_Bar.setOnSeekBarChangeListener(new VolumeSeekListener(this));

        new FbInfoThread(this).start();

        // The keyboard listener lives from here until finish stops it.
        startKeyboardListener();
        super.onCreate(savedInstanceState);
    }

    protected void onPause() {
        // Paired with onResume so sensors and air mouse run only while the activity is in front.
        sensorManager.unregisterListener(this);
        this.remoteClient.stopAirMouse(0);
        super.onPause();
    }

    protected void onResume() {
        if (accelerometerSensor != null) {
            // SENSOR_DELAY_FASTEST delivers events as fast as the hardware allows; onSensorChanged
            // does the throttling.
            sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_FASTEST);
        }

        if (gyroscopeSensor != null) {
            sensorManager.registerListener(this, gyroscopeSensor, SensorManager.SENSOR_DELAY_FASTEST);
        }

        this.remoteClient.startAirMouse(0);
        super.onResume();
    }

    public void onSensorChanged(SensorEvent sensorEvent) {
        int type = sensorEvent.sensor.getType();
        // Anything other than the gyroscope is the accelerometer.
        if (type == Sensor.TYPE_GYROSCOPE) {
            float[] values = sensorEvent.values;

            // Gyroscope z and x rates in rad/s are scaled by 30, truncated and negated: a z rate
            // of 0.5 gives tempX -15.
            float tempX = -(int) (30.0F * values[2]);
            float tempY = -(int) (30.0F * values[0]);

            gyroActive = true;
            if ((tempX != cursorDeltaX) || (tempY != cursorDeltaY)) {
                // A non-positive factor is raised to 0.01 so the divisor mouseFactor*100 is at
                // least 1.
                if (mouseFactor <= 0) {
                    mouseFactor = 0.01f;
                }

                cursorDeltaX = tempX;
                cursorDeltaY = tempY;
                // With factor 0.06 the divisor is 6, so tempX -15 moves the cursor 2.5 to the
                // left.
                this.cursorX += this.cursorDeltaX / (mouseFactor * 100.0F);
                this.cursorY += this.cursorDeltaY / (mouseFactor * 100.0F);
                if (cursorX > screenWidth)
                    cursorX = screenWidth;
                else if (cursorX < 0) {
                    cursorX = 0;
                }

                if (cursorY > screenHeight)
                    cursorY = screenHeight;
                else if (cursorY < 0)
                    cursorY = 0;
            }
            // Sends at most once per mouseFactor*100 ms (6 ms at 0.06), even when the step did not
            // change, so touchState changes still go out.
            if (System.currentTimeMillis()
                    - this.lastSendTime > mouseFactor * 100.0F) {
                this.lastSendTime = System.currentTimeMillis();
                this.remoteClient.sendGyroPosition(this.cursorX,
                        this.cursorY, this.touchState);
            }
        } else {
            if (gyroActive) {
                return;
            }
            float[] values = sensorEvent.values;
            if (sampleIndex == 9)
                sampleIndex = 0;
            else {
                ++sampleIndex;
            }
            // Samples are stored negated, matching the negated x and y compared below.
            xSamples[sampleIndex] = (-values[0]);
            ySamples[sampleIndex] = (-values[1]);
            zSamples[sampleIndex] = (-values[2]);
            float x = -values[0];
            float y = -values[1];
            boolean changed = false;

            if ((lastAccelX != -1.0F) && (lastAccelY != -1.0F)) {
                // An axis counts as changed only when it moves more than mouseFactor from the last
                // accepted value, so jitter under 0.06 at the default sends nothing.
                if (Math.abs(x - lastAccelX) > mouseFactor) {
                    lastAccelX = x;
                    changed = true;
                }
                if (Math.abs(y - lastAccelY) > mouseFactor) {
                    lastAccelY = y;
                    changed = true;
                }

                if (changed) {
                    long now = System.currentTimeMillis();
                    // Allows at most one send per millisecond.
                    if (now - lastSendTime > 0L) {
                        lastSendTime = now;
                        if (remoteClient != null) {
                            // The trimmed means of the buffers are sent, not the raw x and y.
                            float xAverage = average(xSamples);
                            float yAverage = average(ySamples);
                            remoteClient.sendAccelPosition(xAverage, yAverage,
                                    touchState);
                        }
                    }
                }
            } else {

                lastAccelX = (x);
                lastAccelY = (y);
            }

        }

    }

    public boolean onTouch(View view, MotionEvent motionEvent) {
        int id = view.getId();
        switch (id) {
            // Returns true to consume the whole gesture. In gyroscope mode down and up send the
            // cursor with state 0 and 1; in accelerometer mode they send the trimmed means
            // instead. Any other action, such as a move, sets touchState to 2 for the next sensor
            // send.
            case R.id.full_touchPad_mouse:
                if (gyroActive) {
                    touchState = motionEvent.getAction();
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        remoteClient.sendGyroPosition(cursorX, cursorY, 1);
                        touchState = -1;
                        // Up also vibrates 100 ms as feedback.
                        vibrator.vibrate(100);

                    } else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        remoteClient.sendGyroPosition(cursorX, cursorY, 0);
                        touchState = -1;
                    } else
                        touchState = 2;
                } else {
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        remoteClient.sendAccelPosition(average(xSamples), average(ySamples),
                                1);
                        touchState = -1;
                        vibrator.vibrate(100);

                    } else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        remoteClient.sendAccelPosition(average(xSamples), average(ySamples),
                                0);
                    } else
                        touchState = 2;
                }
                return true;
            case R.id.calibrate:
                // Buttons act only on ACTION_UP. Other actions return false without vibrating.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                    centerCursor();
                else {
                    return false;
                }
                break;
            case R.id.home:
                if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                    remoteClient.sendKey(3);
                else {
                    return false;
                }
                break;
            case R.id.back:
                if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                    remoteClient
                            .sendKey(4);
                else {
                    return false;
                }
                break;
            case R.id.keyboard:
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // Returns false even after starting KeyboardActivity, which skips the
                    // vibration at the end.
                    startActivity(new Intent(this, KeyboardActivity.class));
                    return false;
                }
                return false;
            default:
                return false;
        }
        // Reached only through a break, that is calibrate, home or back on ACTION_UP.
        vibrator.vibrate(100L);

        return false;
    }

    void startKeyboardListener() {
        // Listens on port 12305 with an AirMouseListener bound to this activity; finish stops it.
        keyboardSocket = new ListenerSocket(12305,
                "keyBoardListenerSocket");
        keyboardSocket.setListener(new AirMouseListener(this));
        keyboardSocket.start();
    }
}
