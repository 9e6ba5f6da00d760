/*
 * Shows two payment QR codes for one book purchase, one per payment channel (WX and ALI), and
 * sends the user on to the Advert screen once payment is settled. onCreate sends two signed server
 * requests, funcid 47 and 48, with the sale price from the launching intent. Their replies arrive
 * in onServerResult, which stores the returned pay value and draws a QR bitmap. A confirm press
 * copies that value into MainApp.settings.tradeNo and sends a status query, funcid 9 or 12, whose
 * reply comes back to onServerResult as well. The exits from this screen all go through
 * startAdvertDelayed.
 */
package com.nordetor.mjxgnyytbx.qcode;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordetor.mjxgnyytbx.Advert;
import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.utilitis.BaseActivity;

import java.util.HashMap;

import org.json.JSONArray;

import app.agreement.dialog.policy.ui.GameFinishListener;
import app.agreement.dialog.policy.ui.ServerRequest;
import util.ExerciseUtils;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;

public class Qcodepay extends BaseActivity {
    public ImageView wxCodeImage;
    public ImageView aliCodeImage;
    public Button wxCompleteButton;
    public Button aliCompleteButton;
    public TextView wxCodeText;
    public TextView aliCodeText;
    /**
     * Set from element 2 of the funcid 47 reply even when that reply reports failure. The confirm
     * listener sends a query only when this value is non-empty.
     */
    public String wxPayUrl;
    public String aliPayUrl;
    public static final int ZERO=0;

    /**
     * The button text works as state. While it still shows the label set in onCreate, a press
     * queries the payment status. Once onServerResult has replaced the text with a result message,
     * a press opens the Advert screen after 500 ms.
     */
    public class WxCompleteListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Button thebtn = (Button) view;
            String thename = thebtn.getText().toString();
            if(thename.equals("完成支付后请点击确认")) {
                if (wxPayUrl != null && wxPayUrl.length() > 0) {
                    // Stored in the shared settings before the query is built, because queryWxPay
                    // receives only the function id.
                    MainApp.settings.tradeNo = wxPayUrl;
                    ServerRequest inforrequest = new ServerRequest(Qcodepay.this);
                    String functionid= String.valueOf(9);
                    inforrequest.queryWxPay(functionid);
                }
            } else {
                startAdvertDelayed(500);
            }
        }
    }
    /**
     * Works like WxCompleteListener for the ALI code, but uses funcid 12 so the reply takes the
     * ALI branch of onServerResult.
     */
    public class AliCompleteListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Button thebtn = (Button) view;
            String thename = thebtn.getText().toString();
            if(thename.equals("完成支付后请点击确认")) {
                if (aliPayUrl != null && aliPayUrl.length() > 0) {
                    MainApp.settings.tradeNo = aliPayUrl;
                    ServerRequest inforrequest = new ServerRequest(Qcodepay.this);
                    String functionid= String.valueOf(12);
                    inforrequest.queryAliPay(functionid);
                }
            } else {
                startAdvertDelayed(500);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qcodepay);
        // Null if the launching intent lacks the extra. It goes into both request maps unchanged.
        String saleprice = getIntent().getStringExtra("saleprice");
        ServerRequest inforrequest = new ServerRequest(Qcodepay.this);
        String functionId= String.valueOf(47);
        HashMap params = ExerciseUtils.singleEntryMap("funcid", functionId);
        ExerciseUtils.putIntAndPair(MainApp.currentBook.curBook,params,"bookid","marketid","C");
        params.put("saleprice",saleprice);
        // 添加微信支付参数
        params.put("deviceid", MainApp.deviceId);
        params.put("mobileinfo", AppUtils.getSystemInfo());
        // Signed only after every parameter is in the map.
        inforrequest.signParams(params);
        inforrequest.mode = 1;
        inforrequest.url = "https://api.service.example/v3/WXpay/getpaycode";
        // Each reply is handled by its own funcid branch, so neither reply depends on the other
        // arriving first.
        inforrequest.executeOnExecutor(ServerRequest.cachedExecutor);

        //请求支付宝付款码
        ServerRequest aliinforrequest = new ServerRequest(Qcodepay.this);
        String alifunctionId= String.valueOf(48);
        HashMap aliparams = ExerciseUtils.singleEntryMap("funcid", alifunctionId);
        ExerciseUtils.putIntAndPair(MainApp.currentBook.curBook,aliparams,"bookid","marketid","C");
        aliparams.put("saleprice",saleprice);
        aliparams.put("deviceid", MainApp.deviceId);
        aliparams.put("mobileinfo", AppUtils.getSystemInfo());
        aliinforrequest.signParams(aliparams);
        aliinforrequest.mode = 1;
        aliinforrequest.url = "https://api.service.example/v3/ALIpay/getpaycode";
        aliinforrequest.executeOnExecutor(ServerRequest.cachedExecutor);

        wxCodeImage = (ImageView)findViewById(R.id.ivWXCode);
        aliCodeImage = (ImageView)findViewById(R.id.ivALICode);
        wxCompleteButton = (Button)findViewById(R.id.btWXComplete);
        aliCompleteButton = (Button)findViewById(R.id.btAliComplete);
        wxCodeText = (TextView)findViewById(R.id.tvWXCode);
        aliCodeText = (TextView)findViewById(R.id.tvALICode);
        wxCompleteButton.setText("完成支付后请点击确认");
        WxCompleteListener wxcompletelistener = new WxCompleteListener();
        wxCompleteButton.setOnClickListener(wxcompletelistener);
        aliCompleteButton.setText("完成支付后请点击确认");
        AliCompleteListener alicompletelistener = new AliCompleteListener();
        aliCompleteButton.setOnClickListener(alicompletelistener);
        // A code stays hidden behind the pending text until its reply succeeds. A failed reply
        // leaves both the image and the text as they are.
        wxCodeImage.setVisibility(View.INVISIBLE);
        aliCodeImage.setVisibility(View.INVISIBLE);
        wxCodeText.setText("正在生成付款码");
        aliCodeText.setText("正在生成付款码");
    }

    /**
     * Builds a Handler on the calling thread's looper. After duration ms it finishes activities
     * through MainApp and opens Advert with hasadv 0. Each call schedules its own launch.
     */
    public final void startAdvertDelayed(int duration) {
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                MainApp.instance.finishAllActivities();
                Intent intent = new Intent(getApplicationContext(), Advert.class);
                intent.putExtra("hasadv", 0);
                startActivity(intent);
                return;

            }
        };
        handler.postDelayed(runnable, duration);
    }

    @Override
    public void onServerResult(int funcid, String requestErrorMessage, JSONArray rp, String resultText, byte[] rba) {
        // Both follow dialogs use this button type, and their listeners branch on which == 1.
        GameFinishListener.ButtonType ditem=GameFinishListener.ButtonType.OK_CANCEL;
        if(funcid==47){
            // Reply layout: [0] status code, 0 on success; [1] message; [2] pay value kept for the
            // confirm query; [3] content encoded into the QR image. A missing element falls back
            // to -1 or an empty string, and either one fails the check below.
            int rst=rp.optInt(0, -1);
            String rstmsg = rp.optString(1, "");//SUCCESS
            wxPayUrl = rp.optString(2, "");
            String qrimageurl = rp.optString(3, "");
            // For example, rst 0 with "SUCCESS" or "success" passes. rst 0 with any other message,
            // or rst -1, returns early.
            if ((rst!=0)||(!rstmsg.equalsIgnoreCase("success"))){
                return;
            }
            // The logo bitmap and a 400 by 400 size go to createQrBitmap, with black modules on a
            // transparent background.
            Bitmap logo = AppUtils.drawableToBitmap(this,R.drawable.ic_wechatg, 400, 400, true);
            Bitmap bmp = AppUtils.createQrBitmap(qrimageurl,400,400,"1", getResources().getColor(R.color.colorBlack), getResources().getColor(android.R.color.transparent), logo);
            this.wxCodeImage.setImageBitmap(bmp);
            this.wxCodeImage.setVisibility(View.VISIBLE);
            this.wxCodeText.setText("微信扫码付款");
        } else if(funcid==48) {
            int rst=rp.optInt(0, -1);
            String rstmsg = rp.optString(1, "");//SUCCESS
            aliPayUrl = rp.optString(2, "");
            String qrimageurl = rp.optString(3, "");
            if ((rst!=0)||(!rstmsg.equalsIgnoreCase("success"))){
                return;
            }
            Bitmap logo = AppUtils.drawableToBitmap(this,R.drawable.ic_alig, 400, 400, true);
            Bitmap bmp = AppUtils.createQrBitmap(qrimageurl,400,400,"1", getResources().getColor(R.color.colorBlack), getResources().getColor(android.R.color.transparent), logo);
            this.aliCodeImage.setImageBitmap(bmp);
            this.aliCodeImage.setVisibility(View.VISIBLE);
            this.aliCodeText.setText("支付宝扫码付款");
        } else if(funcid==9) {
            // Query reply layout: [0] status string, [1] follow flag, [2] dialog title, [3] follow
            // URL. Only an exact uppercase "SUCCESS" counts here, unlike the case-insensitive
            // check on the code replies.
            String rst=rp.optString(0, "");
            int mustFollow = rp.optInt(1, 0);
            String dialogTitle = rp.optString(2, "");
            String followUrl = rp.optString(3, "");
            if (!rst.equals("SUCCESS")) {
                // Replacing the label takes the button out of query mode, so the next press goes
                // to the Advert screen instead of querying again.
                this.wxCompleteButton.setText("支付出现问题，请稍后再试，点击返回。");
                return;
            } else {
                this.wxCompleteButton.setText("支付成功，正在返回。如未能返回请点击。");
                // The dialog appears only when the flag is 1 and both strings are non-empty. For
                // example, flag 1 with an empty title skips the dialog and falls through to the
                // 1000 ms Advert launch.
                if ((mustFollow == 1) && (!TextUtils.isEmpty(dialogTitle)) && (!TextUtils.isEmpty(followUrl))) {
                    GameFinishListener gamefinishlistener = new GameFinishListener(this, dialogTitle, followUrl, ditem, new GameFinishListener.FollowCompletionListener() {
                        @Override
                        public void onClick(Dialog dialog, int which, Object ritem) {
                            // which == 1 stores the advert flag as 1 and opens the rating page,
                            // and onResume sees that flag when the user comes back. Any other
                            // choice schedules the Advert launch directly.
                            if (which==1) {
                                AppUtils.saveAdvertFlag(Qcodepay.this, 1);
                                AppUtils.openAppStoreRating(Qcodepay.this);
                            } else {
                                startAdvertDelayed(1000);
                            }
                        }
                        @Override
                        public void onDismiss(Dialog dialog, int which, Object ritem) {
                        }
                        @Override
                        public void onCancel(Dialog dialog, Object ritem) {
                            startAdvertDelayed(1000);
                        }
                    },false,true,null);
                    gamefinishlistener.show();
                    // Returns so the Advert launch below is not scheduled while the dialog waits
                    // for a choice.
                    return;
                }
            }
            // Reached on success when no follow dialog is shown.
            startAdvertDelayed(1000);
        } else if(funcid==12) {
            String rst=rp.optString(0, "");
            int mustFollow = rp.optInt(1, 0);
            String dialogTitle = rp.optString(2, "");
            String followUrl = rp.optString(3, "");
            // Accepts "TRADE_SUCCESS", "TRADE_FINISHED" or "SUCCESS". Anything else is a failure,
            // including the empty string that a missing element produces.
            if ((!rst.equals("TRADE_SUCCESS")) && (!rst.equals("TRADE_FINISHED")) && (!rst.equals("SUCCESS"))) {
                this.aliCompleteButton.setText("支付出现问题，请稍后再试，点击返回。");
                return;
            } else {
                this.aliCompleteButton.setText("支付成功，正在返回。如未能返回请点击。");
                // Same follow dialog flow as the funcid 9 branch, but acts on the ALI button.
                if ((mustFollow == 1) && (!TextUtils.isEmpty(dialogTitle)) && (!TextUtils.isEmpty(followUrl))) {
                    GameFinishListener gamefinishlistener = new GameFinishListener(this, dialogTitle, followUrl, ditem, new GameFinishListener.FollowCompletionListener() {
                        @Override
                        public void onClick(Dialog dialog, int which, Object ritem) {
                            if (which==1) {
                                AppUtils.saveAdvertFlag(Qcodepay.this, 1);
                                AppUtils.openAppStoreRating(Qcodepay.this);
                            } else {
                                startAdvertDelayed(1000);
                            }
                        }
                        @Override
                        public void onDismiss(Dialog dialog, int which, Object ritem) {
                        }
                        @Override
                        public void onCancel(Dialog dialog, Object ritem) {
                            startAdvertDelayed(1000);
                        }
                    },false,true,null);
                    gamefinishlistener.show();
                    return;
                }
            }
            startAdvertDelayed(1000);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // A value of 1 is what the follow dialog saves before opening the rating page, so coming
        // back here forwards to the Advert screen after 500 ms. Any other value keeps the user on
        // the payment screen.
        int advrtcount=AppUtils.getAdvertShownFlag(this);
        if (advrtcount == 1) {// 已打开过应用市场，返回后进入广告页
            startAdvertDelayed(500);
        }
    }
}
