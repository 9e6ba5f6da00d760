package com.nordetor.mjxgnyytbx;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.columns.settings.sysInfo;
import com.nordetor.mjxgnyytbx.utilitis.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import app.agreement.dialog.EnableModeClickListener;
import app.agreement.dialog.GameFinishListener;
import app.agreement.dialog.policy.BitmapLoadTask;
import app.agreement.dialog.policy.ui.SayfastErrorListener;
import app.agreement.dialog.policy.ui.ServerRequest;
import app.agreement.dialog.policy.ui.UpdateDialog;
import app.login.dialog.LoginDialog;
import auth.model.AdvData;

/**
 * The launcher: consent on the first run, the app info (WeChat AppID, update, settings, adverts),
 * the update dialog, the login when there is no user, then Advert.
 */
public class SplashActivity extends BaseActivity {
    public interface UpdateListener {
        void onDialogResult(boolean ok);
    }

    public class SplashDismissHandler implements SayfastErrorListener.GameFinishListener {
        public void nextStepInOnDismiss() {
            getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).edit().putBoolean("Agreed", true).apply();
            new ServerRequest(SplashActivity.this).requestAppInfo(String.valueOf(51));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).getBoolean("Agreed", false)) {
            new SplashDismissHandler().nextStepInOnDismiss();
            return;
        }
        SayfastErrorListener tips = new SayfastErrorListener(this, "请您阅读并同意用户协议和隐私政策后使用本应用。", new SplashDismissHandler());
        tips.dialog.setCancelable(false);
        tips.dialog.setContentView(tips.dialogView);
        tips.dialog.show();
    }

    /**
     * App info: [0 WeChat AppID, 1 newest version code, 2 update mode (2 = forced), 3 update note,
     * 4 settings {name: value}, 5 adverts [[id, file, priority, link, mediaType, linkType, url]], 6 update file]. Advert
     * files missing from filesDirPath/advs are fetched.
     */
    @Override
    public void onServerResult(int funcid, String msg, JSONArray data, String token, byte[] bytes) {
        if (funcid == 95 || funcid == 96) super.onServerResult(funcid, msg, data, token, bytes);
        if (funcid != 51 || data == null) return;
        MainApp.wxAppId = data.optString(0, "");
        JSONObject config = data.optJSONObject(4);
        if (config != null) {
            for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
                String key = keys.next();
                MainApp.settings.extras.put(key, config.optString(key));
            }
        }
        JSONArray advs = data.optJSONArray(5);
        MainApp.settings.items = new ArrayList<>();
        for (int i = 0; advs != null && i < advs.length(); i++) {
            JSONArray row = advs.optJSONArray(i);
            AdvData.Item item = new AdvData.Item();
            item.id = row.optInt(0);
            item.name = row.optString(1);
            item.level = row.optInt(2);
            item.content = row.optString(3);
            item.mediaType = row.optInt(4);
            item.linkType = row.optInt(5);
            MainApp.settings.items.add(item);
            File file = new File(MainApp.filesDirPath + "/advs/" + item.name);
            if (!file.exists())
                new BitmapLoadTask(bitmap -> { }, true).executeOnExecutor(ServerRequest.cachedExecutor, row.optString(6), file.getPath());
        }
        final int forceUpdate = data.optInt(2, 0);
        updateUrl = data.optString(6, "");
        if (data.optInt(1, 0) <= Integer.parseInt(MainApp.appVersion)) {
            login();
            return;
        }
        UpdateDialog update = new UpdateDialog(this, data.optString(3, ""), forceUpdate, new UpdateListener() {
            public void onDialogResult(boolean ok) {
                if (!ok) {
                    login();
                } else if (!getPackageManager().canRequestPackageInstalls()) {
                    dialog = new AlertDialog.Builder(SplashActivity.this).setTitle(R.string.app_name)
                            .setMessage("系统需要安装权限，才能自动下载安装软件更新包。您也可以在应用市场自行下载更新本APP。")
                            .setPositiveButton("去授权", new GameFinishListener(SplashActivity.this))
                            .setNegativeButton("拒绝", new EnableModeClickListener(SplashActivity.this)).create();
                    dialog.show();
                } else {
                    installUpdate();
                }
            }
        });
        update.dialog.setCancelable(false);
        update.dialog.setContentView(update.dialogView);
        update.dialog.show();
    }

    public String updateUrl;

    /** The new version is downloaded and handed to the installer, as in the system settings. */
    public void installUpdate() {
        sysInfo.downloadUpdate(this, updateUrl);
        login();
    }

    public void login() {
        if (MainApp.settings.userId == 0) {
            new LoginDialog(this, "请选择登录方式。", false).show2();
        } else {
            startAdvert();
        }
    }

    public void startAdvert() {
        int hasadv = MainApp.settings.items.isEmpty() ? 0 : 1;
        startActivity(new Intent(this, Advert.class).putExtra("hasadv", hasadv));
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3) {
            installUpdate();
        } else if ((requestCode == 12 || requestCode == 13) && resultCode == RESULT_OK) {
            startAdvert();
        } else if (requestCode == 12 || requestCode == 13) {
            login();
        }
    }
}
