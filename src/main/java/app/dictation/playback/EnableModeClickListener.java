/*
 * Builds a dialog for the dictation settings (letter sound, auto-advance, interval and repeat
 * count), seeded from MainApp.settings. While the dialog is open, the controls change only the
 * four fields of this object. OK copies those fields into MainApp.settings and writes them to
 * shared preferences. Cancel just closes the dialog and drops the edits. The same object handles
 * clicks on both buttons, and nothing appears until show is called.
 */
package app.dictation.playback;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;

import java.util.Locale;

public class EnableModeClickListener implements View.OnClickListener{
    public final Context context;
    public final View root;
    public final Dialog dialog;
    /**
     * Working copies of the settings: the switches and seek bars write here, and the values take
     * effect only on OK.
     */
    public boolean letterSound;
    public boolean autoNext;
    public int interval;
    public int repeat;
    public EnableModeClickListener(Context context) {
        this.context = context;
        this.root = View.inflate(context, R.layout.dialog_wordsettings, null);
        this.dialog = new Dialog(context, R.style.DialogTools);
        Button okButton = root.findViewById(R.id.btOK);
        Button cancelButton = root.findViewById(R.id.btCancel);
        Switch letterSwitch = root.findViewById(R.id.swLetterSound);
        Switch autoNextSwitch = root.findViewById(R.id.swAutonext);
        SeekBar intervalSB = root.findViewById(R.id.sbInterval);
        SeekBar repeatSB = root.findViewById(R.id.sbRepeat);
        TextView intervalTV = root.findViewById(R.id.tvInterval);
        TextView repeatTV = root.findViewById(R.id.tvRepeat);
        this.letterSound = MainApp.settings.letterSound;
        this.autoNext = MainApp.settings.autoNextEnabled;
        this.interval = MainApp.settings.autoNextInterval;
        this.repeat = MainApp.settings.repeatCount;

        letterSwitch.setChecked(letterSound);
        autoNextSwitch.setChecked(autoNext);
        // The interval bar runs from 0 to 8 seconds, and the repeat bar from 0 to 4, which means 1
        // to 5 repetitions.
        intervalSB.setMax(8);
        repeatSB.setMax(4);
        intervalSB.setProgress(interval);
        intervalTV.setText(String.format(Locale.CHINESE, "读音间隔：%d秒", interval));
        // The repeat bar starts at 0 for one repetition
        repeatSB.setProgress(repeat - 1);
        repeatTV.setText(String.format(Locale.CHINESE, "重复次数：%d次", repeat));

        letterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                EnableModeClickListener.this.letterSound = isChecked;
            }
        });
        autoNextSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                EnableModeClickListener.this.autoNext = isChecked;
            }
        });
        intervalSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                String s = String.format(Locale.CHINESE, "读音间隔：%d秒", i);
                intervalTV.setText(s);
                // Progress is used as seconds unchanged, so position 3 shows and stores an
                // interval of 3.
                EnableModeClickListener.this.interval = i;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        repeatSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                // Adds one to undo the offset used when the bar was seeded; for example, position
                // 2 shows and stores 3 repetitions.
                String s = String.format(Locale.CHINESE, "重复次数：%d次", i + 1);
                repeatTV.setText(s);
                EnableModeClickListener.this.repeat = i + 1;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btOK) {
            MainApp.settings.letterSound = letterSound;
            MainApp.settings.autoNextEnabled = autoNext;
            MainApp.settings.autoNextInterval = interval;
            MainApp.settings.repeatCount = repeat;

            // The four values go to the "YSMJFiles" preferences; apply writes in the background
            // and does not report whether the write succeeded.
            SharedPreferences share = context.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
            @SuppressLint("CommitPrefEdits") SharedPreferences.Editor editor = share.edit();
            editor.putBoolean("LetterSound", letterSound);
            editor.putBoolean("AutoNext", autoNext);
            editor.putInt("AutoNextInterval", interval);
            editor.putInt("AutoNextRepeat", repeat);
            editor.apply();
            dialog.dismiss();
        }
        // OK has already dismissed the dialog above, so this check mainly serves Cancel and avoids
        // a second dismiss.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }


    /**
     * Width is 88% of MainApp.screenWidth, e.g. 1000 gives 880. Not cancelable, so only OK or
     * Cancel close it. Nothing is shown if the dialog has no window.
     */
    public void show() {
        if (dialog != null) {
            if (dialog.getWindow() != null) {
                dialog.getWindow().setContentView(root);
                dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), LinearLayout.LayoutParams.WRAP_CONTENT);
                dialog.setCancelable(false);
                dialog.show();
            }
        }
    }

}
