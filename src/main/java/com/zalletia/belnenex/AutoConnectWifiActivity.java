/*
 * Lists nearby Wi-Fi access points, sorted by signal level, and moves both a paired device and
 * this phone onto the network the user picks. A choice ends in connectToNetwork, which stores the
 * target and password in fields and runs ConnectTask. That task sends the network details to the
 * device over the application's shared socket, replaces any saved configuration on the phone and
 * joins the network. It then polls up to a minute for a connection and broadcasts a UDP discovery
 * request to find the device again. A matching reply finishes the activity with RESULT_OK;
 * otherwise it finishes with RESULT_FIRST_USER.
 */
package com.zalletia.belnenex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import wifi.connector.util.WifiConnector;

import com.jcast.client.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AutoConnectWifiActivity extends Activity {
    ContextApp app;
    private WifiManager wifiManager;
    List<ScanResult> scanResults;
    private LinearLayout backLayout;
    private boolean connecting;
    /**
     * Written on the main thread in onDestroy and read by the background loops in ConnectTask and
     * discoverDevice; volatile so those loops see the change and stop.
     */
    private volatile boolean destroyed;
    private TextView openApView;
    final static int[] STATE_ENCRYPTED = {R.attr.state_encrypted};
    final static int[] EMPTY_STATE = new int[]{};
    /**
     * Colon-separated list read from the raw update config in onCreate; when the current SSID
     * contains any entry, the open-AP option is hidden.
     */
    private String devicePrefixes;
    private HashMap<String, Object> currentEntry = new HashMap<>();
    /**
     * Backing list of the adapter; each row map holds Id, Name, BSSID, Signal, level, capabilites,
     * Type and Button, and updateAccessPoints refills it in place.
     */
    ArrayList<HashMap<String, Object>> networkList = new ArrayList<>();
    private ImageButton backButton;
    private SimpleAdapter adapter;
    private ListView listView;
    private Handler handler = new Handler();

    private String statusConnected;
    private String statusConnectedSuffix;
    private String statusLabel;
    private String wifiConnectedText;
    private String wifiDisconnectedText;
    private String wifiDisconnectedText2;
    private String wifiDisconnectedText3;
    private String pleaseWaitWifi;
    private String pleaseWait;
    private String pleaseEnableWifi;
    private String connectTo;
    String connectLabel;
    String enterPassword;
    String cancelLabel;
    private String signalStrength;
    private String connectingLabel;
    private String alreadyConfigured;
    private String deleteLabel;

    /**
     * Network that ConnectTask hands to the device and joins; set by connectToNetwork, or by the
     * task's own scan when scanFirst is true.
     */
    private ScanResult targetResult;

    /**
     * Sent to the device as the hidden flag, 1 when true and 0 otherwise.
     */
    public boolean hiddenNetwork = false;
    /**
     * Sent to the device, used for secured networks, and saved under the BSSID once the phone
     * connects.
     */
    private String password = "";

    /**
     * Reads from the same default preferences putPreference writes; returns null when the key was
     * never stored.
     */
    String getPreference(String key) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getString(key, null);
    }

    /**
     * Finds a saved configuration matching the scan result and its security type, then removes and
     * persists the removal; when none exists nothing changes, so a later connect starts from a new
     * configuration.
     */
    void forgetNetwork(ScanResult scanResult) {
        String security = WifiConnector.WifiSecurity.getSecurity(scanResult);
        WifiConfiguration existingConfig = WifiConnector.findConfiguration(wifiManager, scanResult, security);
        if (existingConfig != null) {
            wifiManager.removeNetwork(existingConfig.networkId);
            wifiManager.saveConfiguration();
        }
    }

    private void putPreference(String key, String value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // commit writes synchronously, which is acceptable here because ConnectTask calls this
        // from its worker thread.
        preferences.edit().putString(key, value).commit();
    }

    /**
     * Builds a 50-byte packet: a 20-byte header of five big-endian ints, all zero except the
     * fourth, which holds the payload length, followed by the payload; unused bytes stay zero. For
     * the 13-byte name, bytes 12–15 are 00 00 00 0D and bytes 20–32 hold the name. The packet goes
     * to port 48689 at the given address.
     */
    static void sendDiscovery(DatagramSocket s, InetAddress ia) throws IOException {
        String clientName = "FindECloudBox";
        byte[] buf = clientName.getBytes();
        byte[] packet = new byte[20 + 30];
        writeIntBigEndian(packet, 0, 0);
        writeIntBigEndian(packet, 4, 0);
        writeIntBigEndian(packet, 8, 0);
        writeIntBigEndian(packet, 12, buf.length); // extra data length
        writeIntBigEndian(packet, 16, 0);
        // extra datas
        System.arraycopy(buf, 0, packet, 20, buf.length);
        // send discovery packet to the given address
        DatagramPacket dp = new DatagramPacket(packet, packet.length, ia,
                48689);
        s.send(dp);
    }

    /**
     * Writes the most significant byte at offset and the rest in the next three bytes, e.g. 13
     * becomes 00 00 00 0D; the caller must leave four bytes of room.
     */
    private static void writeIntBigEndian(byte[] packet, int offset, int num) {
        packet[offset] = (byte) (num >> 24 & 0xFF);
        packet[++offset] = (byte) (num >> 16 & 0xFF);
        packet[++offset] = (byte) (num >> 8 & 0xFF);
        packet[++offset] = (byte) (num & 0xFF);

    }

    /**
     * Runs on ConnectTask's worker thread and returns true only after a reply naming the app's
     * device has set the result and finished the activity. It returns false when binding or the
     * first send fails, after the timeouts run out, or when the activity is destroyed.
     */
    private boolean discoverDevice() {

        boolean bound = false;
        int retryCount = 0;
        DatagramSocket s = null;
        // The socket is created unbound so address reuse can be enabled before bind. Each failed
        // bind closes it and sleeps 500 ms; the post-increment check gives up on the seventh
        // failure, after about 3.5 seconds.
        do {
            try {
                s = new DatagramSocket(null);
                s.setReuseAddress(true);
                s.bind(new InetSocketAddress(48689));
                bound = true;
            } catch (SocketException e) {
                if (s != null)
                    s.close();
                try {
                    Thread.sleep(500);
                    if (retryCount++ > 5)
                        return false;
                } catch (Exception e1) {
                }

            }
        } while (!bound);
        InetAddress ia;
        try {
            // The target comes from the discovery_address preference and defaults to the broadcast
            // address. A failure resolving it or sending closes the socket and reports no device.
            ia = InetAddress.getByName(PreferenceManager.getDefaultSharedPreferences(this).getString("discovery_address", "255.255.255.255"));
            sendDiscovery(s, ia);
            s.setBroadcast(true);
            // The 500 ms timeout makes receive return regularly, so the loop can resend and notice
            // destroyed.
            s.setSoTimeout(500);
        } catch (Exception e) {
            s.close();
            return false;
        }
        // Counts only timeouts; replies that don't match never advance it. The check runs before
        // the increment, so the request is resent on timeouts 1 to 51 and the loop gives up on the
        // 52nd, roughly 26 seconds of silence.
        int tryCount = 0;
        while (!destroyed) {
            byte[] receivingDataBuffer = new byte[1024];
            DatagramPacket inputPacket = new DatagramPacket(receivingDataBuffer,
                    receivingDataBuffer.length);
            try {
                s.receive(inputPacket);
                String message = new String(
                        inputPacket.getData(), 0,
                        inputPacket.getLength());

                if (message.startsWith("ECloudBox")) {
                    String ip = inputPacket.getAddress().getHostAddress();

                    // The reply needs at least four colon-separated fields, and field 1 must match
                    // the device name ignoring case. For example, "ECloudBox:Box1:8000:8001" gives
                    // port 8000 and speaker port 8001, and a port that doesn't parse skips the
                    // reply and keeps listening.
                    String[] infos = message.split(":");
                    if (infos.length >= 4 && app.getDeviceName().equalsIgnoreCase(infos[1])) {
                        Integer devicePort;
                        int speakerPort;
                        try {
                            devicePort = Integer.valueOf(infos[2].trim());
                            speakerPort = Integer.parseInt(infos[3].trim());
                        } catch (NumberFormatException e) {
                            continue;
                        }
                        s.disconnect();
                        s.close();
                        // The result carries the sender's address, the device port, the name as
                        // the device sent it and the speaker port, for the caller's
                        // onActivityResult.
                        Intent intent = new Intent(this, MainActivity.class);
                        intent.putExtra("deviceIp", ip);
                        intent.putExtra("devicePort", devicePort);
                        intent.putExtra("deviceName", infos[1]);
                        intent.putExtra("speakerPort", speakerPort);

                        setResult(RESULT_OK, intent);
                        finish();
                        return true;
                    }
                }

            } catch (SocketTimeoutException e) {
                if (tryCount > 50) {
                    s.disconnect();
                    s.close();
                    break;
                }
                try {
                    sendDiscovery(s, ia);
                } catch (Exception e1) {
                }
                tryCount++;
            } catch (IOException e) {

            }
        }
        s.close();

        return false;
    }

    /**
     * Integer.MAX_VALUE marks an unknown reading and maps to -1. Any other dBm value is bucketed
     * into 0–3, e.g. -40 dBm gives 3.
     */
    int toSignalLevel(int signal) {
        // 0 = min strength, 3 = max strength
        if (signal == Integer.MAX_VALUE) {
            return -1;
        } else {
            return WifiManager.calculateSignalLevel(signal, 4);
        }
    }

    /**
     * Rebuilds the list from the last cached scan results without starting a new scan, and does
     * nothing while Wi-Fi is off.
     */
    void scanIfEnabled() {
        if (wifiManager.isWifiEnabled()) {
            updateAccessPoints();
        }
    }

    /**
     * Shown for a network that already has a stored password: Connect passes the access point and
     * that password to ConnectDialogListener, and Delete passes the access point to
     * ForgetDialogListener.
     */
    public void showConnectDialog(final ScanResult accessPoint, String storedPassword) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(alreadyConfigured).setTitle(R.string.tips).setCancelable(
                true).setPositiveButton(connectLabel, new ConnectDialogListener(this, accessPoint, storedPassword));
        builder.setNegativeButton(deleteLabel, new ForgetDialogListener(this, accessPoint));
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Sends a CRLF-separated text command: the keyword, then BSSID, password, SSID, open flag and
     * hidden flag, ended by a blank line. It returns false only when the write fails; with no
     * socket nothing is sent and it returns true, so ConnectTask still joins the network itself.
     */
    boolean sendWifiControl(String bssid, String password, String ssid, int openFlag, int hiddenFlag) {
        Socket s = app.getSocket();
        if (s != null) {
            try {
                String wifiControlCmd = "ControlWifi\r\n" + bssid + "\r\n" + password + "\r\n" + ssid + "\r\n" + openFlag + "\r\n" + hiddenFlag + "\r\n\r\n";
                s.getOutputStream().write(wifiControlCmd.getBytes());
                s.getOutputStream().flush();
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * The fields carry the choice to the worker thread; the no-argument task skips the scan for
     * the device's own access point.
     */
    public void connectToNetwork(ScanResult accessPoint, String password) {

        targetResult = accessPoint;
        this.password = password;
        new ConnectTask().execute();
    }

    /**
     * Skips the device's own SSID, the BSSID the phone is connected to and empty SSIDs. The icon
     * is chosen with WEP checked before WPA, and anything else counts as open. The rows are sorted
     * with SignalLevelComparator before the adapter is notified.
     */
    public void updateAccessPoints() {
        networkList.clear();
        currentEntry.clear();
        scanResults = wifiManager.getScanResults();
        WifiInfo info = wifiManager.getConnectionInfo();
        if (scanResults != null) {
            for (ScanResult r : scanResults) {
                if (r.SSID.equalsIgnoreCase(app.getDeviceName())) {
                    continue;
                }

                if (info != null && info.getBSSID() != null)
                    if (info.getBSSID().equals(r.BSSID))
                        continue;

                if (r.SSID == null || (r.SSID != null && r.SSID.length() <= 0))
                    continue;
                currentEntry = new HashMap<>();
                currentEntry.put("Id", r.BSSID);
                currentEntry.put("Name", r.SSID);
                currentEntry.put("BSSID", r.BSSID);
                // Label text plus raw level, e.g. the prefix followed by "-60dBm".
                currentEntry.put("Signal", signalStrength + r.level + "dBm");

                currentEntry.put("level", r.level);
                currentEntry.put("capabilites", r.capabilities);
                if (r.capabilities.contains("WEP")) {
                    currentEntry.put("Type", R.drawable.wifi_wep);
                } else if (r.capabilities.contains("WPA")) {
                    currentEntry.put("Type", R.drawable.wifi_wpa);
                } else {
                    currentEntry.put("Type", R.drawable.wifi_open);
                }

                currentEntry.put("Button", R.drawable.connect);
                networkList.add(currentEntry);
            }
        }
        Collections.sort(networkList, new SignalLevelComparator(this));

        adapter.notifyDataSetChanged();
    }


    /**
     * Asks the device to open its access point by sending "OpenWifiAP" with argument 1; a missing
     * socket or a failed write is silently ignored.
     */
    void requestOpenWifiAp() {
        Socket s = app.getSocket();
        if (s != null) {
            if (s != null) {
                try {
                    String cmd = "OpenWifiAP\r\n" + "1" + "\r\n\r\n";
                    s.getOutputStream().write(cmd.getBytes());
                    s.getOutputStream().flush();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // RESULT_CANCELED lets the caller tell a user exit apart from failed discovery, which uses
        // RESULT_FIRST_USER.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auto_connect_wifi);
        app = (ContextApp) getApplication();
        // Any failure opening or parsing the update config is swallowed.
        try {
            InputStream is = getResources().openRawResource(R.raw.update);
            UpdateConfig configReader = UpdateConfig.getInstance(is);
            devicePrefixes = configReader.getDevicePrefix();
            is.close();
        } catch (Exception ex) {
        }

        statusConnected = getResources().getString(R.string.statusconnected2);
        statusConnectedSuffix = getResources().getString(R.string.statusconnected3);
        statusLabel = getResources().getString(R.string.status);
        wifiConnectedText = getResources().getString(R.string.wificonnected);
        wifiDisconnectedText = getResources().getString(R.string.wifidisconnected);
        wifiDisconnectedText2 = getResources().getString(R.string.wifidisconnected2);
        wifiDisconnectedText3 = getResources().getString(R.string.wifidisconnected3);
        pleaseWaitWifi = getResources().getString(R.string.pleasewaitwifi);
        pleaseWait = getResources().getString(R.string.pleasewait);
        pleaseEnableWifi = getResources().getString(R.string.pleaseenablewifi);
        connectTo = getResources().getString(R.string.connectto);
        connectLabel = getResources().getString(R.string.connect);
        enterPassword = getResources().getString(R.string.enterpassword);
        cancelLabel = getResources().getString(R.string.cancel);
        signalStrength = getResources().getString(R.string.signalstrength);
        connectingLabel = getResources().getString(R.string.connecting);
        alreadyConfigured = getResources().getString(R.string.alreadyconfigured);
        deleteLabel = getResources().getString(R.string.delete);


        backButton = (ImageButton) findViewById(R.id.wifi_back);
        backButton.setOnClickListener(new FinishClickListener(this));

        backLayout = (LinearLayout) findViewById(R.id.ll_wifiback);
        backLayout.setOnClickListener(new BackClickListener(this));
        openApView = (TextView) findViewById(R.id.open_ap);
        openApView.setOnClickListener(new ScanClickListener(this));

        app = (ContextApp) getApplication();

        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        // When the phone is already on a network, the status shows its SSID and link speed, and
        // the open-AP option is hidden if that SSID contains any configured prefix.
        if (info.getBSSID() != null) {
            TextView status = (TextView) findViewById(R.id.status);
            status.setText(wifiConnectedText + " " + info.getSSID() + statusConnectedSuffix + " " + info.getLinkSpeed() + "MBps");
            String[] devices = devicePrefixes.split(":");
            for (String name : devices) {
                if (info.getSSID().contains(name)) {
                    openApView.setVisibility(View.GONE);
                }
            }
        }

        listView = (ListView) findViewById(R.id.accesspointslist);
        listView.setTextFilterEnabled(true);


        // The adapter shares networkList, so updateAccessPoints changes appear after
        // notifyDataSetChanged.
        adapter = new WifiListAdapter(this, this, networkList, R.layout.listitem, new String[]{"Id"
                , "Name", "BSSID"
                , "Signal", "Type", "Button"}, new int[]{R.id.apID, R.id.name, R.id.bssid, R.id.signal, R.id.wifitype});

        listView.setAdapter(adapter);
        scanIfEnabled();

    }


    /**
     * Worker task that performs the whole handover; onPreExecute and onPostExecute run on the main
     * thread, and doInBackground blocks for up to about 20 s scanning, 60 s connecting and the
     * discovery wait.
     */
    public class ConnectTask extends AsyncTask<String, Void, String> {
        private ProgressDialog progressDialog;
        private boolean deviceFound;
        /**
         * When true, the task first asks the device to open its access point and looks for it
         * before connecting.
         */
        private boolean scanFirst = false;

        public ConnectTask() {
        }

        public ConnectTask(boolean scan) {
            scanFirst = scan;
        }

        @Override
        protected String doInBackground(String... input) {

            if (scanFirst) {
                requestOpenWifiAp();

                long start = System.currentTimeMillis();
                boolean found = false;
                // Each pass starts a scan and reads the results with no delay between passes. The
                // loop stops when an SSID equals the device name, after 20 seconds, or on destroy;
                // if nothing is found, targetResult keeps its earlier value.
                do {
                    if ((System.currentTimeMillis() - start) < (20000)) {//stop waiting after twenty seconds if not found
                    } else {
                        break;
                    }

                    if (destroyed)
                        break;
                    wifiManager.startScan();
                    List<ScanResult> accessPoints = wifiManager.getScanResults();

                    if (accessPoints != null) {
                        Iterator<ScanResult> iterator = accessPoints.iterator();
                        while (iterator.hasNext()) {
                            ScanResult ap = iterator.next();
                            if (ap.SSID.equalsIgnoreCase(app.getDeviceName())) {
                                found = true;
                                targetResult = ap;
                                break;
                            }
                        }
                    }
                } while (!found);
            }

            // The command is written while the phone is still on its current network, and the 500
            // ms pause comes before the phone drops its saved configuration and connects.
            if (targetResult != null) {
                // How many open networks to keep, read from secure settings with a default of 10,
                // is passed through to WifiConnector.
                int numOpenNetworksKept = android.provider.Settings.Secure.getInt(AutoConnectWifiActivity.this.getContentResolver(), android.provider.Settings.Secure.WIFI_NUM_OPEN_NETWORKS_KEPT, 10);
                String security = WifiConnector.WifiSecurity.getSecurity(targetResult);
                boolean open = WifiConnector.WifiSecurity.isOpen(security);
                // A failed write ends the task with deviceFound false, so onPostExecute reports no
                // devices.
                if (!sendWifiControl(targetResult.BSSID, password, targetResult.SSID, open ? 1 : 0, hiddenNetwork ? 1 : 0))
                    return "";
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                forgetNetwork(targetResult);
                if (open) {
                    WifiConnector.connectWifi(AutoConnectWifiActivity.this, wifiManager, targetResult, null, numOpenNetworksKept);
                } else {
                    WifiConnector.connectWifi(AutoConnectWifiActivity.this, wifiManager, targetResult, password, numOpenNetworksKept);
                }
            }
            // Polls without sleeping for up to 60 seconds. The phone counts as connected in the
            // CONNECTED state, or while obtaining an address once a nonzero IP is present; the
            // password is then saved under the BSSID.
            boolean connected = false;
            NetworkInfo.DetailedState state;
            long start = System.currentTimeMillis();
            do {
                if ((System.currentTimeMillis() - start) < (60000)) {//stop wait one minutes if not connected
                } else {
                    break;
                }

                if (destroyed)
                    break;
                WifiInfo info = wifiManager.getConnectionInfo();
                if (info != null) {
                    state = WifiInfo.getDetailedStateOf(info.getSupplicantState());

                    if (state == NetworkInfo.DetailedState.CONNECTED
                            || (state == NetworkInfo.DetailedState.OBTAINING_IPADDR
                            && info.getIpAddress() != 0)) {
                        connected = true;
                        if (targetResult != null) putPreference(targetResult.BSSID, password);
                        break;
                    }
                }
            } while (!connected);

            // Discovery runs only after a connection, because it needs the new network.
            if (connected) {
                deviceFound = discoverDevice();
            }

            return "";
        }

        /**
         * On success discoverDevice has already finished the activity, so only failure is handled
         * here: a toast, RESULT_FIRST_USER and finish. Exceptions, e.g. from dismissing a dialog
         * whose window is gone, are swallowed.
         */
        @Override
        public void onPostExecute(String result) {
            try {
                progressDialog.dismiss();

                if (!deviceFound) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.nodevices), Toast.LENGTH_LONG).show();
                    AutoConnectWifiActivity.this.setResult(RESULT_FIRST_USER);
                    finish();
                }

            } catch (Exception e) {
            }
        }

        @Override
        protected void onPreExecute() {
            // The dialog can be cancelled, but no cancel listener is set, so cancelling only hides
            // it while the task keeps running.
            progressDialog = new ProgressDialog(AutoConnectWifiActivity.this);
            progressDialog.setTitle(connectingLabel);
            progressDialog.setMessage(pleaseWait);
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(true);
            deviceFound = false;
            connecting = false;
            try {
                progressDialog.show();
            } catch (Exception e) {
            }
        }
    }


    @Override
    protected void onDestroy() {
        // Lets running loops in ConnectTask and discoverDevice exit on their next check.
        destroyed = true;
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Stops HeartBeatServer each time the activity is shown; ContextApp.setSocket starts it
        // again when a socket is attached.
        stopService(new Intent(getApplicationContext(), HeartBeatServer.class));
        super.onResume();
    }
}
