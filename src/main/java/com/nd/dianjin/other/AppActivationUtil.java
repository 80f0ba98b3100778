/*
 * Helpers around installing: after a download, start the service that follows package changes and
 * open the system installer on the apk; also read when a package was first installed.
 */
package com.nd.dianjin.other;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.nd.dianjin.service.PackageChangedService;

public class AppActivationUtil {

	/*
	 * 下载完成：启动PackageChangedService以捕获安装，并打开系统安装程序
	 */
	public static void notifyInstalled(Context context, String url) {
		context.startService(new Intent(context, PackageChangedService.class));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(ApkInstaller.getApkFile(context, url)),
				"application/vnd.android.package-archive");
		// FLAG_ACTIVITY_NEW_TASK is needed because the context passed in may not be an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static long getActivationTime(Context context, String packageName) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0).firstInstallTime;
		} catch (PackageManager.NameNotFoundException e) {
			// 0 stands for a package that is not installed.
			return 0;
		}
	}
}
