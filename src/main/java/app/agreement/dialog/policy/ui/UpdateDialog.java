/*
 * Builds the upgrade prompt: an HTML release note, an OK button, an optional Cancel button and a
 * button that opens this app's store page. OK and Cancel dismiss the dialog and report true or
 * false to the SplashActivity.UpdateListener. The store button leaves the dialog open. The
 * constructor only wires up the views and does not show the dialog itself.
 */
package app.agreement.dialog.policy.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.SplashActivity;
import com.nordetor.mjxgnyytbx.application.MainApp;

/**
 * 升级对话框
 **/
public class UpdateDialog {
    public final Context context;
    public final Dialog dialog;
    public final View dialogView;
    public final SplashActivity.UpdateListener listener;

    @SuppressLint("InflateParams")
    public UpdateDialog(
            Context context,
            String note,
            int forceUpdate,
            SplashActivity.UpdateListener listener) {
        this.listener = listener;
        this.context = context;
        this.dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_update, null);
        this.dialog = new Dialog(context, R.style.DialogTools);

        final TextView tvDetail = dialogView.findViewById(R.id.tvDetail);

        {
            tvDetail.setText(Html.fromHtml(note));
            // Runs after layout, when the measured height is known, and removes itself first so
            // the height cap is applied once rather than on every later layout pass.
            tvDetail.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            tvDetail.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            int viewHeight = tvDetail.getMeasuredHeight();
                            // Cap is 60% of MainApp.screenHeight; with screenHeight 1000, text
                            // measured taller than 600 is clipped to 600.
                            int contentHeight = (int) (MainApp.screenHeight * 0.6);
                            if (viewHeight > contentHeight) {
                                tvDetail.setHeight(contentHeight);
                                // Once the height is fixed, LinkMovementMethod lets the clipped
                                // text scroll and makes links in the note respond to taps.
                                tvDetail.setMovementMethod(LinkMovementMethod.getInstance());
                            }
                        }
                    });
        }

        final Button btOK = (Button) dialogView.findViewById(R.id.btOK);
        final Button btCancel = (Button) dialogView.findViewById(R.id.btCancel);
        final Button btMarket = (Button) dialogView.findViewById(R.id.btMarket);

        // A forceUpdate of 2 hides Cancel, leaving only OK or the store button; any other value
        // keeps Cancel visible.
        if (forceUpdate == 2) {
            btCancel.setVisibility(View.GONE);
        }

        btCancel.setText("取消");

        btOK.setVisibility(View.VISIBLE);
        btOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The isShowing check stops a second tap after dismissal from reporting again, so
                // the listener gets at most one result per showing.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    listener.onDialogResult(true);
                }
            }
        });
        btMarket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String pkName = UpdateDialog.this.context.getPackageName();
                try {
                    // Opens the store listing for this app's own package. If no app handles market
                    // URIs, startActivity throws and the catch shows a toast saying no app market
                    // is installed. NEW_TASK is added because the context may not be an Activity.
                    Uri uri = Uri.parse("market://details?id=" + pkName);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    UpdateDialog.this.context.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(UpdateDialog.this.context, "您的手机没有安装Android应用市场", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    listener.onDialogResult(false);
                }
            }
        });
        ((TextView) dialogView.findViewById(R.id.tvCompany)).setText("示例科技股份公司");
        ((TextView) dialogView.findViewById(R.id.tvCopyright))
                .setText("CopyRight© 2020-2023 示例ICP备00000000号");
    }
}
