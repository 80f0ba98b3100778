/*
 * Keeps one shared registry of UI views and turns download-status broadcasts into updates of
 * DownloadBean records, the shared DownloadState flags and those views. onReceive stores the
 * context, then handleIntent checks the action and file_url and uses the integer "type" extra to
 * pick one callback. Each callback updates the bean held by DownloadBeanManager (saving it on
 * pause, delete, success and file-exists) and sets DownloadState.downloading and downloadUrl. It
 * then either repaints the progress views for that one URL or refreshes every registered view.
 * Views must first go through registerView, because the ViewTag it sets is read on every pass.
 */
package com.nd.dianjin.appdownload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.nd.dianjin.activity.ActionBar;
import com.nd.dianjin.activity.BannerView;
import com.nd.dianjin.activity.DownloadBar;
import com.nd.dianjin.other.AppStatus.AppInstallState;
import com.nd.dianjin.other.DownloadBean;
import com.nd.dianjin.other.DownloadBeanHelper;
import com.nd.dianjin.other.DownloadBeanManager;
import com.nd.dianjin.other.DownloadState;
import com.nd.dianjin.other.AppActivationUtil;
import com.nd.dianjin.other.Logger;
import com.nd.dianjin.other.ViewTag;
import com.nd.dianjin.ui.widget.CustomProgressBar;
import com.nd.dianjin.ui.widget.xlist.XListView;

import java.util.ArrayList;

public class DownloadReceiver extends BroadcastReceiver {

	/**
	 * Action matched in handleIntent; DownloadService registers the singleton for exactly this
	 * action, so senders must use the same string.
	 */
	public static String downloadAction = "com.nd.dianjin.appdownload.DownloadHandleRecevier";
	/**
	 * Created lazily by getInstance; the private constructor keeps other classes from making their
	 * own, so the view list and context are shared by every caller.
	 */
	private static DownloadReceiver instance;
	/**
	 * Context from the most recent broadcast; refreshViews, onTaskError and the activation calls
	 * use it, so they depend on onReceive having run at least once.
	 */
	private Context context;
	/**
	 * Registered views in insertion order; each carries the ViewTag set by registerView, and every
	 * loop below casts getTag() back to ViewTag.
	 */
	private ArrayList<View> views = new ArrayList<View>();

	public synchronized static DownloadReceiver getInstance() {
		if (instance == null) {
			instance = new DownloadReceiver();
		}
		return instance;
	}

	private DownloadReceiver() {}

	/**
	 * Only flips the shared flag; views are not refreshed until the next callback that calls
	 * refreshViews.
	 */
	public void setDownloading(boolean isDownloading) {
		DownloadState.downloading = isDownloading;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		handleIntent(context, intent);
	}

	/**
	 * A view already in the list is left alone, so a second call with another url or package does
	 * not replace its tag. An empty url leaves the tag's url at whatever ViewTag starts with.
	 */
	public void registerView(View view, String url,String packageName) {
		if (view == null) {
			throw new NullPointerException("view is " + view);
		}
		if (!views.contains(view)) {
			ViewTag holder = new ViewTag();
			if (!TextUtils.isEmpty(url)) {
				holder.setUrl(url);
			}
			holder.setPackageName(packageName);
			view.setTag(holder);
			views.add(view);
		}
	}
	
	public void unregisterViews(String packageName){
		// Matches are collected first and removed after the loop, because removing from views
		// inside a for-each over it would throw ConcurrentModificationException. Views with a null
		// package match any argument, e.g. unregisterViews("a.b") drops views tagged "a.b" and
		// views tagged with no package.
		ArrayList<View> temp = new ArrayList<View>();
		for (View view : views) {
			ViewTag holder = (ViewTag) view.getTag();
			String pn = holder.getPackageName();
			if(pn==null||pn.equals(packageName)){
				temp.add(view);
			}
		}
		views.removeAll(temp);
	}

	private void refreshViews() {
		for (View view : views) {
			// ExpandableListView is tested before ListView because it extends ListView and would
			// otherwise be handled by the ListView branch.
			if (view instanceof ExpandableListView) {
				ExpandableListView lv = (ExpandableListView) view;
				BaseExpandableListAdapter adapter = (BaseExpandableListAdapter) lv
						.getExpandableListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (view instanceof ListView) {
					if (view instanceof XListView) {
						XListView lv = (XListView) view;
						lv.setPullRefreshEnable(!DownloadState.downloading);//正在下载时,禁掉下拉刷新功能
					}
					ListView lv = (ListView) view;
					
					ListAdapter adapter = lv.getAdapter();
					if (adapter != null) {
		
						// Once header or footer views are added, getAdapter returns a
						// HeaderViewListAdapter wrapper, so the notification goes to the wrapped
						// adapter that holds the data.
						if (adapter instanceof HeaderViewListAdapter) {
							HeaderViewListAdapter ha = (HeaderViewListAdapter) adapter;
							BaseAdapter wrappedAdapter = (BaseAdapter) ha
									.getWrappedAdapter();
							wrappedAdapter.notifyDataSetChanged();
						} else {
							BaseAdapter ba = (BaseAdapter) adapter;
							ba.notifyDataSetChanged();
						}
					}
			} else if (view instanceof ActionBar) {
				// Action bars and banners are not adapter-backed; they are refreshed by looking up
				// the bean for their tag's url and passing it to setupDownloadInfo, and are
				// skipped when no bean is found.
				DownloadBeanHelper.init(context);
				ActionBar ac = (ActionBar) view;
				DownloadBean db = DownloadBeanHelper.getDownloadBean(((ViewTag) view.getTag()).getUrl());
				if(db!=null){
					ac.setupDownloadInfo(db);
				}
			} else if (view instanceof BannerView) {
				BannerView bv = (BannerView) view;
				DownloadBeanHelper.init(context);
				DownloadBean db = DownloadBeanHelper.getDownloadBean(((ViewTag) view.getTag()).getUrl());
				if(db!=null){
					bv.setupDownloadInfo(db);
				}
			}
		}
	}

	public void unregisterView(View view) {
		views.remove(view);
	}

	/**
	 * Touches only DownloadBar and CustomProgressBar views whose tag url equals the given url; no
	 * adapter is notified here, so list rows wait for the next refreshViews.
	 */
	private void updateProgress(String url, float progress) {
		for (View view : views) {
			ViewTag holder = (ViewTag) view.getTag();
			String ru = holder.getUrl();
			if (view instanceof DownloadBar) {
				if (ru.equals(url)) {
					DownloadBar db = (DownloadBar) view;
					db.setProgress(progress);
				}
			} else if (view instanceof CustomProgressBar) {
				if (ru.equals(url)) {
					CustomProgressBar cp = (CustomProgressBar) view;
					cp.setProgress(progress);
				}
			}
		}
	}

	/**
	 * A queued task (isWait true) also takes the else branch, so it is only logged; in both
	 * branches downloadUrl is set and all views are refreshed.
	 */
	public void onTaskAdded(String url,boolean isWait) {
		Logger.info("DownloadReceiver", "DownloadReceiver.onTaskAdded called.");
		DownloadState.downloadUrl = url;
		DownloadBean bean = DownloadBeanHelper.getDownloadBean(url);
		if (bean != null&&!isWait) {
			bean.setAppInstallState(AppInstallState.APP_DOWNLOADING);
			DownloadState.downloading = true;
			DownloadBeanManager.getInstance().addDownloadBean(bean);
		}else{
			Logger.error("DownloadReceiver", "bean is null while onTaskAdded called.And the url is:"+url);
		}
		refreshViews();
	}
	
	/**
	 * The state check turns a repeated success broadcast for the same url into a no-op apart from
	 * clearing downloadUrl, so the save and notifyInstalled happen only on the first one.
	 */
	public void onDownloadSuccess(String url,long size){
		DownloadState.downloadUrl = "";
		DownloadBean bean = DownloadBeanManager.getInstance().getDownloadBeanByUrl(url);
		if (bean != null&&bean.getAppInstallState()!=AppInstallState.APP_DOWNLOADED_NOT_INSTALL) {
			bean.setAppInstallState(AppInstallState.APP_DOWNLOADED_NOT_INSTALL);
			bean.setProgress(100);
			DownloadBeanManager.getInstance().save();
			DownloadState.downloading = false;
			refreshViews();
			AppActivationUtil.notifyInstalled(context, url);
		}
	}
	
	/**
	 * The progress string is parsed with Float.parseFloat, e.g. "37.5" gives 37.5f; a null or
	 * non-numeric extra throws. Progress views are repainted even when the manager has no bean for
	 * the url, and nothing is saved here, unlike pause.
	 */
	public void onTaskProgress(String url,String prog){
		DownloadState.downloadUrl = url;
		DownloadBean bean = DownloadBeanManager.getInstance().getDownloadBeanByUrl(url);
		if (bean != null) {
			bean.setProgress(Float.parseFloat(prog));
		}
		updateProgress(url, Float.parseFloat(prog));
	}
	
	/**
	 * Clears the downloading flag whichever url is paused, then saves the paused state and
	 * progress before refreshing all views.
	 */
	public void onTaskPaused(String url,String prog){
		DownloadState.downloading = false;
		DownloadState.downloadUrl = "";
		Logger.info("isDownLoading", "onTaskPause方法中被设为false"+ "   " + "真实值为"
				+ DownloadState.downloading);
		DownloadBean bean = DownloadBeanManager.getInstance()
				.getDownloadBeanByUrl(url);
		if (bean != null) {
			bean.setAppInstallState(AppInstallState.APP_DOWNLOAD_PAUSE);
			bean.setProgress(Float.parseFloat(prog));
		}
		DownloadBeanManager.getInstance().save();
		DownloadBeanHelper.init(context);
		refreshViews();
	}
	
	/**
	 * Sets the global flag and current url before the bean lookup, so views refresh with those
	 * values even when no bean is tracked.
	 */
	public void onTaskResumed(String url,boolean isWaiting){
		DownloadState.downloading = true;
		DownloadState.downloadUrl = url;
		DownloadBean bean = DownloadBeanManager.getInstance().getDownloadBeanByUrl(url);
		if(bean!=null){
			bean.setAppInstallState(AppInstallState.APP_DOWNLOADING);
			DownloadBeanHelper.init(context);
		}
		refreshViews();
	}
	
	/**
	 * Only code 1 produces a toast; any other code that reaches here is left to the log line in
	 * handleIntent.
	 */
	public void onTaskError(String url,int code){
		if(code==1){
			Toast.makeText(context, "存储空间容量已满", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * The bean is reset and removed before saving, so the saved manager state no longer contains
	 * it.
	 */
	public void onTaskDeleted(String url){
		DownloadBean bean = DownloadBeanManager.getInstance().getDownloadBeanByUrl(url);
		if (bean != null) {
			bean.setAppInstallState(AppInstallState.APP_NOT_INSTALLED);
			bean.setProgress(0);
			DownloadBeanManager.getInstance().removeDownloadBean(bean);
			DownloadBeanManager.getInstance().save();
		}
		// Deleting a task other than the one recorded in downloadUrl leaves the downloading flag
		// as it was.
		if (DownloadState.downloadUrl.equals(url)) {
			DownloadState.downloading = false;
			Logger.info("isDownLoading", "onTaskDelete方法中被设为false"+ "   " + "真实值为"
					+ DownloadState.downloading);
		}
		DownloadBeanHelper.init(context);
		refreshViews();
	}
	
	/**
	 * Treats the url like a finished download: flags cleared, bean set to downloaded-not-installed
	 * at 100, saved, and notifyInstalled called; unlike onDownloadSuccess there is no repeat
	 * guard, and the save runs even with no bean.
	 */
	public void onFileExists(String url){
		DownloadState.downloading = false;
		DownloadState.downloadUrl = "";
		DownloadBean downloadBean = DownloadBeanManager.getInstance().getDownloadBeanByUrl(url);
		if (downloadBean != null) {
			downloadBean.setAppInstallState(AppInstallState.APP_DOWNLOADED_NOT_INSTALL);
			downloadBean.setProgress(100);
		}
		DownloadBeanManager.getInstance().save();
		AppActivationUtil.notifyInstalled(context, url);
		refreshViews();
	}

	/**
	 * Only the type extra picks the handler: 6 add, 4 delete, 0 progress, 3 pause, 5 resume, 1
	 * success, 99 error. A missing type reads as -1 and, like any other value, falls to default
	 * and is ignored.
	 */
	private void handleIntent(Context context, Intent intent) {
		if (intent != null) {
			if (intent.getAction().equals(downloadAction)) {
				String url = intent.getStringExtra("file_url");
				// Every handler is keyed by url, so a broadcast without file_url is dropped before
				// the type is read.
				if(TextUtils.isEmpty(url)){
					Logger.error("DownloadReceiver", "url is null while hanldeIntent.");
					return;
				}
				int type = intent.getIntExtra("type", -1);
				switch (type) {
				case 6:
				    boolean isWait = intent.getBooleanExtra("is_waiting", false);
					onTaskAdded(url, isWait);
					break;
				case 4:
					onTaskDeleted(url);
					break;
				case 0:
					String prog = intent.getStringExtra("progress_progress");
					onTaskProgress(url,prog);
					break;
				case 3:
					String progress = intent.getStringExtra("progress_progress");
					onTaskPaused(url, progress);
					break;
				case 5:
					boolean iswait = intent.getBooleanExtra("is_waiting", false);
					onTaskResumed(url,iswait);
					break;
				case 1:
					long size = intent.getLongExtra("file_size", 0);
					onDownloadSuccess(url,size);
					break;
				case 99:
					// A missing error_code reads as 3, which goes to onTaskError and shows
					// nothing; the log line below runs for every error broadcast, code 4 included.
					int code = intent.getIntExtra("error_code", 3);
					// 错误码4表示文件已存在
					if(code==4){
						onFileExists(url);
					}else{
						onTaskError(url,code);
					}
					Logger.error("DownloadReceiver", "Types is ERROR CODE is:"+code);
					break;
				default:
					break;
				}
			}
		}
	}
	
}
