/*
 * Robolectric tests of the download flow, driven by DownloadService commands against an in-process
 * HTTP server that serves 64 KB of seeded random bytes. Each test first resets the module's static
 * state, then adds beans to list 0, sends command intents and runs the main looper until the beans
 * reach the expected state. Setting cut below the body length slows the rest of each answer, so a
 * download is still running when a pause, delete or stop arrives. The tests check the files on
 * disk, the saved download list and the views registered with DownloadReceiver.
 */
package com.nd.dianjin.appdownload;

import static com.nd.dianjin.TestSupport.shows;
import static com.nd.dianjin.TestSupport.waitFor;
import static com.nd.dianjin.other.AppStatus.AppInstallState.APP_DOWNLOADED_NOT_INSTALL;
import static com.nd.dianjin.other.AppStatus.AppInstallState.APP_DOWNLOADING;
import static com.nd.dianjin.other.AppStatus.AppInstallState.APP_DOWNLOAD_PAUSE;
import static com.nd.dianjin.other.AppStatus.AppInstallState.APP_INSTALLED;
import static com.nd.dianjin.other.AppStatus.AppInstallState.APP_NOT_INSTALLED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.nd.dianjin.TestSupport;
import com.nd.dianjin.activity.ActionBar;
import com.nd.dianjin.activity.BannerView;
import com.nd.dianjin.activity.DownloadBar;
import com.nd.dianjin.other.ApkInstaller;
import com.nd.dianjin.other.DownloadBean;
import com.nd.dianjin.other.DownloadBeanHelper;
import com.nd.dianjin.other.DownloadBeanManager;
import com.nd.dianjin.other.DownloadState;
import com.nd.dianjin.service.PackageChangedService;
import com.nd.dianjin.ui.widget.xlist.XListView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

	/**
	 * Filled in setUp from a fixed seed, so every run serves the same bytes.
	 */
	private final byte[] body = new byte[64 * 1024];
	/** Bytes of each answer sent at once; the rest comes slowly. */
	private volatile int cut = body.length;
	private HttpServer server;
	private Application app;
	private DownloadService service;

	@Before
	public void setUp() throws Exception {
		// Reset before anything else, since the beans, receiver and download list are static and
		// outlive each test.
		TestSupport.reset();
		new Random(7).nextBytes(body);
		// Port 0 lets the system choose a free port, which url reads back.
		server = serve(0);
		app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(DownloadService.class).create().get();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private HttpServer serve(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::answer);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	/** Serves the body from the requested "bytes=N-" on; past cut slowly, a KB each 50 ms. */
	private void answer(HttpExchange exchange) throws IOException {
		String range = exchange.getRequestHeaders().getFirst("Range");
		// Keeps only the digits, so "bytes=32768-" gives 32768.
		int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
		// 206 with the remaining length answers a Range request and 200 the whole body, the two
		// answers download accepts.
		exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
		OutputStream out = exchange.getResponseBody();
		for (int at = from; at < body.length; ) {
			// Up to cut the bytes go in one write, after it 1 KB at a time: with cut 32768 and
			// from 0, one write of 32768, then 32 writes of 1024.
			int n = at < cut ? cut - at : Math.min(1024, body.length - at);
			out.write(body, at, n);
			out.flush();
			at += n;
			// Sleeps only after bytes past cut, so 32 slow KB take about 1.6 s.
			if (at > cut) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
		}
		out.close();
	}

	private String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	/** A bean of list 0, as the app shows it. */
	private DownloadBean bean(String url) {
		// The package name comes from the url's hash, so each url gets its own package.
		DownloadBean bean = new DownloadBean(2, url.substring(url.lastIndexOf('/') + 1), "com.example." + url.hashCode(), url, 1);
		DownloadBeanHelper.getBeans(0).add(bean);
		return bean;
	}

	private void command(int type, String url) {
		// Calls onStartCommand directly with type, url and name extras, without starting the
		// service through the context.
		service.onStartCommand(new Intent(DownloadService.serviceAction).putExtra("type", type)
				.putExtra("file_url", url).putExtra("file_name", "app.apk"), 0, 1);
	}

	private File apk(DownloadBean bean) {
		return ApkInstaller.getApkFile(app, bean.getDownloadUrl());
	}

	private File temp(DownloadBean bean) {
		// The same .tmp name DownloadTaskManager uses for a partial download.
		return new File(apk(bean).getPath() + ".tmp");
	}

	@Test
	public void downloadEndsInTheInstaller() throws Exception {
		DownloadBean bean = bean(url("a"));
		DownloadBar bar = new DownloadBar(Robolectric.buildActivity(Activity.class).setup().get(), DownloadBar.BarColor.BLUE);
		DownloadReceiver.getInstance().registerView(bar, bean.getDownloadUrl(), bean.getPackageName());
		// The test expects command 6 to download the url and hand the apk to the installer.
		command(6, bean.getDownloadUrl());
		waitFor(() -> bean.getAppInstallState() == APP_DOWNLOADED_NOT_INSTALL);
		assertEquals(100, bean.getProgress(), 0);
		assertTrue(shows(bar, "100%"));
		// The whole body arrived and the .tmp file was renamed away.
		assertArrayEquals(body, Files.readAllBytes(apk(bean).toPath()));
		assertFalse(temp(bean).exists());
		// Matches the intents notifyInstalled sends: the package service first, then the installer
		// view of the apk.
		assertEquals(PackageChangedService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.fromFile(apk(bean)), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// After a simulated restart the stored list still holds the bean as downloaded, so the
		// state was saved.
		TestSupport.restart();
		DownloadBeanHelper.init(app);
		assertEquals(APP_DOWNLOADED_NOT_INSTALL,
				DownloadBeanManager.getInstance().getDownloadBeanByUrl(bean.getDownloadUrl()).getAppInstallState());
	}

	@Test
	public void queuePauseResumeDeleteStopAndStart() throws Exception {
		// Half the body comes at once, so a reaches 50% quickly and then slows, leaving time for
		// the commands below.
		cut = body.length / 2;
		DownloadBean a = bean(url("a")), b = bean(url("b")), c = bean(url("c")), d = bean(url("d"));
		command(6, a.getDownloadUrl());
		waitFor(() -> a.getProgress() >= 50);
		command(6, b.getDownloadUrl());
		command(3, a.getDownloadUrl());
		// b takes its turn once a is paused.
		waitFor(() -> a.getAppInstallState() == APP_DOWNLOAD_PAUSE && b.getAppInstallState() == APP_DOWNLOADING);
		// The kept percent matches the .tmp length: 40960 of 65536 bytes gives 62.
		assertEquals((int) a.getProgress(), temp(a).length() * 100 / body.length);
		command(5, a.getDownloadUrl());
		waitFor(() -> a.getAppInstallState() == APP_DOWNLOADING);
		command(4, b.getDownloadUrl());
		// a waited behind b and goes on from its part once b is deleted.
		waitFor(() -> a.getAppInstallState() == APP_DOWNLOADED_NOT_INSTALL);
		assertArrayEquals(body, Files.readAllBytes(apk(a).toPath()));
		assertFalse(temp(a).exists());
		assertEquals(APP_NOT_INSTALLED, b.getAppInstallState());
		// Deleting removes b from the saved list along with both its files.
		assertNull(DownloadBeanManager.getInstance().getDownloadBeanByUrl(b.getDownloadUrl()));
		assertFalse(temp(b).exists() || apk(b).exists());

		command(6, c.getDownloadUrl());
		waitFor(() -> c.getProgress() >= 50);
		command(6, d.getDownloadUrl());
		// Stop ends c as a pause and must not start d, which waited behind it.
		command(7, null);
		waitFor(() -> c.getAppInstallState() == APP_DOWNLOAD_PAUSE);
		// The sleep and idle give a download of d time to show up if one had started.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(APP_NOT_INSTALLED, d.getAppInstallState());
		// Command 2 starts the queue again; d runs while c, paused by the stop, stays paused with
		// its .tmp file.
		command(2, null);
		waitFor(() -> d.getAppInstallState() == APP_DOWNLOADED_NOT_INSTALL);
		assertEquals(APP_DOWNLOAD_PAUSE, c.getAppInstallState());
		assertTrue(temp(c).exists());
	}

	@Test
	public void errors() throws Exception {
		// A complete file is not fetched again: code 4 marks it downloaded.
		DownloadBean done = bean(url("done"));
		apk(done).getParentFile().mkdirs();
		Files.write(apk(done).toPath(), body);
		command(6, done.getDownloadUrl());
		waitFor(() -> done.getAppInstallState() == APP_DOWNLOADED_NOT_INSTALL);
		assertEquals(100, done.getProgress(), 0);
		// With no download at all, the existing file still reaches the installer.
		assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());

		int sent = shadowOf(app).getBroadcastIntents().size();
		// An empty url makes no broadcast at all.
		command(6, "");
		assertEquals(sent, shadowOf(app).getBroadcastIntents().size());
		DownloadState.downloading = true;
		// A delete event for an empty url leaves the downloading flag as it is.
		DownloadReceiver.getInstance().onReceive(app, new Intent(DownloadReceiver.downloadAction).putExtra("type", 4).putExtra("file_url", ""));
		assertTrue(DownloadState.downloading);
		// A pause or a complete file for a url with no record in the download list.
		String none = url("none");
		DownloadReceiver.getInstance().onReceive(app, new Intent(DownloadReceiver.downloadAction).putExtra("type", 3)
				.putExtra("file_url", none).putExtra("progress_progress", "20"));
		// A pause event for an unknown url still clears the flag.
		assertFalse(DownloadState.downloading);
		Files.write(ApkInstaller.getApkFile(app, none).toPath(), body);
		command(6, none);
		shadowOf(Looper.getMainLooper()).idle();
		// A complete file for a url with no bean still opens the installer on it.
		assertEquals(Uri.fromFile(ApkInstaller.getApkFile(app, none)), shadowOf(app).getNextStartedActivity().getData());

		// A refused connection leaves a paused task that resumes once the server is up.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		DownloadBean late = bean("http://127.0.0.1:" + port + "/late");
		command(6, late.getDownloadUrl());
		waitFor(() -> late.getAppInstallState() == APP_DOWNLOAD_PAUSE);
		// The server then starts on that same port before the resume.
		HttpServer later = serve(port);
		try {
			command(5, late.getDownloadUrl());
			waitFor(() -> late.getAppInstallState() == APP_DOWNLOADED_NOT_INSTALL);
		} finally {
			// Stopped in finally so a timeout doesn't leave the port bound for later tests.
			later.stop(0);
		}
		assertArrayEquals(body, Files.readAllBytes(apk(late).toPath()));
	}

	@Test
	public void downloadListIsReadBackAfterRestart() throws Exception {
		// init comes first, since getInstance is null until then.
		DownloadBeanHelper.init(app);
		DownloadBean paused = new DownloadBean(4, "paused", "com.example.paused", url("p"), 2.5f);
		paused.setAppInstallState(APP_DOWNLOAD_PAUSE);
		paused.setProgress(40);
		DownloadBeanManager.getInstance().addDownloadBean(paused);
		// Same url as paused, so addDownloadBean ignores it and the list keeps one bean.
		DownloadBeanManager.getInstance().addDownloadBean(new DownloadBean(5, "again", "com.example.again", url("p"), 0));
		DownloadBeanManager.getInstance().save();
		// Drops the in-memory list so the next init reads what save wrote.
		TestSupport.restart();

		DownloadBean listed = bean(url("p"));
		DownloadBean installed = bean(url("i"));
		PackageInfo info = new PackageInfo();
		info.packageName = installed.getPackageName();
		// Registers the package with Robolectric's package manager, so init finds installed with
		// no saved record.
		shadowOf(app.getPackageManager()).installPackage(info);
		DownloadBean other = bean(url("o"));
		// State set by hand with no saved record; init must reset it to not installed and 0.
		other.setAppInstallState(APP_DOWNLOADING);
		other.setProgress(30);
		DownloadBeanHelper.init(app);
		DownloadBean saved = DownloadBeanManager.getInstance().getDownloadBeanByPackageName("com.example.paused");
		assertEquals(4, saved.getId());
		assertEquals(2.5f, saved.getMoney(), 0);
		assertEquals(1, DownloadBeanManager.getInstance().getDownloadBeans().size());
		assertEquals(APP_DOWNLOAD_PAUSE, listed.getAppInstallState());
		assertEquals(40, listed.getProgress(), 0);
		assertEquals(APP_INSTALLED, installed.getAppInstallState());
		assertEquals(APP_NOT_INSTALLED, other.getAppInstallState());
		assertEquals(0, other.getProgress(), 0);
	}

	@Test
	public void registeredViewsFollowTheDownloads() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DownloadBean bean = bean(url("v"));
		String url = bean.getDownloadUrl();
		String pkg = bean.getPackageName();
		// Counts the onChanged calls the plain ListView's adapter reports.
		int[] changes = new int[1];
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1);
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		});
		ListView list = new ListView(activity);
		list.setAdapter(adapter);
		XListView xlist = new XListView(activity);
		xlist.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1));
		ActionBar actionBar = new ActionBar(activity);
		BannerView banner = new BannerView(activity);
		DownloadReceiver receiver = DownloadReceiver.getInstance();
		receiver.registerView(list, url, pkg);
		receiver.registerView(xlist, url, pkg);
		receiver.registerView(actionBar, url, pkg);
		receiver.registerView(banner, url, pkg);
		// One start event updates all four views: the adapter changes once, the header no longer
		// shows its first hint, and both bars show 0%.
		receiver.onReceive(app, new Intent(DownloadReceiver.downloadAction).putExtra("type", 6).putExtra("file_url", url));
		assertEquals(1, changes[0]);
		assertFalse(shows(XListView.getHeader(xlist), "下拉刷新"));
		assertEquals("v 下载中 0%", actionBar.getText().toString());
		assertEquals("v 下载中 0%", banner.getText().toString());

		BannerView other = new BannerView(activity);
		DownloadBean otherBean = bean(url("w"));
		receiver.registerView(other, otherBean.getDownloadUrl(), otherBean.getPackageName());
		// After unregistering list by view and the rest by package, a delete event changes none of
		// them, while a view of another bean keeps its own label.
		receiver.unregisterView(list);
		receiver.unregisterViews(pkg);
		receiver.onReceive(app, new Intent(DownloadReceiver.downloadAction).putExtra("type", 4).putExtra("file_url", url));
		assertEquals(1, changes[0]);
		assertEquals("v 下载中 0%", actionBar.getText().toString());
		assertEquals("w 下载", other.getText().toString());
	}
}
