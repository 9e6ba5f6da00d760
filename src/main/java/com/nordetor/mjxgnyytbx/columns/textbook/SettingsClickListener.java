package com.nordetor.mjxgnyytbx.columns.textbook;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;

import java.util.Locale;

import textdata.Sentence;

/**
 * The reader's settings (prefs "YSMJFiles"): speed TextSpeed 5-20 tenths, ReadTime 0-5 s, text
 * mode ShowTextMode (0 both, 1 English, 2 Chinese), LoopMode (0 stop, 1 the sentence again, 2
 * play by itself), OriginalSound, ShowTextDetail, ReadTextContinue. OK keeps them and shows the
 * section with them.
 */
public class SettingsClickListener implements View.OnClickListener {
    public final TextbookMain main;
    public final Button button;

    public SettingsClickListener(TextbookMain main, Button button) {
        this.main = main;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        button.setCompoundDrawablesWithIntrinsicBounds(null, main.getResources().getDrawable(R.drawable.ic_settings_dis), null, null);
        Dialog dialog = new Dialog(main.activity, R.style.DialogTools);
        dialog.setContentView(R.layout.dialog_textsettings);
        dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
        SeekBar speed = dialog.findViewById(R.id.sbSpeed), readTime = dialog.findViewById(R.id.sbReadTime);
        TextView speedText = dialog.findViewById(R.id.tvSpeed), readTimeText = dialog.findViewById(R.id.tvReadTime);
        SeekBar.OnSeekBarChangeListener labels = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                speedText.setText(String.format(Locale.CHINESE, "语速：%.1f倍", (speed.getProgress() + 5) / 10.0));
                readTimeText.setText(String.format(Locale.CHINESE, "跟读时间：多%d秒", readTime.getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        };
        speed.setOnSeekBarChangeListener(labels);
        readTime.setOnSeekBarChangeListener(labels);
        speed.setProgress(main.textSpeed - 5);
        readTime.setProgress(main.readTime);
        labels.onProgressChanged(speed, 0, false);
        int[] texts = {R.id.rbENZH, R.id.rbEn, R.id.rbZh}, loops = {R.id.rbStop, R.id.rbRecycle, R.id.rbPlayNext};
        ((RadioButton) dialog.findViewById(texts[main.showTextMode])).setChecked(true);
        ((RadioButton) dialog.findViewById(loops[main.loopMode])).setChecked(true);
        ((RadioButton) dialog.findViewById(main.originalSound ? R.id.rbOrigin : R.id.rbRecord)).setChecked(true);
        CheckBox detail = dialog.findViewById(R.id.cbDetail), continuing = dialog.findViewById(R.id.cbContinue);
        detail.setChecked(main.showDetail);
        continuing.setChecked(main.continueReading);
        dialog.setOnDismissListener(d -> button.setCompoundDrawablesWithIntrinsicBounds(null, main.getResources().getDrawable(R.drawable.ic_settings_gray), null, null));
        dialog.findViewById(R.id.btCancel).setOnClickListener(b -> dialog.dismiss());
        dialog.findViewById(R.id.btOK).setOnClickListener(b -> {
            int text = ((RadioGroup) dialog.findViewById(R.id.rgText)).getCheckedRadioButtonId();
            int loop = ((RadioGroup) dialog.findViewById(R.id.rgOnComplete)).getCheckedRadioButtonId();
            SharedPreferences.Editor editor = main.activity.getApplicationContext().getSharedPreferences("YSMJFiles", 0).edit();
            editor.putInt("TextSpeed", speed.getProgress() + 5).putInt("ReadTime", readTime.getProgress())
                    .putInt("ShowTextMode", text == R.id.rbEn ? 1 : text == R.id.rbZh ? 2 : 0)
                    .putInt("LoopMode", loop == R.id.rbRecycle ? 1 : loop == R.id.rbPlayNext ? 2 : 0)
                    .putBoolean("OriginalSound", ((RadioButton) dialog.findViewById(R.id.rbOrigin)).isChecked())
                    .putBoolean("ShowTextDetail", detail.isChecked()).putBoolean("ReadTextContinue", continuing.isChecked()).apply();
            main.loadPreferences();
            for (Object item : main.sectionSentences) {
                ((Sentence) item).showTextMode = main.showTextMode;
                ((Sentence) item).showDetail = main.showDetail;
            }
            main.sentenceAdapter.notifyDataSetChanged();
            dialog.dismiss();
        });
        dialog.show();
    }
}
