/*
 * Holds the install-state enum that download beans carry and the views turn into labels.
 */
package com.nd.dianjin.other;

public class AppStatus {

	public enum AppInstallState {
		APP_NOT_INSTALLED, APP_DOWNLOADING, APP_DOWNLOAD_PAUSE, APP_DOWNLOADED_NOT_INSTALL, APP_INSTALLED
	}
}
