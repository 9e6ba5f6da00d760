/*
 * Lets the user authorise with Alipay and then look up paid content for that account. A button
 * click sends a funcid 43 request, and the reply reaches onComplete. There the returned auth
 * string goes to AuthTask on a worker thread, whose result comes back through handler as message
 * 2. On success, a "FakeLogin" state returns RESULT_OK, while a "ReLogin" state sends a funcid 93
 * request with the Alipay user id and auth code. Its reply opens a dialog on the registered
 * MainActivity. Server replies are told apart by the funcid at index 2 of the response array.
 */
package com.nordetor.mjxgnyytbx.aliapi;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.alipay.sdk.app.AuthTask;
import com.nordetor.mjxgnyytbx.MainActivity;
import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.SplashActivity;
import com.nordetor.mjxgnyytbx.application.MainApp;

import app.login.dialog.EnableModeClickListener;
import app.agreement.dialog.policy.ui.ServerRequest;
import app.agreement.policy.authdata.AuthResult;
import util.ExerciseUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class Alifind extends AppCompatActivity implements ServerRequest.EnableModeClickListener{

    @SuppressLint("HandlerLeak")
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2: {
                    // msg.obj is the map returned by authV2; only messages with what 2 carry it.
                    AuthResult authResult =  new AuthResult((Map<String, String>) msg.obj, true);
                    String resultStatus = authResult.resultStatus;

                    // resultStatus 为“9000”且 result_code 为“200”代表授权成功
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.resultCode, "200")) {
                        // resultData is a query-style string, so prefixing a URL and "?" lets Uri
                        // split it; e.g. "user_id=5&auth_code=ab" yields user_id "5" and auth_code
                        // "ab", and an absent key gives null.
                        Uri uri=Uri.parse("https://app.textbook.example?"+authResult.resultData);
                        String aliuserid =uri.getQueryParameter("user_id");
                        String authcode =uri.getQueryParameter("auth_code");
                        // If loginState contains neither marker, nothing further happens after a
                        // successful authorisation.
                        if(MainApp.settings.loginState.contains("FakeLogin")){
                            Intent intent = new Intent();
                            intent.setClass(Alifind.this, SplashActivity.class);
                            Alifind.this.setResult(RESULT_OK, intent);
                            Alifind.this.finish();
                        }
                        else if(MainApp.settings.loginState.contains("ReLogin")) {
                            ServerRequest serverRequest=new ServerRequest(Alifind.this);
                            int reqfuncid=93;
                            String funcid=String.valueOf(reqfuncid);
                            // The reply returns to onComplete, where funcid 93 selects the dialog
                            // branch.
                            HashMap<String,String> requestParams = ExerciseUtils.pairMap("funcid", funcid,
                                    "aliuserid", aliuserid);
                            requestParams.put("authcode",authcode);
                            requestParams.put("deviceid", MainApp.deviceId);
                            serverRequest.signParams(requestParams);
                            serverRequest.mode=1;
                            serverRequest.url= "https://app.textbook.example/v3/ALIpay/findpay";
                            serverRequest.executeOnExecutor(ServerRequest.cachedExecutor);
                        }
                    }
                    else {
                        Toast.makeText(Alifind.this,"支付宝未能正常授权！",Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alifind);
        Button findButton=(Button)findViewById(R.id.btFind);
        findButton.setText("支付宝帐号授权");
        findButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks the server for the auth info string; its reply arrives in onComplete under
                // funcid 43.
                ServerRequest serverRequest=new ServerRequest(Alifind.this);
                int reqfuncid=43;
                String funcid=String.valueOf(reqfuncid);
                HashMap<String,String> requestParams = new HashMap<>();
                requestParams.put("funcid", funcid);
                serverRequest.signParams(requestParams);
                serverRequest.mode=1;
                serverRequest.url= "https://app.textbook.example/v3/ALIpay/findaliauth";
                serverRequest.executeOnExecutor(ServerRequest.cachedExecutor);
            }
        });
        final TextView tvButton=(TextView) findViewById(R.id.tvPrivatePolicy);
        tvButton.getPaint().setAntiAlias(true);//抗锯齿
        SpannableString spannable = new SpannableString("不同意跳转到支付宝授权（点此返回）");
        // Offsets 12 to 16 (end exclusive) cover the four characters inside the parentheses, so
        // only they are italic and clickable, not the brackets.
        spannable.setSpan(new StyleSpan(Typeface.ITALIC),12,16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new FinishClickSpan(),12,16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvButton.setText(spannable);
        // LinkMovementMethod is needed for the ClickableSpan to receive taps; the transparent
        // highlight stops the tapped span from being shaded.
        tvButton.setMovementMethod(LinkMovementMethod.getInstance());
        tvButton.setHighlightColor(getResources().getColor(android.R.color.transparent));
        final TextView tvTitle=(TextView) findViewById(R.id.tvBottom);
        tvTitle.setText(getString(R.string.app_name));
        Drawable drawable = getResources().getDrawable(R.drawable.logo_bar);
        // setCompoundDrawables draws with the drawable's own bounds, so they must be set first,
        // here to a 36 by 36 pixel square.
        drawable.setBounds(0, 0, 36, 36);
        tvTitle.setCompoundDrawables(drawable,null,null, null);
    }
    /**
     * Closes the activity when its span is tapped; the span is drawn as blue underlined text.
     */
    public class FinishClickSpan extends ClickableSpan {
        @Override
        public void onClick(@NonNull View widget) {
            finish();
        }
        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(Color.BLUE);
            ds.setUnderlineText(true);
        }
    }

    @Override
    public void onComplete(ServerRequest serverRequest, ServerRequest.DisableModeClickListener responseData) {
        // The reply is a JSON array: index 0 a status (0 is success, missing reads as -1), index 2
        // the request's funcid, index 4 a payload array.
        if(TextUtils.isEmpty(responseData.body)){
            Toast.makeText(this,"服务器数据为空。",Toast.LENGTH_LONG).show();
            return;
        }
        JSONArray myJson;
        try {
            myJson = new JSONArray(responseData.body);
        }
        catch (JSONException e) {
            Toast.makeText(this,"解析数据错误。",Toast.LENGTH_LONG).show();
            e.printStackTrace();
            return;
        }
        int result=myJson.optInt(0,-1);
        if(result!=0){
            Toast.makeText(this,"未找到您的付费信息，请确认您选择的课本是否正确。",Toast.LENGTH_LONG).show();
            return;
        }
        int funcid = myJson.optInt(2,0);
        if(funcid==43){
            final String info = myJson.optJSONArray(4).optString(0,"");
            Runnable authRunnable = new Runnable() {
                @Override
                public void run() {
                    // 构造AuthTask 对象
                    AuthTask authTask = new AuthTask(Alifind.this);
                    // 调用授权接口，获取授权结果
                    Map<String, String> result = authTask.authV2(info, true);
                    Message msg = new Message();
                    msg.what = 2;
                    msg.obj = result;
                    handler.sendMessage(msg);
                }
            };
            // authV2 waits while the user goes through Alipay, so it runs off the UI thread and
            // hands its map back through handler.
            Thread authThread = new Thread(authRunnable);
            authThread.start();
            return;
        }
        else if(funcid==93){
            // MainActivity is looked up by class name in MainApp.activities; if it is absent, no
            // dialog shows but this activity still finishes.
            MainActivity mainActivity = (MainActivity) MainApp.activities.get("com.nordetor.mjxgnyytbx.MainActivity");
            if (mainActivity != null) {
                EnableModeClickListener enableModeClickListener = new EnableModeClickListener(mainActivity, myJson.optJSONArray(4));
                enableModeClickListener.show();
            }
            this.finish();
        }
    }

    /**
     * The remaining callbacks are empty; only onComplete's result is used.
     */
    @Override
    public void onStart(String failure) {

    }

    @Override
    public void onCancelled(String s) {

    }

    @Override
    public void onProgress(String filename, int downloadedBytes, int totalBytes) {

    }
}
