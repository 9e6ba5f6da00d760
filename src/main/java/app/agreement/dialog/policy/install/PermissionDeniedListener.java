/*
 * Handles the deny button of sysInfo's permission dialog by showing a short toast that the update
 * can't be downloaded, then closing the dialog.
 */
package app.agreement.dialog.policy.install;

import android.content.DialogInterface;
import android.widget.Toast;

import com.nordetor.mjxgnyytbx.columns.settings.sysInfo;

// 权限拒绝监听器
public class PermissionDeniedListener implements DialogInterface.OnClickListener {
    public final sysInfo info;

    // 构造函数接收sysInfo引用（用于提示和关闭弹窗）
    public PermissionDeniedListener(sysInfo info) {
        this.info = info;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The toast uses the activity as its context, so it doesn't depend on the dialog that
        // closes next.
        Toast.makeText(info.activity, "您拒绝了权限申请，无法下载更新。", Toast.LENGTH_SHORT).show();
        info.permissionDialog.dismiss(); // 关闭弹窗
    }
}
