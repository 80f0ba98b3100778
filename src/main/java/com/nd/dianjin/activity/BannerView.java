/*
 * Shows an app's name and its download-state label through ActionBar.stateText, so the banner and
 * the action bar read alike.
 */
package com.nd.dianjin.activity;

import android.content.Context;
import android.widget.TextView;

import com.nd.dianjin.other.DownloadBean;

/*
 * 横幅：显示应用名称及其下载状态
 */
public class BannerView extends TextView {

	public BannerView(Context context) {
		super(context);
	}

	public void setupDownloadInfo(DownloadBean bean) {
		setText(bean.getName() + " " + ActionBar.stateText(bean));
	}
}
