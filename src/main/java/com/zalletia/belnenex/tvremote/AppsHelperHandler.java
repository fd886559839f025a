/*
 * Reacts to two message codes about loading the app list. Code 1 puts the manager's loaded list
 * into the grid. Code 2 counts a failed load and retries, closing the activity after too many
 * failures.
 */
package com.zalletia.belnenex.tvremote;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.jcast.client.R;

class AppsHelperHandler extends Handler {

	final AppsHelperActivity activity ;
	
	AppsHelperHandler(AppsHelperActivity activity){
		this.activity = activity;
	}
	
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // A successful load resets the count, so the limit applies only to failures in a
                // row.
                activity.counter = 0;
                activity.progressDialog.dismiss();
                // The adapter takes the manager's list object itself, not a copy.
                activity.adapter.apps = activity.appListManager.apps;
                activity.adapter.notifyDataSetChanged();
                break;
            case 2:
                activity.counter++;
                // Failures one to five call loadApps again. The sixth in a row (counter 6) shows
                // the network message and closes the activity.
                if(activity.counter > 5){
                    Toast.makeText(activity.getApplicationContext(), activity.getText(R.string.network_unavailable), Toast.LENGTH_LONG).show();
                    activity.finish();
                }else{
                    activity.loadApps();
                }
                break;
        }
    }

}
