/*
 * A non-cancelable prompt, built in the constructor and shown later by show(), that either asks
 * the user to pick a grade and textbook or offers to buy the current book's content. The
 * constructor reads MainApp.currentBook to choose the text, and the select button's label records
 * which case was built. onClick reads that label to navigate through MainActivity's navController,
 * then dismisses the dialog. When a book is chosen and MainApp.autoNextPaused is set, no Dialog is
 * created, so show() and onClick do nothing on it.
 */
package app.agreement.dialog.policy;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nordetor.mjxgnyytbx.MainActivity;
import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;

public class PurchaseDialog implements View.OnClickListener {
    public Dialog dialog;
     public final View contentView;
     public final Context context;
    @SuppressLint("InflateParams")
    public PurchaseDialog(Context context) { this.context = context;
        this.contentView = LayoutInflater.from(context).inflate(R.layout.dialog_beforemain,null);
       Button btSelect;
       TextView tvTip,tvTitle;
        btSelect=contentView.findViewById(R.id.btSelect);
        ((Button)contentView.findViewById(R.id.btClose)).setOnClickListener(this);
        tvTip=contentView.findViewById(R.id.tvSelectBook);
        tvTitle=contentView.findViewById(R.id.tvTitle);
        btSelect.setOnClickListener(this);
        // A curBook of 0 takes this branch, which sets the label 确认 that onClick later compares
        // against.
        if(MainApp.currentBook.curBook==0)   {
            btSelect.setText("确认");
            tvTitle.setText("请选择年级和课本");
            tvTip.setText("您还没有选择您的年级和课本。\r\n\r\n为了向您提供与课堂一致的同步学习内容，您需要选择准确的年级课本版本。\r\n");}
           else {
            // no dialog is created in this state
            if(MainApp.autoNextPaused)
              return;
            btSelect.setText("购买");
             tvTitle.setText("当前课本："+MainApp.currentBook.hintSelectBook+"\r\n"+ MainApp.currentBook.noBookHint);
            tvTip.setText("您尚未购买相应的学习内容。购买后，即可解锁所有内容。");}

       // This is reached only when the early return was skipped; otherwise dialog stays null.
       dialog = new Dialog(context, R.style.DialogTools);
    }
    /**
     * With a null dialog, as after the early return, the call does nothing.
     */
    public void show(){ if(dialog!=null&&dialog.getWindow()!=null){
           dialog.getWindow().setContentView(contentView);
        // Width is MainApp.screenWidth times 0.88, truncated to int: 1080 gives 950.
        dialog.getWindow().setLayout((int) (MainApp.screenWidth *0.88), FrameLayout.LayoutParams.WRAP_CONTENT);
        // Back press cannot close it, so it is closed through one of the two buttons.
        dialog.setCancelable(false);
        dialog.show();}
    }
    @Override
    public void onClick(View v) {
     if(v.getId()==R.id.btSelect) {
         Button bt=(Button)v;
         // The case is taken from the label set at build time, not from state at click time: 确认
         // comes from the no-book branch, 购买 from the purchase branch.
         if(bt.getText().toString().equals("确认")) {
             // When curBook is 137 the confirm button only closes the dialog.
             if(MainApp.currentBook.curBook!=137) {
                 ((MainActivity)context).navController.navigate(R.id.id_selectBook,null,null);
             }
         }
         else {
             ((MainActivity)context).navController.navigate(R.id.id_goBuy,null,null);
              }
            }

         // This runs after any navigation, for both buttons.
         if(dialog!=null&&dialog.isShowing())
             dialog.dismiss();

    }


}
