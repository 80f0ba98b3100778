/*
 * Shows an app's name followed by a label for its download state, built by stateText, which
 * BannerView also uses.
 */
package com.nd.dianjin.activity;

import android.content.Context;
import android.widget.TextView;

import com.nd.dianjin.other.DownloadBean;

/*
 * 显示应用名称及其下载状态
 */
public class ActionBar extends TextView {

	public ActionBar(Context context) {
		super(context);
	}

	public void setupDownloadInfo(DownloadBean bean) {
		setText(bean.getName() + " " + stateText(bean));
	}

	/**
	 * Downloading shows the whole percent, so progress 42.7 reads as 42%; any state not listed
	 * falls to the default label.
	 */
	static String stateText(DownloadBean bean) {
		switch (bean.getAppInstallState()) {
		case APP_DOWNLOADING:
			return "下载中 " + (int) bean.getProgress() + "%";
		case APP_DOWNLOAD_PAUSE:
			return "继续";
		case APP_DOWNLOADED_NOT_INSTALL:
			return "安装";
		case APP_INSTALLED:
			return "打开";
		default:
			return "下载";
		}
	}
}
