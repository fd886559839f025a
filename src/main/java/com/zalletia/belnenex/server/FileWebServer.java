/*
 * Turns each accepted connection into one HttpResponse. serve reads the request line and skips the
 * headers, respond maps the decoded path under rootDir to a 404 text, a directory page or a file
 * stream, and write puts the status line, headers and body on the socket before the connection is
 * closed. start binds serverSocket and runs the accept loop, and isRunning and getPort read that
 * socket. stop closes the socket, which ends the accept loop.
 */
package com.zalletia.belnenex.server;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiManager;

import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.FileNameEncoder;
import com.zalletia.belnenex.MimeTypes;
import com.zalletia.belnenex.http.HttpResponse;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

/**
 * The phone's file server: serves the files under its root over HTTP (GET) on the app's
 * port (ContextApp.getPort(), 8888) on all addresses. A request path is percent-decoded as UTF-8
 * (FileNameEncoder's form). A file is sent with its length and MIME type, a directory as a page of
 * links, a missing path as 404. One thread accepts, one thread serves each connection.
 */
public class FileWebServer {
	private final Context context;
	/**
	 * Volatile because setRootDir writes it on the caller's thread and every serving thread reads
	 * it; with the default "/", request paths are file-system paths.
	 */
	private volatile File rootDir = new File("/");
	/**
	 * Volatile because isRunning, getPort and stop read it without the lock that start holds while
	 * writing it.
	 */
	private volatile ServerSocket serverSocket;
	/**
	 * Fallback port, replaced in start by the application's port when the application is a
	 * ContextApp.
	 */
	private int port = 8888;

	/** Called in a field initialiser of WebServer, before the Context can be used: only kept. */
	public FileWebServer(Context context) {
		this.context = context;
	}

	public boolean isRunning() {
		// Read once into a local so the null check and isClosed test the same socket.
		ServerSocket s = serverSocket;
		return s != null && !s.isClosed();
	}

	/** Sets the root and starts the server if it is not running. */
	public void setRootDir(File dir) {
		rootDir = dir;
		// A running server is not rebound: the new root is used from the next request on.
		if (!isRunning())
			start();
	}

	public synchronized void start() {
		if (context.getApplicationContext() instanceof ContextApp)
			port = ((ContextApp) context.getApplicationContext()).getPort();
		try {
			final ServerSocket s = new ServerSocket();
			// Must be set before bind; it lets a restarted server bind the port while old
			// connections linger.
			s.setReuseAddress(true);
			s.bind(new InetSocketAddress(port));
			serverSocket = s;
			// The loop tests the local s, not the field, so it ends when the socket it accepts on
			// is closed.
			new Thread(new Runnable() {
				@Override
				public void run() {
					while (!s.isClosed()) {
						try {
							final Socket client = s.accept();
							new Thread(new Runnable() {
								@Override
								public void run() {
									// One thread per connection, so a long file download does not
									// hold up accept.
									serve(client);
								}
							}).start();
						} catch (IOException e) {
							// closed by stop()
						}
					}
				}
			}, "FileWebServer").start();
		} catch (IOException e) {
			// On a bind failure serverSocket keeps its previous value, so isRunning stays false if
			// there was none.
			e.printStackTrace();
		}
	}

	public String getUrl() {
		// Kept when the Wi-Fi lookup throws.
		String ip = "0.0.0.0";
		try {
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			int i = wifiManager.getConnectionInfo().getIpAddress();
			// The address int holds the first dotted part in its lowest byte, so bytes are read
			// from low to high.
			ip = (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "http://" + ip + ":" + getPort();
	}

	public void stop() {
		try {
			if (serverSocket != null)
				serverSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** The port it listens on. */
	public int getPort() {
		// The bound port once running; before start it is the fallback value, not yet the
		// application's port.
		return isRunning() ? serverSocket.getLocalPort() : port;
	}

	private void serve(Socket client) {
		try {
			InputStream in = new BufferedInputStream(client.getInputStream());
			// Null when the client closes before sending anything, which ends as a 400 below.
			String requestLine = readLine(in);
			// The headers are not used: read up to the empty line.
			for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
			}
			// "GET /a/b HTTP/1.1" splits into three parts, and parts[1] is the path; the method is
			// not checked.
			String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
			HttpResponse response;
			if (parts.length < 2) {
				response = textResponse(400, "Bad Request");
			} else {
				// Undoes FileNameEncoder's escaping, e.g. "/sdcard/My%20File.mp4" becomes
				// "/sdcard/My File.mp4".
				response = respond(Uri.decode(parts[1]));
			}
			write(client.getOutputStream(), response);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// Every connection ends after one response, matching the Connection: close header
				// that write sends.
				client.close();
			} catch (IOException e) {
			}
		}
	}

	private HttpResponse respond(String path) throws IOException {
		// Joining to the root "/" leaves the request path unchanged, e.g. "/sdcard/a.mp4".
		File file = new File(rootDir, path);
		if (!file.exists())
			return textResponse(404, "Not Found: " + path);
		HttpResponse response = new HttpResponse();
		if (file.isDirectory()) {
			// The trailing slash lets links be built as dir + name: "/sdcard" gives "/sdcard/",
			// and child "a.mp4" gives "/sdcard/a.mp4".
			String dir = path.endsWith("/") ? path : path + "/";
			StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>")
					.append(escape(dir)).append("</title></head><body><h1>").append(escape(dir)).append("</h1><ul>");
			// The parent of "/sdcard/" is "/"; "/" has none, so the root page has no ".." link.
			String parent = new File(dir).getParent();
			if (parent != null)
				html.append("<li><a href=\"").append(FileNameEncoder.encode(parent.endsWith("/") ? parent : parent + "/")).append("\">..</a></li>");
			// Null when the directory cannot be listed, which shows an empty list.
			String[] names = file.list();
			if (names != null) {
				// String order is case-sensitive: upper-case names come before lower-case ones.
				Arrays.sort(names);
				for (String name : names) {
					// Directory links end in "/" so that following one lists it with the same
					// slash rule.
					String link = dir + name + (new File(file, name).isDirectory() ? "/" : "");
					html.append("<li><a href=\"").append(FileNameEncoder.encode(link)).append("\">")
							.append(escape(name)).append("</a></li>");
				}
			}
			html.append("</ul></body></html>");
			response.setContentType("text/html; charset=utf-8");
			response.setBody(html.toString().getBytes(StandardCharsets.UTF_8));
		} else {
			String type = MimeTypes.getMimeType(file.getName());
			response.setContentType(type.equals("*/*") ? "application/octet-stream" : type);
			// write closes this stream after copying it; the length taken here becomes the
			// Content-Length.
			response.setBody(new FileInputStream(file), file.length());
		}
		return response;
	}

	private static HttpResponse textResponse(int status, String text) {
		HttpResponse response = new HttpResponse(status);
		response.setContentType("text/plain; charset=utf-8");
		response.setBody(text.getBytes(StandardCharsets.UTF_8));
		return response;
	}

	private static void write(OutputStream out, HttpResponse response) throws IOException {
		int status = response.getStatusCode();
		// Only 200 and 404 have their own phrases; any other status, including the 400 from serve,
		// is written with "Bad Request".
		String reason = status == 200 ? "OK" : status == 404 ? "Not Found" : "Bad Request";
		StringBuilder head = new StringBuilder("HTTP/").append(response.getVersion()).append(' ')
				.append(status).append(' ').append(reason).append("\r\n")
				.append("Date: ").append(response.getDateHeader()).append("\r\n")
				.append("Content-Length: ").append(response.getContentLength()).append("\r\n")
				.append("Connection: close\r\n");
		for (Map.Entry<String, String> header : response.getHeaders().entrySet())
			head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
		// The empty line ends the header block, and the body follows.
		head.append("\r\n");
		out.write(head.toString().getBytes(StandardCharsets.UTF_8));
		InputStream body = response.getBody();
		if (body != null) {
			try {
				byte[] buf = new byte[64 * 1024];
				// Copies the body in 64 KB chunks until read reports no more bytes.
				for (int n; (n = body.read(buf)) > 0; )
					out.write(buf, 0, n);
			} finally {
				body.close();
			}
		}
		out.flush();
	}

	/** One line of the request head, without its CRLF; null at the end of the stream. */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		// Stops at LF and drops every CR, so both CRLF and bare LF end a line.
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r')
				line.write(c);
		}
		// Null only when the stream ends with nothing read; a last line without a newline is still
		// returned.
		if (c == -1 && line.size() == 0)
			return null;
		return new String(line.toByteArray(), StandardCharsets.UTF_8);
	}

	private static String escape(String s) {
		// "&" is replaced first so that the entities added afterwards are not escaped a second
		// time.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
