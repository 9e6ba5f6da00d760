/*
 * Base activity for the app's screens: it registers each instance in MainApp.activities under its
 * class name, loads five short sound clips from MainApp.filesDirPath into MediaPlayers, and
 * releases them on destroy. It takes over the back key: other activities close themselves, while
 * MainActivity counts presses on its HOME page before showing an exit dialog. ServerRequest
 * replies arrive in onComplete, which parses a JSON array, shows a toast and calls onFail on any
 * problem, and otherwise hands the fields to onServerResult for subclasses to override. It also
 * wraps EasyPermissions: requestPermissions stores a callback and an expected count in fields that
 * the later grant and deny callbacks read, so one request is tracked at a time.
 */
package com.nordetor.mjxgnyytbx.utilitis;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;

import com.nordetor.mjxgnyytbx.MainActivity;
import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;
import pub.devrel.easypermissions.helper.PermissionHelper;

import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.ServerRequest;
import app.login.dialog.AliLoginLauncher;
import app.login.dialog.EnableModeClickListener;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;

public abstract class BaseActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks,ServerRequest.EnableModeClickListener{
    /**
     * Static, so it is shared by every activity: the latest requestPermissions call on any screen
     * replaces it, and the grant, deny and pre-dialog handlers all report to it.
     */
    public static PermissionCallback permissionCallback;
    /**
     * Read here only when this activity is MainActivity, where onKeyDown checks its popupWindow
     * and its text to decide how back is handled.
     */
    public BaseFragment fragmentState;
    /**
     * Each player is prepared in onCreate and set to null in onDestroy; the play methods and
     * refreshAudio skip null players.
     */
    public MediaPlayer clickPlayer;
    public MediaPlayer wrongPlayer;
    public MediaPlayer rightPlayer;
    public MediaPlayer successPlayer;
    public MediaPlayer failPlayer;

    // ==================== 重复按返回键关闭逻辑 ====================
    public int backPressCount;


    public NavController navController;
    /** The base set-up of onCreate has run. */
    public boolean isReady;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key is the class name, so a second instance of the same class overwrites the first
        // entry; onDestroy removes by value, so the older instance then removes nothing.
        String Name = this.getClass().getName();
        MainApp.activities.put(Name, this);

            backPressCount = 0;

        // All five players follow one pattern: an error listener that resets the player and
        // reloads its own file so it can play again, then the first load in the try block below.
        clickPlayer = new MediaPlayer();
        // 设置错误监听器
        clickPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // 捕获错误后重置播放器并重新准备
                mp.reset();
                try {
                    mp.setDataSource( MainApp.filesDirPath+"/click.mp3");
                    mp.prepare();
                } catch (IOException e) {
                    e.printStackTrace();}
                return false; // 返回false表示未处理，继续触发OnCompletionListener
            }
        });
        wrongPlayer = new MediaPlayer();
        // 设置错误监听器
        wrongPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // 捕获错误后重置播放器并重新准备
                mp.reset();
                try {
                    mp.setDataSource( MainApp.filesDirPath+"/wrong.mp3");
                    mp.prepare();
                } catch (IOException e) {
                    e.printStackTrace();}
                return false; // 返回false表示未处理，继续触发OnCompletionListener
            }
        });
        rightPlayer = new MediaPlayer();
        // 设置错误监听器
        rightPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // 捕获错误后重置播放器并重新准备
                mp.reset();
                try {
                    mp.setDataSource( MainApp.filesDirPath+"/right.mp3");
                    mp.prepare();
                } catch (IOException e) {
                    e.printStackTrace();}
                return false; // 返回false表示未处理，继续触发OnCompletionListener
            }
        });
        successPlayer = new MediaPlayer();
        // 设置错误监听器
        successPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // 捕获错误后重置播放器并重新准备
                mp.reset();
                try {
                    mp.setDataSource( MainApp.filesDirPath+"/sucess.mp3");
                    mp.prepare();
                } catch (IOException e) {
                    e.printStackTrace();}
                return false; // 返回false表示未处理，继续触发OnCompletionListener
            }
        });
        failPlayer = new MediaPlayer();
        // 设置错误监听器
        failPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // 捕获错误后重置播放器并重新准备
                mp.reset();
                try {
                    mp.setDataSource( MainApp.filesDirPath+"/fail.mp3");
                    mp.prepare();
                } catch (IOException e) {
                    e.printStackTrace();}
                return false; // 返回false表示未处理，继续触发OnCompletionListener
            }
        });
        // The five loads share one try, so an IOException on one file skips the setup of every
        // player after it (a missing wrong.mp3 leaves right, success and fail unloaded) until
        // refreshAudio loads them.
        try {

            clickPlayer.setDataSource( MainApp.filesDirPath+"/click.mp3");
            clickPlayer.prepare();
            // Wrong and fail play at 0.1 and the other three at 0.3, on both channels.
            clickPlayer.setVolume(0.3f, 0.3f);

            wrongPlayer.setDataSource( MainApp.filesDirPath+"/wrong.mp3");
            wrongPlayer.prepare();
            wrongPlayer.setVolume(0.1f, 0.1f);
            
            rightPlayer.setDataSource( MainApp.filesDirPath+"/right.mp3");
            rightPlayer.prepare();
            rightPlayer.setVolume(0.3f, 0.3f);
            
            successPlayer.setDataSource( MainApp.filesDirPath+"/sucess.mp3");
            successPlayer.prepare();
            successPlayer.setVolume(0.3f, 0.3f);
            
            failPlayer.setDataSource( MainApp.filesDirPath+"/fail.mp3");
            failPlayer.prepare();
            failPlayer.setVolume(0.1f, 0.1f);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Set after the try/catch, so it becomes true even when a sound file failed to load.
        isReady = true;
    }
    @Override
    public void onDestroy() {
        // Takes this instance out of the registry first, then stops and releases each player and
        // sets it to null, so later play or refresh calls skip it.
        MainApp.activities.values().remove(this);
        finish();
        super.onDestroy();
        if(clickPlayer != null) {
            if (clickPlayer.isPlaying()) clickPlayer.stop();
            clickPlayer.release();// 释放资源
            clickPlayer = null;}
        if(wrongPlayer != null) {
            if (wrongPlayer.isPlaying()) wrongPlayer.stop();
            wrongPlayer.release();// 释放资源
            wrongPlayer = null;}
        if(rightPlayer != null) {
            if (rightPlayer.isPlaying()) rightPlayer.stop();
            rightPlayer.release();// 释放资源
            rightPlayer = null;}
        if(successPlayer != null) {
            if (successPlayer.isPlaying()) successPlayer.stop();
            successPlayer.release();// 释放资源
            successPlayer = null;}
        if(failPlayer != null) {
            if (failPlayer.isPlaying()) failPlayer.stop();
            failPlayer.release();// 释放资源
            failPlayer = null;}
    }
    /**
     * seekTo(0) before start replays the clip from its beginning even if it is still playing or
     * has finished; nothing plays while MainApp.settings.soundEnabled is false.
     */
    public void playClickSound() {
        if ( clickPlayer != null && MainApp.settings.soundEnabled) { clickPlayer.seekTo(0); clickPlayer.start();}
    }
    public void playRightSound() {
        if ( rightPlayer != null && MainApp.settings.soundEnabled) { rightPlayer.seekTo(0); rightPlayer.start();}
    }
    public void playWrongSound() {
        if ( wrongPlayer != null && MainApp.settings.soundEnabled) { wrongPlayer.seekTo(0); wrongPlayer.start();}
    }
    public void playSuccessSound() {
        if ( successPlayer != null && MainApp.settings.soundEnabled) { successPlayer.seekTo(0); successPlayer.start();}
    }

    /** Prepares the five sound players again, after the sound settings changed. */
    public void refreshAudio() {
        // Parallel arrays: names[i] is the file for players[i], so i = 3 pairs successPlayer with
        // "sucess.mp3". Each player has its own try, so one failed file does not stop the rest.
        MediaPlayer[] players = {clickPlayer, wrongPlayer, rightPlayer, successPlayer, failPlayer};
        String[] names = {"click", "wrong", "right", "sucess", "fail"};
        for (int i = 0; i < players.length; i++) {
            if (players[i] == null) continue;
            try {
                players[i].reset();
                players[i].setDataSource(MainApp.filesDirPath + "/" + names[i] + ".mp3");
                players[i].prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // ==================== 关键：专门拦截返回键 ====================
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Any activity other than MainActivity takes itself out of the registry, finishes, and
            // consumes the key without playing a sound.
            if (!getClass().getName().equals("com.nordetor.mjxgnyytbx.MainActivity")) {
                MainApp.activities.values().remove(this);
                finish();
                return true;   // 拦截成功
            }
            // The cast is safe only because the class-name check above has just matched
            // MainActivity.
            MainActivity mainActivity = (MainActivity)this;
            // While a popup is open, back is swallowed silently so the page stays in place.
            if (mainActivity.fragmentState.popupWindow != null && mainActivity.fragmentState.popupWindow.isShowing()) {
                return true;   // 吞掉事件
            }

            playClickSound();
            // Trace on HOME: the first press only sets the count to 1, the second shows a toast
            // warning that the next press exits and sets 2, and the third opens the exit dialog
            // and resets to 0.
            if ("HOME".equals(mainActivity.fragmentState.text)) {
                if (backPressCount == 0) {
                    backPressCount = 1;
                } else if (backPressCount == 1) {
                    Toast.makeText(this, "再按一次返回键将退出程序。", Toast.LENGTH_LONG).show();
                    backPressCount = 2;
                } else if (backPressCount == 2) {
                    mainActivity.showExitDialog();
                    backPressCount = 0;
                }
                return false;
            }

            // 其他页面交给导航返回处理
            return onSupportNavigateUp();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * These progress callbacks of the request listener are left empty; only onComplete acts on a
     * reply.
     */
    @Override
    public void onStart(String message) {

    }

    @Override
    public void onProgress(String message, int totalSteps, int currentStep) {

    }

    @Override
    public void onCancelled(String error) {

    }

    /** A request failed, its message shown: MainActivity hands it on to the current page. */
    public void onFail() {
    }

    /**
     * Expected reply is a JSON array [status, statusMessage, actionResult, resultMessage,
     * parameters]. For example, [0,"ok",95,"",["a","b","c"]] passes status 0 and calls
     * onServerResult(95, "", ["a","b","c"], message, null).
     */
    @Override
    public void onComplete(ServerRequest request, ServerRequest.DisableModeClickListener response) {
        // 首先检查数据是否为空
        if (TextUtils.isEmpty(response.body)) {
            Toast.makeText(this, "服务器数据为空。", Toast.LENGTH_LONG).show();
            onFail();
            return;
        }
        JSONArray responseData = null;

        try {
            // 检查错误字符串
            if (response.body.equals("wxappid error")) {
                Toast.makeText(this, "暂时无法使用微信，请尝试其他方式。", Toast.LENGTH_LONG).show();
                onFail();
                return;
            }

            responseData = new JSONArray(response.body);
        } catch (JSONException e) {
            Toast.makeText(this, "解析数据错误。", Toast.LENGTH_LONG).show();
            e.printStackTrace();
            onFail();
            return;
        }
        
        // 提取基础字段
        int actionType = responseData.optInt(0, -1);      // 状态码
        String actionMessage = responseData.optString(1, ""); // 状态消息

        // 检查 actionType，如果不是 0 则提示并返回
        if (actionType != 0) {
            Toast.makeText( this,actionMessage,Toast.LENGTH_LONG).show();
            onFail();
            return;
        }
        
        // 提取剩余字段并转发给 onServerResult
        int actionResult = responseData.optInt(2, 0);     // 动作结果
        String resultMessage = responseData.optString(3, ""); // 结果消息
        // optJSONArray gives null when index 4 is missing or is not an array, so onServerResult
        // can receive null parameters.
        JSONArray parameters = responseData.optJSONArray(4); // 参数

        // An empty request message is filled with the reply's status message. Note the argument
        // positions: requestId gets actionResult, requestUrl gets resultMessage, and contentType
        // gets this message.
        if (response.message.equals("")) {
            response.message=actionMessage;
        }
        onServerResult(actionResult, resultMessage, parameters, response.message, null);
    }

    /**
     * Subclasses override it for their own replies and hand 95 and 96 on here: the WeChat QR login
     * that LoginDialog starts (95), then the paid records of the scanned account (96). From
     * handleServerResponse, data is always null.
     */
    public void onServerResult(int requestId, String requestUrl, JSONArray jsonResults, String contentType, byte[] data) {
        // Reads three strings from indexes 0 to 2 of the parameters; optString returns "" for any
        // missing entry. Only a WechatAuth_Err_OK result starts a findPay request carrying the id
        // "96" and the auth code; any other result shows a short toast.
        if(requestId == 95) {
            String appID = jsonResults.optString(0), appSecrect = jsonResults.optString(1), openCode = jsonResults.optString(2);
            AliLoginLauncher aliLoginLauncher = new AliLoginLauncher(this, appID, appSecrect, openCode,
                    (resultCode, authCode) -> {
                        if(resultCode == OAuthErrCode.WechatAuth_Err_OK) {
                            new ServerRequest(this).findPay(String.valueOf(96), authCode);
                        } else Toast.makeText(this, "未正常扫码授权。", Toast.LENGTH_SHORT).show();
                    });
            aliLoginLauncher.show();
        } else if(requestId == 96) {
            // Shows the dialog built from the whole parameter array. Request ids other than 95 and
            // 96 do nothing here.
            EnableModeClickListener authResultDialog = new EnableModeClickListener(this, jsonResults);
            authResultDialog.show();
        }
    }

    /**
     * rationale is set by requestPermissions and read both by its dialogs and by
     * onPermissionsDenied; dialog holds the pre-request dialog so its buttons can dismiss it;
     * permissionCount is the number of grants onPermissionsGranted waits for.
     */
    public String rationale;
    public AlertDialog dialog;
    public int permissionCount;
    /**
     * The loop stops at the first permission not yet granted. Only RECORD_AUDIO and
     * REQUEST_INSTALL_PACKAGES set rationale text; for any other permission, rationale keeps
     * whatever value an earlier call left.
     */
    public void requestPermissions(
            int rationaleRequest, PermissionCallback permission,String ...permissions) {
        this.permissionCallback=permission;
        this.permissionCount=permissions.length;
        boolean needDialog = false;
        for (String permissionStr :permissions) {
            if (ContextCompat.checkSelfPermission(BaseActivity.this, permissionStr) == PackageManager.PERMISSION_GRANTED) {
                continue;
            }
            if (permissionStr.contains("RECORD_AUDIO")) {
                this.rationale = "系统需要麦克风权限，才能完成录音功能。\r\n麦克风权限用于录制、回放您的语音，并为您的语音进行测评。";
            } else if (permissionStr.contains("REQUEST_INSTALL_PACKAGES")) {
                this.rationale = "系统需要安装权限，才能自动下载安装软件更新包。您也可以在应用市场自行下载更新本APP。";
            }
            needDialog = true;
            break; // 只要需要弹窗就退出
        }
        // When every permission is already granted, the callback gets {0} at once and no dialog
        // appears.
        if (!needDialog) {
            this.rationale = "";
            if(permissionCallback!=null) permissionCallback.onResult(rationaleRequest, new int[]{0});
            return;
        }

        final PermissionRequest request;

        // In this mode, if no permission calls for a rationale, the app's own agree/refuse dialog
        // comes first. Otherwise only the first permission that calls for a rationale is
        // requested, and the expected count becomes 1.
        if (MainApp.autoNextPaused) {
            String mustDeniedPermission = "";
            for (String perm : permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                    mustDeniedPermission=perm;
                    break;
                }
            }
            if (TextUtils.isEmpty(mustDeniedPermission)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
                builder.setTitle(R.string.app_name)
                        .setMessage(rationale)
                        .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                final PermissionHelper<? extends Activity> helper = PermissionHelper.newInstance(BaseActivity.this);
                                String message=rationale;
                                // message is null only when rationale was never set, in which case
                                // the library's R.string.rationale_ask text is used.
                                if (message == null) {
                                    message = helper.getContext().getString(R.string.rationale_ask);
                                }
                                EasyPermissions.requestPermissions( new PermissionRequest.Builder(BaseActivity.this, rationaleRequest, permissions).setRationale(message).setPositiveButtonText("去授权").setNegativeButtonText("取消").build());
                                // Refers to the stored field; inside onClick the name dialog alone
                                // would mean the listener's own parameter.
                                BaseActivity.this.dialog.dismiss();
                            }
                        })
                        .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // Refusing reports an empty result array, meaning not granted.
                                if(permissionCallback!=null) permissionCallback.onResult(rationaleRequest, new int[0]);
                                BaseActivity.this.dialog.dismiss();
                            }
                        });
                dialog = builder.create();
                dialog.show();
                return;
            }else{
                String[] deniedPermissions = new String[1];
                deniedPermissions[0]=mustDeniedPermission;
                this.permissionCount=deniedPermissions.length;
                final PermissionHelper<? extends Activity> helper = PermissionHelper.newInstance(BaseActivity.this);
                String message=rationale;
                if (message == null) {
                    message = helper.getContext().getString(R.string.rationale_ask);
                }
                request = new PermissionRequest.Builder(BaseActivity.this, rationaleRequest, deniedPermissions).setRationale(message).setPositiveButtonText("去授权").setNegativeButtonText("取消").build();
            }

        }else{
            // Outside that mode, the request covers every permission passed in, granted ones
            // included, and permissionCount keeps the full length.
            final PermissionHelper<? extends Activity> helper = PermissionHelper.newInstance(BaseActivity.this);
            String message=rationale;
            if (message == null) {
                message = helper.getContext().getString(R.string.rationale_ask);
            }
            request = new PermissionRequest.Builder(BaseActivity.this, rationaleRequest, permissions).setRationale(message).setPositiveButtonText("去授权").setNegativeButtonText("取消").build();
        }


        // EasyPermissions shows its rationale or the system prompt; the outcome comes back through
        // onRequestPermissionsResult into the grant and deny callbacks below.
        EasyPermissions.requestPermissions(request);
    }
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Reports only when the granted list reaches permissionCount. For example, 1 granted out
        // of 2 sends nothing from here, and the deny handler reports for that request.
        if(perms.size()>=permissionCount && permissionCallback!=null) permissionCallback.onResult(requestCode, new int[]{0});
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // A denied install-packages permission is reported straight away, with no settings dialog.
        for(int i=0;i<perms.size();i++){
            if(perms.get(i).contains("REQUEST_INSTALL_PACKAGES")){
                if(permissionCallback!=null) permissionCallback.onResult(requestCode, new int[0]);
                return;
            }
        }
        PermissionHelper<? extends Activity> helper = PermissionHelper.newInstance(BaseActivity.this);
        boolean showRationale = false;
        for (String perm : perms) {
            // If any denied permission is permanently denied, the user can only grant it in system
            // settings, so a settings dialog replaces the callback.
            if (helper.permissionPermanentlyDenied(perm)) {
                showRationale = true;
                break;
            }
        }
        if(showRationale){
            // The message appends a note about granting the permission manually in settings to the
            // stored rationale; the button texts and title are fixed here.
            String message = rationale + "\r\n您已拒绝此权限 , 需要手动前往设置界面为应用进行授权。";
            if (TextUtils.isEmpty(message)) {
                message =getString(R.string.rationale_ask_again);
            }

            String title = "需要手动设置权限";
            if (TextUtils.isEmpty(title)) {
                title = getString(R.string.title_settings_dialog);
            }

            String sure = "前往设置界面";
            if (TextUtils.isEmpty(sure)) {
                sure = getString(android.R.string.ok);
            }

            String cancel = "不使用该功能";
            if (TextUtils.isEmpty(cancel)) {
                cancel = getString(android.R.string.cancel);
            }

            new AppSettingsDialog.Builder(BaseActivity.this).setRationale(message).setTitle(title)
                    .setPositiveButton(sure).setNegativeButton(cancel).setRequestCode(16061).build().show();

        }else{
            // Permissions that were denied but can still be asked for again report an empty array
            // at once.
            if(permissionCallback!=null) permissionCallback.onResult(requestCode, new int[0]);
        }

    }
    /**
     * grantResults is {0} (PERMISSION_GRANTED) when the request succeeded and an empty array when
     * it was refused or denied.
     */
    public interface PermissionCallback {
        void onResult(int requestCode, int[] grantResults);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands the raw system result to EasyPermissions, which calls onPermissionsGranted and
        // onPermissionsDenied on this activity.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 把系统权限结果分发给权限监听器
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

}
