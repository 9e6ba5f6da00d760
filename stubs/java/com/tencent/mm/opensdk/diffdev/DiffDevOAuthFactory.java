// Stand-in for the WeChat OpenSDK's QR-code login: no phone can scan here, so the code is taken as
// scanned and approved at once.
package com.tencent.mm.opensdk.diffdev;

import java.util.UUID;

public final class DiffDevOAuthFactory {
    public interface IDiffDevOAuth {
        boolean auth(String appId, String scope, String nonceStr, String timeStamp, String signature, OAuthListener listener);
    }

    public static IDiffDevOAuth getDiffDevOAuth() {
        return (appId, scope, nonceStr, timeStamp, signature, listener) -> {
            listener.onQrcodeScanned();
            listener.onAuthFinish(OAuthErrCode.WechatAuth_Err_OK, UUID.randomUUID().toString().replace("-", ""));
            return true;
        };
    }
}
