package com.zalletia.belnenex;

import android.app.ListActivity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FindDeviceActivity extends ListActivity {
	static boolean running;
	final Object lock = new Object();
	volatile boolean finishing;
	volatile boolean searching;
	boolean featureParsed;
	boolean isReconnect;
	ContextApp app;
	IHttpServer pendingState;
	final List<DeviceInfo> deviceList = new ArrayList<DeviceInfo>();
	final Collection<DeviceInfo> scannedDevices = new ArrayList<DeviceInfo>();
	BaseAdapter adapter;

	static class DeviceInfo {
		String ip;
		int port;
		String name;
		int speakerPort;
		String serialNumber;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
	}

	void parseDeviceFeatures(String serial) {
	}

	void bindWebServerService() {
	}

	void searchDevices() {
	}

	void scanForDevices() {
	}

	void sendAuthCommand(int port, String token) {
	}

	void removeDevice(DeviceInfo info) {
	}

	void openSharedContent() {
	}
}
