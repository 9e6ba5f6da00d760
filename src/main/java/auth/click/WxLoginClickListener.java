/*
 * Handles taps on the WeChat login button. It disables the button, then sends an OAuth SendAuth
 * request for the snsapi_userinfo scope through the shared WXEntryActivity.wxApi, but only if
 * AppUtils.isWeChatReady accepts that API.
 */
package auth.click;

import android.view.View;

import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

public class WxLoginClickListener implements View.OnClickListener {
    public final WXEntryActivity activity;

    public WxLoginClickListener(WXEntryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The button is disabled before the readiness check, so further taps are ignored after the
        // first one.
        activity.loginButton.setEnabled(false);
        if (AppUtils.isWeChatReady(WXEntryActivity.wxApi)) {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            // WeChat returns this state value with its authorization response, so the response can
            // be matched to this request.
            req.state = MainApp.settings.loginState;
            WXEntryActivity.wxApi.sendReq(req);
        }
    }
}
