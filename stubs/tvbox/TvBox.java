// TvBox: a stand-in for the TV box, the device that the app drives over the network, so that the app's jobs can
// be run here without one. It is a plain single-file Java 17 program (JDK only) and prints every message it gets.
// Run it in a network namespace of its own (the app binds the same ports; see the README):
//   java stubs/tvbox/TvBox.java --name NAME --port 2012 --speaker-port 25123 --features sn=0x0
//        [--password PW] [--duration SECONDS] [--dir DIR]
// It listens on:
//   UDP 48689   discovery ("FindECloudBox" -> "ECloudBox:<name>:<port>:<speakerPort>:<features>"), "getScreenCap"
//               (-> a JPEG of its screen in chunks with the 44-byte header), and the phone's camera/mirror stream
//               (frames put together, the last one kept in <dir>/last-frame.jpg)
//   TCP <port>  the command socket: "<Header>\r\n<body>\r\n\r\n"; it answers only queries, one reply in one write
//   UDP <speakerPort>  the phone's voice (raw PCM), counted and printed as a rate
//   UDP 12305   the message socket (20-byte big-endian header: code, 0, 0, payload length, 0; then the payload)
// Standard input: "keyboard open" / "keyboard close" send codes 1536 / 1537 to the phone (UDP 12305).
// It fetches the files the phone names from http://<phone>:<port from "auth"><path>, plays media for --duration
// seconds (default 30), and copies files into --dir (default <tmp>/tvbox).

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.List;
import java.util.regex.*;
import javax.imageio.ImageIO;

public class TvBox {
    static String name = "TvBox", features = "sn=0x0", password;
    static int port = 2012, speakerPort = 25123;
    static long durationMs = 30000;
    static File dir = new File(System.getProperty("java.io.tmpdir"), "tvbox");
    static final int W = 1280, H = 720, DISCOVERY_PORT = 48689, MSG_PORT = 12305, MAX_VOLUME = 15;

    // What the box is doing; guarded by the class lock (synchronized static methods and blocks on TvBox.class).
    static String mediaPath;                       // the current media (decoded path), null if none was opened
    static String mediaState = "idle";             // idle, playing, paused, ended, stopped, error
    static long mediaPos, mediaSince;              // position (ms) at mediaSince (ms clock) while playing
    static boolean endReported;
    static int volume = 7;
    static String imagePath, appShown, desktop;    // the image shown, the app started, the desktop picture
    static BufferedImage image;
    static int rotation;
    static float zoom = 1, shiftX, shiftY;         // the image's scale and shift (fractions of the screen)
    static final List<List<Point>> strokes = new ArrayList<>();
    static boolean pen, eraser;                    // pen mode draws strokes; the eraser wipes them
    static Point cursor;                           // the mouse / touch point, in screen pixels
    static String typed = "";                      // the text typed into its focused field
    static final List<App> apps = new ArrayList<>();
    static String copyName = "", copyStatus = "E";
    static int copyPercent;
    static volatile InetAddress phone;             // the last TCP client
    static volatile int httpPort = 8888;           // the phone's file-server port, from "auth"
    static long voiceBytes, voicePackets;
    static long screenFrames;

    record App(String label, String pkg, String activity, int type, Color color) {}

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        for (int i = 0; i < args.length; i += 2) {
            String v = i + 1 < args.length ? args[i + 1] : "";
            switch (args[i]) {
                case "--name" -> name = v;
                case "--port" -> port = Integer.parseInt(v);
                case "--speaker-port" -> speakerPort = Integer.parseInt(v);
                case "--features" -> features = v;
                case "--password" -> password = v;
                case "--duration" -> durationMs = Long.parseLong(v) * 1000;
                case "--dir" -> dir = new File(v);
                default -> { System.err.println("unknown option " + args[i]); System.exit(2); }
            }
        }
        dir.mkdirs();
        apps.add(new App("Settings", "com.tvbox.settings", "com.tvbox.settings.SettingsActivity", 1, new Color(90, 90, 90)));
        apps.add(new App("Media Center", "com.tvbox.media", "com.tvbox.media.MainActivity", 1, new Color(200, 80, 40)));
        apps.add(new App("Browser", "org.example.browser", "org.example.browser.BrowserActivity", 0, new Color(40, 120, 200)));
        apps.add(new App("Weather", "org.example.weather", "org.example.weather.WeatherActivity", 0, new Color(60, 160, 60)));

        ServerSocket server = new ServerSocket(port);
        DatagramSocket udp = new DatagramSocket(DISCOVERY_PORT);
        DatagramSocket voice = new DatagramSocket(speakerPort);
        DatagramSocket msg = new DatagramSocket(MSG_PORT);
        log("box \"" + name + "\" up: tcp " + port + ", udp " + DISCOVERY_PORT + ", speaker udp " + speakerPort
                + ", messages udp " + MSG_PORT + ", features " + features + ", password "
                + (password == null ? "none" : "set") + ", media " + durationMs / 1000 + " s, dir " + dir);
        thread(() -> { while (true) { Socket s = server.accept(); thread(() -> serve(s)); } });
        thread(() -> udpLoop(udp));
        thread(() -> voiceLoop(voice));
        thread(() -> messageLoop(msg));
        thread(TvBox::ticker);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.equals("keyboard open")) sendMessage(msg, 1536);
            else if (line.equals("keyboard close")) sendMessage(msg, 1537);
            else if (!line.isEmpty()) log("stdin: unknown \"" + line + "\" (try: keyboard open | keyboard close)");
        }
        Thread.currentThread().join();   // stdin closed (e.g. started with &): keep serving
    }

    interface Job { void run() throws Exception; }

    static void thread(Job job) {
        Thread t = new Thread(() -> {
            try { job.run(); } catch (Exception e) { log("error: " + e); }
        });
        t.setDaemon(true);
        t.start();
    }

    static void log(String s) {
        synchronized (System.out) {
            System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + s);
            System.out.flush();
        }
    }

    static String show(String s) {
        return s.replace("\r", "\\r").replace("\n", "\\n");
    }

    // ---------------------------------------------------------------- TCP command socket

    static class Conn {
        final Socket socket;
        final String peer;
        final StringBuilder buf = new StringBuilder();   // ISO-8859-1: one char per byte
        final StringBuilder images = new StringBuilder(); // OpenImages slices so far
        Conn(Socket s) { socket = s; peer = s.getInetAddress().getHostAddress(); }
    }

    static void serve(Socket s) throws IOException {
        Conn c = new Conn(s);
        phone = s.getInetAddress();
        log("tcp: connected from " + c.peer + ":" + s.getPort());
        s.setTcpNoDelay(true);
        byte[] b = new byte[65536];
        try (s) {
            InputStream in = s.getInputStream();
            for (int n; (n = in.read(b)) > 0; ) {
                c.buf.append(new String(b, 0, n, StandardCharsets.ISO_8859_1));
                while (next(c)) { }
            }
        } catch (IOException e) {
            log("tcp: " + c.peer + " " + e.getMessage());
        }
        log("tcp: " + c.peer + " closed" + (c.buf.length() > 0 ? ", unfinished: " + show(c.buf.toString()) : ""));
    }

    static final Pattern CONTROL_WIFI = Pattern.compile("^ControlWifi(\r\n[^\r\n]*){5}\r\n\r\n");
    static final Pattern OPEN_IMAGES = Pattern.compile("^OpenImages\r\n(\\d+)\r\n(\\d+)\r\n");

    /** Takes one command off the connection's buffer and handles it; false when none is complete yet. */
    static boolean next(Conn c) throws IOException {
        while (c.buf.length() > 0 && (c.buf.charAt(0) == '\r' || c.buf.charAt(0) == '\n')) c.buf.deleteCharAt(0);
        Matcher m = OPEN_IMAGES.matcher(c.buf);
        if (m.find()) {
            // OpenImages carries 1024-character slices of a request that has CRLFs of its own: every slice but the
            // last is followed by a blank line; the last slice runs to the request's own blank line.
            int i = Integer.parseInt(m.group(1)), count = Integer.parseInt(m.group(2)), start = m.end(), end;
            if (i < count - 1) {
                if (c.buf.length() < start + 1024 + 4) return false;
                end = start + 1024;
                c.images.append(c.buf, start, end);
                c.buf.delete(0, end + 4);
            } else {
                if (c.images.toString().endsWith("\r\n\r\n")) end = start;   // the request ended in an earlier slice
                else {
                    String tail = c.images.substring(Math.max(0, c.images.length() - 3));
                    int at = (tail + c.buf.substring(start)).indexOf("\r\n\r\n");
                    if (at < 0) return false;
                    end = start + at + 4 - tail.length();
                }
                c.images.append(c.buf, start, end);
                c.buf.delete(0, end);
            }
            log("< OpenImages slice " + i + " of " + count);
            if (i == count - 1) { openImages(c, c.images.toString()); c.images.setLength(0); }
            return true;
        }
        int at = c.buf.indexOf("\r\n\r\n");
        Matcher wifi = CONTROL_WIFI.matcher(c.buf);
        if (wifi.find()) at = wifi.end() - 4;   // an empty password puts a blank line inside ControlWifi
        else if (c.buf.indexOf("ControlWifi\r\n") == 0 && c.buf.toString().split("\r\n", -1).length < 8) return false;
        if (at < 0) return false;
        String text = new String(c.buf.substring(0, at).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        c.buf.delete(0, at + 4);
        int nl = text.indexOf("\r\n");
        try {
            handle(c, (nl < 0 ? text : text.substring(0, nl)).trim(), nl < 0 ? "" : text.substring(nl + 2));
        } catch (RuntimeException e) {
            log("  could not act on it: " + e);
        }
        return true;
    }

    static void reply(Conn c, String text) throws IOException {
        reply(c, text.getBytes(StandardCharsets.UTF_8));
        log("  > " + show(text));
    }

    static void reply(Conn c, byte[] bytes) throws IOException {
        OutputStream out = c.socket.getOutputStream();
        synchronized (c) { out.write(bytes); out.flush(); }
    }

    static void handle(Conn c, String head, String body) throws IOException {
        String arg = body.trim();
        String[] w = arg.split(" ", -1);
        if (!(head.equals("MediaControl") && arg.startsWith("get"))
                && !(head.equals("ImageControl") && arg.equals("imagecurrentpos")) && !arg.equals("copypos"))
            log("< " + head + (body.isEmpty() ? "" : " | " + show(body)));   // polls are printed with their reply
        switch (head) {
            case "GETPASSWORDCONFIG" -> reply(c, password != null ? "password" : "none");
            case "CHECKPASSWORD" -> reply(c, password == null || password.equals(body) ? "success" : "fail");
            case "getFeatures" -> reply(c, "server_features:" + features);
            case "auth" -> {   // auth\r\n<storage path> <http port> onelong
                if (w.length >= 2 && w[w.length - 2].matches("\\d+")) httpPort = Integer.parseInt(w[w.length - 2]);
                log("  phone " + c.peer + " serves files on port " + httpPort);
            }
            case "sayHello" -> log("  hello from " + arg);
            case "HeartBeat" -> { }
            case "Openfile" -> openFile(c, w);
            case "MediaControl" -> media(c, w);
            case "serverinfo" -> reply(c, "version:23");
            case "ImageControl" -> imageControl(c, w);
            case "CopyControl" -> copyControl(c, w);
            case "GETFBINFO" -> reply(c, W + "\r\n" + H + "\r\n");
            case "GETAPPINFOSEVNET" -> {
                byte[] list = appList();
                reply(c, list);
                log("  > app list, " + list.length + " bytes, " + apps.size() + " apps");
            }
            case "STARTAPPEVNET" -> startApp(arg);
            case "uninstallApp" -> uninstallApp(arg);
            case "KEYEVENT" -> key(arg);
            case "ScreenCap" -> log("  screen stream " + (arg.equals("start") ? "starts" : arg.equals("finish") ? "ends" : arg));
            // ControlWifi and OpenWifiAP are only printed: this box joins no network and opens no
            // access point, unlike a device that acts on them.
            case "ControlWifi" -> {
                String[] f = (body + "\r\n\r\n\r\n\r\n").split("\r\n", -1);
                log("  join Wi-Fi: bssid=" + f[0] + " password=" + f[1] + " ssid=" + f[2] + " open=" + f[3] + " hidden=" + f[4]);
            }
            case "OpenWifiAP" -> log("  open own access point \"" + name + "\" (" + arg + ")");
            default -> input(head, w);
        }
    }

    // ---------------------------------------------------------------- files from the phone

    static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    static String encode(String path) {   // percent-encode all but A-Z a-z 0-9 - _ . ~ /
        StringBuilder sb = new StringBuilder();
        for (byte b : path.getBytes(StandardCharsets.UTF_8)) {
            char ch = (char) (b & 0xff);
            if (Character.isLetterOrDigit(ch) && ch < 128 || "-_.~/".indexOf(ch) >= 0) sb.append(ch);
            else sb.append(String.format("%%%02X", b & 0xff));
        }
        return sb.toString();
    }

    static HttpURLConnection fetch(Conn c, String path) throws IOException {
        URL url = new URL("http://" + c.peer + ":" + httpPort + encode(path));
        log("  fetching " + url);
        HttpURLConnection h = (HttpURLConnection) url.openConnection();
        h.setConnectTimeout(3000);
        h.setReadTimeout(10000);
        if (h.getResponseCode() != 200) throw new IOException("HTTP " + h.getResponseCode() + " for " + url);
        return h;
    }

    static String fileName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    static void openFile(Conn c, String[] w) {   // Open <enc path> <mime> [<enc prev> <enc next>]
        if (w.length < 2) return;
        String path = decode(w[1]), mime = w.length > 2 ? w[2] : "";
        log("  open " + path + " (" + mime + ")");
        boolean isImage = mime.startsWith("image/") || path.toLowerCase().matches(".*\\.(jpe?g|png|gif|bmp|webp)");
        synchronized (TvBox.class) {
            if (isImage) { imagePath = path; image = null; rotation = 0; zoom = 1; shiftX = shiftY = 0; }
            else { mediaPath = path; mediaState = "playing"; mediaPos = 0; mediaSince = now(); endReported = false; }
        }
        thread(() -> {
            try {
                HttpURLConnection h = fetch(c, path);
                byte[] data;
                // The whole file is read and, unless it is a picture, dropped. Nothing here
                // decodes or plays audio or video, as a real player would; the reported position
                // comes only from the clock in tick.
                try (InputStream in = h.getInputStream()) { data = in.readAllBytes(); }
                log("  fetched " + fileName(path) + ": " + data.length + " bytes");
                if (isImage) {
                    BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
                    synchronized (TvBox.class) { if (path.equals(imagePath)) image = img; }
                    if (img == null) log("  (not a picture it can show)");
                }
            } catch (IOException e) {
                log("  fetch of " + path + " failed: " + e);
                synchronized (TvBox.class) { if (!isImage && path.equals(mediaPath)) mediaState = "error"; }
            }
        });
    }

    static void openImages(Conn c, String request) {
        // <enc folder>\r\n<enc storage root>\r\n<index>\r\n<enc "[a.jpg, b.jpg]">\r\n\r\n
        String[] f = request.split("\r\n");
        if (f.length < 4) { log("  OpenImages: short request " + show(request)); return; }
        String folder = decode(f[0].trim()), list = decode(f[3].trim());
        List<String> names = Arrays.asList(list.replaceAll("^\\[|\\]$", "").split(", "));
        int index = Integer.parseInt(f[2].trim());
        log("  album " + folder + " (root " + decode(f[1].trim()) + "), " + names.size() + " images, showing #" + index);
        if (index >= 0 && index < names.size())
            openFile(c, new String[] {"Open", encode(folder + "/" + names.get(index)), "image/*"});
    }

    static void copyControl(Conn c, String[] w) {
        if (w[0].equals("copypos")) {
            String r;
            synchronized (TvBox.class) { r = "getCopyProgress\r\n" + copyName + "\r\n" + copyPercent + "\r\n" + copyStatus + "\r\n"; }
            log("< CopyControl copypos");
            try { reply(c, r); } catch (IOException e) { log("  reply failed: " + e); }
        } else if (w[0].equals("copyfile") && w.length > 1) {
            String path = decode(w[1]);
            synchronized (TvBox.class) { copyName = fileName(path); copyPercent = 0; copyStatus = "R"; }
            thread(() -> copy(c, path));
        }
    }

    static void copy(Conn c, String path) {
        File out = new File(dir, fileName(path));
        String status = "E";
        try {
            HttpURLConnection h = fetch(c, path);
            long length = h.getContentLengthLong(), done = 0;
            byte[] b = new byte[65536];
            try (InputStream in = h.getInputStream(); OutputStream o = new FileOutputStream(out)) {
                for (int n; (n = in.read(b)) > 0; ) {
                    o.write(b, 0, n);
                    done += n;
                    if (length > 0) synchronized (TvBox.class) { copyPercent = (int) Math.min(99, done * 100 / length); }
                }
            }
            status = "T";
            log("  copied " + path + " to " + out + " (" + done + " bytes)");
        } catch (IOException e) {
            if (String.valueOf(e.getMessage()).contains("No space")) status = "SD";
            log("  copy of " + path + " failed: " + e);
        }
        synchronized (TvBox.class) { copyStatus = status; if (status.equals("T")) copyPercent = 100; }
    }

    // ---------------------------------------------------------------- the player

    static long now() { return System.nanoTime() / 1_000_000; }

    /** Moves the position on; a track that reaches its end stops there as "ended". */
    static synchronized void tick() {
        // Every track here lasts durationMs, whatever the file, because the file's length is never
        // read; a real player reports the media's own length.
        if (!mediaState.equals("playing")) return;
        long t = now();
        mediaPos += t - mediaSince;
        mediaSince = t;
        if (mediaPos >= durationMs) {
            mediaPos = durationMs;
            mediaState = "ended";
            endReported = false;
            log("  track ended: " + mediaPath);
        }
    }

    /** The position to report: -2 once after the end, -4 stopped, -1 error, else ms. */
    static synchronized long reportPos() {
        tick();
        switch (mediaState) {
            case "ended": if (!endReported) { endReported = true; return -2; } return mediaPos;
            case "stopped": return -4;
            case "error": return -1;
            default: return mediaPos;
        }
    }

    /** As reportPos, but an ended track shows its last position and the end stays to be reported. */
    static synchronized long shownPos() {
        tick();
        return mediaState.equals("stopped") ? -4 : mediaState.equals("error") ? -1 : mediaPos;
    }

    static synchronized long duration() {
        return mediaPath == null || mediaState.equals("stopped") ? 0 : durationMs;
    }

    static void media(Conn c, String[] w) throws IOException {
        String cmd = w[0];
        long n = w.length > 1 && w[1].matches("-?\\d+") ? Long.parseLong(w[1]) : 0;
        synchronized (TvBox.class) {
            tick();
            boolean open = mediaPath != null && !mediaState.equals("stopped") && !mediaState.equals("error");
            switch (cmd) {
                case "play" -> { if (open) { if (mediaState.equals("ended")) mediaPos = 0; mediaState = "playing"; mediaSince = now(); } }
                case "pause" -> { if (mediaState.equals("playing")) mediaState = "paused"; }
                case "seekTo" -> {
                    if (open) {
                        mediaPos = Math.max(0, Math.min(n, durationMs));
                        if (mediaState.equals("ended")) mediaState = "paused";
                        mediaSince = now();
                    }
                }
                case "setVolume" -> volume = (int) Math.max(0, Math.min(n, MAX_VOLUME));
                case "finish" -> { if (mediaPath != null) mediaState = "stopped"; }
                default -> { }
            }
            if (!cmd.startsWith("get")) log("  player: " + mediaState + " at " + mediaPos + " ms, volume " + volume);
        }
        String tags = "CurrentPosition:%d CurrentVolume:%d/%d MediaDuration:%d";
        switch (cmd) {
            case "getPlayingInfo" -> {   // duration position volume state playing
                long pos = reportPos();
                String st;
                synchronized (TvBox.class) { st = mediaState; }
                int code = switch (st) { case "playing" -> 3; case "paused" -> 4; case "ended" -> 5; default -> 0; };
                poll(c, cmd, duration() + " " + pos + " " + volume + " " + code + " " + (st.equals("playing") ? 1 : 0));
            }
            case "getMediaDuration", "getCurrentPosition", "getCurrentVolume" ->
                    // the end (-2) goes only to the position query: the app's pollers keep one position field, and
                    // the position reply that follows a duration reply at once would overwrite a -2 given there
                    poll(c, cmd, String.format(tags, cmd.equals("getCurrentPosition") ? reportPos() : shownPos(),
                            volume, MAX_VOLUME, duration()));
            case "getDuration" -> poll(c, cmd, String.valueOf(duration()));
            case "getCurrentPos" -> poll(c, cmd, String.valueOf(reportPos()));
            case "getVolume" -> poll(c, cmd, volume + "/" + MAX_VOLUME);
            default -> { }
        }
    }

    static void poll(Conn c, String query, String answer) throws IOException {
        log("< " + query + "  > " + answer);
        reply(c, answer.getBytes(StandardCharsets.UTF_8));
    }

    static void imageControl(Conn c, String[] w) throws IOException {
        switch (w[0]) {
            case "imagecurrentpos" -> {
                String p;
                synchronized (TvBox.class) { p = imagePath; }
                poll(c, "imagecurrentpos", p == null ? "none" : "@" + p + "$");
            }
            case "rotate" -> {
                synchronized (TvBox.class) { rotation = (rotation + (int) Float.parseFloat(w[1])) % 360; }
                log("  image rotated to " + rotation);
            }
            case "scale", "translate" -> {
                synchronized (TvBox.class) {
                    zoom = Float.parseFloat(w[3]);
                    if (w[0].equals("translate")) { shiftX = Float.parseFloat(w[1]); shiftY = Float.parseFloat(w[2]); }
                }
                log("  image " + w[0] + " x=" + w[1] + " y=" + w[2] + " s=" + w[3]);
            }
            case "play" -> log("  slideshow step");
            case "finish" -> {
                synchronized (TvBox.class) { imagePath = null; image = null; }
                log("  image viewer closed");
            }
            default -> {
                synchronized (TvBox.class) { desktop = imagePath; }
                log("  desktop picture set to " + desktop + " (" + String.join(" ", w) + ")");
            }
        }
    }

    // ---------------------------------------------------------------- remote input and apps

    static void key(String code) {
        String what = switch (code) {
            case "3" -> "HOME"; case "4" -> "BACK"; case "24" -> "VOLUME_UP"; case "25" -> "VOLUME_DOWN";
            case "66" -> "ENTER"; case "67" -> "DEL"; default -> "key " + code;
        };
        synchronized (TvBox.class) {
            if (code.equals("24")) volume = Math.min(MAX_VOLUME, volume + 1);
            if (code.equals("25")) volume = Math.max(0, volume - 1);
            if (code.equals("3")) appShown = null;
            if (code.equals("67") && !typed.isEmpty()) typed = typed.substring(0, typed.length() - 1);
            if (code.equals("66")) typed = "";
        }
        log("  " + what + (code.equals("24") || code.equals("25") ? ", volume " + volume : ""));
    }

    /** Remote input (printed above) moves its cursor, draws in pen mode and types into its text field; the
     *  forms are those of tvremote/RemoteController. Other commands are only printed. */
    static void input(String head, String[] w) {
        synchronized (TvBox.class) {
            Point p = w.length >= 3 && w[1].matches("-?[\\d.]+") && w[2].matches("-?[\\d.]+")
                    ? new Point((int) Float.parseFloat(w[1]), (int) Float.parseFloat(w[2])) : null;
            switch (head + " " + w[0]) {
                case "PAINTEVENT mode" -> pen = w.length > 1 && w[1].equals("1");
                case "PAINTEVENT eraser" -> eraser = w.length > 1 && w[1].equals("true");
                case "PAINTEVENT clear" -> strokes.clear();
                case "TOUCHEVENT down", "TOUCHEVENT move", "TOUCHEVENT up" -> {
                    if (p == null) break;
                    cursor = p;
                    if (pen && eraser) strokes.forEach(s -> s.removeIf(q -> q.distance(p) < 30));
                    else if (pen) {
                        if (w[0].equals("down") || strokes.isEmpty()) strokes.add(new ArrayList<>());
                        strokes.get(strokes.size() - 1).add(p);
                    }
                }
                case "MOUSEEVENT position", "AIRMOUSE gyro", "AIRMOUSE accel", "MOUSEEVENT longpress" -> { if (p != null) cursor = p; }
                case "MOUSEEVENT move" -> {
                    Point c = cursor == null ? new Point(W / 2, H / 2) : cursor;
                    if (p != null) cursor = new Point(Math.max(0, Math.min(W, c.x + p.x)), Math.max(0, Math.min(H, c.y + p.y)));
                }
                case "TEXTEVENT 0" -> {   // 0 <length before> <whole text>: replaces what was typed
                    String[] t = String.join(" ", w).split(" ", 3);
                    typed = t.length > 2 ? t[2] : "";
                }
                case "TEXTEVENT 1" -> {   // 1 0 <text>: commits text
                    String[] t = String.join(" ", w).split(" ", 3);
                    typed += t.length > 2 ? t[2] : "";
                }
                default -> { }
            }
        }
    }

    static void startApp(String pkg) {
        synchronized (TvBox.class) {
            for (App a : apps)
                if (a.pkg.equals(pkg)) { appShown = a.label; log("  started " + a.label + " (" + a.activity + ")"); return; }
        }
        log("  no app " + pkg);
    }

    static void uninstallApp(String pkg) {
        synchronized (TvBox.class) {
            // Uninstalling only drops the entry from the in-memory list, and only type 0 entries
            // can go; no package is removed.
            boolean gone = apps.removeIf(a -> a.pkg.equals(pkg) && a.type == 0);
            log(gone ? "  uninstalled " + pkg : "  cannot uninstall " + pkg + " (not a user app)");
            if (gone && apps.stream().noneMatch(a -> a.label.equals(appShown))) appShown = null;
        }
    }

    /** u32 LE total (itself included), then per app five fields "u32 LE length + bytes": label, package,
     *  activity, type (a LE int), icon (PNG). */
    static synchronized byte[] appList() throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (App a : apps) {
            field(o, a.label.getBytes(StandardCharsets.UTF_8));
            field(o, a.pkg.getBytes(StandardCharsets.UTF_8));
            field(o, a.activity.getBytes(StandardCharsets.UTF_8));
            field(o, le(a.type));
            field(o, icon(a));
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(le(4 + o.size()));
        o.writeTo(all);
        return all.toByteArray();
    }

    static byte[] le(int v) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array();
    }

    static void field(ByteArrayOutputStream o, byte[] b) throws IOException {
        o.write(le(b.length));
        o.write(b);
    }

    static byte[] icon(App a) throws IOException {
        // Icons are drawn from the entry's colour and first letter, not taken from an installed
        // package.
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(a.color);
        g.fillRoundRect(0, 0, 48, 48, 12, 12);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
        g.drawString(a.label.substring(0, 1), 15, 34);
        g.dispose();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(img, "png", o);
        return o.toByteArray();
    }

    // ---------------------------------------------------------------- UDP 48689: discovery, screen, streams

    static void udpLoop(DatagramSocket udp) throws IOException {
        byte[] b = new byte[65536];
        Map<Long, Frame> frames = new HashMap<>();
        while (true) {
            DatagramPacket p = new DatagramPacket(b, b.length);
            udp.receive(p);
            int len = p.getLength();
            String from = p.getAddress().getHostAddress() + ":" + p.getPort();
            ByteBuffer bb = ByteBuffer.wrap(b, 0, len);
            String text = len >= 20 ? new String(b, 20, Math.min(len - 20, bb.getInt(12) & 0xffff), StandardCharsets.ISO_8859_1) : "";
            if (len >= 20 && bb.getInt(0) == 0 && text.equals("FindECloudBox")) {
                String r = "ECloudBox:" + name + ":" + port + ":" + speakerPort + ":" + features;
                byte[] rb = r.getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(rb, rb.length, p.getAddress(), p.getPort()));
                log("udp: discovery from " + from + "  > " + r);
            } else if (len >= 20 && bb.getInt(0) == 26 && text.equals("getScreenCap")) {
                sendScreen(udp, p.getAddress(), p.getPort(), from);
            } else if (len >= 44) {
                stream(frames, b, len, from);
            } else {
                log("udp: " + len + " bytes from " + from + ": " + show(new String(b, 0, len, StandardCharsets.ISO_8859_1)));
            }
        }
    }

    static class Frame { int total, got, rotation; final TreeMap<Integer, byte[]> chunks = new TreeMap<>(); }

    /** A chunk of the phone's camera or mirror stream: the 44-byte header of tvremote/FrameAssembler (big-endian
     *  type, opcode, long time, totalSize, currChunk, numChunks, long frame number, chunkSize, rotation). */
    static void stream(Map<Long, Frame> frames, byte[] b, int len, String from) throws IOException {
        ByteBuffer bb = ByteBuffer.wrap(b, 0, len);
        int total = bb.getInt(16), chunk = bb.getInt(20), size = bb.getInt(36), rot = bb.getInt(40);
        long frameNo = bb.getLong(28);
        if (size < 0 || size > len - 44 || total <= 0) {
            log("udp: " + len + " bytes from " + from + " that are no stream chunk (type " + bb.getInt(0) + ")");
            return;
        }
        Frame f = frames.computeIfAbsent(frameNo, k -> new Frame());
        if (f.chunks.containsKey(chunk)) { f.chunks.clear(); f.got = 0; }   // a new frame under the same number
        f.total = total;
        f.rotation = rot;
        f.chunks.put(chunk, Arrays.copyOfRange(b, 44, 44 + size));
        f.got += size;
        if (f.got < total) return;
        frames.keySet().removeIf(k -> k <= frameNo);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        for (byte[] part : f.chunks.values()) jpeg.write(part);
        byte[] data = jpeg.toByteArray();
        boolean isJpeg = data.length > 3 && (data[0] & 0xff) == 0xFF && (data[1] & 0xff) == 0xD8;
        log("stream: frame " + frameNo + " from " + from + ", " + data.length + " bytes in " + f.chunks.size()
                + " chunks, rotation " + rot + (isJpeg ? "" : " (not a JPEG)"));
        File tmp = new File(dir, "last-frame.tmp");
        Files.write(tmp.toPath(), data);
        Files.move(tmp.toPath(), new File(dir, "last-frame.jpg").toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (frames.size() > 16) frames.clear();
    }

    /** Its screen as a JPEG, in chunks numbered 0..N with numChunks = N, N >= 2, at most 1406 payload bytes. */
    static void sendScreen(DatagramSocket udp, InetAddress to, int port, String from) throws IOException {
        byte[] jpeg = screenJpeg();
        int n = Math.max(3, (jpeg.length + 1405) / 1406), per = (jpeg.length + n - 1) / n;
        long frameNo = ++screenFrames;
        for (int i = 0; i < n; i++) {
            int off = Math.min(jpeg.length, i * per), size = Math.min(per, jpeg.length - off);
            ByteBuffer p = ByteBuffer.allocate(44 + size);
            p.putInt(1).putInt(0).putLong(System.currentTimeMillis()).putInt(jpeg.length).putInt(i).putInt(n - 1)
                    .putLong(frameNo).putInt(size).putInt(0).put(jpeg, off, size);
            udp.send(new DatagramPacket(p.array(), p.capacity(), to, port));
        }
        if (frameNo % 50 == 1) log("udp: getScreenCap from " + from + "  > screen " + frameNo + ", " + jpeg.length
                + " bytes in " + n + " chunks (printed every 50th)");
    }

    static synchronized byte[] screenJpeg() throws IOException {
        tick();
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(20, 30, 60));
        g.fillRect(0, 0, W, H);
        if (image != null) {   // the image shown, fitted, turned by its rotation
            Graphics2D gi = (Graphics2D) g.create();
            gi.rotate(Math.toRadians(rotation), W / 2.0, H / 2.0);
            boolean side = rotation % 180 != 0;
            double s = Math.min((side ? H : W) / (double) image.getWidth(), (side ? W : H) / (double) image.getHeight());
            int iw = (int) (image.getWidth() * s * zoom), ih = (int) (image.getHeight() * s * zoom);
            gi.drawImage(image, (W - iw) / 2 + (int) (shiftX * W), (H - ih) / 2 + (int) (shiftY * H), iw, ih, null);
            gi.dispose();
        }
        g.setColor(new Color(0, 0, 0, 150));
        g.fillRect(0, 0, W, 60);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 30));
        g.drawString(name, 20, 42);
        g.drawString(new SimpleDateFormat("HH:mm:ss").format(new Date()), W - 160, 42);
        List<String> lines = new ArrayList<>();
        if (imagePath != null) lines.add("Image: " + imagePath + (image == null ? " (loading)" : "")
                + (zoom != 1 ? "  zoom " + zoom : "") + (rotation != 0 ? "  rotated " + rotation : ""));
        if (mediaPath != null) lines.add("Media: " + fileName(mediaPath) + "  " + mediaState + "  " + mediaPos / 1000
                + " / " + durationMs / 1000 + " s  volume " + volume);
        if (appShown != null) lines.add("App: " + appShown);
        if (desktop != null) lines.add("Desktop: " + desktop);
        if (!typed.isEmpty()) lines.add("Text: " + typed);
        if (pen) lines.add(eraser ? "Pen mode: eraser" : "Pen mode");
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 24));
        for (int i = 0; i < lines.size(); i++) {
            g.setColor(new Color(0, 0, 0, 150));
            g.fillRect(10, H - 40 - 34 * (lines.size() - i), W - 20, 32);
            g.setColor(Color.WHITE);
            g.drawString(lines.get(i), 20, H - 16 - 34 * (lines.size() - i));
        }
        g.setColor(Color.RED);
        g.setStroke(new BasicStroke(4));
        for (List<Point> s : strokes)
            for (int i = 1; i < s.size(); i++) g.drawLine(s.get(i - 1).x, s.get(i - 1).y, s.get(i).x, s.get(i).y);
        if (cursor != null) {
            g.setColor(Color.WHITE);
            g.fillOval(cursor.x - 8, cursor.y - 8, 16, 16);
            g.setColor(Color.BLACK);
            g.setStroke(new BasicStroke(2));
            g.drawOval(cursor.x - 8, cursor.y - 8, 16, 16);
        }
        g.dispose();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", o);
        return o.toByteArray();
    }

    // ---------------------------------------------------------------- voice, messages, ticker

    static void voiceLoop(DatagramSocket s) throws IOException {
        byte[] b = new byte[65536];
        while (true) {
            DatagramPacket p = new DatagramPacket(b, b.length);
            s.receive(p);
            synchronized (TvBox.class) {
                if (voicePackets == 0) log("voice: stream from " + p.getAddress().getHostAddress() + ":" + p.getPort());
                voiceBytes += p.getLength();
                voicePackets++;
            }
        }
    }

    static void messageLoop(DatagramSocket s) throws IOException {
        byte[] b = new byte[65536];
        while (true) {
            DatagramPacket p = new DatagramPacket(b, b.length);
            s.receive(p);
            ByteBuffer bb = ByteBuffer.wrap(b, 0, p.getLength());
            String from = p.getAddress().getHostAddress() + ":" + p.getPort();
            if (p.getLength() < 20) { log("msg: " + p.getLength() + " bytes from " + from + ", too short"); continue; }
            int code = bb.getInt(0), len = bb.getInt(12);
            String what = switch (code) {
                case 0x101 -> "sensor event"; case 258 -> "accelerometer on"; case 259 -> "accelerometer off";
                case 260 -> "gyroscope on"; case 261 -> "gyroscope off"; default -> "code " + code;
            };
            StringBuilder sb = new StringBuilder("msg: " + what + " (" + code + ") from " + from + ", payload " + len);
            try {
                bb.position(20);
                if (code == 0x101) {
                    int type = bb.getInt();
                    long ts = bb.getLong();
                    int n = bb.getInt();
                    sb.append(": sensor type ").append(type).append(", time ").append(ts).append(", values");
                    for (int i = 0; i < n; i++) sb.append(' ').append(bb.getFloat());
                }
            } catch (RuntimeException e) {
                sb.append(" (cut short)");
            }
            log(sb.toString());
        }
    }

    static void sendMessage(DatagramSocket s, int code) throws IOException {
        InetAddress to = phone;
        if (to == null) { log("keyboard: no phone has connected yet"); return; }
        byte[] m = ByteBuffer.allocate(20).putInt(code).putInt(0).putInt(0).putInt(0).putInt(0).array();
        s.send(new DatagramPacket(m, m.length, to, MSG_PORT));
        log("msg: sent code " + code + " (keyboard " + (code == 1536 ? "open" : "close") + ") to " + to.getHostAddress() + ":" + MSG_PORT);
    }

    static void ticker() throws InterruptedException {
        long last = now();
        while (true) {
            Thread.sleep(200);
            tick();
            if (now() - last >= 1000) {
                synchronized (TvBox.class) {
                    if (voiceBytes > 0)
                        log("voice: " + voiceBytes * 1000 / (now() - last) + " bytes/s, " + voicePackets + " packets so far");
                    else if (voicePackets > 0) { log("voice: stream stopped after " + voicePackets + " packets"); voicePackets = 0; }
                    voiceBytes = 0;
                }
                last = now();
            }
        }
    }
}
