package com.zalletia.belnenex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ListActivity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnenex.util.ClickGuard;
import com.jcast.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/** Throw-away: H3's jobs against the TV box stand-in at -Dbox (10.77.4.2). */
@RunWith(RobolectricTestRunner.class)
public class TryMediaTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private Intent lastStarted;

    private void say(String s) {
        System.out.println("## " + new java.text.SimpleDateFormat("HH:mm:ss.SSS").format(new java.util.Date()) + " " + s);
    }

    @Test
    public void run() throws Exception {
        String part = System.getProperty("part", "audio");
        File ext = Environment.getExternalStorageDirectory();
        File music = new File(ext, "Music"), movies = new File(ext, "Movies"), pics = new File(ext, "Pictures");
        music.mkdirs(); movies.mkdirs(); pics.mkdirs();
        for (String n : new String[]{"one.mp3", "two.mp3", "three.mp3"}) write(new File(music, n), 20000);
        for (String n : new String[]{"clip1.mp4", "clip2.mp4"}) write(new File(movies, n), 50000);
        Color[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            BufferedImage img = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics(); g.setColor(colors[i]); g.fillRect(0, 0, 320, 200); g.dispose();
            ImageIO.write(img, "jpg", new File(pics, "pic" + (i + 1) + ".jpg"));
        }
        write(new File(pics, "readme.txt"), 100);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("discovery_address", System.getProperty("box", "10.77.4.2"))
                .putBoolean("device_feature_pro", part.equals("pro")).commit();
        MainActivity main = connect();
        switch (part) {
            case "audio": audio(main, music); break;
            case "pro": pro(main, music); break;
            case "video": video(main, movies); break;
            case "image": image(main, pics); break;
            case "profile": profile(pics); break;
        }
        pump(1500);
    }

    private static void write(File f, int n) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(new byte[n]); }
    }

    private Intent open(MainActivity main, File f) throws Exception {
        int i = main.displayedFiles.indexOf(f.getParentFile());
        if (i >= 0) { click(); main.openItemAt(i); pump(300); }
        i = main.displayedFiles.indexOf(f);
        say("tap " + f.getName() + " at " + i + " in " + main.displayedFiles);
        lastStarted = null;
        click();
        main.openItemAt(i);
        pump(500);
        return lastStarted;
    }

    private void click() {
        ClickGuard.isFastClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void audio(MainActivity main, File music) throws Exception {
        Intent intent = open(main, new File(music, "two.mp3"));
        RemotePlayer p = Robolectric.buildActivity(RemotePlayer.class, intent).setup().get();
        pump(2500);
        SeekBar vol = p.findViewById(R.id.volumn_progress), prog = p.findViewById(R.id.mediacontroller_progress);
        say("RemotePlayer: " + text(p, R.id.musictitle) + " " + text(p, R.id.time_current) + "/" + text(p, R.id.time)
                + " progress " + prog.getProgress() + "/" + prog.getMax() + " volume " + vol.getProgress() + "/" + vol.getMax());
        p.findViewById(R.id.pause).performClick(); pump(1500);
        say("after pause: " + text(p, R.id.time_current));
        p.findViewById(R.id.play).performClick(); p.findViewById(R.id.ffwd).performClick(); pump(1200);
        say("after play+ffwd: " + text(p, R.id.time_current));
        prog.setProgress(5000); shadowOf(prog).getOnSeekBarChangeListener().onStopTrackingTouch(prog); pump(1200);
        say("after seek to 5000: " + text(p, R.id.time_current));
        vol.setProgress(11); shadowOf(vol).getOnSeekBarChangeListener().onStopTrackingTouch(vol); pump(1200);
        say("after volume 11: " + vol.getProgress());
        p.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)); pump(1200);
        say("after volume key down: " + vol.getProgress());
        p.findViewById(R.id.next).performClick(); pump(1000);
        say("after next: " + text(p, R.id.musictitle));
        for (int m = 0; m < 3; m++) {
            say("loop mode " + p.playMode + ": waiting for the end of " + text(p, R.id.musictitle));
            String before = text(p, R.id.musictitle);
            pump(9500);
            say("  after the end: now " + text(p, R.id.musictitle) + " (was " + before + ") at " + text(p, R.id.time_current));
            p.findViewById(R.id.music_loop).performClick(); // 1 -> 2 -> 0
        }
        p.findViewById(R.id.back).performClick(); pump(800);
        say("closed: " + p.isFinishing());
    }

    private void pro(MainActivity main, File music) throws Exception {
        Intent intent = open(main, new File(music, "two.mp3"));
        say("started " + intent.getComponent().getShortClassName());
        RemotePlayerBackward p = Robolectric.buildActivity(RemotePlayerBackward.class, intent).setup().get();
        pump(3000);
        SeekBar vol = p.findViewById(R.id.volumn_progress), prog = p.findViewById(R.id.mediacontroller_progress);
        say("RemotePlayerBackward (version " + (p.running ? ">22" : "<=22") + "): " + text(p, R.id.musictitle) + " " + text(p, R.id.time_current) + "/" + text(p, R.id.time)
                + " progress " + prog.getProgress() + "/" + prog.getMax() + " volume " + vol.getProgress() + "/" + vol.getMax());
        p.findViewById(R.id.pause).performClick(); pump(1500);
        say("after pause: " + text(p, R.id.time_current));
        p.findViewById(R.id.play).performClick(); pump(200);
        shadowOf(prog).getOnSeekBarChangeListener().onStartTrackingTouch(prog);
        prog.setProgress(5000); shadowOf(prog).getOnSeekBarChangeListener().onStopTrackingTouch(prog); pump(2000);
        say("after seek to 5000: " + text(p, R.id.time_current));
        vol.setProgress(12); shadowOf(vol).getOnSeekBarChangeListener().onStopTrackingTouch(vol); pump(1200);
        say("after volume 12: " + vol.getProgress() + "/" + vol.getMax());
        p.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)); pump(1200);
        say("after volume key up: " + vol.getProgress());
        p.findViewById(R.id.next).performClick(); pump(1500);
        say("after next: " + text(p, R.id.musictitle));
        for (int m = 0; m < 3; m++) {
            String before = text(p, R.id.musictitle);
            say("loop mode " + p.playMode + ": waiting for the end of " + before);
            pump(9500);
            say("  after the end: now " + text(p, R.id.musictitle) + " (was " + before + ") at " + text(p, R.id.time_current));
            p.findViewById(R.id.music_loop).performClick();
        }
        p.playMode = 2;
        p.findViewById(R.id.prev).performClick(); pump(1000);
        say("random previous: " + text(p, R.id.musictitle));
        p.findViewById(R.id.back).performClick(); pump(800);
        say("closed: " + p.isFinishing());
    }

    private void video(MainActivity main, File movies) throws Exception {
        click(); main.findViewById(R.id.layout_video).performClick(); pump(1500);
        say("video tab: " + main.displayedFiles);
        click(); main.openItemAt(main.displayedFiles.indexOf(new File(movies, "clip1.mp4"))); pump(500);
        Intent intent = lastStarted;
        VideoPlayerActivity v = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        pump(3000);
        SeekBar bar = v.findViewById(R.id.sb_duration);
        say("Video: " + text(v, R.id.videotitle) + " " + text(v, R.id.tv_current) + "/" + text(v, R.id.tv_max) + " bar " + bar.getProgress() + "/" + bar.getMax());
        v.findViewById(R.id.ibutn_pause).performClick(); pump(1500);
        say("after pause: " + text(v, R.id.tv_current));
        v.findViewById(R.id.ibutn_play).performClick();
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        bar.setProgress(6000); shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar); pump(2000);
        say("after seek 6000: " + text(v, R.id.tv_current));
        v.findViewById(R.id.ibutn_volup).performClick(); pump(500);
        v.findViewById(R.id.ibutn_nextitem).performClick(); pump(2000);
        say("after next: " + text(v, R.id.videotitle) + " " + text(v, R.id.tv_current) + "/" + text(v, R.id.tv_max));
        v.findViewById(R.id.playinbackground).performClick(); pump(1500);
        say("in background: " + v.isFinishing());
    }

    private void image(MainActivity main, File pics) throws Exception {
        Intent intent = open(main, new File(pics, "pic2.jpg"));
        ImageControl c = Robolectric.buildActivity(ImageControl.class, intent).setup().get();
        pump(2500);
        say("ImageControl: " + c.titleView.getText() + " box says " + c.currentPosition);
        MyGallery g = c.gallery;
        g.currentImage = (MyImageView) g.getSelectedView();
        GalleryHandler gh = new GalleryHandler(g);
        g.currentImage.zoomTo(2.5f, 100, 100);
        gh.handleMessage(Message.obtain(gh, 0, 2.5f)); pump(300);
        g.currentImage.translateImage(-40, -20);
        gh.handleMessage(Message.obtain(gh, 1)); pump(300);
        click(); c.findViewById(R.id.l_left).performClick(); pump(500);
        click(); c.findViewById(R.id.l_play).performClick();
        say("slideshow started");
        for (int i = 0; i < 12; i++) { pump(1000); say("  slideshow: " + c.titleView.getText() + " playing=" + c.playing + " box says " + c.currentPosition); }
        click(); c.findViewById(R.id.l_stop).performClick(); pump(5500);
        say("stopped: playing=" + c.playing);
        gh.handleMessage(Message.obtain(gh, 3)); pump(300);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); pump(500);
        click(); c.findViewById(R.id.ll_close).performClick(); pump(800);
        say("closed " + c.isFinishing());
    }

    private void profile(File pics) throws Exception {
        ProFileActivity f = Robolectric.buildActivity(ProFileActivity.class).setup().get();
        pump(4000);
        say("ProFile: " + f.currentItems + " apps " + f.toolsAdapter.getCount());
        f.findViewById(R.id.tv_file_tools).performClick(); pump(500);
        for (int i = 0; i < f.toolsAdapter.getCount(); i++) say("  app " + ((com.zalletia.belnenex.tvremote.AppsInfoManager.AppInfo) f.toolsAdapter.getItem(i)).label);
        f.toolsGrid.performItemClick(null, 1, 1); pump(800);
        f = Robolectric.buildActivity(ProFileActivity.class).setup().get(); pump(1500);
        f.fileList.performItemClick(null, f.currentItems.indexOf(pics), 0); pump(300);
        say("in Pictures: " + f.currentItems);
        f.fileList.performItemClick(null, f.currentItems.indexOf(new File(pics, "pic3.jpg")), 0); pump(1500);
        f = Robolectric.buildActivity(ProFileActivity.class).setup().get(); pump(1500);
        f.fileList.performItemClick(null, f.currentItems.indexOf(pics), 0); pump(300);
        f.fileList.performItemClick(null, f.currentItems.indexOf(new File(pics, "readme.txt")), 0); pump(1500);
        f = Robolectric.buildActivity(ProFileActivity.class).setup().get(); pump(1500);
        f.fileList.performItemClick(null, f.currentItems.indexOf(pics), 0); pump(300);
        f.fileList.getOnItemLongClickListener().onItemLongClick(f.fileList, null, f.currentItems.indexOf(new File(pics, "pic1.jpg")), 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); pump(1500);
        say("save started " + (lastStarted == null ? null : lastStarted.getComponent().getShortClassName() + " " + lastStarted.getExtras()));
    }

    // ------------------------------------------------------------- as AppStart

    private MainActivity connect() throws Exception {
        ((ContextApp) app).setPort(8804);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ServiceController<WebServer> web = Robolectric.buildService(WebServer.class).create();
        services.put(WebServer.class.getName(), web);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WebServer.class), web.get().onBind(null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        pump(1000);
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        Activity finder = Robolectric.buildActivity(FindDeviceActivity.class, asked.intent).setup().get();
        ListView list = ((ListActivity) finder).getListView();
        for (int i = 0; i < 200 && !finder.isFinishing() && list.getCount() == 0; i++) pump(50);
        if (!finder.isFinishing() && list.getCount() > 0) {
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            pump(500);
        }
        shadowOf(main).receiveResult(asked.intent, shadowOf(finder).getResultCode(), shadowOf(finder).getResultIntent());
        for (int i = 0; i < 300 && !(main.app.getSocket() != null && main.app.getMessage() != null); i++) pump(50);
        pump(2000);
        say("connected: " + main.app.getSocket() + " " + main.app.getMessage() + " list " + main.displayedFiles);
        return main;
    }

    private void pump(long ms) throws Exception {
        ShadowApplication shadowApp = shadowOf(app);
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) startService(intent);
            while ((intent = shadowApp.getNextStoppedService()) != null) {
                ServiceController<? extends Service> controller = services.remove(serviceName(intent));
                if (controller != null) controller.destroy();
            }
            while ((intent = shadowApp.getNextStartedActivity()) != null) {
                if (intent.getComponent() != null) { lastStarted = intent; say("the app starts " + intent.getComponent().getShortClassName()); }
            }
            Thread.sleep(2);
        } while (System.currentTimeMillis() < end);
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String name = serviceName(intent);
        try {
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService((Class<Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        } catch (Exception | Error e) {
            say("service " + name + " failed: " + e);
        }
    }

    private String serviceName(Intent intent) {
        if (intent.getComponent() != null) return intent.getComponent().getClassName();
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        return info == null ? String.valueOf(intent.getAction()) : info.serviceInfo.name;
    }
}
