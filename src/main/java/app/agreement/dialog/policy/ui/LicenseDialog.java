/*
 * Displays a software license, passed as an HTML string, in a scrollable dialog inflated from
 * dialog_license, with the logo drawn left of the title. The constructor builds the view and makes
 * the agree button close the dialog when it is showing. show() installs that view as the window
 * content, sets the window size from the stored screen dimensions and shows it.
 */
package app.agreement.dialog.policy.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;

/**
 * 软件许可窗口
 */
public class LicenseDialog{

    /**
     * 对话框
     */
    public final Dialog dialog;
    /**
     * 视图
     */
    public final View contentView;

    @SuppressLint("InflateParams")
    public LicenseDialog(Context context,String license) {
        dialog = new Dialog(context, R.style.DialogTools);
        LayoutInflater inflater = LayoutInflater.from(context);
        contentView = inflater.inflate(R.layout.dialog_license, null);
        //标题和logo图片
        TextView tvTitle = contentView.findViewById(R.id.tvTitle);
        Drawable drawable = context.getResources().getDrawable(R.drawable.logo_bar);
        int size = context.getResources().getDimensionPixelSize(R.dimen.App_size_dp28);
        if(drawable!=null) {
            // The bounds give the logo a square of App_size_dp28 pixels per side.
            // setCompoundDrawables uses these bounds rather than measuring the drawable itself.
            drawable.setBounds(0, 0, size, size);
        }
        tvTitle.setCompoundDrawables(drawable,null,null,null);

        //许可协议文本
        TextView mLicenseTextView = contentView.findViewById(R.id.tvLicense);
        mLicenseTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
        mLicenseTextView.setText(Html.fromHtml(license));
        //同意按钮
        Button btnAgree = contentView.findViewById(R.id.btAgree);
        btnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The isShowing check makes a click that arrives after dismissal do nothing.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }
    /**
     * 显示对话框
     */
    public void show(){
        if(dialog!=null&&dialog.getWindow()!=null){

            // For a 720 by 1280 screen the size set below is 633 by 1126, since the casts truncate
            // 633.6 and 1126.4.
            dialog.getWindow().setContentView(contentView);
            // The dialog is 88% of MainApp.screenWidth by 88% of MainApp.screenHeight. The back key
            // can also close it.
            dialog.getWindow().setLayout((int)(MainApp.screenWidth*0.88), (int)(MainApp.screenHeight*0.88));
            dialog.setCancelable(true);
            dialog.show();
        }
    }

}
