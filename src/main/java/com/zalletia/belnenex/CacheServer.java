/*
 * Background service that works on the directory passed as the "dir" extra, on the IntentService
 * worker thread. The CACHE_1920X1080 action passes each file accepted by Cache1920FileFilter to
 * ImageLoader.removeFile. The CACHE_480X320 action passes files accepted by Cache480FileFilter to
 * saveFile. Either action does nothing when the path is missing or isn't a directory.
 */
package com.zalletia.belnenex;

import android.app.IntentService;
import android.content.Intent;

import com.zalletia.escreen.util.AppLog;
import com.zalletia.escreen.util.ImageLoader;

import java.io.File;
import java.util.Arrays;

public class CacheServer extends IntentService{

	private ImageLoader cacheManager;
	public CacheServer(){
		super("CacheServer");
		cacheManager=ImageLoader.getInstance();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		String cacheDir=intent.getStringExtra("dir");
		// The intent must carry an action; a null action throws here.
		if(intent.getAction().equals("com.zalletia.belnenex.intent.CACHE_1920X1080")){
			File dir=new File(cacheDir);
			if(dir.exists()&&dir.isDirectory()){
				File[] cache1920Files=dir.listFiles(new Cache1920FileFilter(this));
				if(cache1920Files!=null){
					for(File file:cache1920Files){			
						cacheManager.removeFile(file);
					}
				}
			}
		}else if(intent.getAction().equals("com.zalletia.belnenex.intent.CACHE_480X320")){
			File dir=new File(cacheDir);
			if(dir.exists()&&dir.isDirectory()){
				File[] files=dir.listFiles(new Cache480FileFilter(this));
				if(files!=null&&files.length>0){
					// File sorts by path name, and the loop runs from the end, so the name that
					// sorts last is saved first, e.g. b.jpg before a.jpg.
					Arrays.sort(files);
					for(int i=files.length-1;i>=0;i--){
						File file=files[i];	
						cacheManager.saveFile(file);
					}
					AppLog.log("going to save 720p,files length="+files.length);
				}
			}
		}	
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AppLog.log("cacheServer is onStart----");
		return super.onStartCommand(intent, flags, startId);
	}

}
