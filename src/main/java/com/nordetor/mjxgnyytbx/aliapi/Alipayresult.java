/*
 * Shows the outcome of an Alipay payment, then returns to the Advert screen. If the RESULT extra
 * is not "9000", a failure text shows and the return is scheduled at once. Otherwise a 5-second
 * countdown runs, then a funcid 12 query asks the server for the trade status, answered in
 * onComplete. A confirmed trade either shows an OK/Cancel dialog with server texts or schedules
 * the return directly. startTime is shared by scheduleReturn, the back button and onComplete to
 * gate repeat clicks.
 */
package com.nordetor.mjxgnyytbx.aliapi;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.nordetor.mjxgnyytbx.Advert;
import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;

import app.agreement.dialog.policy.ui.GameFinishListener;
import app.agreement.dialog.policy.ui.ServerRequest;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import util.ExerciseUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class Alipayresult extends AppCompatActivity implements ServerRequest.EnableModeClickListener{
    public static final int DEFAULT_CODE=0;
    public CountDownTimer countDownTimer;
    public Button backButton;
    public long startTime;

    /**
     * Posts a delayed task that finishes all activities through MainApp and starts Advert with
     * hasadv 0. Each call posts its own task and resets startTime, so the back button waits
     * another 3000 ms.
     */
    public final void scheduleReturn(int delay) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MainApp.instance.finishAllActivities();
                // 创建一个 Intent 实例，并指定启动的 Activity 类
                Intent intent = new Intent(getApplicationContext(), Advert.class);
                intent.putExtra("hasadv",0);
                // 启动 Advert 页面
                startActivity(intent);
            }
        }, delay);
        startTime = System.currentTimeMillis(); // 记录开始时间
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alipayresult);

        backButton = findViewById(R.id.ButtonBack);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 检查当前时间减去开始时间是否大于3000毫秒
                long currentTime = System.currentTimeMillis();
                // A click re-schedules the return only while a failure or problem text is shown and
                // more than 3000 ms have passed since the last schedule.
                String text = backButton.getText().toString();
                if (currentTime - startTime > 3000 && (text.equals("支付失败，正在返回。如未能返回请点击。") || text.equals("支付出现问题，请稍后再试，点击返回。"))) {
                    scheduleReturn(1000); // 在1秒钟后关闭页面

                }
            }
        });
        // Stays null on the failure path, so onDestroy cancels only a timer that was started.
        countDownTimer=null;
        String pay_result = getIntent().getStringExtra("RESULT");
        // A missing extra reads as null and also takes this branch.
        if (!TextUtils.equals(pay_result, "9000")) {
            backButton.setText("支付失败，正在返回。如未能返回请点击。");
            scheduleReturn(1000);
            return;
        }
        backButton.setText("正在支付，请稍候......");
        // 5秒倒计时
        countDownTimer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                int second= (int) (millisUntilFinished/1000);
                String buttonText = ExerciseUtils.concatWithInt("正在确认支付，请稍候（", second, "）秒，不要退出本页面。");
                backButton.setText(buttonText);
            }
            @Override
            public void onFinish() {
                int reqfuncid=12;
                ServerRequest serverRequest=new ServerRequest(Alipayresult.this);
                serverRequest.queryAliPay(String.valueOf(reqfuncid));
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 销毁倒计时器
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // The flag becomes 1 when the user picks option 1 in the dialog, so coming back from the
        // store returns to Advert after 500 ms.
        if (AppUtils.getAdvertShownFlag(this) == 1) {
            scheduleReturn(500); // 在0.5秒钟后关闭页面
        }
    }
    @Override
    public void onComplete(ServerRequest serverRequest, ServerRequest.DisableModeClickListener responseData) {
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
        // Reply layout: index 0 status (non-zero shows index 1 as the message), index 2 funcid,
        // index 4 an array of trade status, dialog type and the two dialog texts.
        int result=myJson.optInt(0,-1);
        if(result!=0){
            Toast.makeText(this,myJson.optString(1,""),Toast.LENGTH_LONG).show();
            return;
        }
        int funcid = myJson.optInt(2,0);
        if(funcid!=12) {
            Toast.makeText(this,"服务器获取数据错误。",Toast.LENGTH_LONG).show();
            return;
        }
        JSONArray payresult=myJson.optJSONArray(4);
        final String tradeStatus = payresult.optString(0,"");
        final int buttonType = payresult.optInt(1,0);
        final String buttonText = payresult.optString(2,"");
        final String otherText = payresult.optString(3,"");
        // 处理支付结果
        if (tradeStatus.equals("TRADE_SUCCESS") || tradeStatus.equals("TRADE_FINISHED") || tradeStatus.equals("SUCCESS")){
            // The click check does not accept this text, so clicks here schedule nothing; the
            // return comes from the dialog or the direct schedule below.
            backButton.setText("支付成功，正在返回。如未能返回请点击。");
        }
        else {
            backButton.setText("支付出现问题，请稍后再试，点击返回。");
            // Backdating startTime by 3000 ms lets the next click pass: now 10000 gives startTime
            // 7000, and a click at 10001 yields 3001 > 3000.
            startTime= System.currentTimeMillis() - 3000;
            return;
        }
        // The dialog appears only for type 1 with both texts present.
        if(buttonType == 1 && !TextUtils.isEmpty(buttonText) && !TextUtils.isEmpty(otherText)){
            GameFinishListener gameFinishListener = new GameFinishListener(this,buttonText, otherText, GameFinishListener.ButtonType.OK_CANCEL, new GameFinishListener.FollowCompletionListener() {
                // 实现 DialogCallback 接口的方法
                @Override
                public void onCancel(Dialog dialog,Object param) {
                    scheduleReturn(1000); // 在1秒钟后关闭页面
                }

                @Override
                public void onClick(Dialog dialog, int which, Object param) {
                    // Option 1 leaves the return to onResume after the store visit; any other
                    // choice returns after 1000 ms.
                    if(which==1) {
                        AppUtils.saveAdvertFlag(Alipayresult.this, 1);
                        AppUtils.openAppStoreRating(Alipayresult.this);
                    }
                    else {
                        scheduleReturn(1000); // 在1秒钟后关闭页面
                    }
                }
                @Override
                public void onDismiss(Dialog dialog, int which, Object param) {
                }
            }, false, true, null);
            gameFinishListener.show();
        }
        else {
            scheduleReturn(1000); // 在1秒钟后关闭页面
        }
    }

    /**
     * Empty; only onComplete is used.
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
