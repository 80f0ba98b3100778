/*
 * Runs a background service that, on each start command, submits a package scan task to the
 * dispatcher and, on the first start only, registers a receiver for package-added broadcasts that
 * stays registered until the service is destroyed. START_STICKY asks the system to recreate the
 * service after it is killed.
 */
package com.nd.dianjin.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Process;

import com.nd.dianjin.broadcastreceiver.PackageChangedBroadcastReceiver;
import com.nd.dianjin.other.ServiceContextWrapper;
import com.nd.dianjin.other.Logger;
import com.nd.dianjin.other.TaskDispatcher;
import com.nd.dianjin.other.ScanTask;

public class PackageChangedService extends Service {
	private final String tag = "PackageChangedService";
	private BroadcastReceiver packageReceiver;
	@Override
	public int onStartCommand(Intent intent, int flag, int startId) {
		Logger.info(tag, "service start>>");
		startPackageScan();
		// The null check keeps repeated start commands from registering a second receiver, so only
		// the first start creates one.
		if (packageReceiver == null) {
			packageReceiver = new PackageChangedBroadcastReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.intent.action.PACKAGE_ADDED");
			filter.addDataScheme("package");
			registerReceiver(packageReceiver, filter);
		}
		Logger.debug(tag, "threadid="+Thread.currentThread().getId() + "进程id" +Process.myPid());
		return START_STICKY;
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onDestroy() {
		Logger.info(tag, "service destroy>>");
		// Removes the receiver registered in onStartCommand so the registration does not outlive
		// the service.
		unregisterReceiver(packageReceiver);
		super.onDestroy();
	}
	
	private void startPackageScan(){
		TaskDispatcher.submit(new ScanTask(new ServiceContextWrapper(this)));
	}
}
