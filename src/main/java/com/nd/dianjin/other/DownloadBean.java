/*
 * Mutable record of one offered app: id, name, package, url and money fixed at construction, plus
 * the install state, progress and activation time that change as it downloads.
 */
package com.nd.dianjin.other;

import com.nd.dianjin.other.AppStatus.AppInstallState;

public class DownloadBean {

	private int id;
	private String name;
	private String packageName;
	private String downloadUrl;
	private float money;
	private AppInstallState appInstallState = AppInstallState.APP_NOT_INSTALLED;
	/**
	 * Read as a percent: ActionBar prints it with a % sign.
	 */
	private float progress;
	private long activationTime;

	/**
	 * State, progress and activation time are not taken here and start as not installed, 0 and 0.
	 */
	public DownloadBean(int id, String name, String packageName, String downloadUrl, float money) {
		this.id = id;
		this.name = name;
		this.packageName = packageName;
		this.downloadUrl = downloadUrl;
		this.money = money;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public float getMoney() {
		return money;
	}

	public AppInstallState getAppInstallState() {
		return appInstallState;
	}

	public void setAppInstallState(AppInstallState appInstallState) {
		this.appInstallState = appInstallState;
	}

	public float getProgress() {
		return progress;
	}

	public void setProgress(float progress) {
		this.progress = progress;
	}

	public long getActivationTime() {
		return activationTime;
	}

	public void setActivationTime(long activationTime) {
		this.activationTime = activationTime;
	}
}
