/*
 * Application-wide holder for the link to the device: a single socket, the server address and
 * ports, the device name, a root directory and a message string. setSocket closes the previous
 * socket, stores the new one with its address, and persists the IP and port to the "settings"
 * preferences. It then tunes a non-null socket and starts HeartBeatServer, or stops that service
 * when the socket is null. attachSocket reuses the stored address, so it needs an earlier
 * setSocket.
 */
package com.zalletia.belnenex;

import android.content.Intent;

import com.zalletia.remotedebug.BaseApplication;

import java.io.File;
import java.net.Socket;

public class ContextApp extends BaseApplication {
	private File rootDir;
	private int port=8888;
	private Socket socket;
	
	private String serverIp;
	private int serverPort;
	private int speakerPort;
	private String message;
	private String deviceName="";

	
	private void saveServerIp(String ip){
		getApplicationContext().getSharedPreferences("settings",MODE_PRIVATE)
		.edit().putString("server_ip", ip).commit();
	}
	
	private void saveServerPort(int port){
		getApplicationContext().getSharedPreferences("settings",MODE_PRIVATE)
		.edit().putInt("server_port", port).commit();
	}
	
	public String getDeviceName() {
		return deviceName;
	}
	public void setPort(int port){
		this.port=port;
	}
	
	public void setRootDir(File rootDir){
		this.rootDir=rootDir;
	}
	
	public void setMessage(String msg){
		this.message=msg;
	}
	 
	public void attachSocket(Socket s){
		this.setSocket(s,serverIp,serverPort);
		
	}

	public void setSocket(Socket s, String ip, int port) {
		
		// Only the previously held socket is closed, so passing the same socket again closes the
		// one being stored.
		if(socket!=null&&!socket.isClosed()){
			try{
				socket.getInputStream().close();
				socket.getOutputStream().close();		
				socket.close();
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		
		this.socket=s;
		serverIp=ip;
		serverPort=port;
		saveServerIp(serverIp);
		saveServerPort(serverPort);
		if(s!=null){
			try{
				socket.setTcpNoDelay(true);
				socket.setTrafficClass(0x14);
				// Reads on this socket block at most 500 ms before throwing a timeout.
				socket.setSoTimeout(500);
			}catch(Exception ex){
				ex.printStackTrace();
			}			
        }
        
        if (s != null) {
            startService(new Intent(getApplicationContext(), HeartBeatServer.class));
        } else {
            stopService(new Intent(getApplicationContext(), HeartBeatServer.class));
        }
	}
	
	/**
	 * The name is set before setSocket so it is already current once the heartbeat service starts.
	 */
	public void setSocketWithName(Socket s, String ip, String devicename, int port) {
		this.deviceName=devicename;
		setSocket(s,ip,port);
	}
	
	public String getMessage(){
		return this.message;
	}
	
	public void setSpeakerPort(int port){
		this.speakerPort=port;
	}
	
	public File getRootDir(){
		return this.rootDir;
	}
	
	public int getPort(){
		return this.port;			
	}
	
	public String getServerIp(){
		return this.serverIp;
	}
	public Socket getSocket(){
		return socket;
	}
	public int getServerPort(){
		return serverPort;
	}
	public int getSpeakerPort(){
		return speakerPort;
	}
}
