package com.nd.dianjin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.nd.dianjin.appdownload.DownloadReceiver;
import com.nd.dianjin.broadcastreceiver.PackageChangedBroadcastReceiver;
import com.nd.dianjin.other.DownloadBeanHelper;
import com.nd.dianjin.other.DownloadBeanManager;
import com.nd.dianjin.other.DownloadState;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** Helpers for the module's tests, which share one process's static state. */
public class TestSupport {

	/** Drops the download list held in memory, as a restart of the app does. */
	public static void restart() throws Exception {
		// Clears the singleton so the next init reads the saved list back from preferences.
		Field instance = DownloadBeanManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Starts a test as in a new process. */
	public static void reset() throws Exception {
		restart();
		Field receiver = DownloadReceiver.class.getDeclaredField("instance");
		receiver.setAccessible(true);
		receiver.set(null, null);
		// Only list 0 is cleared; the tests put their beans there.
		DownloadBeanHelper.getBeans(0).clear();
		DownloadState.downloadUrl = "";
		DownloadState.downloading = false;
		PackageChangedBroadcastReceiver.setListener(null);
	}

	/** Runs the main looper until the condition holds, for 10 s at most. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Broadcasts and posted listener calls run only when the main looper is idled.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// Fails the test once 10 s have passed.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	public static boolean shows(View view, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// Matches any view whose text contains the string, ignoring case.
		view.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return !found.isEmpty();
	}
}
