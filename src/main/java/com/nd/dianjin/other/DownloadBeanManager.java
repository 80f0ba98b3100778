/*
 * Holds the download list as one JSON array in a private shared-preferences file and reads it back
 * when created. One instance exists after init; getInstance returns null before that. Changes stay
 * in memory until save writes the whole array, so a change survives a restart only after save.
 */
package com.nd.dianjin.other;

import android.content.Context;
import android.content.SharedPreferences;

import com.nd.dianjin.other.AppStatus.AppInstallState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/*
 * 下载列表，保存在应用的私有存储中，重启后读回
 */
public class DownloadBeanManager {

	private static final String KEY = "download_list";
	/**
	 * Null until init; setting it back to null makes the next init read the stored list again.
	 */
	private static DownloadBeanManager instance;
	private SharedPreferences prefs;
	private ArrayList<DownloadBean> beans = new ArrayList<DownloadBean>();

	public static synchronized DownloadBeanManager getInstance() {
		return instance;
	}

	static synchronized void init(Context context) {
		if (instance == null) {
			// The application context is kept, so the manager doesn't hold on to an activity or
			// service.
			instance = new DownloadBeanManager(context.getApplicationContext());
		}
	}

	private DownloadBeanManager(Context context) {
		prefs = context.getSharedPreferences("dianjin", Context.MODE_PRIVATE);
		try {
			// With nothing stored, "[]" parses to an empty list.
			JSONArray array = new JSONArray(prefs.getString(KEY, "[]"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				DownloadBean bean = new DownloadBean(o.getInt("id"), o.getString("name"),
						o.getString("packageName"), o.getString("url"), (float) o.getDouble("money"));
				bean.setAppInstallState(AppInstallState.valueOf(o.getString("state")));
				bean.setProgress((float) o.getDouble("progress"));
				beans.add(bean);
			}
		} catch (JSONException e) {
			// A bad entry stops the read there: beans already read stay, the rest are not loaded.
			Logger.error("DownloadBeanManager", "download list unreadable: " + e);
		}
	}

	public synchronized void addDownloadBean(DownloadBean bean) {
		// Urls are unique: a second bean with a listed url is ignored and the first keeps its
		// data.
		if (getDownloadBeanByUrl(bean.getDownloadUrl()) == null) {
			beans.add(bean);
		}
	}

	public synchronized void removeDownloadBean(DownloadBean bean) {
		beans.remove(bean);
	}

	public synchronized ArrayList<DownloadBean> getDownloadBeans() {
		// A copy, so callers can iterate while the list changes.
		return new ArrayList<DownloadBean>(beans);
	}

	public synchronized DownloadBean getDownloadBeanByUrl(String url) {
		for (DownloadBean bean : beans) {
			if (bean.getDownloadUrl().equals(url)) {
				return bean;
			}
		}
		return null;
	}

	public synchronized DownloadBean getDownloadBeanByPackageName(String packageName) {
		for (DownloadBean bean : beans) {
			if (bean.getPackageName().equals(packageName)) {
				return bean;
			}
		}
		return null;
	}

	public synchronized void save() {
		JSONArray array = new JSONArray();
		try {
			for (DownloadBean bean : beans) {
				array.put(new JSONObject().put("id", bean.getId()).put("name", bean.getName())
						.put("packageName", bean.getPackageName()).put("url", bean.getDownloadUrl())
						.put("money", bean.getMoney()).put("state", bean.getAppInstallState().name())
						.put("progress", bean.getProgress()));
			}
		} catch (JSONException e) {
			Logger.error("DownloadBeanManager", "download list not saved: " + e);
			return;
		}
		// commit writes at once; a JSON error returns before this, leaving the stored list
		// unchanged.
		prefs.edit().putString(KEY, array.toString()).commit();
	}
}
