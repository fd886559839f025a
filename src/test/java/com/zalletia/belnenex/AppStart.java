/*
 * Runs the app's launcher activity under Robolectric as a console program and prints what it
 * shows. start() sets up preferences and permissions, then calls startMain(). It optionally calls
 * pickBox() to answer the finder, then connected() to wait for the box. pump() is the shared loop
 * in every wait: it advances the main looper, starts and destroys the services the app asks for,
 * and prints the activities it launches. Services live in a map keyed by class name, so a repeated
 * start reuses the same controller.
 */
package com.zalletia.belnenex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ListActivity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jcast.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The README's start command: runs the app's launcher, MainActivity, under Robolectric (its host) and prints
 * its main screen. Not a test (its name does not end in Test). The host grants the storage and camera
 * permissions, binds WebServer and runs the services the app starts. Options (-D system properties):
 * box=ADDRESS  the finder's discovery goes to ADDRESS (the TV box stand-in); the box it finds is handed back
 *              to MainActivity, which connects;
 * password=PW  typed into the password dialog when the box asks for one;
 * wait=SECONDS keep the app running that long after connecting (heartbeats; stop the box to see the finder);
 * restart=true then close the app and start it again: it reconnects to the saved box by itself;
 * log=true     keep the app's stack traces (System.err), which are dropped otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class name (or action, when the name cannot be resolved). An entry is
     * removed when the app stops that service.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Start ids handed to onStartCommand, counting up from 1 across all services.
     */
    private int startId;

    @Test
    public void start() throws Exception {
        // Without log=true, everything written to System.err is discarded for the whole run.
        if (!Boolean.getBoolean("log")) {
            System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        }
        String box = System.getProperty("box");
        if (box != null) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("discovery_address", box).commit();
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        MainActivity main = startMain();
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        if (asked == null) {
            System.out.println("== no activity started for a result");
        } else {
            System.out.println("== started for a result (request " + asked.requestCode + "): "
                    + asked.intent.getComponent().getClassName());
            // The box is picked only when an address was given and the activity asked for is the
            // finder.
            if (box != null && FindDeviceActivity.class.getName().equals(asked.intent.getComponent().getClassName())) {
                pickBox(main, asked);
            }
        }
        // Waits for a connection when nothing was asked for, since the app may reconnect to a
        // saved box, or when a box was picked.
        if (asked == null || box != null) {
            connected(main);
        }
        if (Boolean.getBoolean("restart")) {
            System.out.println("== closing the app and starting it again");
            main.finish();
            // Lets the finished activity wind down before a new one is started.
            pump(500);
            main = startMain();
            connected(main);
        }
    }

    private MainActivity startMain() throws Exception {
        // MainActivity binds WebServer; Robolectric hands it this one's binder.
        ServiceController<WebServer> web = Robolectric.buildService(WebServer.class).create();
        // Registered so a later stop request for WebServer destroys this controller.
        services.put(WebServer.class.getName(), web);
        // Without this binding, Robolectric would give MainActivity no binder for WebServer.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WebServer.class),
                web.get().onBind(null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains the activities started during setup so the next pump() does not print them. The
        // request for a result is read separately in start().
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the finder it asks for a result is printed below
        }
        pump(1000);
        System.out.println("== MainActivity, the main screen:");
        print(main.findViewById(R.id.ll_devicelist).getRootView(), "  ");
        return main;
    }

    private void pickBox(MainActivity main, ShadowActivity.IntentForResult asked) throws Exception {
        ActivityController<FindDeviceActivity> controller =
                Robolectric.buildActivity(FindDeviceActivity.class, asked.intent).setup();
        Activity finder = controller.get();
        ListView list = ((ListActivity) finder).getListView();
        // Up to 200 rounds of 50 ms, about 10 s, until the finder lists a box or finishes.
        for (int i = 0; i < 200 && !finder.isFinishing() && list.getCount() == 0; i++) {
            pump(50);
        }
        System.out.println("== FindDeviceActivity lists " + list.getCount() + " box(es):");
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + text(list.getAdapter().getView(i, null, list)).trim());
        }
        if (!finder.isFinishing() && list.getCount() > 0) {
            System.out.println("== choosing the first box");
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            pump(500);
        }
        Intent result = shadowOf(finder).getResultIntent();
        System.out.println("== FindDeviceActivity result " + shadowOf(finder).getResultCode()
                + (result == null ? "" : " " + result.getExtras()));
        // The finder is torn down before its result code and intent are passed to MainActivity's
        // onActivityResult.
        controller.pause().stop().destroy();
        shadowOf(main).receiveResult(asked.intent, shadowOf(finder).getResultCode(), result);
    }

    private void connected(MainActivity main) throws Exception {
        TextView device = (TextView) main.findViewById(R.id.tv_curdevice);
        String password = System.getProperty("password");
        // Up to 300 rounds of 50 ms, about 15 s, unless MainActivity finishes first.
        for (int i = 0; i < 300 && !main.isFinishing(); i++) {
            pump(50);
            if (main.passwordDialog.passwordDialog.isShowing() && password != null) {
                System.out.println("== the box asks for a password: typing '" + password + "'");
                ((EditText) main.passwordDialog.passwordDialog.findViewById(R.id.txt_password)).setText(password);
                main.passwordDialog.passwordDialog.findViewById(R.id.btn_connect).performClick();
                // Cleared so the password is typed only once, even if the dialog shows again.
                password = null;
            }
            // Connected means the app has both a socket and the box's features message.
            if (main.app.getSocket() != null && main.app.getMessage() != null) {
                break;
            }
        }
        // Gives the app another 2 s to update the screen before it is printed.
        pump(2000);
        System.out.println("== MainActivity after connecting: current device '" + device.getText()
                + "', app socket " + main.app.getSocket() + ", box features " + main.app.getMessage()
                + (main.passwordDialog.passwordDialog.isShowing() ? ", password dialog shown" : ""));
        print(main.findViewById(R.id.ll_devicelist).getRootView(), "  ");
        long wait = Long.getLong("wait", 0);
        if (wait > 0) {
            System.out.println("== running " + wait + " s");
            pump(wait * 1000);
        }
    }

    /** Runs the main looper for ms (its clock kept with real time), runs the services the app starts and prints the activities it starts. */
    private void pump(long ms) throws Exception {
        ShadowApplication shadowApp = shadowOf(app);
        long end = System.currentTimeMillis() + ms;
        // Runs at least once, even for ms = 0. Each round advances the looper 20 ms and sleeps 20
        // ms, so the looper clock follows real time.
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                startService(intent);
            }
            while ((intent = shadowApp.getNextStoppedService()) != null) {
                // A stop for a service never started here has no controller and is ignored.
                ServiceController<? extends Service> controller = services.remove(serviceName(intent));
                if (controller != null) controller.destroy();
            }
            while ((intent = shadowApp.getNextStartedActivity()) != null) {
                if (intent.getComponent() != null) {
                    // Intents without a component, such as implicit ones, are drained but not
                    // printed.
                    System.out.println("== the app starts " + intent.getComponent().getShortClassName()
                            + (intent.getExtras() == null ? "" : " " + intent.getExtras()));
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String name = serviceName(intent);
        try {
            ServiceController<? extends Service> controller = services.get(name);
            // The first start creates the service; later starts reuse it and only deliver another
            // onStartCommand.
            if (controller == null) {
                controller = Robolectric.buildService((Class<Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        } catch (Exception | Error e) {
            System.out.println("== service " + name + " failed: " + e);
        }
    }

    private String serviceName(Intent intent) {
        // An explicit component wins. Otherwise the intent is resolved through the package
        // manager, and as a last resort its action is used, which prints as "null" when there is
        // none.
        if (intent.getComponent() != null) return intent.getComponent().getClassName();
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        return info == null ? String.valueOf(intent.getAction()) : info.serviceInfo.name;
    }

    /** Prints the visible views with an id: the clickable ones (tiles, tabs) and texts, with the text inside. */
    private static void print(View view, String indent) {
        // A hidden view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ListView && view.getId() != View.NO_ID) {
            ListView list = (ListView) view;
            System.out.println(indent + "list " + view.getResources().getResourceEntryName(view.getId())
                    + ": " + list.getCount() + " entries");
            // Lists at most the first 10 rows.
            for (int i = 0; i < list.getCount() && i < 10; i++) {
                System.out.println(indent + "  " + text(list.getAdapter().getView(i, null, list)).trim());
            }
            return;
        }
        // A view with an id that is clickable, or that shows text, is printed as one line with all
        // of its text, and its children are not visited.
        if (view.getId() != View.NO_ID && (view.isClickable() || view instanceof TextView)) {
            String text = text(view).trim();
            if (view.isClickable() || text.length() > 0) {
                System.out.println(indent + view.getResources().getResourceEntryName(view.getId()) + ": " + text
                        + (view.isSelected() ? "  [selected]" : ""));
                return;
            }
        }
        // A container without an id is not printed, but its children are searched.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }

    /**
     * A TextView gives its own text. A container joins its children's text with spaces, depth
     * first. Any other view gives an empty string.
     */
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
