/*
 * Keeps the beans each list page shows, keyed by list number, and finds a bean by url across all
 * lists. init first loads the saved download list, then updates each listed bean: a saved record
 * gives its state and progress, otherwise the package manager decides between installed and not
 * installed.
 */
package com.nd.dianjin.other;

import android.content.Context;
import android.content.pm.PackageManager;

import com.nd.dianjin.other.AppStatus.AppInstallState;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * 各列表页显示的应用，由应用填入；init时与下载列表和已安装的应用同步状态
 */
public class DownloadBeanHelper {

	private static HashMap<Integer, ArrayList<DownloadBean>> lists = new HashMap<Integer, ArrayList<DownloadBean>>();

	/**
	 * Creates an empty list on first request, so callers can add to the returned list and later
	 * calls see the additions.
	 */
	public static synchronized ArrayList<DownloadBean> getBeans(int list) {
		ArrayList<DownloadBean> beans = lists.get(list);
		if (beans == null) {
			beans = new ArrayList<DownloadBean>();
			lists.put(list, beans);
		}
		return beans;
	}

	public static synchronized DownloadBean getDownloadBean(String url) {
		for (ArrayList<DownloadBean> beans : lists.values()) {
			for (DownloadBean bean : beans) {
				if (bean.getDownloadUrl().equals(url)) {
					return bean;
				}
			}
		}
		return null;
	}

	public static synchronized void init(Context context) {
		DownloadBeanManager.init(context);
		PackageManager pm = context.getPackageManager();
		for (ArrayList<DownloadBean> beans : lists.values()) {
			for (DownloadBean bean : beans) {
				DownloadBean saved = DownloadBeanManager.getInstance().getDownloadBeanByUrl(bean.getDownloadUrl());
				if (saved != null) {
					bean.setAppInstallState(saved.getAppInstallState());
					bean.setProgress(saved.getProgress());
					// A saved record wins over the package manager, so a saved paused download
					// shows paused even if its package is installed.
					continue;
				}
				try {
					pm.getPackageInfo(bean.getPackageName(), 0);
					bean.setAppInstallState(AppInstallState.APP_INSTALLED);
				} catch (PackageManager.NameNotFoundException e) {
					bean.setAppInstallState(AppInstallState.APP_NOT_INSTALLED);
					bean.setProgress(0);
				}
			}
		}
	}
}
