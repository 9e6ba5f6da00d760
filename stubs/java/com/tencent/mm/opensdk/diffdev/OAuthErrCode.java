// Stand-in for the WeChat OpenSDK (its client only hands over to the WeChat app, which cannot run here).
package com.tencent.mm.opensdk.diffdev;

public enum OAuthErrCode {
    WechatAuth_Err_OK,
    WechatAuth_Err_Cancel
}
