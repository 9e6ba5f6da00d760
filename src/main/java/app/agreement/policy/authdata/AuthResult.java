package app.agreement.policy.authdata;

import android.text.TextUtils;

import java.util.Map;

/**
 * The result of an Alipay authorisation: its status, and the result_code read from its result
 * string (a query string such as "success=true&result_code=200&auth_code=...").
 */
public class AuthResult {
    public String resultStatus;
    public String resultCode;
    public String resultData;

    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        if (rawResult == null) return;
        resultStatus = rawResult.get("resultStatus");
        resultData = rawResult.get("result");
        if (TextUtils.isEmpty(resultData)) return;
        for (String value : resultData.split("&")) {
            if (value.startsWith("result_code=")) {
                resultCode = value.substring("result_code=".length());
                if (removeBrackets) resultCode = resultCode.replace("\"", "");
            }
        }
    }
}
