// Stand-in for the Alipay client SDK: the Alipay app cannot run here, so a payment is handed back
// as done by the client, which leaves the payment itself to the app's own check with its backend
// (where orders stay unpaid).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "9000");
        result.put("result", orderInfo);
        result.put("memo", "");
        return result;
    }
}
