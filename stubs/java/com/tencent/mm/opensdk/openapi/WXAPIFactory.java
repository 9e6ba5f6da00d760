// Stand-in for the WeChat OpenSDK: WeChat itself cannot run here, so a sign-in or share request is
// answered at once as if the user approved it, calling back the app's .wxapi.WXEntryActivity as
// WeChat does. A pay request is handed back to .wxapi.WXPayEntryActivity as done, which leaves the
// payment itself to the app's own check with its backend (where orders stay unpaid).
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.UUID;

public final class WXAPIFactory {
    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, true);
    }

    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            public boolean registerApp(String id) {
                return true;
            }

            public boolean isWXAppInstalled() {
                return true;
            }

            public int getWXAppSupportAPI() {
                return 0x22000001;
            }

            public boolean sendReq(BaseReq req) {
                String entry = req instanceof PayReq ? ".wxapi.WXPayEntryActivity" : ".wxapi.WXEntryActivity";
                Intent intent = new Intent().setClassName(context, context.getPackageName() + entry)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("_wxapi_command_type", req.getType())
                        .putExtra("_wxapi_baseresp_errcode", BaseResp.ErrCode.ERR_OK);
                if (req instanceof SendAuth.Req) {
                    intent.putExtra("_wxapi_sendauth_resp_token", UUID.randomUUID().toString().replace("-", ""))
                            .putExtra("_wxapi_sendauth_resp_state", ((SendAuth.Req) req).state);
                }
                context.startActivity(intent);
                return true;
            }

            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                int command = intent.getIntExtra("_wxapi_command_type", 0);
                BaseResp resp;
                if (command == ConstantsAPI.COMMAND_SENDAUTH) {
                    SendAuth.Resp auth = new SendAuth.Resp();
                    auth.code = intent.getStringExtra("_wxapi_sendauth_resp_token");
                    auth.state = intent.getStringExtra("_wxapi_sendauth_resp_state");
                    resp = auth;
                } else if (command == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
                    resp = new SendMessageToWX.Resp();
                } else if (command == ConstantsAPI.COMMAND_PAY_BY_WX) {
                    resp = new PayResp();
                } else {
                    return false;
                }
                resp.errCode = intent.getIntExtra("_wxapi_baseresp_errcode", BaseResp.ErrCode.ERR_USER_CANCEL);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
