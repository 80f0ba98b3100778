package com.zenvidex.mame4all;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Starts the app in Robolectric as Android does: the launcher activity named by the manifest, then
 * the module's services, and prints each component that runs. Left out of the plain test run:
 * mvn -B -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The launcher activity the manifest names; without one this is null and the next line
		// throws.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(main, launch).setup().get();
		System.out.println("running activity " + activity.getComponentName().getClassName()
				+ (activity.isFinishing() ? " (finishing)" : " (resumed)"));
		// Robolectric only queues started services; the loop below creates and starts each one.
		app.startService(new Intent(app, com.nd.dianjin.service.PackageChangedService.class));
		app.startService(new Intent(app, com.nd.dianjin.appdownload.DownloadService.class));
		Intent started;
		// Drains the queue, including services started by the services it runs.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> service = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
			Robolectric.buildService(service, started).create().startCommand(0, 1);
			System.out.println("running service " + service.getName());
		}
		// Receivers registered at run time by the components started above.
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
			System.out.println("running receiver " + wrapper.getBroadcastReceiver().getClass().getName()
					+ " for " + wrapper.getIntentFilter().getAction(0));
		}
	}
}
