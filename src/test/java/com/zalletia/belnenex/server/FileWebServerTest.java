/*
 * Creates the WebServer service and talks to it through the IHttpServer binder from onBind. The
 * HTTP server is already running after create, and start on a running server keeps it. It serves a
 * file with its content type and length, a directory as an HTML page of encoded links, and a
 * missing path as 404. Destroying the service stops it.
 */
package com.zalletia.belnenex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.FileNameEncoder;
import com.zalletia.belnenex.IHttpServer;
import com.zalletia.belnenex.WebServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileWebServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The path is encoded with the same FileNameEncoder the server's links use; reading the
     * response code sends the request before the connection is returned.
     */
    private static HttpURLConnection get(int port, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + FileNameEncoder.encode(path)).openConnection();
        c.setReadTimeout(5000);
        c.getResponseCode();
        return c;
    }

    private static String body(HttpURLConnection c) throws Exception {
        // HttpURLConnection.getInputStream throws for status 400 and above, so error bodies are
        // read from the error stream.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void servesFilesDirectoriesAndMissingPathsOnceWebServerIsCreated() throws Exception {
        ((ContextApp) RuntimeEnvironment.getApplication()).setPort(0); // any free port here; 8888 in the app
        // The space, plus sign and non-ASCII letter in these names test that paths survive
        // encoding both ways.
        File dir = tmp.newFolder("share dir");
        File file = new File(dir, "a b+ü.txt");
        Files.write(file.toPath(), "hello".getBytes());
        new File(dir, "sub").mkdir();

        // Only create is run, with no start command.
        ServiceController<WebServer> service = Robolectric.buildService(WebServer.class).create();
        IHttpServer binder = IHttpServer.Stub.asInterface(service.get().onBind(null));
        assertTrue(binder.isRunning());
        binder.start(); // a bound client's start keeps the running server
        assertTrue(binder.isRunning());
        int port = binder.getPort();
        // Port 0 asked for any free port, so the bound port must be a real one.
        assertTrue(port > 0);

        HttpURLConnection c = get(port, file.getAbsolutePath());
        assertEquals(200, c.getResponseCode());
        assertEquals("text/plain", c.getContentType());
        // "hello" is 5 bytes.
        assertEquals(5, c.getContentLength());
        assertEquals("hello", body(c));

        c = get(port, dir.getAbsolutePath());
        assertEquals(200, c.getResponseCode());
        assertTrue(c.getContentType().startsWith("text/html"));
        String page = body(c);
        assertTrue(page, page.contains("href=\"" + FileNameEncoder.encode(file.getAbsolutePath()) + "\""));
        // A subdirectory's link ends with a slash.
        assertTrue(page, page.contains("href=\"" + FileNameEncoder.encode(dir.getAbsolutePath() + "/sub/") + "\""));

        c = get(port, dir.getAbsolutePath() + "/missing.txt");
        assertEquals(404, c.getResponseCode());

        service.destroy();
        assertFalse(binder.isRunning());
    }
}
