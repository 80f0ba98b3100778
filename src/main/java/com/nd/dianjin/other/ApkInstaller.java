/*
 * Maps a download url to its apk file in the app's external downloads folder, and deletes that
 * file.
 */
package com.nd.dianjin.other;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class ApkInstaller {

	/*
	 * 下载文件只由url命名，下载、删除和安装都用这个文件
	 */
	public static File getApkFile(Context context, String url) {
		// A url whose hashCode is 255 maps to ff.apk.
		return new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
				Integer.toHexString(url.hashCode()) + ".apk");
	}

	public static void removeApk(Context context, String url) {
		// delete returns false without throwing when the file is absent.
		getApkFile(context, url).delete();
	}
}
