/*
 * Modal settings dialog for the video screen. It checks its radio groups and checkbox from the
 * values passed in, and it copies each change into its own fields. On OK it saves the fields to
 * the YSMJFiles shared preferences and reports them to the listener with result 1. On cancel it
 * reports result 0 with zeroed values. The constructor only builds the dialog, so show must be
 * called to display it.
 */
package controls;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;

public class VideoSettingsDialog implements View.OnClickListener {

    /**
     * Called with result 1 and the chosen values after OK, or with result 0 and all values zero or
     * false after cancel.
     */
    public interface OnSettingsListener {
        void onSettingsChanged(int result, int textMode, boolean originalSound, boolean continueReading, int onCompleteMode);
    }
    public final Context context;
    public final OnSettingsListener listener;
    public final Dialog dialog;
    public final View view;
    /**
     * Text mode: 1 for rbEn, 2 for rbZh, 0 for rbENZH.
     */
    public int textMode;
    /**
     * Completion mode: 1 for rbRecycle, 2 for rbPlayNext, 0 for rbStop.
     */
    public int onCompleteMode;
    public boolean originalSound;
    public boolean continueReading;

    public VideoSettingsDialog(Context context, OnSettingsListener listener,
                               int textMode, boolean originalSound, boolean continueReading, int onCompleteMode) {
        this.context = context;
        this.listener = listener;

        this.view = View.inflate(context, R.layout.dialog_videosettings, null);
        this.dialog = new Dialog(context, R.style.DialogTools);

        Button btOK = view.findViewById(R.id.btOK);
        Button btCancel = view.findViewById(R.id.btCancel);
        RadioGroup rgText = view.findViewById(R.id.rgText);
        RadioGroup rgVoice = view.findViewById(R.id.rgVoice);
        RadioGroup rgOnComplete = view.findViewById(R.id.rgOnComplete);
        CheckBox cbContinue = view.findViewById(R.id.cbContinue);

        this.textMode = textMode;
        this.onCompleteMode = onCompleteMode;
        this.originalSound = originalSound;
        this.continueReading = continueReading;

        // 初始化选中状态
        rgText.check(textMode == 1 ? R.id.rbEn : (textMode == 2 ? R.id.rbZh : R.id.rbENZH));
        rgOnComplete.check(this.onCompleteMode == 1 ? R.id.rbRecycle : (onCompleteMode == 2 ? R.id.rbPlayNext : R.id.rbStop));
        rgVoice.check(this.originalSound ? R.id.rbOrigin : R.id.rbRecord);
        cbContinue.setChecked(this.continueReading);

        // 监听选择变更
        rgText.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                VideoSettingsDialog.this.textMode = checkedId == R.id.rbEn ? 1 : (checkedId == R.id.rbZh ? 2 : 0);
            }
        });

        rgOnComplete.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                VideoSettingsDialog.this.onCompleteMode = checkedId == R.id.rbRecycle ? 1 : (checkedId == R.id.rbPlayNext ? 2 : 0);
            }
        });

        rgVoice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                VideoSettingsDialog.this.originalSound = checkedId == R.id.rbOrigin;
            }
        });

        cbContinue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                VideoSettingsDialog.this.continueReading = isChecked;
            }
        });

        // 点击事件
        btOK.setOnClickListener(this);
        btCancel.setOnClickListener(this);
    }

    public void show() {
        if (dialog != null && dialog.getWindow() != null) {
            Window window = dialog.getWindow();
            window.setContentView(view);
            // Width is 88% of MainApp.screenWidth, e.g. 1000 gives 880; height wraps the content.
            window.setLayout((int) (MainApp.screenWidth * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
            // Not cancelable, so back presses and outside touches do nothing, and only the two
            // buttons close the dialog.
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        // Saves the settings under the same keys that were used to seed the values, then reports
        // result 1 and dismisses the dialog.
        if (v.getId() == R.id.btOK) {
            // 保存设置
            context.getApplicationContext().getSharedPreferences("YSMJFiles",
                    0).edit().putInt("VideoShowTextMode", textMode)
                    .putInt("OnCompleteMode", onCompleteMode)
                    .putBoolean("VideoOriginalSound", originalSound)
                    .putBoolean("VideoReadTextContinue", continueReading).apply();
            listener.onSettingsChanged(1, textMode, originalSound, continueReading, onCompleteMode);
            dialog.dismiss();
        }

        // After OK the dialog is already dismissed, so this branch runs for the cancel button,
        // reporting result 0 without saving anything.
        if (dialog != null && dialog.isShowing()) {
            // 仅在点击取消时回调 result=0
            listener.onSettingsChanged(0, 0, false, false, 0);
            dialog.dismiss();
        }
    }
}
