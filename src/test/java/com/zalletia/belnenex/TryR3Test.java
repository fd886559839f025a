package com.zalletia.belnenex;

import android.widget.SeekBar;
import android.widget.TextView;
import com.jcast.client.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.net.Socket;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TryR3Test {
    static String txt(android.app.Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    Socket connect(ContextApp app, File f) throws Exception {
        Socket s = new Socket("10.77.13.2", 2012);
        s.getOutputStream().write("auth\r\n/sdcard 8813 onelong\r\n\r\n".getBytes());
        app.setSocket(s, "10.77.13.2", 2012);
        app.setRootDir(f);
        s.getOutputStream().write(("Openfile\r\nOpen " + FileNameEncoder.encode(f.getAbsolutePath()) + " " + MimeTypes.getMimeType(f.getAbsolutePath()) + "\r\n\r\n").getBytes());
        return s;
    }

    static void run(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) { MediaBox.step(); Thread.sleep(80); }
    }

    @Test
    public void pro() throws Exception {
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        Socket s = connect(app, new File("/tmp/r3try/music/b.mp3"));
        RemotePlayerBackward p = Robolectric.buildActivity(RemotePlayerBackward.class).setup().get();
        for (int i = 0; i < 12; i++) {
            run(2000);
            SeekBar v = p.findViewById(R.id.volumn_progress), pr = p.findViewById(R.id.mediacontroller_progress);
            System.err.println("TRY pro running=" + p.running + " idx " + p.currentIndex + " " + txt(p, R.id.musictitle) + " " + txt(p, R.id.time_current) + "/" + txt(p, R.id.time)
                    + " prog " + pr.getProgress() + "/" + pr.getMax() + " vol " + v.getProgress() + "/" + v.getMax());
        }
        p.findViewById(R.id.back).performClick();
        run(300);
        s.close();
    }

    @Test
    public void video() throws Exception {
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        File dir = new File("/tmp/r3try/music");
        MainActivity.selectedFiles.clear();
        MainActivity.selectedFiles.addAll(Arrays.asList(new File(dir, "v1.mp4"), new File(dir, "v2.mp4")));
        Socket s = connect(app, new File(dir, "v1.mp4"));
        VideoPlayerActivity p = Robolectric.buildActivity(VideoPlayerActivity.class).setup().get();
        for (int i = 0; i < 5; i++) {
            run(1000);
            SeekBar sb = p.findViewById(R.id.sb_duration);
            System.err.println("TRY video " + txt(p, R.id.videotitle) + " " + txt(p, R.id.tv_current) + "/" + txt(p, R.id.tv_max) + " prog " + sb.getProgress() + "/" + sb.getMax()
                    + " play " + p.playButton.getVisibility() + " pause " + p.pauseButton.getVisibility());
            if (i == 1) {
                SeekBar.OnSeekBarChangeListener l = org.robolectric.Shadows.shadowOf(sb).getOnSeekBarChangeListener();
                l.onStartTrackingTouch(sb); sb.setProgress(500); l.onStopTrackingTouch(sb);
            }
        }
        p.findViewById(R.id.playinbackground).performClick();
        run(300);
        s.close();
    }
}
