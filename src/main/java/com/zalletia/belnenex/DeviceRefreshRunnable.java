/*
 * Background loop for FindDeviceActivity. Once a second, while searching is set, it runs
 * scanForDevices holding the activity's lock, and it stops once finishing is true.
 */
package com.zalletia.belnenex;

class DeviceRefreshRunnable implements Runnable {
	final FindDeviceActivity activity;

	DeviceRefreshRunnable(FindDeviceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		while (!activity.finishing) {
			if (activity.searching) {
				synchronized (activity.lock) {
					activity.scanForDevices();
				}
			}
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
	}
}
