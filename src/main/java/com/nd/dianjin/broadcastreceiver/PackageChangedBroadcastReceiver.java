/*
 * Reacts to package broadcasts whose data URI names a package. It checks that the package has a
 * launcher activity and a tracked DownloadBean, then drops the downloaded-apk record for that app;
 * for beans with the earn-money id it also runs a two-step server flow. EarnMoneyRequest replies
 * to InstallCompleteListener, whose code 0 submits an ActivationRequest answered in
 * EarnMoneyListener, and success there opens the app's launcher activity. Outcomes go to the
 * shared static listener as 7 with the bean's money, or 8 with 0.
 */
package com.nd.dianjin.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.Toast;

import com.nd.dianjin.listener.AppActivatedListener;
import com.nd.dianjin.other.ActivationRequest;
import com.nd.dianjin.other.ApkInstaller;
import com.nd.dianjin.other.AppActivationUtil;
import com.nd.dianjin.other.AppConstants;
import com.nd.dianjin.other.AppStatus.AppInstallState;
import com.nd.dianjin.other.DownloadBean;
import com.nd.dianjin.other.DownloadBeanManager;
import com.nd.dianjin.other.EarnMoneyRequest;
import com.nd.dianjin.other.Logger;
import com.nd.dianjin.other.TaskDispatcher;
import com.nd.dianjin.webservice.WebServiceListener;

import java.util.List;

public class PackageChangedBroadcastReceiver extends BroadcastReceiver {

    /**
     * Static, so the one listener set through setListener serves every receiver instance,
     * including those the system creates for each broadcast; it may be null, and each use checks
     * for that.
     */
    private static AppActivatedListener listener;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Package broadcasts carry a URI such as "package:com.example.app", whose scheme-specific
        // part is the bare name "com.example.app".
        String packageName = intent.getData().getSchemeSpecificPart();
        launchApplication(context, packageName);
    }

    public static void setListener(AppActivatedListener listener) {
        PackageChangedBroadcastReceiver.listener = listener;
    }

    /**
     * Only packages with a launcher activity are handled, and the bean lookup and its steps repeat
     * for each matching launcher activity. Any exception in the query or loop, such as from a null
     * packagename, is caught and logged.
     */
    public void launchApplication(final Context context, final String packagename) {
        Logger.debug("PackagedChangedBroadcastReceiver", "runApplication执行--packagename=" + packagename + "----");
        String activityName = "";
        PackageManager pm = context.getPackageManager();
        try {
            Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
            resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> apps = pm.queryIntentActivities(resolveIntent, 0);
            for (ResolveInfo ri : apps) {
                if (packagename.equals(ri.activityInfo.applicationInfo.packageName)) {
                    activityName = ri.activityInfo.name;
                    DownloadBean downloadBean = DownloadBeanManager.getInstance().getDownloadBeanByPackageName(packagename);
                    if (downloadBean != null) {
                        // The earn-money request is submitted before the bean may be removed
                        // below; the bean object itself is handed to the listeners, so they keep
                        // it after removal.
                        if (downloadBean.getId() == AppConstants.EARN_MONEY_ID) {
                            earnMoney(context, packagename, activityName, downloadBean);
                        }
                        // 应用安装完成后，删除已下载的安装包。
                        if (downloadBean.getAppInstallState() == AppInstallState.APP_DOWNLOADED_NOT_INSTALL) {
                            DownloadBeanManager.getInstance().removeDownloadBean(downloadBean);
                            DownloadBeanManager.getInstance().save();
                            ApkInstaller.removeApk(context, downloadBean.getDownloadUrl());
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("PackagedChangedBroadcastReceiver", "自动打开失败");
        }

    }

    /**
     * Submission goes through TaskDispatcher; the reply arrives later in InstallCompleteListener,
     * which carries the package, activity and bean on to the next stage.
     */
    private void earnMoney(final Context context, String packageName, String activityName, DownloadBean downloadBean) {
        Logger.info("PackagedChangedBroadcastReceiver", "earnMMoney方法执行");
        EarnMoneyRequest request = new EarnMoneyRequest(
                new InstallCompleteListener(context, packageName, activityName, downloadBean));
        TaskDispatcher.submit(request);
    }

    /**
     * Handles the first server reply: code 0 moves on to the activation request, while 3000, 3001
     * and any other code end the flow with a toast and outcome 8.
     */
    class InstallCompleteListener extends WebServiceListener {

        private Context context;
        String packageName;
        String activityName;
        DownloadBean bean;

        public InstallCompleteListener(Context context, String packageName,
                                       String activityName, DownloadBean bean) {
            super();
            this.context = context;
            this.packageName = packageName;
            this.activityName = activityName;
            this.bean = bean;
        }

        @Override
        public void onResponse(int code, Object object) {
            // The reply object must be an Integer, or this cast throws ClassCastException.
            handleResponse(code, (Integer) object);
        }

        public void handleResponse(int code, Integer object) {
            Logger.debug("PackagedChangedBroadcastReceiver",
                    "InstallCompleteListener#onResponse called,response code is:" + code);

            switch (code) {
                case 0:
                    EarnMoneyListener earnMoneyListener = new EarnMoneyListener(context, packageName,
                            activityName, bean);
                    // The second request reuses the same package, activity and bean, so a
                    // successful reply can still launch the app.
                    ActivationRequest request = new ActivationRequest(earnMoneyListener);
                    TaskDispatcher.submit(request);
                    break;
                case 3000: // 本手机已安装过该应用，不再奖励
                    Toast.makeText(context, "本手机已安装过该应用，不再奖励！", Toast.LENGTH_SHORT).show();
                    if (listener != null) {
                        listener.onAppActivatedResponse(8, 0F);
                    }
                    break;
                case 3001:
                    Toast.makeText(context, "由于网络原因，程序激活失败，请检查网络连接！",
                            Toast.LENGTH_SHORT).show();
                    if (listener != null) {
                        listener.onAppActivatedResponse(8, 0F);
                    }
                    break;
                default:
                    Toast.makeText(context, "应用激活失败", Toast.LENGTH_SHORT).show();
                    if (listener != null) {
                        listener.onAppActivatedResponse(8, 0F);
                    }
                    break;
            }
        }

    }

    /**
     * Handles the activation reply. Codes 0 and 4000 record the activation time on the bean; only
     * 0 reports outcome 7 with the bean's money and launches the app. Codes 4000, 4004 and 4001
     * report 8, and any other code shows nothing and calls no listener.
     */
    class EarnMoneyListener extends WebServiceListener {

        String packageName;
        String activityName;
        DownloadBean bean;
        private Context context;

        @Override
        public void onResponse(int code, Object object) {
            handleResponse(code, (Integer) object);
        }

        public EarnMoneyListener(Context context, String packageName,
                                 String activityName, DownloadBean bean) {
            super();
            this.context = context;
            this.packageName = packageName;
            this.activityName = activityName;
            this.bean = bean;
        }

        public void handleResponse(int code, Integer object) {
            Logger.debug("PackagedChangedBroadcastReceiver",
                    "EarnMoneyServiceListener#onResponse called,response code:"
                            + code);
            switch (code) {
                case 0:
                    Toast.makeText(context, "获取奖励成功", Toast.LENGTH_SHORT).show();
                    bean.setActivationTime(AppActivationUtil.getActivationTime(context, packageName));

                    if (listener != null) {
                        listener.onAppActivatedResponse(7, bean.getMoney());
                    }

                    // Reaching startLauncher needs the outer instance, which is why this listener
                    // is an inner class.
                    PackageChangedBroadcastReceiver.this.startLauncher(
                            context, packageName, activityName);
                    break;
                case 4000:
                    Toast.makeText(context, "本手机已安装过该应用，不再奖励！", Toast.LENGTH_SHORT).show();
                    bean.setActivationTime(AppActivationUtil.getActivationTime(context, packageName));

                    if (listener != null) {
                        listener.onAppActivatedResponse(8, 0F);
                    }
                    break;
                case 4004:
                    Toast.makeText(context, "该应用已下架，请刷新广告墙！",
                            Toast.LENGTH_SHORT).show();

                    if (listener != null) {
                        listener.onAppActivatedResponse(8, 0F);
                    }
                    break;
                case 4001:
                    Toast.makeText(context, "由于网络原因，程序激活失败，请检查网络连接！",
                            Toast.LENGTH_SHORT).show();

                    if (listener != null) {
                        listener.onAppActivatedResponse(8, 0F);
                    }
                    break;
            }

        }
    }

    /**
     * Starts the exact activity found earlier through an explicit component built from the package
     * and activity name.
     */
    private void startLauncher(Context context, String packageName,
                               String activityName) {
        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName cn = new ComponentName(packageName, activityName);
        i.setComponent(cn);
        // The context comes from a broadcast receiver rather than an Activity, and starting an
        // activity from such a context requires FLAG_ACTIVITY_NEW_TASK.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 需要添加这个
        context.startActivity(i);
    }

}
