package com.zalletia.belnenex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jcast.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The README's start command: starts the app's launcher, MainActivity, under Robolectric and prints its main
 * screen. With -Dbox=ADDRESS the finder's discovery goes to that address (the TV box stand-in), the box it
 * finds is handed back to MainActivity, which connects to it. Not a test (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        String box = System.getProperty("box");
        if (box != null) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("discovery_address", box).commit();
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1000);
        System.out.println("== MainActivity, the main screen:");
        print(main.findViewById(R.id.ll_devicelist).getRootView(), "");
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        if (asked == null) {
            System.out.println("== no activity started for a result");
            return;
        }
        System.out.println("== started for a result (request " + asked.requestCode + "): "
                + asked.intent.getComponent().getClassName());
        if (box == null || !asked.intent.getComponent().getClassName().equals(FindDeviceActivity.class.getName())) {
            return;
        }
        Activity finder = Robolectric.buildActivity(FindDeviceActivity.class, asked.intent).setup().get();
        for (int i = 0; i < 200 && !finder.isFinishing(); i++) {
            idle(50);
        }
        ListView list = ((android.app.ListActivity) finder).getListView();
        System.out.println("== FindDeviceActivity lists " + list.getCount() + " box(es):");
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + text(list.getAdapter().getView(i, null, list)).trim());
        }
        if (!finder.isFinishing()) {
            if (list.getCount() == 0) {
                System.out.println("== no box found");
                return;
            }
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            idle(500);
        }
        Intent result = shadowOf(finder).getResultIntent();
        System.out.println("== FindDeviceActivity result " + shadowOf(finder).getResultCode()
                + (result == null ? "" : " " + result.getExtras()));
        shadowOf(main).receiveResult(asked.intent, shadowOf(finder).getResultCode(), result);
        TextView device = (TextView) main.findViewById(R.id.tv_curdevice);
        for (int i = 0; i < 200 && device.getText().length() == 0 && !main.isFinishing(); i++) {
            idle(50);
        }
        idle(4000);
        System.out.println("== MainActivity after connecting: current device '" + device.getText()
                + "', app socket " + main.app.getSocket() + ", box features " + main.app.getMessage());
    }

    private static void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Prints the visible labelled views: each clickable view with its id name and the text inside it. */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() != View.NO_ID && (view.isClickable() || view instanceof TextView)) {
            String text = text(view).trim();
            if (view.isClickable() || text.length() > 0) {
                System.out.println(indent + view.getResources().getResourceEntryName(view.getId()) + ": " + text
                        + (view.isSelected() ? "  [selected]" : ""));
                return;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }

    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                sb.append(text(group.getChildAt(i))).append(' ');
            }
        }
        return sb.toString();
    }
}
