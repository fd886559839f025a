package com.zalletia.belnenex;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.jcast.client.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lists the TV boxes that answer the UDP discovery (port 48689) and hands the chosen one back to
 * the caller (FindDeviceHandler case 3). Started with "isReconnect" (by ReconnectHandler, not for a
 * result) the chosen box is connected here instead (DeviceConnectTask).
 */
public class FindDeviceActivity extends ListActivity {
	/** Set once a box has been chosen, so the next scan does not choose again. */
	static boolean running;
	final Object lock = new Object();
	volatile boolean finishing;
	volatile boolean searching;
	boolean featureParsed;
	boolean isReconnect;
	ContextApp app;
	IHttpServer httpServer;
	final List<DeviceInfo> deviceList = new ArrayList<DeviceInfo>();
	/** The boxes of the last scan; replaced by the scan thread, read by FindDeviceHandler case 0. */
	volatile Collection<DeviceInfo> scannedDevices = new ArrayList<DeviceInfo>();
	BaseAdapter adapter;
	FindDeviceHandler handler;
	private WifiConnector wifiConnector;
	private AlertDialog wifiDialog;
	private final DeviceServiceConnection serviceConnection = new DeviceServiceConnection(this);
	private boolean serviceBound;

	static class DeviceInfo {
		String ip;
		int port;
		String name;
		int speakerPort;
		String serialNumber;

		@Override
		public String toString() {
			return name + "  (" + ip + ")";
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_device);
		app = (ContextApp) getApplication();
		isReconnect = getIntent().getBooleanExtra("isReconnect", false);
		running = false;
		handler = new FindDeviceHandler(this);
		adapter = new ArrayAdapter<DeviceInfo>(this, android.R.layout.simple_list_item_1, deviceList);
		setListAdapter(adapter);
		findViewById(R.id.finder_back).setOnClickListener(new FindDeviceBackListener(this));
		findViewById(R.id.finder_cancel).setOnClickListener(new FindDeviceFinishListener(this));
		if (isReconnect) {
			// DeviceConnectTask sends the file server's port in its auth.
			handler.sendEmptyMessage(5);
		}
		new Thread(new DeviceRefreshRunnable(this)).start();
		checkWifi();
	}

	/**
	 * Searches on the current network. With Wi-Fi off, or no Wi-Fi network joined and no box
	 * access point in sight, it also offers the Wi-Fi settings; with a box access point in sight
	 * it joins that first and searches once joined (FindDeviceConnectListener).
	 */
	private void checkWifi() {
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiManager.isWifiEnabled() && wifi != null && wifi.isConnected()) {
			searchDevices();
			return;
		}
		ScanResult accessPoint = wifiManager.isWifiEnabled() ? findBoxAccessPoint(wifiManager) : null;
		if (accessPoint != null) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.pleasewaitwifi));
			wifiConnector = new WifiConnector(this, progressDialog);
			wifiConnector.setConnectListener(new FindDeviceConnectListener(this));
			wifiConnector.connect(new ArrayList<String>(Arrays.asList(accessPoint.BSSID, "", accessPoint.SSID)), true, false);
			return;
		}
		wifiDialog = new AlertDialog.Builder(this)
				.setMessage(R.string.pleaseenablewifi)
				.setPositiveButton(R.string.finder_wifi_settings, new WifiSettingsClickListener(this))
				.setNegativeButton(R.string.cancel, new CancelClickListener(this))
				.create();
		wifiDialog.show();
		// A box may still answer, e.g. one on the phone's own hotspot.
		searchDevices();
	}

	/** An open access point whose SSID holds one of the device prefixes of R.raw.update. */
	private ScanResult findBoxAccessPoint(WifiManager wifiManager) {
		String prefixes;
		try {
			InputStream is = getResources().openRawResource(R.raw.update);
			prefixes = UpdateConfig.getInstance(is).getDevicePrefix();
			is.close();
		} catch (Exception e) {
			return null;
		}
		List<ScanResult> results = wifiManager.getScanResults();
		if (results == null || TextUtils.isEmpty(prefixes))
			return null;
		for (ScanResult result : results) {
			for (String prefix : prefixes.split(":")) {
				if (result.SSID != null && !prefix.isEmpty() && result.SSID.contains(prefix)
						&& (result.capabilities == null || !result.capabilities.contains("WPA") && !result.capabilities.contains("WEP"))) {
					return result;
				}
			}
		}
		return null;
	}

	@Override
	protected void onDestroy() {
		finishing = true;
		searching = false;
		if (wifiDialog != null && wifiDialog.isShowing())
			wifiDialog.dismiss();
		if (wifiConnector != null && wifiConnector.connecting) {
			wifiConnector.connecting = false;
			wifiConnector.dismissProgress();
			unregisterReceiver(wifiConnector.wifiReceiver);
		}
		if (serviceBound)
			unbindService(serviceConnection);
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (position >= deviceList.size())
			return;
		DeviceInfo info = deviceList.get(position);
		running = true;
		if (isReconnect) {
			parseDeviceFeatures(info.serialNumber);
			new Thread(new DeviceConnectTask(this, info)).start();
		} else {
			handler.obtainMessage(3, info).sendToTarget();
		}
	}

	/**
	 * Writes the box's features from its serial ("sn=0x<hex>", the 5th field of its discovery
	 * reply) to the default preferences, and keeps the serial as the app's message, where
	 * MainActivity.hasProFeature reads it before the first connect. Pro is bit 6 (0x40), as
	 * hasProFeature reads it. The code names no bit for Windows: it treats a Windows box like a pro
	 * one (the pro live screen), so the next bit up, bit 7 (0x80), is taken for it.
	 */
	void parseDeviceFeatures(String serial) {
		featureParsed = true;
		boolean pro = false;
		boolean windows = false;
		app.setMessage(serial == null ? "" : serial);
		if (!TextUtils.isEmpty(serial)) {
			Matcher matcher = Pattern.compile("sn=0x(\\w+)").matcher(serial);
			if (matcher.find()) {
				try {
					int features = Integer.parseInt(matcher.group(1), 16);
					pro = ((features >> 6) & 1) == 1;
					windows = ((features >> 7) & 1) == 1;
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putBoolean("device_feature_pro", pro)
				.putBoolean("device_feature_windows", windows)
				.commit();
	}

	void bindWebServerService() {
		serviceBound = bindService(new Intent(this, WebServer.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/** Lets DeviceRefreshRunnable scan from now on. */
	void searchDevices() {
		searching = true;
	}

	/**
	 * One scan round: sends the discovery datagram to the `discovery_address` setting and collects
	 * the replies until none came for 500 ms, then hands them to FindDeviceHandler (code 0).
	 */
	void scanForDevices() {
		String address = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("discovery_address", "255.255.255.255");
		List<DeviceInfo> found = new ArrayList<DeviceInfo>();
		DatagramSocket s = null;
		try {
			// Bound like AutoConnectWifiActivity's socket, to local port 48689; the address is
			// reusable so that the port may be shared.
			s = new DatagramSocket(null);
			s.setReuseAddress(true);
			s.bind(new InetSocketAddress(48689));
			s.setBroadcast(true);
			s.setSoTimeout(500);
			AutoConnectWifiActivity.sendDiscovery(s, InetAddress.getByName(address));
			while (!finishing) {
				byte[] receivingDataBuffer = new byte[1024];
				DatagramPacket inputPacket = new DatagramPacket(receivingDataBuffer, receivingDataBuffer.length);
				s.receive(inputPacket);
				String message = new String(inputPacket.getData(), 0, inputPacket.getLength());
				if (!message.startsWith("ECloudBox"))
					continue;
				// ECloudBox:<name>:<tcpPort>:<speakerPort>:<serial>
				String[] infos = message.split(":");
				if (infos.length < 4)
					continue;
				DeviceInfo info = new DeviceInfo();
				info.ip = inputPacket.getAddress().getHostAddress();
				info.name = infos[1];
				try {
					info.port = Integer.parseInt(infos[2].trim());
					info.speakerPort = Integer.parseInt(infos[3].trim());
				} catch (NumberFormatException e) {
					continue;
				}
				info.serialNumber = infos.length > 4 ? infos[4].trim() : "";
				boolean known = false;
				for (DeviceInfo d : found) {
					known |= d.ip.equals(info.ip) && d.port == info.port;
				}
				if (!known)
					found.add(info);
			}
		} catch (SocketTimeoutException e) {
			// The round ends.
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (s != null)
				s.close();
		}
		scannedDevices = found;
		handler.sendEmptyMessage(0);
	}

	/** The auth header MainActivity.ConnectTask sends, on the app's socket. */
	void sendAuthCommand(int port, String token) throws IOException {
		String cmd = "auth\r\n" + Environment.getExternalStorageDirectory().getAbsolutePath() + " " + port + " " + token + "\r\n\r\n";
		app.getSocket().getOutputStream().write(cmd.getBytes());
	}

	void removeDevice(final DeviceInfo info) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				deviceList.remove(info);
				adapter.notifyDataSetChanged();
			}
		});
	}

	/** Nothing is shared through this screen; after the reconnect it returns to the screen below. */
	void openSharedContent() {
		finish();
	}
}
