package com.nordetor.mjxgnyytbx.columns.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.SplashActivity;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.utilitis.AndroidDownloadManager;

import org.json.JSONArray;

import app.agreement.dialog.policy.install.InstallPermissionListener;
import app.agreement.dialog.policy.install.PermissionDeniedListener;
import app.agreement.dialog.policy.ui.ServerRequest;
import app.agreement.dialog.policy.ui.UpdateDialog;

/**
 * System settings (drawer 系统设置): the sound and auto-next settings, and the app update, which is
 * looked up in the app info when the page opens and downloaded through the system's download
 * manager once the user agrees and the app may install packages.
 */
public class sysInfo extends SoundSetting {
    public AlertDialog permissionDialog;
    public String updateUrl;

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        new ServerRequest(activity).requestAppInfo(String.valueOf(51));
    }

    /** App info as SplashActivity reads it: [1] newest version code, [2] update mode, [3] note, [6] update file. */
    @Override
    public void onResult(int funcid, String msg, JSONArray data, String token, byte[] bytes) {
        if (funcid != 51 || data == null || data.optInt(1, 0) <= Integer.parseInt(MainApp.appVersion)) return;
        updateUrl = data.optString(6, "");
        UpdateDialog update = new UpdateDialog(activity, data.optString(3, ""), data.optInt(2, 0), new SplashActivity.UpdateListener() {
            public void onDialogResult(boolean ok) {
                if (!ok) return;
                if (activity.getPackageManager().canRequestPackageInstalls()) {
                    downloadUpdate(activity, updateUrl);
                    return;
                }
                permissionDialog = new AlertDialog.Builder(activity).setTitle(R.string.app_name)
                        .setMessage("系统需要安装权限，才能自动下载安装软件更新包。您也可以在应用市场自行下载更新本APP。")
                        .setPositiveButton("去授权", new InstallPermissionListener(sysInfo.this))
                        .setNegativeButton("拒绝", new PermissionDeniedListener(sysInfo.this)).create();
                permissionDialog.show();
            }
        });
        update.dialog.setContentView(update.dialogView);
        update.dialog.show();
    }

    public void startForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3 && activity.getPackageManager().canRequestPackageInstalls())
            downloadUpdate(activity, updateUrl);
    }

    /** Downloads the update file through the system's download manager, then hands it to the installer. */
    public static void downloadUpdate(Activity activity, String url) {
        final AndroidDownloadManager download = new AndroidDownloadManager(activity.getApplicationContext(), MainApp.toServer(url), "update.apk");
        download.listener = new AndroidDownloadManager.DownloadListener() {
            public void onStart() {
                Toast.makeText(download.context, "正在下载更新。", Toast.LENGTH_SHORT).show();
            }

            public void onComplete(String path, long id) {
                download.context.startActivity(new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(download.downloadManager.getUriForDownloadedFile(id), "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
            }

            public void onError(Throwable e) {
                Toast.makeText(download.context, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        };
        download.startDownload();
    }
}
