/*
 * Static helpers around one Activity held weakly and set through setActivity, which every helper
 * except isAppInstalled needs first. They show and hide a single loading view, show alerts and
 * toasts, open a URL in a named app market, and check whether a package is installed. Toast and
 * market calls are posted to the activity's UI thread, so they may be called from other threads.
 */
package com.mellero.unity.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public class PapoUtils {

    /**
     * Held weakly so these static helpers do not keep a finished activity alive.
     */
    private static WeakReference<Activity> activityWeakReference;
    /**
     * Created on the first showLoading with the activity current then; later setActivity calls do
     * not rebuild it.
     */
    private static PapoLoadingView loadingView;

    public static void setActivity(final Activity activity) {
        activityWeakReference = new WeakReference<>(activity);
    }

    public static void showLoading() {
        if (loadingView == null) {
            loadingView = new PapoLoadingView(activityWeakReference.get());
        }
        loadingView.show();
    }

    public static void hideLoading() {
        // Before any showLoading there is no view to hide.
        if (loadingView != null) {
            loadingView.hide();
        }
    }

    public static void showAlert(PapoAlert.OnCloseListener closeListener, String title, String content, String[] buttons) {
        PapoAlert.ShowAlert(closeListener, activityWeakReference.get(), title, content, buttons);
    }

    public static void showToast(final String content, final boolean longLength) {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reads the activity again inside the runnable, after the hop to the UI thread.
                Toast.makeText(activityWeakReference.get(), content, longLength ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void gotoHuaweiMarket(String url) {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent uriIntent = new Intent(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(url);
                    uriIntent.setData(uri);
                    // Pinning the package sends the URL only to that market app; if it is absent,
                    // startActivity throws and the catch below leaves nothing opened.
                    uriIntent.setPackage("com.huawei.appmarket");
                    activityWeakReference.get().startActivity(uriIntent);
                } catch (Exception e) {

                }
            }
        });
    }

    public static void gotoHonorMarket(String url) {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent uriIntent = new Intent(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(url);
                    uriIntent.setData(uri);
                    // Same flow as gotoHuaweiMarket, aimed at a different market package.
                    uriIntent.setPackage("com.hihonor.appmarket");
                    activityWeakReference.get().startActivity(uriIntent);
                } catch (Exception e) {

                }
            }
        });
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Any lookup exception, including a missing package, yields false.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.MATCH_ALL);
            return packageInfo != null;
        } catch (Exception e) {
            return false;
        }
    }

}
