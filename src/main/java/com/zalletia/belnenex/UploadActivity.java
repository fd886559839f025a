/*
 * Screen that shows the address a browser can use to reach this device: the Wi-Fi IP plus the port
 * passed in the intent's port extra. Without a usable IP or port it shows a toast and closes.
 */
package com.zalletia.belnenex;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jcast.client.R;

public class UploadActivity extends Activity {

    private TextView ipText;

    private Button backButton;



    @Override
    public void finish() {
        super.finish();
    }
    /**
     * The int holds the first octet in its low byte, so 0x0101A8C0 becomes 192.168.1.1.
     */
    private static String intToIp(int i) {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "."
                + (i >> 24 & 0xFF);
    }

    public String getLocalIp() {
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        try {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            return intToIp(wifiInfo.getIpAddress());
        } catch (Exception e) {
            e.printStackTrace();
            return "0.0.0.0";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.upload);
        ipText=(TextView)findViewById(R.id.textip);
        backButton=(Button)findViewById(R.id.re_back);
        backButton.setOnClickListener(new BackClickListener(this));
        String ip=getLocalIp();
        String port=getIntent().getStringExtra("port");
        if(!ip.equals("0.0.0.0")&&port!=null) {
            ipText.setText(getString(R.string.wifi_tip)+"\n\nhttp://" + ip + ":" + port);
        }
        else{
            Toast.makeText(this, R.string.snapstop, Toast.LENGTH_SHORT).show();
            finish();
        }

        super.onCreate(savedInstanceState);
    }

}
