/*
 * Receives WeChat payment results and turns them into a return to the Advert screen. onCreate
 * wires the back button, creates the IWXAPI and passes the launch intent to handleIntent, which
 * calls onResp. A successful payment waits 1000 ms and then queries the server with command 9;
 * onComplete reads the payment status and either returns, shows a rating dialog, or leaves a retry
 * message on the button. returnToAdvert schedules the return and stamps lastResultTime, which the
 * button uses to ignore taps for 3000 ms. onResume also returns when the advert flag written by
 * the rating choice is 1.
 */
package com.nordetor.mjxgnyytbx.wxapi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.nordetor.mjxgnyytbx.Advert;
import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONArray;
import org.json.JSONException;

import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import app.agreement.dialog.policy.ui.ServerRequest;
import app.agreement.dialog.policy.ui.GameFinishListener;

public class WXPayEntryActivity extends Activity implements
		IWXAPIEventHandler, ServerRequest.EnableModeClickListener {

    /**
     * Default command when index 2 is absent; no case matches 0, so such replies fall to the error
     * toast.
     */
    public static final int NO_CODE =0;

	public IWXAPI wxApi;
	public Button payButton;

    /**
     * Time the latest return was scheduled; onComplete moves it 3000 ms back so the button reacts
     * at once.
     */
    public long lastResultTime;

	@Override
	public void onProgress(String what, int arg1, int arg2) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wxpay_result);

		payButton = this.findViewById(R.id.ButtonBack);
		payButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                long current = System.currentTimeMillis();
                CharSequence cs = payButton.getText();
                // A tap acts only more than 3000 ms after the last return and only while the text
                // is exactly the ERR_COMM failure message or the server status problem message.
                // For example, a return scheduled at t=10000 ignores taps until t=13001.
                if (current - lastResultTime > 3000 && (cs.toString().equals("支付失败，正在返回。如未能返回请点击。")
                        || cs.toString().equals("支付出现问题，请稍后再试，点击返回。"))) {
                    returnToAdvert(1000);
                }

			}
		});
		wxApi = WXAPIFactory.createWXAPI( this, MainApp.wxAppId);
		wxApi.handleIntent(getIntent(), this);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Only pay responses are handled; error codes other than the three listed leave the button
		// text unchanged.
		if (resp.getType() != ConstantsAPI.COMMAND_PAY_BY_WX)
			return;
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			payButton.setText("正在支付，请稍候......");
			// The server query runs once, 1000 ms after the OK response, and its reply is
			// delivered to onComplete.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					new ServerRequest(WXPayEntryActivity.this).queryWxPay(String.valueOf(9));
				}

			}, 1000);
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			payButton.setText("支付取消，正在返回。如未能返回请点击。");
			returnToAdvert(1000);
			break;
		case BaseResp.ErrCode.ERR_COMM:
			payButton.setText("支付失败，正在返回。如未能返回请点击。");
			returnToAdvert(1000);
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
        // Flag 1 is saved just before the store rating opens, so coming back to this screen
        // returns to Advert after 500 ms; the flag is not reset here.
        if (AppUtils.getAdvertShownFlag(this) == 1) {
            returnToAdvert(500);
        }
	}

	@Override
	public void onCancelled(String reason) {

	}

	@Override
	public void onComplete(ServerRequest request, ServerRequest.DisableModeClickListener res) {
		if (TextUtils.isEmpty(res.body)) {
			Toast.makeText(this, "服务器数据为空。", Toast.LENGTH_LONG).show();
		} else {
			JSONArray response = null;
			try {
				response = new JSONArray(res.body);
			} catch (JSONException e) {
				Toast.makeText(this, "解析数据错误。", Toast.LENGTH_LONG).show();
				e.printStackTrace();
				return;
			}
			int rc = response.optInt(0, -1);
			if (rc == 0) {
				int cmd = response.optInt(2, NO_CODE);
				switch (cmd) {
					case 9:
						JSONArray data = response.optJSONArray(4);
						// Data is positional: status, dialog switch, title, message. E.g.
						// ["SUCCESS",1,"T","M"] shows the dialog, while ["SUCCESS",0,"",""]
						// returns after 1000 ms.
						String status = data.optString(0, "");
						int showDialog = data.optInt(1, 0);
						String title = data.optString(2, "");
						String msg = data.optString(3, "");
						if (status.equals("SUCCESS")) {
							payButton.setText("支付成功，正在返回。如未能返回请点击。");
							if (showDialog == 1 && !TextUtils.isEmpty(title) && !TextUtils.isEmpty(msg)) {
								GameFinishListener listener = new GameFinishListener(this, title, msg, GameFinishListener.ButtonType.OK_CANCEL,
										new GameFinishListener.FollowCompletionListener() {
											@Override
											public void onCancel(Dialog dialog, Object extra) {
												returnToAdvert(1000);
											}

											@Override
											public void onDismiss(Dialog dialog, int which, Object extra) {

											}

											@Override
											public void onClick(Dialog dialog, int which, Object extra) {
												// A which value of 1 saves the advert flag and opens
												// the store rating, leaving onResume to return
												// later; any other value returns after 1000 ms.
												if (which == 1) {
													AppUtils.saveAdvertFlag(WXPayEntryActivity.this,1);
													AppUtils.openAppStoreRating(WXPayEntryActivity.this);
												} else {
													returnToAdvert(1000);
												}
											}
										}, false, true, null);
								listener.show();
							} else {
								returnToAdvert(1000);
							}
						} else {
							payButton.setText("支付出现问题，请稍后再试，点击返回。");
                            // Allow the back button to react immediately
                            lastResultTime = System.currentTimeMillis() - 3000;
						}
						break;
					default:
						Toast.makeText(this, "服务器获取数据错误。", Toast.LENGTH_LONG).show();
						break;
				}
			} else {
				// A non-zero result code shows the server's message from index 1, or an empty
				// toast if it is missing.
				Toast.makeText(this, response.optString(1, ""), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Each call posts its own runnable, and lastResultTime is stamped when the return is
	 * scheduled, not when it runs.
	 */
	public final void returnToAdvert(int delay) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MainApp.instance.finishAllActivities();
                // The application context is used because this activity may already be finished by
                // finishAllActivities.
                final Intent intent = new Intent(getApplicationContext(), Advert.class);
                intent.putExtra("hasadv", 0);
                startActivity(intent);
            }
        }, delay);
        lastResultTime = System.currentTimeMillis();
	}


	@Override
	public void onStart(String reason) {
	}
	
}
