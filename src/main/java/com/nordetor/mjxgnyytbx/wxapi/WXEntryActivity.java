/*
 * Serves as the WeChat SDK callback screen for login authorization and sharing. onCreate creates
 * and registers the shared IWXAPI, builds the authorization UI (hidden while the stored login
 * state marks a share), then hands the launch intent to handleIntent, which reports back through
 * onReq and onResp. A successful auth response whose state equals MainApp.settings.loginState
 * either finishes with a result for SplashActivity or, for a re-login state, sends the code to
 * ServerRequest.findPay with command 93. The server reply arrives in onComplete, which shows a
 * dialog on the registered MainActivity and finishes. onResume and onPause pair up to register and
 * unregister a refresh receiver.
 */
package com.nordetor.mjxgnyytbx.wxapi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.nordetor.mjxgnyytbx.MainActivity;
import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.SplashActivity;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONArray;
import org.json.JSONException;

import app.login.dialog.EnableModeClickListener;
import auth.click.WxLoginClickListener;
import app.agreement.dialog.policy.ui.ServerRequest;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler, ServerRequest.EnableModeClickListener {

	/**
	 * Static and replaced on every onCreate; onNewIntent and the refresh receiver read whichever
	 * instance was created last.
	 */
	public static  IWXAPI wxApi;
	/**
	 * Non-null only between onResume and onPause, so onPause's null check keeps it from being
	 * unregistered twice.
	 */
	public BroadcastReceiver receiver;
	public Button loginButton;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		wxApi = WXAPIFactory.createWXAPI(this,MainApp.wxAppId, true);
		wxApi.registerApp(MainApp.wxAppId);

		setContentView(R.layout.activity_wxentry);

		ConstraintLayout container =  findViewById(R.id.container);

		// The login UI is hidden when the current state is a share request
		if (MainApp.settings.loginState.contains("Share")) {
			container.setVisibility(View.GONE);
		} else {
			container.setVisibility(View.VISIBLE);
		}

		loginButton = container.findViewById(R.id.btLogin);
		ImageView icon = container.findViewById(R.id.ivWX);
		this.setTitle("登录");

		TextView privatePolicy = container.findViewById(R.id.tvPrivatePolicy);
		privatePolicy.getPaint().setAntiAlias(true);
		SpannableString policySp = new SpannableString("不同意跳转到微信授权（点此返回）");
		StyleSpan style = new StyleSpan(Typeface.ITALIC);
		// The string is 16 characters and indices 11 to 15 (end exclusive) cover the four
		// characters inside the parentheses, so only they are italic and clickable.
		policySp.setSpan(style, 11, 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		FinishSpan finish = new FinishSpan(null);
		policySp.setSpan(finish, 11, 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		privatePolicy.setText(policySp);
		// Without LinkMovementMethod the ClickableSpan never receives taps; the transparent
		// highlight stops the tapped span from being tinted.
		privatePolicy.setMovementMethod(LinkMovementMethod.getInstance());
		privatePolicy.setHighlightColor(getResources().getColor(android.R.color.transparent));

		loginButton.setImeActionLabel("微信账号授权", EditorInfo.IME_ACTION_DONE);
		loginButton.setOnClickListener(new WxLoginClickListener(this));


		Drawable icon_wechat = getResources().getDrawable(R.drawable.ic_wechatw);
		// setCompoundDrawables draws nothing without bounds; the icon is shifted 24 px right and
		// sized by the dp36 dimension, e.g. 108 px gives the rect (24, 0, 132, 108).
		icon_wechat.setBounds(24, 0,
				24+getResources().getDimensionPixelSize(R.dimen.App_size_dp36), getResources().getDimensionPixelSize(R.dimen.App_size_dp36));
		loginButton.setCompoundDrawables(icon_wechat,null,null,null);
		loginButton.setEnabled(true);
		loginButton.setText("微信账号授权");
		icon.setVisibility(View.VISIBLE);

		TextView bottom = container.findViewById(R.id.tvBottom);
		bottom.setText(getString(R.string.app_name));
		Drawable logo = getResources().getDrawable(R.drawable.logo_bar);
		// These are raw pixels, not density-scaled, so the logo is 36 px square on every screen.
		logo.setBounds(0, 0, 36, 36);
		bottom.setCompoundDrawables(logo, null, null, null);

		// Exceptions from parsing the intent are only printed, leaving the activity open with the
		// login UI shown.
		try {
			Intent intent = getIntent();
			wxApi.handleIntent(intent, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCancelled(String reason) {
	}

	@Override
	public void onStart(String reason) {
	}

	@Override
	public void onProgress(String what, int arg1, int arg2) {
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so later getIntent calls see it rather than the one that first
		// launched the activity.
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-register the app with WeChat whenever WeChat asks for a refresh
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				wxApi.registerApp(MainApp.wxAppId);
			}
		};
		// Exported so the refresh broadcast, which comes from another app, can be delivered.
		registerReceiver(receiver,new IntentFilter(ConstantsAPI.ACTION_REFRESH_WXAPP), Context.RECEIVER_EXPORTED);
	}

	@Override
	public void onReq(BaseReq req) {
		req.getType();
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
			int type = resp.getType();
			switch (type) {
				case ConstantsAPI.COMMAND_SENDAUTH:
					SendAuth.Resp authResp = (SendAuth.Resp) resp;
					String state = authResp.state;
					String code = authResp.code;
					// An exact match with the stored state is required; otherwise a toast is shown
					// and the activity stays. Non-FakeLogin states return without finishing, and a
					// ReLogin state finishes later from onComplete. Only a FakeLogin state sets
					// RESULT_OK and falls through to finish().
					if (state.equals(MainApp.settings.loginState)) {
						if (!state.contains("FakeLogin")) {
							if (state.contains("ReLogin")) {
								new ServerRequest(this).findPay(String.valueOf(93), code);
							}
							return;
						} else {
							Intent intent = new Intent();
							intent.setClass(this, SplashActivity.class);
							WXEntryActivity.this.setResult(Activity.RESULT_OK, intent);
						}
					} else {
						Toast.makeText(this, "微信验证失败。", Toast.LENGTH_SHORT).show();
						return;
					}
					finish();
					break;
				case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
					Toast.makeText(this, "微信分享成功。", Toast.LENGTH_SHORT).show();
					finish();
					break;
				default:
					break;
			}
		}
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
				int cmd = response.optInt(2, 0);
				switch (cmd) {
					case 93:
						// When MainActivity is not registered in MainApp.activities the dialog is
						// skipped, but the activity still finishes.
						MainActivity main =  (MainActivity) MainApp.activities.get(MainActivity.class.getName());
						if (main != null) {
							JSONArray data = response.optJSONArray(4);
							EnableModeClickListener check = new EnableModeClickListener(main,data);
							check.show();
						}
						finish();
						break;
					default:
						Toast.makeText(this, "服务器获取数据错误。", Toast.LENGTH_LONG).show();
						break;
				}
			} else {
				Toast.makeText(this, "未找到您的付费信息，请确认您选择的课本是否正确。", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * A link span that finishes the enclosing activity when tapped and draws blue and underlined.
	 */
	public class FinishSpan extends ClickableSpan {

		public FinishSpan(WxLoginClickListener listener) {
		}

		@Override
		public void onClick(View v) {
			WXEntryActivity.this.finish();
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			// super applies the default link styling first; the blue colour then overrides its
			// link colour.
			super.updateDrawState(ds);
			ds.setColor(Color.BLUE);
			ds.setUnderlineText(true);
		}
	}
}
