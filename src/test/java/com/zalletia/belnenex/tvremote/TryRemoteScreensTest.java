package com.zalletia.belnenex.tvremote;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jcast.client.R;
import com.zalletia.belnenex.AirMouseActivity;
import com.zalletia.belnenex.ContextApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

/** Throw-away: drives the remote screens against the TV box stand-in at 10.77.6.2. */
@RunWith(RobolectricTestRunner.class)
public class TryRemoteScreensTest {
    static void idle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static void box(String line) throws Exception {
        try (FileWriter w = new FileWriter("/tmp/h4b-box.in")) {
            w.write(line + "\n");
        }
    }

    static void swipe(View v, float x0, float y0, float x1, float y1) throws Exception {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 5; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
    }

    @Test
    public void tryAll() throws Exception {
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("discovery_address", "10.77.6.2").commit();
        com.zalletia.belnenex.MainActivity main = Robolectric.buildActivity(com.zalletia.belnenex.MainActivity.class).setup().get();
        idle(1000);
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        android.app.ListActivity finder = (android.app.ListActivity) Robolectric.buildActivity(
                com.zalletia.belnenex.FindDeviceActivity.class, asked.intent).setup().get();
        for (int i = 0; i < 100 && finder.getListView().getCount() == 0; i++) idle(100);
        System.out.println("finder lists " + finder.getListView().getCount());
        android.widget.ListView list = finder.getListView();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle(500);
        shadowOf(main).receiveResult(asked.intent, shadowOf(finder).getResultCode(), shadowOf(finder).getResultIntent());
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        for (int i = 0; i < 100 && app.getSocket() == null; i++) idle(100);
        idle(2000);
        System.out.println("main connected: " + app.getSocket());
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; )
            System.out.println("(main started before: " + i + ")");
        main.findViewById(R.id.layout_key_mouse).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        System.out.println("main started " + open);
        System.out.println("== main screen's remote tile opens " + open.getComponent().getClassName());
        NewRemoteMainActivity remote = Robolectric.buildActivity(NewRemoteMainActivity.class, open).setup().get();
        idle(1500);
        swipe(remote.deviceIp, 100, 100, 200, 150);
        tap(remote.deviceIp);
        swipe(remote.keyThread, 20, 200, 20, 100);
        remote.findViewById(R.id.new_remote_home).performClick();
        remote.findViewById(R.id.new_remote_back).performClick();
        remote.findViewById(R.id.new_remote_pick0).performClick();
        for (int i = 0; i < 100 && remote.getOutButton.getCount() == 0; i++) idle(100);
        System.out.println("panel lists " + remote.getOutButton.getCount() + " apps, loading view visible="
                + (remote.hideAnimation.getVisibility() == View.VISIBLE));
        GridView grid = (GridView) remote.rightPanel.findViewById(R.id.new_remote_app_grid);
        grid.performItemClick(null, 0, 0);
        System.out.println("slot 0 = " + ((TextView) remote.findViewById(R.id.new_remote_app0)).getText());
        remote.findViewById(R.id.new_remote_app0).performClick();
        idle(500);

        System.out.println("== box asks for the keyboard");
        box("keyboard open");
        Intent next = null;
        for (int i = 0; i < 50 && (next = shadowOf(remote).getNextStartedActivity()) == null; i++) idle(100);
        System.out.println("started: " + (next == null ? null : next.getComponent().getClassName()));
        KeyboardActivity keyboard = Robolectric.buildActivity(KeyboardActivity.class, next).setup().get();
        idle(1500);
        EditText field = (EditText) keyboard.findViewById(R.id.text_feedback_chars);
        field.append("hello");
        swipe(keyboard.findViewById(R.id.touchPad), 50, 50, 120, 90);
        idle(300);
        box("keyboard close");
        for (int i = 0; i < 30 && !keyboard.isFinishing(); i++) idle(100);
        System.out.println("keyboard closed by the box: " + keyboard.isFinishing());

        System.out.println("== AppsHelperActivity");
        remote.findViewById(R.id.new_remote_apps).performClick();
        next = shadowOf(remote).getNextStartedActivity();
        AppsHelperActivity apps = Robolectric.buildActivity(AppsHelperActivity.class, next).setup().get();
        GridView g = (GridView) apps.findViewById(R.id.GridView);
        for (int i = 0; i < 100 && g.getAdapter().getCount() == 0; i++) idle(100);
        for (AppsInfoManager.AppInfo a : apps.appListManager.apps)
            System.out.println("  app " + a.label + " " + a.packageName + " type " + a.type + " icon " + a.icon.length + " B");
        g.performItemClick(null, 1, 1);
        idle(300);
        apps = Robolectric.buildActivity(AppsHelperActivity.class, next).setup().get();
        g = (GridView) apps.findViewById(R.id.GridView);
        for (int i = 0; i < 100 && g.getAdapter().getCount() == 0; i++) idle(100);
        int user = -1;
        for (int i = 0; i < apps.appListManager.apps.size(); i++)
            if (apps.appListManager.apps.get(i).type == 0) user = i;
        System.out.println("uninstalling " + apps.appListManager.apps.get(user).packageName);
        g.getOnItemLongClickListener().onItemLongClick(g, null, user, user);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        remote.finish();
        idle(300);

        System.out.println("== AirMouseActivity");
        AirMouseActivity mouse = Robolectric.buildActivity(AirMouseActivity.class).setup().get();
        idle(1500);
        View pad = mouse.findViewById(R.id.full_touchPad_mouse);
        for (float x : new float[]{2, 4, 1, -3})
            mouse.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[]{x, x / 2, 9.8f}).build());
        mouse.onTouch(pad, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        mouse.onTouch(pad, MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        for (float x : new float[]{5, 0})
            mouse.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[]{x, x / 2, 9.8f}).build());
        SeekBar vol = (SeekBar) mouse.findViewById(R.id.vol_progresss);
        vol.setProgress(9);
        shadowOf(vol).getOnSeekBarChangeListener().onStopTrackingTouch(vol);
        mouse.onTouch(mouse.findViewById(R.id.home), MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        idle(500);
        mouse.finish();
        idle(500);
    }
}
