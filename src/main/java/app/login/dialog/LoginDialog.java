/*
 * Builds a modal login dialog that asks the user to accept the terms, choose one of two login
 * types from a radio group, and then start either a login activity for a result or a code-based
 * login. The constructor inflates the layout and wires every listener, but nothing appears until
 * show2 attaches the view to the window and shows it. Clickable spans in two text views are
 * FollowCompletionListener instances; each one's type picks which document ServerRequest fetches
 * and which dialog shows the returned text. Both login paths write a new
 * MainApp.settings.loginState before closing. The reLogin flag skips the agreement check and stops
 * Cancel from exiting the app.
 */
package app.login.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.aliapi.Alifind;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.wxapi.WXEntryActivity;

import java.util.HashMap;

import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import util.ExerciseUtils;

import org.json.JSONArray;
import org.json.JSONException;

import app.agreement.dialog.policy.ui.ServerRequest;
import app.agreement.dialog.policy.ui.PolicyDialog;
import app.agreement.dialog.policy.ui.LicenseDialog;
import app.agreement.dialog.policy.ui.KidsPolicyDialog;

public class LoginDialog {
    /**
     * Created in the constructor with the DialogTools style, but its content view and size are
     * only set in show2.
     */
    public final Dialog dialog;
    public final View view;
    public final RadioGroup loginTypeGroup;
    public final TextView codeLoginView;
    /**
     * Used for toasts, resources and launching activities. It is cast to Activity, and on the
     * code-login path to ServerRequest.EnableModeClickListener, so it must be both.
     */
    public Context context;

    /**
     * 用户登录界面。
     *
     * @param context  APP上下文
     * @param message  提示信息
     * @param reLogin  是否为重新登录
     */
    @SuppressLint("InflateParams")
    public LoginDialog(Context context, String message, boolean reLogin) {
        this.context = context;
        dialog = new Dialog(context, R.style.DialogTools);
        view = LayoutInflater.from(context).inflate(R.layout.dialog_login, null);
        loginTypeGroup = view.findViewById(R.id.rgLogintype);
        // Hidden when reLogin is true, and both login handlers then skip checking it.
        final CheckBox cbAgree = view.findViewById(R.id.cbAgree);//复选框
        TextView tvWelcome = view.findViewById(R.id.tvWelcome);
        tvWelcome.setText(ExerciseUtils.newBuilder("欢迎使用").append(context.getString(R.string.app_name)).append("。").toString());

        //用户协议
        TextView tvPolicy = view.findViewById(R.id.tvPolicy);
        tvPolicy.getPaint().setAntiAlias(true);//抗锯齿
        SpannableString agregg = new SpannableString("您可以阅读完整版用户协议和隐私政策。");
        // End indices are exclusive: 8 to 12 covers 用户协议 and 13 to 17 covers 隐私政策 in this
        // 18-character text. If the sentence is edited, these offsets must move with it, because
        // setSpan throws when a range runs past the text.
        agregg.setSpan(new StyleSpan(Typeface.BOLD), 8, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//开始索引，结束索引
        agregg.setSpan(new StyleSpan(Typeface.BOLD), 13, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//开始索引，结束索引
        // Type 1 on the user-agreement words fetches the license document, and type 2 on the
        // privacy words fetches the policy. The same variable is reused, so each span keeps its
        // own instance.
        FollowCompletionListener xcls = new FollowCompletionListener(1);
        agregg.setSpan(xcls, 8, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//开始索引，结束索引
        xcls = new FollowCompletionListener(2);
        agregg.setSpan(xcls, 13, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//开始索引，结束索引
        tvPolicy.setText(agregg);
        // Without LinkMovementMethod the TextView passes no taps to the ClickableSpan, and the
        // links would do nothing.
        tvPolicy.setMovementMethod(LinkMovementMethod.getInstance());//点击响应
        // A transparent highlight hides the selection background that would otherwise flash over
        // the tapped span.
        tvPolicy.setHighlightColor(context.getResources().getColor(android.R.color.transparent));//点击后背景颜色

        //少年儿童说明
        TextView tvKidsPolicy = view.findViewById(R.id.tvKids);
        tvKidsPolicy.getPaint().setAntiAlias(true);
        SpannableString agkids = new SpannableString("更多儿童信息保护的内容，详见儿童隐私保护指引。");
        // Offsets 14 to 22 cover 儿童隐私保护指引 and leave out the closing full stop at index 22 of this
        // 23-character text.
        agkids.setSpan(new StyleSpan(Typeface.BOLD), 14, 22, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//开始索引，结束索引
        FollowCompletionListener xcls3 = new FollowCompletionListener(3);
        agkids.setSpan(xcls3, 14, 22, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//开始索引，结束索引
        tvKidsPolicy.setText(agkids);
        tvKidsPolicy.setMovementMethod(LinkMovementMethod.getInstance());//点击响应
        tvKidsPolicy.setHighlightColor(context.getResources().getColor(android.R.color.transparent));//点击后背景颜色

        Button btLogin = view.findViewById(R.id.btLogin);
        btLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In re-login mode the checkbox is gone, so consent is not asked for again.
                if (reLogin || cbAgree.isChecked()) {
                    //登录方式的判断
                    MainApp.settings.loginState = (reLogin ? "ReLogin" : "FakeLogin") + AppUtils.randomString(8);
                    Intent it;
                    // Request codes 12 and 13 let the host activity's onActivityResult tell which
                    // login type returned. The cast to Activity fails with ClassCastException for
                    // any other Context.
                    if (loginTypeGroup.getCheckedRadioButtonId() == R.id.rbWX) {
                        it = new Intent(context, WXEntryActivity.class);
                        ((Activity) context).startActivityForResult(it, 12);
                    } else if (loginTypeGroup.getCheckedRadioButtonId() == R.id.rbALI) {
                        it = new Intent(context, Alifind.class);
                        ((Activity) context).startActivityForResult(it, 13);
                    } else {
                        Toast.makeText(context, "请选择登录方式。", Toast.LENGTH_SHORT).show();
                        // Returning here leaves the dialog open so the user can pick a type and
                        // tap again.
                        return;
                    }
                    // The dismissal happens only after an activity was started, so a failed choice
                    // never closes the dialog.
                    if (dialog.isShowing()) {
                        dialog.dismiss();//关闭对话框
                    }
                } else {
                    Toast.makeText(LoginDialog.this.context, "请先阅读《隐私政策》和《许可协议》，并勾选“同意”。", Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button btCancle = view.findViewById(R.id.btCancel);
        // The button label is overwritten in code, whatever the layout says.
        btCancle.setText("取消");
        btCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();//关闭对话框
                }
                // Cancelling the first login closes the app, while cancelling a re-login only
                // closes the dialog.
                if (!reLogin) {
                    MainApp.exitApp();
                }
            }
        });

        TextView tvInfo = view.findViewById(R.id.tvInfo);
        tvInfo.setText(message);

        codeLoginView = view.findViewById(R.id.tvCodeLogin);
        // INVISIBLE keeps the view's space, so the layout does not shift when the rbWX choice
        // reveals it.
        codeLoginView.setVisibility(View.INVISIBLE);
        codeLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reLogin || cbAgree.isChecked()) {
                    //登录方式的判断
                    MainApp.settings.loginState = (reLogin ? "ReLogin" : "FakeLogin") + AppUtils.randomString(8);
                    if (loginTypeGroup.getCheckedRadioButtonId() == R.id.rbWX) {
                        //请求二维码。
                        ServerRequest wxHttps = new ServerRequest((ServerRequest.EnableModeClickListener) context);
                        String strRequest = String.valueOf(95);
                        HashMap<String, String> params = new HashMap<>();
                        params.put("funcid", strRequest);
                        // The params carry only funcid "95" and are signed before mode and url are
                        // set. Everything must be in place before executeOnExecutor, which runs
                        // the request on the shared cachedExecutor.
                        wxHttps.signParams(params);
                        wxHttps.mode = 1;
                        wxHttps.url = "https://app.example/v3/WXpay/qrcode";
                        wxHttps.executeOnExecutor(ServerRequest.cachedExecutor);
                    } else if (loginTypeGroup.getCheckedRadioButtonId() == R.id.rbALI) {
                        new AliLoginLauncher(context, null, null, null, null).launch();
                    } else {
                        Toast.makeText(context, "请选择登录方式。", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The dialog closes as soon as the request or launcher has started, without
                    // waiting for its outcome.
                    if (dialog.isShowing()) {
                        dialog.dismiss();//关闭对话框
                    }
                } else {
                    Toast.makeText(LoginDialog.this.context, "请先阅读《隐私政策》和《许可协议》，并勾选“同意”。", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Visibility follows only later changes to the group. The INVISIBLE state set above stays
        // until the user checks a radio button, even if one is checked in the layout.
        loginTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup rg, int id) {
                if (id == R.id.rbWX) {
                    codeLoginView.setVisibility(View.VISIBLE);
                } else {
                    codeLoginView.setVisibility(View.INVISIBLE);
                }
            }
        });

        if (reLogin) {
            cbAgree.setVisibility(View.GONE);
        } else {
            cbAgree.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Must be called after construction to display the dialog. It sets the content view, the
     * width, non-cancelable mode and the dim amount, then shows the dialog. It does nothing if the
     * dialog has no window.
     */
    public void show2() {
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setContentView(view);
            // Width is 90 percent of MainApp.screenWidth, truncated by the int cast; for example
            // 1080 gives 972. Height wraps the content.
            dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.9), WindowManager.LayoutParams.WRAP_CONTENT);
            // A non-cancelable dialog ignores Back and outside taps, so it closes only through the
            // login or Cancel paths.
            dialog.setCancelable(false);//点击其他地方不会消失
            dialog.getWindow().setDimAmount(0.70f);//背景幕度
            dialog.show();
        }
    }

    /**
     * A clickable, underlined link span whose type (1, 2 or 3) chooses the request id, the
     * resource file name and the dialog used to show the fetched text.
     */
    public class FollowCompletionListener extends ClickableSpan {
        public final int type;

        public FollowCompletionListener(int type) {
            this.type = type;
        }

        @Override
        public void onClick(View widget) {
            ServerRequest https;
            String tmpid;
            Context tmpdlg;
            // Any type other than 1, 2 or 3 makes a click do nothing.
            switch (type) {
                case 1:
                    https = new ServerRequest(new ServerRequest.EnableModeClickListener() {
                        @Override
                        public void onComplete(ServerRequest serverRequest, ServerRequest.DisableModeClickListener response) {
                            // Each case expects a JSON array body. An empty body, unparsable JSON
                            // or a non-zero status at index 0 ends with a toast, and only then is
                            // a dialog opened.
                            if (TextUtils.isEmpty(response.body)) {
                                Toast.makeText(LoginDialog.this.context, "服务器数据为空。", Toast.LENGTH_LONG).show();
                                return;
                            }
                            JSONArray jArray;
                            try {
                                jArray = new JSONArray(response.body);
                            } catch (JSONException e) {
                                Toast.makeText(LoginDialog.this.context, "解析数据错误。", Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                                return;
                            }
                            // A missing status defaults to -1 and counts as failure. For example
                            // [3,"busy"] toasts "busy", while [0,"ok",102,x,["text"]] goes on.
                            int assess = jArray.optInt(0, -1);
                            String info = jArray.optString(1, "");
                            if (assess != 0) {
                                Toast.makeText(LoginDialog.this.context, info, Toast.LENGTH_LONG).show();
                                return;
                            }
                            // This local type is the document type from index 2 of the response;
                            // it shadows the span's type field. It must equal the id requested
                            // below (102 here) for the dialog to open.
                            int type = jArray.optInt(2, 0);
                            // An empty message is filled with the server's info text.
                            if (response.message.equals("")) {
                                response.message = info;//返回原始的提示信息
                            }
                            // The text to display is the first string of the array at index 4,
                            // defaulting to empty. Index 3 is never read.
                            JSONArray ja = jArray.optJSONArray(4);
                            if (type == 102 && ja != null) {
                                String text = ja.optString(0, "");
                                LicenseDialog licenseDialog = new LicenseDialog(LoginDialog.this.context, text);
                                licenseDialog.show();
                            }
                        }

                        // Progress, start and cancel callbacks are empty, so the user sees nothing
                        // until onComplete runs.
                        @Override
                        public void onProgress(String progress, int progressResponse, int progressUpResponse) {

                        }

                        @Override
                        public void onStart(String error) {

                        }

                        @Override
                        public void onCancelled(String msg) {

                        }
                    });
                    tmpid = String.valueOf(102);
                    tmpdlg = LoginDialog.this.context;
                    // requestHtml gets the id as a string and the file name from
                    // R.string.license_file. The completion callback checks for the matching type
                    // 102.
                    https.requestHtml(tmpid, tmpdlg.getString(R.string.license_file));
                    break;
                // Same flow as case 1, but it requests id 101 with policy_file and shows the text
                // in a PolicyDialog.
                case 2:
                    https = new ServerRequest(new ServerRequest.EnableModeClickListener() {
                        @Override
                        public void onComplete(ServerRequest serverRequest, ServerRequest.DisableModeClickListener response) {
                            if (TextUtils.isEmpty(response.body)) {
                                Toast.makeText(LoginDialog.this.context, "服务器数据为空。", Toast.LENGTH_LONG).show();
                                return;
                            }
                            JSONArray jArray;
                            try {
                                jArray = new JSONArray(response.body);
                            } catch (JSONException e) {
                                Toast.makeText(LoginDialog.this.context, "解析数据错误。", Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                                return;
                            }
                            int assess = jArray.optInt(0, -1);
                            String info = jArray.optString(1, "");
                            if (assess != 0) {
                                Toast.makeText(LoginDialog.this.context, info, Toast.LENGTH_LONG).show();
                                return;
                            }
                            int type = jArray.optInt(2, 0);
                            if (response.message.equals("")) {
                                response.message = info;//返回原始的提示信息
                            }
                            JSONArray ja = jArray.optJSONArray(4);
                            // Only a response of type 101 with an array at index 4 opens the
                            // policy dialog. Any other type is ignored silently.
                            if (type == 101 && ja != null) {
                                String text = ja.optString(0, "");
                                PolicyDialog policyDialog = new PolicyDialog(LoginDialog.this.context, text);
                                policyDialog.show();
                            }
                        }

                        @Override
                        public void onProgress(String progress, int progressResponse, int progressUpResponse) {

                        }

                        @Override
                        public void onStart(String error) {

                        }

                        @Override
                        public void onCancelled(String msg) {

                        }
                    });
                    tmpid = String.valueOf(101);
                    tmpdlg = LoginDialog.this.context;
                    https.requestHtml(tmpid, tmpdlg.getString(R.string.policy_file));
                    break;
                // Same flow again for the children's guide: id 108, kids_file, and a
                // KidsPolicyDialog on success.
                case 3:
                    https = new ServerRequest(new ServerRequest.EnableModeClickListener() {
                        @Override
                        public void onComplete(ServerRequest serverRequest, ServerRequest.DisableModeClickListener response) {
                            if (TextUtils.isEmpty(response.body)) {
                                Toast.makeText(LoginDialog.this.context, "服务器数据为空。", Toast.LENGTH_LONG).show();
                                return;
                            }
                            JSONArray jArray;
                            try {
                                jArray = new JSONArray(response.body);
                            } catch (JSONException e) {
                                Toast.makeText(LoginDialog.this.context, "解析数据错误。", Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                                return;
                            }
                            int assess = jArray.optInt(0, -1);
                            String info = jArray.optString(1, "");
                            if (assess != 0) {
                                Toast.makeText(LoginDialog.this.context, info, Toast.LENGTH_LONG).show();
                                return;
                            }
                            int type = jArray.optInt(2, 0);
                            if (response.message.equals("")) {
                                response.message = info;//返回原始的提示信息
                            }
                            JSONArray ja = jArray.optJSONArray(4);
                            if (type == 108 && ja != null) {
                                String text = ja.optString(0, "");
                                KidsPolicyDialog kidsDialog = new KidsPolicyDialog(LoginDialog.this.context, text);
                                kidsDialog.show();
                            }
                        }

                        @Override
                        public void onProgress(String progress, int progressResponse, int progressUpResponse) {

                        }

                        @Override
                        public void onStart(String error) {

                        }

                        @Override
                        public void onCancelled(String msg) {

                        }
                    });
                    tmpid = String.valueOf(108);
                    tmpdlg = LoginDialog.this.context;
                    https.requestHtml(tmpid, tmpdlg.getString(R.string.kids_file));
                    break;
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The base call comes first so the link colour and underline set here override its
            // default link styling.
            super.updateDrawState(ds);
            ds.setColor(LoginDialog.this.context.getResources().getColor(R.color.colorLink));
            ds.setUnderlineText(true);//是否添加下划线
        }
    }
}
