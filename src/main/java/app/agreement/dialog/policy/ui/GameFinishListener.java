/*
 * Builds and shows a general-purpose prompt dialog from the dialog_common layout. The constructor
 * fills in the title and message, hides the OK, cancel or close buttons (and their spacers) that
 * the chosen ButtonType leaves out, and wires all three buttons to one shared click handler. Each
 * button carries an integer tag (cancel 0, OK 1, close 2). The handler copies that tag into
 * selectedButton, calls the listener's onClick, and dismisses the dialog if dismissOnClick is set.
 * The dismiss listener later reports the same selectedButton, so that field is the state shared
 * between the click and dismiss callbacks. Nothing appears until show() is called, which attaches
 * the inflated view and sizes the window.
 */
package app.agreement.dialog.policy.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Space;
import android.widget.TextView;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;

/**
 * 通用提示对话框
 */
public class GameFinishListener {
    /**
     * 对话框
     */
    public final Dialog dialog;
    /**
     * 视图
     */
    public final View contentView;
    /**
     * 回调函数
     */
    public final GameFinishListener.FollowCompletionListener listener;
    /**
     * 按钮类型
     */
    public enum ButtonType {
        /**
         *1.仅有确认按钮
         */
        OK_ONLY,

        /**
         *2.仅有取消按钮
         */
        CANCEL_ONLY,

         /**
          * 3.仅有关闭按钮
         */
        CLOSE_ONLY,

        /** 
         * 4.有确认按钮，取消按钮
         */
        OK_CANCEL,

        /** 
         * 5.有确认按钮和关闭按钮 
         */
        OK_CLOSE,

        /** 
         * 6.有确认按钮，取消按钮和关闭按钮
         */
        OK_CANCEL_CLOSE
    }
    /**
     * 当前选中的按钮
     */
    public int selectedButton;

    @SuppressLint("InflateParams")
    public GameFinishListener(Context context,
                              String title,
                              String message,
                              ButtonType buttonType,
                              final GameFinishListener.FollowCompletionListener listener,
                              boolean isFillFull,
                              final boolean dismissOnClick,
                              Object extraData) {
        //事件回调
        this.listener = listener;
        //默认按钮代码为0
        this.selectedButton = 0;
        // The view is inflated without a parent because show() installs it as the window content
        // later, not at construction.
        dialog = new Dialog(context, R.style.DialogTools);
        final LayoutInflater inflater = LayoutInflater.from(context);
        contentView = inflater.inflate(R.layout.dialog_common, null);
        TextView tvTitle = contentView.findViewById(R.id.tvTitle);
        tvTitle.setText(title);
        TextView tvMessage = contentView.findViewById(R.id.tvMessage);
        tvMessage.setText(message);
        Button btCancel = contentView.findViewById(R.id.btCancel);
        Space spCancel = contentView.findViewById(R.id.spCancel);
        Button btClose = contentView.findViewById(R.id.btClose);
        Space spClose = contentView.findViewById(R.id.spClose);
        Button btOK = contentView.findViewById(R.id.btOK);
        // Most cases hide each excluded button together with the spacer beside it, so no gap is
        // left around the remaining buttons. CLOSE_ONLY hides only the cancel and OK buttons and
        // leaves both spacers. OK_CANCEL_CLOSE changes nothing.
        switch (buttonType){
            case OK_ONLY :
                btCancel.setVisibility(View.GONE);
                spCancel.setVisibility(View.GONE);
                btClose.setVisibility(View.GONE);
                spClose.setVisibility(View.GONE);
                break;
            case CANCEL_ONLY:
                spCancel.setVisibility(View.GONE);
                btClose.setVisibility(View.GONE);
                spClose.setVisibility(View.GONE);
                btOK.setVisibility(View.GONE);
                break;
            case CLOSE_ONLY:
                btCancel.setVisibility(View.GONE);
                btOK.setVisibility(View.GONE);
                break;
            case OK_CLOSE:
                btCancel.setVisibility(View.GONE);
                spCancel.setVisibility(View.GONE);
                break;
            case OK_CANCEL:
                btClose.setVisibility(View.GONE);
                spClose.setVisibility(View.GONE);
                break;
            case OK_CANCEL_CLOSE:
                break;
                default:
        }

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is unboxed to an int, so every view routed here needs an Integer tag, as
                // set below. Clicking OK stores 1, the listener receives 1 and, with
                // dismissOnClick, the dismiss callback reports 1 as well.
                selectedButton = (int) view.getTag();
                if (listener != null) {
                    listener.onClick(dialog, selectedButton, null);
                }
                // When dismissOnClick is false the dialog stays open, and selectedButton keeps the
                // latest click until another click.
                if (dismissOnClick)
                    dialog.dismiss();
            }
        };

        // 按键代码：确认=1，关闭=2，取消=0
        btOK.setTag(1);
        btOK.setOnClickListener(onClickListener);
        btClose.setTag(2);
        btClose.setOnClickListener(onClickListener);
        btCancel.setTag(0);
        btCancel.setOnClickListener(onClickListener);
        // Reports selectedButton as it is at dismissal. If the dialog is dismissed before any
        // click the value is still 0, which is the same as the cancel button's code.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (listener != null) {
                    listener.onDismiss((Dialog) dialogInterface, selectedButton, null);
                }
            }
        });
        // Cancelling is a separate path from button clicks and passes no button code.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (listener != null) {
                    listener.onCancel((Dialog) dialogInterface, null);
                }
            }
        });
    }

    /**
     * 显示对话框
     */
    public void show(){
        // Without a window nothing is configured or shown, so a call in that state does nothing.
        if(dialog!=null&&dialog.getWindow()!=null){
            // Neither an outside touch nor the back key cancels the dialog. It closes through a
            // button when dismissOnClick is set, or through a direct dismiss on the public dialog
            // field.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            Window dialogWindow   = dialog.getWindow();
            dialogWindow.setContentView(contentView);
            WindowManager.LayoutParams lp    = dialogWindow.getAttributes(); // 获取对话框当前的参数值
            // Width is 90% of MainApp.screenWidth, and the height is left as it was.
            lp.width = (int)(MainApp.screenWidth*0.9); // 宽度为屏幕的90%
            lp.gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL; // 设置对话框位置，水平垂直中间
            // Writing lp back applies the width and gravity. With a screenWidth of 1080 the width
            // becomes 972, and the cast drops any fraction.
            dialogWindow.setAttributes(lp);
            // Dims the screen behind the window at 0.7 on the 0 (no dimming) to 1 (fully dark)
            // scale.
            dialog.getWindow().setDimAmount(0.7f);

            dialog.show();
        }
    }

    /**
     * 对话框完成监听器
     */
    public interface FollowCompletionListener {
        /**
         * 对话框关闭回调
         * @param dialogInterface 窗口
         * @param requestCode 按键代码
         * @param data 额外数据
         */
        void onDismiss(Dialog dialogInterface, int requestCode, Object data);

        /**
         * 按钮被点击回调
         * @param dialogInterface 窗口
         * @param requestCode 按键代码
         * @param data 额外数据
         */
        void onClick(Dialog dialogInterface, int requestCode, Object data);

        /**
         * 对话框取消回调
         * @param dialogInterface 窗口
         * @param data 额外数据
         */
        void onCancel(Dialog dialogInterface, Object data);
    }
}
