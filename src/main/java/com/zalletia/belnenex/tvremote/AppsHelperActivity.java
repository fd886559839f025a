/*
 * Shows the apps installed on the remote device in a grid, and lets the user start or uninstall
 * one over the socket shared through the application object. On create it first tries a cached
 * list, which is used only when the cached peer address matches the current socket's address.
 * Otherwise it shows a progress dialog and starts a background thread. That thread drains stale
 * bytes, sends the list request and reads a length-prefixed reply, which it parses and caches on
 * success, then reports success or failure to the handler. Start and uninstall commands are
 * CRLF-separated text, written straight to the same socket.
 */
package com.zalletia.belnenex.tvremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalletia.belnenex.ContextApp;
import com.jcast.client.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;

public class AppsHelperActivity extends Activity
{
    private Socket socket;

    AppsInfoManager appListManager = new AppsInfoManager();
    AppsAdapter adapter;

    private AppListThread appThread = null;
    private Handler handler;
    /**
     * Message codes for the handler: successCode when a list is ready, failureCode when a fetch
     * failed.
     */
    private final int successCode = 1;
    private final int failureCode = 2;

    private GridView gridView;

    private ContextApp app;
    private final int initialCode = 0;

    ProgressDialog progressDialog;

    /**
     * Returns null for an empty array without calling the decoder. Otherwise BitmapFactory decodes
     * the bytes, and it also yields null when they are not an image.
     */
    private Bitmap decodeIcon(byte[] icon) {
        if (icon.length == 0)
            return null;

        return BitmapFactory.decodeByteArray(icon, 0, icon.length);
    }

    void sendStartApp(String packageName){
        try{
            if(socket != null) {
                // The command has three CRLF-terminated parts: the command word, the package name,
                // and an empty line that ends the message.
                String command = "STARTAPPEVNET" + "\r\n" + packageName + "\r\n" + "\r\n";
                socket.getOutputStream().write(command.getBytes());
                socket.getOutputStream().flush();
            }
        }catch (Exception e){
            // Write errors are only printed, and the user gets no notice.
            e.printStackTrace();
        }
    }

    final void showUninstallDialog(final byte[] appIcon, String appLabel, final String packageName) {
        // An icon that can't be decoded gives a drawable with no image, so the dialog still opens.
        BitmapDrawable drawable = new BitmapDrawable(getResources(), decodeIcon(appIcon));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setIcon(drawable)
                .setTitle(appLabel)
                .setMessage(String.format(getString(R.string.uninstall_tip), appLabel))
                .setPositiveButton(R.string.yes, new ConfirmClickListener(this, packageName))
                .setNegativeButton(R.string.cancel, new CancelClickListener(this));

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    final void sendUninstall(String packageName)
    {
        try
        {
            if(socket != null) {
                String command = "uninstallApp" + "\r\n" + packageName + "\r\n" + "\r\n";
                socket.getOutputStream().write(command.getBytes());
                socket.getOutputStream().flush();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    final void loadApps() {
        try {
            // Each call starts a new thread and replaces this reference, so finish() interrupts
            // only the latest one.
            appThread = new AppListThread(socket);
            appThread.start();
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), getText(R.string.network_unavailable), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Throws away bytes already waiting on the shared socket so they are not read as the start of
     * the app-list reply. The loop ends when a read throws, normally the 500 ms timeout, or at the
     * end of the stream.
     */
    void drainSocket(){
        if(app.getSocket() != null)
        {
            byte[] b = new byte[1024];
            boolean finished = false;

            try
            {
                while(!finished)
                {
                    // The timeout stays at 500 ms after draining. The list thread then sets its
                    // own 3000 ms timeout before it sends its request.
                    app.getSocket().setSoTimeout(500);
                    finished = app.getSocket().getInputStream().read(b) == -1;
                }
            }
            catch (IOException e)
            {
            }
        }
    }

    /**
     * Holds only the current reply, because receiveAppList resets it first.
     */
    final private ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();

    boolean receiveAppList(Socket s) {
        int readLen;
        byte[] b = new byte[4096];
        int messageLen = 0;

        responseBuffer.reset();
        // The fetch fills a new list; the grid keeps showing the old one until the handler hands
        // it the new list on success.
        appListManager.apps = new ArrayList<AppsInfoManager.AppInfo>();

        try {
            // Reads until the stream ends or the byte count reaches the total length stored as an
            // int at offset 0. For example, with a prefix of 9000 and reads of 4096, 4096 and 808,
            // messageLen goes 4096, 8192, 9000, and the loop stops.
            while ((readLen = s.getInputStream().read(b)) != -1) {
                responseBuffer.write(b, 0, readLen);
                messageLen += readLen;

                if (messageLen >= AppsInfoManager.readInt(responseBuffer.toByteArray(), 0))
                    break;
            }
        }catch (Exception e){
            // Any read failure ends the fetch as failed, including the timeout set by the thread.
            // The manager's new list stays empty.
            Log.e("AppsHelper", "exception happened");
            e.printStackTrace();
            return false;
        }

        // Only a reply that passes isComplete is parsed and cached. The peer address saved with it
        // lets loadCachedApps reuse the data for the same device only.
        if (appListManager.isComplete(responseBuffer.toByteArray())) {
            appListManager.parseApps(responseBuffer.toByteArray());
            appListManager.saveDataCache(responseBuffer.toByteArray());
            appListManager.saveIpCache(socket.getInetAddress().getHostAddress().getBytes());
            return true;
        }

        return false;
    }

    /**
     * Returns true only when a cached address exists, equals the current peer's address ignoring
     * case, and the cached data passes isComplete. In that case the list is parsed from the cache
     * and nothing is sent to the device.
     */
    boolean loadCachedApps() {
        byte []cachedIp = appListManager.readIpCache();
        if (cachedIp == null)
            return false;

        String peerIp = new String(cachedIp);

        if(!socket.getInetAddress().getHostAddress().equalsIgnoreCase(peerIp))
            return false;

        byte []appListCache = appListManager.readDataCache();

        if (appListCache != null && appListManager.isComplete(appListCache)) {
            appListManager.parseApps(appListCache);
            return true;
        }

        return false;
    }

    int counter = 0;

    @Override
    public void finish() {
        // Interrupting keeps the thread from messaging the handler of a closed screen.
        if (appThread != null)
            appThread.interrupt();
        super.finish();
    }

    @Override
    public void onAttachedToWindow(){
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        super.onAttachedToWindow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (ContextApp) getApplication();
        socket = app.getSocket();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.Searchloading));
        progressDialog.setCanceledOnTouchOutside(false);
        setContentView(R.layout.gridview);

        // Without a socket the screen closes at once, before any view or handler is set up.
        if(socket == null) {
            finish();
            return;
        }

        gridView = (GridView) findViewById(R.id.GridView);
        adapter = new AppsAdapter(appListManager, this);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AppItemClickListener(this));
        gridView.setOnItemLongClickListener(new AppItemLongClickListener(this));
        handler = new AppsHelperHandler(this);

        // A cached list reaches the handler through the same success code as a fetched one.
        if(loadCachedApps())
            handler.sendEmptyMessage(successCode);
        else {
            progressDialog.show();
            loadApps();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 0, 0, R.string.refresh_app_list);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item id 0 is the refresh entry added in onCreateOptionsMenu. It always fetches from the
        // device and skips the cache.
        if (item.getItemId() == 0) {
            progressDialog.show();
            loadApps();
        }
        return true;
    }

    class AppsAdapter extends BaseAdapter {
        ArrayList<AppsInfoManager.AppInfo> apps;
        private LayoutInflater inflater;
        private Context context;

        AppsAdapter(AppsInfoManager appsInfoManager, Context c) {
            context = c;
            this.apps = appsInfoManager.apps;
            this.inflater = LayoutInflater.from(AppsHelperActivity.this);
        }

        public int getCount() {
            return apps.size();
        }

        public Object getItem(int position) {
            return apps.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            AppViewHolder appViewHolder;

            // A row is inflated only when no recycled view is given. A recycled view carries its
            // holder in the tag, so findViewById runs once per view.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.appitem, null);
                appViewHolder = new AppViewHolder();
                appViewHolder.icon = (ImageView) convertView.findViewById(R.id.ItemImage);
                appViewHolder.label = (TextView) convertView.findViewById(R.id.ItemText);
                convertView.setTag(appViewHolder);
            } else {
                appViewHolder = (AppViewHolder) convertView.getTag();
            }

            // The icon is decoded again on every bind.
            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), decodeIcon(apps.get(position).icon));
            appViewHolder.icon.setBackgroundDrawable(drawable);
            appViewHolder.label.setText(apps.get(position).label);
            return convertView;
        }

        class AppViewHolder {
            ImageView icon;
            TextView label;
        }
    }

    private class AppListThread extends Thread {
        Socket socket;

        AppListThread(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            drainSocket();

            if (socket != null) {
                try {
                    // Allows up to 3 seconds per read for the reply. If sending fails, the error
                    // is only printed and the thread still tries to read.
                    socket.setSoTimeout(3000);
                    socket.getOutputStream().write("GETAPPINFOSEVNET\r\n1\r\n\r\n".getBytes());
                    socket.getOutputStream().flush();
                }catch (IOException e){
                    e.printStackTrace();
                }

                boolean succeed = receiveAppList(socket);

                // After finish() has interrupted this thread the closed screen gets no report.
                if (succeed && !isInterrupted()){
                    handler.sendEmptyMessage(successCode);
                }else if (!isInterrupted()){
                    handler.sendEmptyMessage(failureCode);
                }

                try{
                    // Brings back the shorter 500 ms timeout after every fetch, whatever the
                    // result. A failure to set it is ignored.
                    socket.setSoTimeout(500);
                }catch (SocketException e){

                }
            }
        }
    }
}
