/*
 * Fetches the list of installed apps from the peer on the application's socket. The raw reply and
 * the peer's address are kept in two files, so a later load from the same address can skip the
 * network. loadAppsInfo chooses between the cache and a background fetcher thread. Both parse the
 * same length-prefixed format into the shared apps list and report through the listener. The
 * stopped flag ends the fetcher's chain of retries.
 */
package com.zalletia.belnenex.tvremote;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.zalletia.belnenex.ContextApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;

public class AppsInfoManager {

    /**
     * One app record. parseApps adds it to apps only after all five fields have been read, so none
     * of these defaults reach the list.
     */
    public class AppInfo {
    	public String label;
    	public String packageName;
    	public String activityName;
    	public int type;
    	public byte[] icon;
    	
    	public AppInfo(){
    		label = "";
    		packageName = "";
    		activityName = "";
    		type = 1;
    		icon = null;
    	}
    }
    
    /**
     * Holds the bytes of the current socket reply. It is reset by clear() and at the start of each
     * fetch attempt.
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private AppsInfoFetcher fetchThread;
    /**
     * Cleared at each load and each fetch attempt and filled by parseApps. The handler hands this
     * same object to the grid's adapter.
     */
    public ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
    /**
     * Set false by each loadAppsInfo. Set true by stop(), when the peer closes the stream, or on a
     * SocketException. While true, a fetcher neither retries nor calls the listener.
     */
    private boolean stopped;
    
    public interface AppsInfoListener{
    	public void onAppsInfoReady();
    }
    
    private AppsInfoListener listener = null;
    
    /**
     * If external storage is not mounted, the directory is not made. The cache reads then find no
     * file, and the writes log a failure.
     */
    public AppsInfoManager(){
    	if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
    	    File file = new File("/sdcard/.esharecache/");
    	    if (!file.exists()) {
    	        file.mkdirs();
    	    }    
    	}
    }
    
    // little-endian 32-bit integer at the given offset
    public static int readInt(byte[] b, int start)
    {
        // Example: bytes 0x10, 0x00, 0x00, 0x00 give 16. The four bytes from start must all lie
        // inside the array.
        return (
              (b[start+3] & 0xff) << 24 |
              (b[start+2] & 0xff) << 16 |
              (b[start+1] & 0xff) <<  8 |
              (b[start+0] & 0xff) <<  0
           );  
    }
    
    /**
     * Each call replaces fetchThread, so stop() interrupts only the latest fetcher.
     */
    private void startFetch(Socket socket) {
		try {
			fetchThread = new AppsInfoFetcher(socket);
			fetchThread.start();
		} catch (Exception e) {
		    e.printStackTrace();			
		}
	}
    
    public void clear(){
    	buffer.reset();
    	apps.clear();
    }
    
    /** 
     * Load Apps List
     * use ContextApp to get Socket
     * Apps information has been cached,use the cache first,
     * or fetch from socket.
     * 
     * @see AppsInfoFetcher
     * @param context context whose application is a ContextApp
     * @param readyNow whether a valid cache may be reported as ready at once
     */
    public void loadAppsInfo(Context context,boolean readyNow){
    	// The application must be a ContextApp. With no socket the method returns without ever
    	// calling the listener.
    	Socket socket = ((ContextApp)context.getApplicationContext()).getSocket();
    	if(socket == null) return ;
    	
    	this.stopped = false;
    	clear();
    	// loadFromCache always runs first and fills apps when the cache is valid. If readyNow is
    	// false, the fetch that follows clears those entries and fetches again. Only a valid cache
    	// together with readyNow reports at once, on the calling thread.
    	if(!loadFromCache(socket) || !readyNow)
    		startFetch(socket);
    	else {
    		if(listener != null){
    			listener.onAppsInfoReady();
    		}
    	}
    }

    
    public void setListener(AppsInfoListener li){
    	listener = li;
    }
    
    /**
     * Makes one request-and-read attempt per thread. A retry is a new thread.
     */
    class AppsInfoFetcher extends Thread {
		Socket socket = null;
		AppsInfoFetcher(Socket socket) {
			this.socket = socket;
		}
		
		@Override
		public void run() {
			// Discarding leftover bytes first means the next four bytes read are this reply's
			// length prefix.
			drainInput(socket);
		    if (socket != null) {
                String request = "GETAPPINFOSEVNET\r\n1\r\n\r\n";
                byte[] sendBytes = request.getBytes();
                try {
                    // A read waiting longer than 3000 ms throws a timeout. A failed write is only
                    // logged, and the read below still runs.
                    socket.setSoTimeout(3000);
    				socket.getOutputStream().write(sendBytes);
    				socket.getOutputStream().flush();
                } catch(IOException e){
                	e.printStackTrace();
                }
		        // A failed fetch starts a new fetcher thread and ends this one, so attempts repeat
		        // until one succeeds or stopped is set by stop() or by a connection that has ended.
		        if(fetchFromSocket(socket) == false){
		        	Log.e("belnenex","loading the apps info error,try again");
		        	if(stopped) return;
		        	startFetch(socket);
		        }
		        else if(stopped){
		        	return;
		        }
		        else if(listener != null){
		        	// The listener runs on this fetcher thread, not on the thread that called
		        	// loadAppsInfo.
		        	listener.onAppsInfoReady();
		        }
	            try {
					socket.setSoTimeout(500);
				} catch (SocketException e) {
				}
		    }
		}
	}
    
    // discard pending input until a read times out or the peer closes the stream
    void drainInput(Socket socket){
    	// Each drain takes at least 500 ms unless the stream has already ended, because only a
    	// timed-out read or -1 ends the loop.
    	if(socket == null) return ;
    	byte[] mTempBuffer = new byte[1024];
    	try {
			while (true) {
			    socket.setSoTimeout(500);
			    if (socket.getInputStream().read(mTempBuffer) == -1)
			        break;
		    }
		}catch (IOException e) {
		}
    }
    
    /**
     * The prefix counts itself. Four bytes 04 00 00 00 make a complete, empty list. A reply with
     * extra trailing bytes is not complete.
     */
    public boolean isComplete(byte[] data){
        if(data == null || data.length < 4) return false;
        int n = readInt(data,0);
        return n == data.length;
    }
    
    void deleteIpCache(){
        File appsInfoIp = new File("/sdcard/.esharecache/","AppsInfoIp");
        if(appsInfoIp.exists()) appsInfoIp.delete();  
    }
    
    /**
     * Written as a subtraction so pos + len is never computed and cannot overflow. Example: with
     * length 10 and pos 8, len 2 passes and len 3 fails.
     */
    private static boolean inBounds(byte[] data, int pos, int len){
    	return len >= 0 && pos >= 0 && len <= data.length - pos;
    }
    
    /**
     * After the total length, each record holds five length-prefixed fields: label, package name,
     * activity name, type and icon. Strings use the platform default charset. Records are appended
     * without clearing apps. A record cut short is dropped, while earlier ones stay.
     */
    public void parseApps(byte[] data){
    	if(data == null || data.length < 4) return;
    	// The declared total is capped by the real size. A prefix of 100 on a 60-byte array parses
    	// only up to byte 60.
    	int n = Math.min(readInt(data,0), data.length);
    	int pos = 4;
    	while(pos < n){
    		AppInfo app = new AppInfo();
    		if(!inBounds(data, pos, 4)) break;
    		int len = readInt(data ,pos);
    		pos += 4;
    		
    		if(!inBounds(data, pos, len)) break;
    		byte temp[] = new byte[len];
    		System.arraycopy(data, pos, temp, 0, len);
    		pos += len;
    		app.label = new String(temp);
    		
    		if(!inBounds(data, pos, 4)) break;
    		len = readInt(data ,pos);
    		pos += 4;
    		
    		if(!inBounds(data, pos, len)) break;
    		temp = new byte[len];
    		System.arraycopy(data, pos, temp, 0, len);
    		pos += len;
    		app.packageName = new String(temp);

    		if(!inBounds(data, pos, 4)) break;
    		len = readInt(data ,pos);
    		pos += 4;
   	        
    		if(!inBounds(data, pos, len)) break;
    		temp = new byte[len];
    		System.arraycopy(data, pos, temp, 0, len);
    		pos += len;
    		app.activityName = new String(temp);

    		if(!inBounds(data, pos, 4)) break;
    		len = readInt(data ,pos);
    		pos += 4;
    
    		// Only the first four bytes of the type field are read as its value. pos then skips
    		// the field's full declared length.
    		if(!inBounds(data, pos, len) || !inBounds(data, pos, 4)) break;
    		app.type = readInt(data, pos);
    		pos += len;
    		
    		if(!inBounds(data, pos, 4)) break;
    		len = readInt(data ,pos);
    		pos += 4;
    
    		if(!inBounds(data, pos, len)) break;
    		temp = new byte[len];
    		System.arraycopy(data, pos, temp, 0, len);
    		pos += len;
    		app.icon = temp;
    		
    		apps.add(app);
    	}
    }

    /**
     * The cache is used only when the saved address equals the socket's peer address, ignoring
     * case, and the saved data passes isComplete. Otherwise this returns false and leaves apps
     * unchanged.
     */
    boolean loadFromCache(Socket socket) {
    	byte[] ipCache = readIpCache();
    	boolean ret = false;
        if(ipCache != null){
        	String ip = new String(ipCache);
        	if(socket.getInetAddress().getHostAddress().equalsIgnoreCase(ip)){
        		byte[] datas = readDataCache();
        		if(datas != null && isComplete(datas)){
        			parseApps(datas);
        			ret = true;
        		}
        	}
        }
        return ret;
    }
    
    /**
     * Overwrites any earlier address. Failures are only logged.
     */
    public void saveIpCache(byte[] datas) {
        File appsInfoIp = new File("/sdcard/.esharecache/","AppsInfoIp");
        try{  
            if(!appsInfoIp.exists()){  
                appsInfoIp.createNewFile();  
            }  
            try (FileOutputStream fos = new FileOutputStream(appsInfoIp)) {
                fos.write(datas);
            }
        }catch(Exception e){  
        	Log.e("jdoe", "Create File:/sdcard/.esharecache/AppsInfoIp Failed!\n");        }  
    }

    /**
     * Reads until the byte count reaches the length prefix, which is re-read from the whole buffer
     * after every chunk.
     */
    boolean fetchFromSocket(Socket socket){
    	byte[] tempBuffer = new byte[4096];
    	buffer.reset();
    	this.apps.clear();
    	int len = 0;
    	int numberOfBytes = 0;
    	try {
    	    while((len = socket.getInputStream().read(tempBuffer)) != -1) {  
    	        buffer.write(tempBuffer, 0, len);  
    	        numberOfBytes += len;
    	        // Bytes past the prefix in the same read stay in the buffer. Example: a prefix of
    	        // 100 with reads of 60 and 50 leaves 110 bytes, which fails isComplete.
    	        if(numberOfBytes >= readInt(buffer.toByteArray(),0)) break;
    	    }
    	    // The peer closed the stream, so no later attempt on this socket can get a reply.
    	    if(len == -1) this.stopped = true;
    	} catch (Exception e) {   
    		Log.e("jdoe","exception happened");
    		// A read timeout is not a SocketException, so it leaves stopped unset and the caller
    		// starts another attempt.
    		if(e instanceof SocketException) this.stopped = true;
    	    e.printStackTrace();   
    	    return false;
    	}
    	// Only a complete reply is parsed and cached, with the peer's address, so that the next
    	// load from that address can use loadFromCache.
    	if(isComplete(buffer.toByteArray())){
    		parseApps(buffer.toByteArray());
    		saveDataCache(buffer.toByteArray());
    		saveIpCache(socket.getInetAddress().getHostAddress().getBytes());
    		return true;
    	}
    	return false;
    }
    
    /**
     * Returns null when the file is missing or reading throws.
     */
    public byte[] readDataCache() {
        File appsInfoData = new File("/sdcard/.esharecache/","AppsInfoData");
        byte[] tmp = null;
        if(appsInfoData.exists()){
        	try {  
                int len = (int) appsInfoData.length();  
                tmp = new byte[len];  
            	try (FileInputStream fis = new FileInputStream(appsInfoData)) {
            	    fis.read(tmp, 0, len);
            	}
        	} catch (Exception e) {  
        		tmp = null;
        		Log.e("jdoe", "Create File Failed!\n");
        	}
        }
    	return tmp;
    }
    
    public void saveDataCache(byte[] datas) {
        File appsInfoData = new File("/sdcard/.esharecache/","AppsInfoData");
        try{  
            if(!appsInfoData.exists()){  
                appsInfoData.createNewFile();  
            }  
            try (FileOutputStream fos = new FileOutputStream(appsInfoData)) {
                fos.write(datas);
            }
        }catch(Exception e){  
        	Log.e("jdoe", "Create File Failed!\n");
        }  
    }
    
    public byte[] readIpCache() {
        File appsInfoIp = new File("/sdcard/.esharecache/","AppsInfoIp");
        byte[] tmp = null;
        if(appsInfoIp.exists()){
        	try {  
                int len = (int) appsInfoIp.length();  
                tmp = new byte[len];  
            	try (FileInputStream fis = new FileInputStream(appsInfoIp)) {
            	    fis.read(tmp, 0, len);
            	}
        	} catch (Exception e) {  
        		tmp = null;
        		Log.e("jdoe", "Create File Failed!\n");  
        	}
        }
    	return tmp;
    }
    
    /**
     * A fetcher blocked in a socket read is not woken by the interrupt. It ends once its read
     * returns or times out. It then finds stopped set and neither retries nor calls the listener.
     */
    public void stop(){
    	this.stopped = true;
		if (fetchThread != null) {
			fetchThread.interrupt();
			fetchThread = null;
		}
	}
}
