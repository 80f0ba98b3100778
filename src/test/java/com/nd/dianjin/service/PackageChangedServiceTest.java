/*
 * Drives PackageChangedService under Robolectric against a local HTTP ad server. Each test puts a
 * downloaded offer and an empty APK file into the download list, fakes an install in the shadow
 * package manager and sends ACTION_PACKAGE_ADDED. It then checks the toast, the {code, money}
 * pairs the listener recorded, the activity started and that the offer and its file are gone. The
 * listener, the server and responses are shared per test, and the server URL must be set before
 * the service sends its request.
 */
package com.nd.dianjin.service;

import static com.nd.dianjin.TestSupport.waitFor;
import static com.nd.dianjin.other.AppStatus.AppInstallState.APP_DOWNLOADED_NOT_INSTALL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.nd.dianjin.TestSupport;
import com.nd.dianjin.broadcastreceiver.PackageChangedBroadcastReceiver;
import com.nd.dianjin.other.ApkInstaller;
import com.nd.dianjin.other.AppConstants;
import com.nd.dianjin.other.DownloadBean;
import com.nd.dianjin.other.DownloadBeanHelper;
import com.nd.dianjin.other.DownloadBeanManager;
import com.nd.dianjin.webservice.AdServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PackageChangedServiceTest {

	private static final String PACKAGE = "com.example.game";
	/**
	 * These toast texts are shared by several cases below, and they are compared with
	 * assertEquals, so they must match the app's text exactly.
	 */
	private static final String NETWORK_FAILURE = "由于网络原因，程序激活失败，请检查网络连接！";
	private static final String INSTALLED_BEFORE = "本手机已安装过该应用，不再奖励！";
	private Application app;
	private HttpServer adServer;
	/** What the app's listener was told, as {code, money}. */
	private ArrayList<float[]> responses = new ArrayList<float[]>();

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
		// Registered before any service start, so the first broadcast already reports into
		// responses; without it every waitFor on its size would time out.
		PackageChangedBroadcastReceiver.setListener((code, money) -> responses.add(new float[] { code, money }));
	}

	@After
	public void tearDown() {
		// Null until adServer runs; refusalsAreReported also calls this mid-test to take the
		// server down, and stop(0) does not wait for open exchanges.
		if (adServer != null) {
			adServer.stop(0);
		}
	}

	/**
	 * Replaces any running server with one on a port the system picks and points SERVER_URL at it;
	 * for example, adServer(3000, 0) answers /earn with code 3000 and /activate with 0.
	 */
	private void adServer(int earnCode, int activationCode) throws Exception {
		tearDown();
		adServer = AdServer.start(0, earnCode, activationCode);
		AppConstants.SERVER_URL = "http://127.0.0.1:" + adServer.getAddress().getPort() + "/";
	}

	/**
	 * PACKAGE gets firstInstallTime 1234567 and a launcher activity PACKAGE.Main, the very
	 * activation time and component that installIsRewarded expects.
	 */
	private void install() {
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		info.firstInstallTime = 1234567;
		shadowOf(app.getPackageManager()).installPackage(info);
		ComponentName main = new ComponentName(PACKAGE, PACKAGE + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
	}

	/** A downloaded offer in the download list, with its file. */
	private DownloadBean downloaded(int id) throws Exception {
		// The helper is initialised before the manager singleton is used; the 5 given to the bean
		// comes back as the money in installIsRewarded.
		DownloadBeanHelper.init(app);
		DownloadBean bean = new DownloadBean(id, "game", PACKAGE, "http://127.0.0.1/game.apk", 5);
		bean.setAppInstallState(APP_DOWNLOADED_NOT_INSTALL);
		DownloadBeanManager.getInstance().addDownloadBean(bean);
		// The APK path is derived from the download URL, so assertHandled finds the same file;
		// createNewFile must return true, which proves no earlier case left the file behind.
		File apk = ApkInstaller.getApkFile(app, bean.getDownloadUrl());
		apk.getParentFile().mkdirs();
		assertTrue(apk.createNewFile());
		return bean;
	}

	/** Starts the service twice, as a sticky restart does, with nothing to find, and lets its scans end. */
	private void startService() throws Exception {
		// Start ids 1 and 2 go to one service instance.
		Robolectric.buildService(PackageChangedService.class).create().startCommand(0, 1).startCommand(0, 2);
		waitFor(() -> DownloadBeanManager.getInstance() != null);
		// The fixed sleep lets the empty scans finish, so they cannot race the offer added next.
		Thread.sleep(100);
	}

	private void packageAdded() {
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PACKAGE)));
	}

	/**
	 * Reward, refusal and another offer all end this way: both the list entry and the APK file
	 * must be gone.
	 */
	private void assertHandled(DownloadBean bean) {
		assertNull(DownloadBeanManager.getInstance().getDownloadBeanByPackageName(PACKAGE));
		assertFalse(ApkInstaller.getApkFile(app, bean.getDownloadUrl()).exists());
	}

	@Test
	public void installIsRewarded() throws Exception {
		adServer(0, 0);
		startService();
		DownloadBean bean = downloaded(AppConstants.EARN_MONEY_ID);
		install();
		// One receiver however often the service is started.
		assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PACKAGE))).size());
		packageAdded();
		waitFor(() -> responses.size() == 1);
		assertEquals("获取奖励成功", ShadowToast.getTextOfLatestToast());
		// On a reward the listener gets code 7 and money 5, the price set in downloaded().
		assertEquals(7, responses.get(0)[0], 0);
		assertEquals(5, responses.get(0)[1], 0);
		assertEquals(1234567, bean.getActivationTime());
		assertEquals(new ComponentName(PACKAGE, PACKAGE + ".Main"), shadowOf(app).getNextStartedActivity().getComponent());
		assertHandled(bean);
	}

	@Test
	public void refusalsAreReported() throws Exception {
		startService();
		install();
		// Each row is {earn code, activation code, expected toast}. Rows with a nonzero earn code
		// expect that code's text even though activation would answer 0; for example, {0, 4004,
		// ...} passes the earn request and takes its text from the activation code.
		Object[][] cases = { { 3000, 0, INSTALLED_BEFORE }, { 3001, 0, NETWORK_FAILURE }, { 500, 0, "应用激活失败" },
				{ 0, 4000, INSTALLED_BEFORE }, { 0, 4004, "该应用已下架，请刷新广告墙！" }, { 0, 4001, NETWORK_FAILURE } };
		for (Object[] answer : cases) {
			adServer((Integer) answer[0], (Integer) answer[1]);
			DownloadBean bean = downloaded(AppConstants.EARN_MONEY_ID);
			packageAdded();
			waitFor(() -> responses.size() == 1);
			assertEquals(answer[2], ShadowToast.getTextOfLatestToast());
			// Every refusal reports code 8 with no money, and remove(0) empties the list, so the
			// next iteration's waitFor waits for a fresh answer.
			assertEquals(8, responses.get(0)[0], 0);
			assertEquals(0, responses.remove(0)[1], 0);
			assertHandled(bean);
		}
		// A server that is down fails the earn request.
		tearDown();
		// SERVER_URL still names the stopped server's port, so the earn request cannot connect;
		// the network failure text follows and no activity starts.
		downloaded(AppConstants.EARN_MONEY_ID);
		packageAdded();
		waitFor(() -> responses.size() == 1);
		assertEquals(NETWORK_FAILURE, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void otherOfferIsOnlyCleanedUp() throws Exception {
		// Binding and then closing a ServerSocket leaves a local port with nothing listening, so
		// any request the service makes fails to connect.
		ServerSocket closed = new ServerSocket(0);
		AppConstants.SERVER_URL = "http://127.0.0.1:" + closed.getLocalPort() + "/";
		closed.close();
		startService();
		// An id other than EARN_MONEY_ID: the offer is removed and its file deleted, but no reward
		// flow runs.
		DownloadBean bean = downloaded(AppConstants.EARN_MONEY_ID + 1);
		install();
		packageAdded();
		shadowOf(Looper.getMainLooper()).idle();
		assertHandled(bean);
		// The sleep and the second idle give any late background result time to be delivered; the
		// listener must still have heard nothing.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(responses.isEmpty());
	}

	@Test
	public void scanCatchesAnInstallMadeWhileStopped() throws Exception {
		// No service runs while the offer and the install are set up, so no broadcast is received;
		// only the scan at startCommand can find them.
		DownloadBean bean = downloaded(AppConstants.EARN_MONEY_ID + 1);
		install();
		Robolectric.buildService(PackageChangedService.class).create().startCommand(0, 1);
		// Removing the file is the last step.
		waitFor(() -> !ApkInstaller.getApkFile(app, bean.getDownloadUrl()).exists());
		assertHandled(bean);
	}
}
