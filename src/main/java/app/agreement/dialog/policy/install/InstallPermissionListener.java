/*
 * Handles the confirm button of sysInfo's permission dialog. It opens the system page for allowing
 * installs from unknown sources, scoped to this app, and then closes the dialog.
 */
package app.agreement.dialog.policy.install;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.nordetor.mjxgnyytbx.columns.settings.sysInfo;

import util.ExerciseUtils;

public class InstallPermissionListener implements DialogInterface.OnClickListener {
    public final sysInfo info;

    // 构造函数接收sysInfo引用（用于跳转设置和关闭弹窗）
    public InstallPermissionListener(sysInfo info) {
        this.info = info;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 跳转到"未知应用安装权限"设置页面
        Uri packageUri = Uri.parse(ExerciseUtils.newBuilder("package:")
                .append(info.activity.getPackageName())
                .toString());
        Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", packageUri);

        info.startForResult(intent, 3); // 启动设置页面，请求码3
        // The dialog is closed only after the settings page has been requested.
        info.permissionDialog.dismiss(); // 关闭弹窗
    }
}
