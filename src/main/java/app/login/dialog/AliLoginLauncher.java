package app.login.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.aliapi.Alifind;
import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;

/**
 * Code login. show(): the WeChat login QR code for another phone to scan, with the app id, nonce
 * and signature from the server; the result goes to the callback. launch(): the Alipay login.
 */
public class AliLoginLauncher {
    public interface AuthCallback {
        void onAuthFinish(OAuthErrCode resultCode, String authCode);
    }

    public final Context context;
    public final String appId, nonce, signature;
    public final AuthCallback callback;

    public AliLoginLauncher(Context context, String appId, String nonce, String signature, AuthCallback callback) {
        this.context = context;
        this.appId = appId;
        this.nonce = nonce;
        this.signature = signature;
        this.callback = callback;
    }

    public void show() {
        final Dialog dialog = new Dialog(context, R.style.DialogTools);
        final ImageView qrView = new ImageView(context);
        dialog.setContentView(qrView);
        dialog.show();
        DiffDevOAuthFactory.getDiffDevOAuth().auth(appId, "snsapi_userinfo", nonce,
                String.valueOf(System.currentTimeMillis() / 1000), signature, new OAuthListener() {
                    public void onAuthGotQrcode(String path, byte[] image) {
                        qrView.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
                    }

                    public void onQrcodeScanned() {
                    }

                    public void onAuthFinish(OAuthErrCode resultCode, String authCode) {
                        dialog.dismiss();
                        callback.onAuthFinish(resultCode, authCode);
                    }
                });
    }

    public void launch() {
        ((Activity) context).startActivityForResult(new Intent(context, Alifind.class), 13);
    }
}
