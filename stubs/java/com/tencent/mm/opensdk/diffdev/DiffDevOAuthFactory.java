// Stand-in for the WeChat OpenSDK's QR-code login: the QR code is made here from the login request,
// and as no phone can scan here, it is taken as scanned and approved two seconds after it is shown.
package com.tencent.mm.opensdk.diffdev;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

public final class DiffDevOAuthFactory {
    public interface IDiffDevOAuth {
        boolean auth(String appId, String scope, String nonceStr, String timeStamp, String signature, OAuthListener listener);
    }

    public static IDiffDevOAuth getDiffDevOAuth() {
        return (appId, scope, nonceStr, timeStamp, signature, listener) -> {
            BitMatrix matrix;
            try {
                matrix = new QRCodeWriter().encode("appid=" + appId + "&scope=" + scope + "&noncestr=" + nonceStr
                        + "&timestamp=" + timeStamp + "&signature=" + signature, BarcodeFormat.QR_CODE, 240, 240);
            } catch (WriterException e) {
                return false;
            }
            Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < 240; y++)
                for (int x = 0; x < 240; x++) bitmap.setPixel(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            listener.onAuthGotQrcode("", png.toByteArray());
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                listener.onQrcodeScanned();
                listener.onAuthFinish(OAuthErrCode.WechatAuth_Err_OK, UUID.randomUUID().toString().replace("-", ""));
            }, 2000);
            return true;
        };
    }
}
