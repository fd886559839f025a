package com.zalletia.belnenex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.jcast.client.R;
import com.zalletia.belnenex.server.FileWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;

/** Throw-away: the files and Wi-Fi jobs against the TV box stand-in (-Dbox=10.77.3.2). */
@RunWith(RobolectricTestRunner.class)
public class TryFilesWifiTest {
    static void idle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); } while (System.currentTimeMillis() < end);
    }
    static void click() { ShadowSystemClock.advanceBy(Duration.ofSeconds(1)); }
    static void p(String s) { System.out.println("TRY " + s); }

    @Test
    public void tryIt() throws Exception {
        String box = System.getProperty("box");
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        File root = Environment.getExternalStorageDirectory();
        for (String f : new String[]{"Music/song one.mp3", "Docs/readme.txt", "Movies/clip.mp4", "Download/app.apk"}) {
            new File(root, f).getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(root, f))) { out.write(new byte[f.endsWith("mp4") ? 3_000_000 : 2000]); }
        }
        new File(root, "DCIM/Camera").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(root, "DCIM/Camera/a.png"))) {
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FileWebServer web = new FileWebServer(app);
        web.setRootDir(new File("/"));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("LabNet");
        shadowOf(info).setBSSID("1a:00:00:00:00:01");
        shadowOf(info).setNetworkId(5);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setInetAddress(InetAddress.getByName("10.77.3.1"));
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setConnectionInfo(info);
        p("file server " + web.getUrl());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("discovery_address", box)
                .putInt("device_network_id", 5).putBoolean("device_config", true).putString("device_ip", box)
                .putInt("device_port", 2012).putString("device_name", "Box3").commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(3000);
        p("connected: device '" + ((TextView) main.findViewById(R.id.tv_curdevice)).getText() + "' socket " + app.getSocket());
        main.initMediaScanner();
        idle(1500);
        p("directory tab: " + main.fileListAdapter.getFiles());
        int[] tabs = {R.id.layout_image, R.id.layout_audio, R.id.layout_video, R.id.layout_document};
        for (int t : tabs) {
            click();
            main.findViewById(t).performClick();
            idle(300);
            p(main.getResources().getResourceEntryName(t) + ": " + (main.gridView.getVisibility() == 0
                    ? "grid " + main.gridAdapter.getItems() : "list " + main.fileListAdapter.getFiles()));
        }
        click();
        main.findViewById(R.id.layout_directory).performClick();
        idle(300);
        click();
        main.openItemAt(main.displayedFiles.indexOf(new File(root, "Docs")));
        idle(300);
        p("in Docs: " + main.fileListAdapter.getFiles());
        main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        idle(300);
        p("back up: " + main.fileListAdapter.getFiles());
        // open an audio file and a document on the box
        click();
        main.findViewById(R.id.layout_audio).performClick();
        idle(300);
        click();
        main.openItemAt(0);
        idle(1500);
        p("after audio tap, started " + shadowOf(main).getNextStartedActivity());
        click();
        main.findViewById(R.id.layout_document).performClick();
        idle(300);
        click();
        main.openItemAt(0);
        idle(1500);
        p("after document tap, started " + shadowOf(main).getNextStartedActivity());
        // image album: tap starts CacheServer
        click();
        main.findViewById(R.id.layout_image).performClick();
        idle(300);
        main.onItemClick(main.gridView, null, 0, 0);
        idle(300);
        Intent cache;
        while ((cache = shadowOf(main).getNextStartedService()) != null && cache.getAction() == null) { }
        p("album tap: folder " + main.gridAdapter.getItems() + " cache service " + cache);
        cache = cache == null ? null : cache;
        if (cache != null) {
            Robolectric.buildIntentService(CacheServer.class, cache).create().get().onHandleIntent(cache);
            p("720p copies: " + Arrays.toString(new File(root, ".esharecache/720p").list()));
        }
        // save a file to the box
        click();
        main.findViewById(R.id.layout_video).performClick();
        idle(300);
        main.onItemLongClick(main.fileListView, null, 0, 0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(300);
        Intent copyIntent = shadowOf(main).getNextStartedActivity();
        p("save started " + copyIntent);
        CopyFileActivity copy = Robolectric.buildActivity(CopyFileActivity.class, copyIntent).setup().get();
        String last = "";
        for (int i = 0; i < 600 && !copy.isFinishing(); i++) {
            idle(50);
            String now = copy.fileNameView.getText() + " " + copy.progressTextView.getText();
            if (!now.equals(last)) p("copy screen: " + (last = now));
        }
        idle(300);
        p("copy ended, toast: " + ShadowToast.getTextOfLatestToast());
        // file share screen
        click();
        main.findViewById(R.id.ll_file_share).performClick();
        Intent up = shadowOf(main).getNextStartedActivity();
        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, up).setup().get();
        p("file share shows: " + ((TextView) upload.findViewById(R.id.textip)).getText());
        // Wi-Fi screen
        shadowOf(wm).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Box3", "b3:00:00:00:00:03", "[ESS]", -35, 2412),
                ShadowScanResult.newInstance("HomeNet", "40:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -60, 2412),
                ShadowScanResult.newInstance("LabNet", "1a:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -50, 2412),
                ShadowScanResult.newInstance("Cafe", "ca:00:00:00:00:01", "[ESS]", -70, 2412)));
        for (String pick : new String[]{"Cafe", "HomeNet", "openap"}) {
            AutoConnectWifiActivity w = Robolectric.buildActivity(AutoConnectWifiActivity.class).setup().get();
            ListView list = w.findViewById(R.id.accesspointslist);
            StringBuilder rows = new StringBuilder();
            for (int i = 0; i < list.getCount(); i++) rows.append(w.networkList.get(i).get("Name")).append(' ').append(w.networkList.get(i).get("Signal")).append("; ");
            p("wifi list: " + rows + " status: " + ((TextView) w.findViewById(R.id.status)).getText());
            if (pick.equals("openap")) {
                w.findViewById(R.id.open_ap).performClick();
            } else {
                int at = 0;
                while (!pick.equals(w.networkList.get(at).get("Name"))) at++;
                list.getAdapter().getView(at, null, list).performClick();
                idle(100);
                if (pick.equals("HomeNet")) {
                    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                    ((android.widget.EditText) shadowOf(d).getView()).setText("homepass1");
                    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                }
            }
            for (int i = 0; i < 600 && !w.isFinishing(); i++) idle(50);
            Intent r = shadowOf(w).getResultIntent();
            p("wifi " + pick + ": result " + shadowOf(w).getResultCode() + " " + (r == null ? "" : r.getExtras())
                    + " phone networks " + wm.getConfiguredNetworks().size());
        }
        web.stop();
    }
}
