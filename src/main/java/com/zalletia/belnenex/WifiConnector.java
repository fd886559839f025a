/*
 * Builds a WifiConfiguration for an open, WEP or pre-shared-key network, adds and enables it
 * through WifiManager, and shows a progress dialog while waiting. connect registers
 * WifiStateReceiver with the filter set up in the constructor and sets connecting. The receiver
 * reads this object's config, networkId and messages, retries or reports the outcome, then
 * unregisters itself and clears connecting. The optional OnConnectedListener is called on success.
 */
package com.zalletia.belnenex;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.Toast;

import com.jcast.client.R;

import java.util.ArrayList;

public class WifiConnector {
	/**
	 * Checks each character from the end and returns false at the first non-hex digit; an empty
	 * string returns true.
	 */
	private static boolean isHexString(String s) {
       for (int i = s.length() - 1; i >= 0; i--) {
           char c = s.charAt(i);
           if (('0' <= c && c <= '9') || ('A' <= c && c <= 'F') || ('a' <= c && c <= 'f')) {
           } else {
               return false;
           }
       }
       return true;
   }

   private static boolean isValidWepKey(String key) {
       int len = key.length();
       // A key counts as raw hex only at 10, 26 or 58 characters that are all hex digits; "ab12"
       // (4 chars) fails, and so does a 10-char key containing "g".
       if (len == 10 || len == 26 || len == 58) {
           return isHexString(key);
       }
       return false;
   }
	
	public interface OnConnectedListener{
		public boolean onConnected();
	}
	Context context;
	WifiManager wifiManager;
	WifiConfiguration config;
	OnConnectedListener connectListener;
	boolean connecting;
	int networkId;
	private IntentFilter filter;
	/**
	 * One receiver instance is created per connector, so the instance registered in connect is the
	 * same one WifiStateReceiver unregisters.
	 */
	BroadcastReceiver wifiReceiver=new WifiStateReceiver(this);
	String connectedMessage;
	String errorMessage;
	private String password="";
	private ProgressDialog progressDialog;
	public WifiConnector(Context context,ProgressDialog progressDialog){
		this.context=context;
		this.progressDialog=progressDialog;
		connectedMessage=this.context.getResources().getString(R.string.wificonnected);
		errorMessage=this.context.getResources().getString(R.string.wifidisconnected3);
		connecting=false;
		
		wifiManager=(WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		filter=new IntentFilter();
		// Supplicant and Wi-Fi state changes plus connectivity changes let WifiStateReceiver see
		// both supplicant errors and the final connection.
		filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);  
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);  
		
	}
	void dismissProgress(){
		// A null dialog, which the constructor accepts, makes this a no-op.
		if(progressDialog!=null){
			progressDialog.dismiss();
			Log.e("devuser", "dissmiss the progress");
		}
	}
	
	 public  void connectNetwork(WifiConfiguration mWifiConfiguration) {
	        if (mWifiConfiguration != null) {
	        	// addNetwork returns the id that enableNetwork needs, and passing true makes the
	        	// system attempt this network and disable the other configured ones.
	        	// WifiStateReceiver also calls this method to retry with the same config.
	        	int netId = wifiManager.addNetwork(mWifiConfiguration);
	            mWifiConfiguration.networkId = netId;
	            wifiManager.enableNetwork(netId, true);
	        }
	    }

	 public void setConnectListener(OnConnectedListener listener){
		 this.connectListener=listener;
	 }
	 
	/**
	 * The list must hold the BSSID, password and SSID at indexes 0, 1 and 2. isOpen builds an
	 * open network and ignores isWep.
	 */
	public void connect(ArrayList<String> list,boolean isOpen,boolean isWep){
		String bssid=list.get(0);
		password=list.get(1);
		String ssid=list.get(2);
		if (isOpen) {
        	this.config = new WifiConfiguration();
        	// The SSID is wrapped in double quotes, as WifiConfiguration expects for a plain-text
        	// name.
        	this.config.SSID = "\"" + ssid + "\"";
        	this.config.BSSID = bssid;
        	this.config.status = WifiConfiguration.Status.ENABLED;
        	this.config.priority = 1;
        	this.config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        	this.config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        	this.config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        	this.config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        	// The dialog is shown before the network is added. The receiver is registered after
        	// enabling, and connecting=true lets it act on broadcasts.
        	showProgress();
    		 this.networkId = this.wifiManager.addNetwork(this.config);
        	this.wifiManager.enableNetwork(this.networkId, true);
        	this.context.registerReceiver(this.wifiReceiver, this.filter);
        	connecting=true;
        	
        } else {
            config = new WifiConfiguration();
            config.SSID = "\"" + ssid + "\"";
            config.BSSID = bssid;
            if (isWep) {
            	// The WEP key goes into slot 0: a valid hex key as is, anything else quoted as
            	// text, so "12345" (5 chars) is stored with quotes.
            	if (isValidWepKey(password)) {
            		Log.d("xxx", "HEX = True!");
            		config.wepKeys[0] = password;
            		
             	} else {
             		Log.d("xxx", "HEX = False!");
        			config.wepKeys[0] = "\""+password+"\"";
             	}
                config.wepTxKeyIndex = 0;
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                config.priority = 1;
               
            } else if(this.password != null && this.password.length() < 8 || this.password==null) {
            	Toast.makeText(this.context, this.context.getResources().getString(R.string.wifidisconnected3), Toast.LENGTH_SHORT).show();
                return;
            }else{
            	 // The pre-shared key is quoted so the system treats it as a passphrase.
            	 config.preSharedKey = "\"" + password + "\"";
            }
            connectNetwork(config);
            // Each call that reaches here registers wifiReceiver. Only WifiStateReceiver
            // unregisters it, on success or on a supplicant error.
            context.registerReceiver(wifiReceiver, filter);
            connecting=true;
            showProgress();
        }
		
	}
	
	 void showProgress(){
		// Skips show when the dialog is already visible, so repeated connects do not call it
		// again.
		if(progressDialog!=null && !progressDialog.isShowing()){
			progressDialog.show();
		}
	}
}
