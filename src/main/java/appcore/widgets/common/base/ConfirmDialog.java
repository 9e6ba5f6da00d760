package appcore.widgets.common.base;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;

/**
 * Asks the user to confirm. OK reports result 1, Cancel result 0, each with the listener id and
 * the extra text.
 */
public class ConfirmDialog {
    public interface ResultListener {
        void onDialogResult(int resultCode, int listenerID, String jsonResult);
    }

    public final Dialog dialog;
    public final View contentView;

    @SuppressLint("InflateParams")
    public ConfirmDialog(Context context, String message, String title, final String extra, final int listenerId, final ResultListener listener) {
        dialog = new Dialog(context, R.style.DialogTools);
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_common, null);
        ((TextView) contentView.findViewById(R.id.tvTitle)).setText(Html.fromHtml(title));
        ((TextView) contentView.findViewById(R.id.tvMessage)).setText(message);
        contentView.findViewById(R.id.spClose).setVisibility(View.GONE);
        contentView.findViewById(R.id.btClose).setVisibility(View.GONE);
        contentView.findViewById(R.id.btOK).setOnClickListener(v -> {
            dialog.dismiss();
            // a dialog that only shows its text has no listener
            if (listener != null) listener.onDialogResult(1, listenerId, extra);
        });
        contentView.findViewById(R.id.btCancel).setOnClickListener(v -> {
            dialog.dismiss();
            if (listener != null) listener.onDialogResult(0, listenerId, extra);
        });
    }

    public void show() {
        dialog.setContentView(contentView);
        dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), FrameLayout.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }
}
