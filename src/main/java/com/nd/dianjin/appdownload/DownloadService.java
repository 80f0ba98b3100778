/*
 * Background service that takes download commands from start intents and forwards them to a
 * DownloadTaskManager. It keeps the shared DownloadReceiver registered for status broadcasts for
 * as long as the service exists.
 */
package com.nd.dianjin.appdownload;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.text.TextUtils;

import com.nd.dianjin.other.DownloadTaskManager;
import com.nd.dianjin.other.Logger;

public class DownloadService extends Service {

	public static String serviceAction = "com.nd.dianjin.appdownload.DownloadService";

	/**
	 * Created in onCreate, so it exists before onStartCommand handles any intent.
	 */
	private DownloadTaskManager taskManager ;

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.info("DownloadService", "DownloadService is create..");
		taskManager = new DownloadTaskManager(DownloadService.this);
		// The singleton is registered here and unregistered in onDestroy, so status broadcasts
		// reach the views only while the service is alive.
		registerReceiver(DownloadReceiver.getInstance(), new IntentFilter(DownloadReceiver.downloadAction));
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound; it is driven only by start intents.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags,
			int startId) {
		Logger.info("DownloadService", "onStartCommand.");
		if (intent != null) {
			if (serviceAction.equals(intent.getAction())) {
				// Types 6, 3, 4 and 5 use the same numbers DownloadReceiver reads for add, pause,
				// delete and resume. Types 2 and 7 start and stop the whole manager without a url,
				// and any other value does nothing.
				int type = intent.getIntExtra("type", -1);
				String url;
				switch (type) {
				case 6:
					url = intent.getStringExtra("file_url");
					Logger.info("DownloadService","  --ADD DOWNLAODTASK--");
					String fileName = intent.getStringExtra("file_name");
					// An add is ignored when the url is empty or a task for it already exists, so
					// repeated requests do not queue duplicates.
					if (!TextUtils.isEmpty(url)&&!taskManager.isTaskExists(url)) {
						taskManager.addTask(url,fileName);
					}
					break;
				case 3:
					Logger.info("DownloadService","  --PAUSE DOWNLAODTASK--");
					url = intent.getStringExtra("file_url");
					if (!TextUtils.isEmpty(url)) {
						taskManager.pause(url);
					}
					break;
				case 4:
					Logger.info("DownloadService","  --DELETE DOWNLAODTASK--");
					url = intent.getStringExtra("file_url");
					if (!TextUtils.isEmpty(url)) {
						taskManager.delete(url);
					}
					break;
				case 5:
					Logger.info("DownloadService","  --CONTINUE DOWNLAODTASK--");
					url = intent.getStringExtra("file_url");
					if (!TextUtils.isEmpty(url)) {
						taskManager.resume(url);
					}
					break;
				case 2:
					Logger.info("DownloadService","  --START DOWNLAODTASK--");
					taskManager.start();
					break;
				case 7:
					Logger.info("DownloadService","  --STOP DOWNLAODTASK--");
					taskManager.stop();
					break;
				}
			}
		}
		// Returns the base class's default start mode.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(DownloadReceiver.getInstance());
		super.onDestroy();
	}

}
