// Stand-in for the Alipay client SDK: the Alipay app cannot run here, so an authorisation is
// answered as if the user approved it.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AuthTask {
    public AuthTask(Activity activity) {
    }

    public Map<String, String> authV2(String authInfo, boolean showLoading) {
        String id = UUID.randomUUID().toString().replace("-", "");
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "9000");
        result.put("result", "success=true&result_code=200&auth_code=" + id + "&user_id=2088" + id.substring(0, 12));
        result.put("memo", "");
        return result;
    }
}
