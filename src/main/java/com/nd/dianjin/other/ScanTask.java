/*
 * Brings the bean lists in sync, then for each saved download marked downloaded but not installed
 * calls the package receiver's launchApplication with its package name.
 */
package com.nd.dianjin.other;

import com.nd.dianjin.broadcastreceiver.PackageChangedBroadcastReceiver;
import com.nd.dianjin.other.AppStatus.AppInstallState;

/*
 * 处理服务未运行时已安装的下载应用
 */
public class ScanTask implements Runnable {

	private ServiceContextWrapper context;

	public ScanTask(ServiceContextWrapper context) {
		this.context = context;
	}

	@Override
	public void run() {
		DownloadBeanHelper.init(context);
		PackageChangedBroadcastReceiver receiver = new PackageChangedBroadcastReceiver();
		// getDownloadBeans returns a copy, so changes to the list don't disturb this loop.
		for (DownloadBean bean : DownloadBeanManager.getInstance().getDownloadBeans()) {
			// launchApplication acts only on a package that is installed.
			if (bean.getAppInstallState() == AppInstallState.APP_DOWNLOADED_NOT_INSTALL) {
				receiver.launchApplication(context, bean.getPackageName());
			}
		}
	}
}
