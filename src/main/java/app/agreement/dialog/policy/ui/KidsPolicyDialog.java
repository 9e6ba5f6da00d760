/*
 * Shows a children's policy text, given as HTML, in a scrollable dialog built from the dialog_kids
 * layout, with a logo beside the title. The constructor prepares the view and the agree button,
 * which dismisses the dialog if it is showing. show() attaches the view, sizes the window to a
 * fraction of the screen and displays it.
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
 * 青少年政策窗口
 */
public class KidsPolicyDialog{

    /**
     * 对话框
     */
    public final Dialog dialog;
    /**
     * 视图
     */
    public final View contentView;

    @SuppressLint("InflateParams")
    public KidsPolicyDialog(Context context, String KidsPolicy) {
        dialog = new Dialog(context, R.style.DialogTools);
        LayoutInflater inflater = LayoutInflater.from(context);
        contentView = inflater.inflate(R.layout.dialog_kids, null);
        //标题和logo图片
        TextView tvTitle = contentView.findViewById(R.id.tvTitle);
        Drawable drawable = context.getResources().getDrawable(R.drawable.logo_bar);
        int size = context.getResources().getDimensionPixelSize(R.dimen.App_size_dp28);
        if(drawable!=null) {
            // setCompoundDrawables draws the icon within the drawable's bounds, so they are set to
            // a size-by-size square first. A drawable without bounds gets no drawing area.
            drawable.setBounds(0, 0, size, size);
        }
        tvTitle.setCompoundDrawables(drawable,null,null,null);

        //政策文本
        TextView mLicenseTextView = contentView.findViewById(R.id.tvPolicy);
        mLicenseTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
        // Html.fromHtml turns the markup into styled text, and the scrolling movement method lets
        // the TextView scroll it in place rather than grow.
        mLicenseTextView.setText(Html.fromHtml(KidsPolicy));
        //同意按钮
        Button btnAgree = contentView.findViewById(R.id.btAgree);
        btnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

            // With a 1080 by 1920 screen the size set below is 950 by 1689, because the int casts
            // truncate 950.4 and 1689.6.
            dialog.getWindow().setContentView(contentView);
            // The dialog is 88% of MainApp.screenWidth by 88% of MainApp.screenHeight, and the back
            // key can close it too.
            dialog.getWindow().setLayout((int)(MainApp.screenWidth*0.88), (int)(MainApp.screenHeight*0.88));
            dialog.setCancelable(true);
            dialog.show();
        }
    }

}
