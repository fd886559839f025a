/*
 * Handles FindDeviceActivity's messages on the thread whose looper it was created on. Message 0
 * refreshes the shown devices from the scan and may pick a sole device by itself. Message 3
 * returns the chosen device, 4 shows a warning, and 5 binds the service. All other codes are
 * ignored.
 */
package com.zalletia.belnenex;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.jcast.client.R;

class FindDeviceHandler extends Handler {
	
	@Override
	public void handleMessage(Message message) {
		switch(message.what) {
		default:{
			return;
		}
		case 0:{
			activity.deviceList.clear();
			activity.deviceList.addAll(activity.scannedDevices);
			activity.adapter.notifyDataSetChanged();
			// For the IP_VIEW action the list is only shown, and the user must choose a device.
			if (TextUtils.equals("com.zalletia.IP_VIEW", activity.getIntent().getAction())) {
				return;
			}
			// A device is picked by itself only when exactly one was found, featureParsed is
			// false, the static running flag is false, isReconnect is false and the activity is
			// not finishing. In that case it acts as a tap on row 0.
			if(!activity.featureParsed && ((activity.deviceList.size() == 1) && (!FindDeviceActivity.running) && !activity
						.isReconnect && !activity.isFinishing()))
			{
				activity.onListItemClick(null, null, 0, 0L);
			}
			return;
		}
		
		case 3: {
			// message.obj must be a DeviceInfo. Features are parsed from its serial number before
			// the result is sent.
			String serialnumber = ((FindDeviceActivity.DeviceInfo) message.obj).serialNumber;
			activity.parseDeviceFeatures(serialnumber);
			Intent callIntent = new Intent(activity, MainActivity.class);
			callIntent.putExtra("deviceIp", ((FindDeviceActivity.DeviceInfo) message.obj).ip);
			callIntent.putExtra("devicePort", ((FindDeviceActivity.DeviceInfo) message.obj).port);
			callIntent.putExtra("deviceName", ((FindDeviceActivity.DeviceInfo) message.obj).name);
			callIntent.putExtra("speakerPort", ((FindDeviceActivity.DeviceInfo) message.obj).speakerPort);
			// RESULT_OK is returned together with the device's address, port, name and speaker port.
			activity.setResult(Activity.RESULT_OK, callIntent);
			activity.finish();
			return;
		}
		
		case 4: {
			Toast.makeText(activity, activity.getResources()
					.getString(R.string.file_path_not_available),
					Toast.LENGTH_LONG).show();
			return;
		}
		
		case 5:
			activity.bindWebServerService();
			return;
			
		case 2://fall through
		case 1:
			return;
		}
	}

	final FindDeviceActivity activity;

	FindDeviceHandler(FindDeviceActivity activity) {
		super();
		this.activity = activity;
	}
}
