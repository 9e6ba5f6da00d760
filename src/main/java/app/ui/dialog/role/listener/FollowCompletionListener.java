/*
 * Builds a settings dialog for speech speed, shown text language and voice source, and handles its
 * OK and Cancel buttons. The constructor inflates the layout and sets the seek bar, speed label
 * and radio groups from the given values. It also installs listeners that write each change back
 * into the speed, showCn and originalSound fields. On OK those fields are saved to shared
 * preferences and passed to the callback with mode 1, while Cancel reports mode 0. The listener
 * passed in must also implement DianduSettingsCallback, since onClick casts it.
 */
package app.ui.dialog.role.listener;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.columns.diandu.DianduSettingsCallback;

import java.util.Locale;

import util.ExerciseUtils;

public class FollowCompletionListener implements View.OnClickListener {

    public final Context              context;
    public final ResultListener       listener;
    public final Dialog               dialog;
    public final View                 view;
    /**
     * Kept in step with the seek bar as progress plus 3; the label divides it by ten, so 10 shows
     * as 1.0.
     */
    public       int     speed;       // 语速的十倍
    public       int     showCn;      // 0=中英文，1=仅显示英文，2=仅显示中文
    /**
     * True when the original-audio button is checked, false for the recording button.
     */
    public       boolean originalSound;


    public FollowCompletionListener(Context context,
                                    ResultListener listener,
                                    int speed,
                                    int showCn,
                                    boolean originalSound) {
        this.context = context;
        this.listener = listener;

        // Every control looked up below lives in this view, so it must be inflated before any
        // findViewById call.
        view = View.inflate(context, R.layout.dialog_diandusettings, null);

        dialog = new Dialog(context, R.style.DialogTools);

        Button   btOK     = view.findViewById(R.id.btOK);
        Button   btCancel = view.findViewById(R.id.btCancel);
        SeekBar  sbSpeed  = view.findViewById(R.id.sbSpeed);
        TextView tvSpeed  = view.findViewById(R.id.tvSpeed);
        RadioGroup rgText  = view.findViewById(R.id.rgText);
        RadioGroup rgVoice = view.findViewById(R.id.rgVoice);
        this.speed         = speed;
        this.showCn        = showCn;
        this.originalSound = originalSound;
        // Progress is speed minus 3, so the bar's zero stands for speed 3; a stored speed of 10
        // puts the thumb at 7.
        sbSpeed.setProgress(this.speed - 3);
        // The label is speed over ten with one decimal plus a band word: below 6 very slow, 6–7
        // slower, 8–9 slightly slow, exactly 10 normal, 11–12 slightly fast, 13–15 faster, 16 and
        // up very fast; speed 12 gives "语速：1.2 稍快".
        String text = String.format(Locale.CHINESE, "语速：%.1f", this.speed / 10.0);
        if (this.speed < 6) {
            text = ExerciseUtils.newBuilder(text)
                    .append(" 很慢")
                    .toString();
        } else if (this.speed < 8) {
            text = ExerciseUtils.newBuilder(text)
                    .append(" 较慢")
                    .toString();
        } else if (this.speed < 10) {
            text = ExerciseUtils.newBuilder(text)
                    .append(" 稍慢")
                    .toString();
        } else if (this.speed == 10) {
            text = ExerciseUtils.newBuilder(text)
                    .append(" 正常")
                    .toString();
        } else if (this.speed < 13) {
            text = ExerciseUtils.newBuilder(text)
                    .append(" 稍快")
                    .toString();
        } else if (this.speed < 16) {
            text = ExerciseUtils.newBuilder(text)
                    .append(" 较快")
                    .toString();
        } else {
            text = ExerciseUtils.newBuilder(text)
                    .append(" 很快")
                    .toString();
        }
        tvSpeed.setText(text);
        // Any showCn value other than 1 or 2 checks the both-languages button.
        rgText.check(this.showCn == 1 ? R.id.rbEn : (this.showCn == 2 ? R.id.rbZh : R.id.rbENZH));
        rgVoice.check(this.originalSound ? R.id.rbOrigin : R.id.rbRecord);

        sbSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Reverses the setup offset, so progress 0 becomes speed 3; the label is rebuilt
                // with the same bands as in the constructor.
                FollowCompletionListener.this.speed = progress + 3;
                String text = String.format(Locale.CHINESE, "语速：%.1f", FollowCompletionListener.this.speed / 10.0);
                if (FollowCompletionListener.this.speed < 6) {
                    text = ExerciseUtils.newBuilder(text)
                            .append(" 很慢")
                            .toString();
                } else if (FollowCompletionListener.this.speed < 8) {
                    text = ExerciseUtils.newBuilder(text)
                            .append(" 较慢")
                            .toString();
                } else if (FollowCompletionListener.this.speed < 10) {
                    text = ExerciseUtils.newBuilder(text)
                            .append(" 稍慢")
                            .toString();
                } else if (FollowCompletionListener.this.speed == 10) {
                    text = ExerciseUtils.newBuilder(text)
                            .append(" 正常")
                            .toString();
                } else if (FollowCompletionListener.this.speed < 13) {
                    text = ExerciseUtils.newBuilder(text)
                            .append(" 稍快")
                            .toString();
                } else if (FollowCompletionListener.this.speed < 16) {
                    text = ExerciseUtils.newBuilder(text)
                            .append(" 较快")
                            .toString();
                } else {
                    text = ExerciseUtils.newBuilder(text)
                            .append(" 很快")
                            .toString();
                }
                tvSpeed.setText(text);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        rgText.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any button other than English-only or Chinese-only maps back to 0, both
                // languages.
                FollowCompletionListener.this.showCn = checkedId == R.id.rbEn ? 1 : (checkedId == R.id.rbZh ? 2 : 0);
            }
        });
        rgVoice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                FollowCompletionListener.this.originalSound = checkedId == R.id.rbOrigin;
            }
        });
        // Both buttons share onClick, which tells them apart by view id.
        btOK.setOnClickListener(this);
        btCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // OK saves the current field values and reports them with mode 1; the cast below throws if
        // the listener is not a DianduSettingsCallback.
        if (view.getId() == R.id.btOK) {
            // The application context is used, so the same preferences file is opened whichever
            // context was passed in; apply writes in the background.
            SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
            SharedPreferences.Editor sharedEditor = sharedPreferences.edit();
            sharedEditor.putInt("Diandu2Speed", speed);
            sharedEditor.putInt("Diandu2ShowCN", showCn);
            sharedEditor.putBoolean("Diandu2OriginalSound", originalSound);
            sharedEditor.apply();
            ((DianduSettingsCallback) listener).applySettings(1, speed, showCn, originalSound);
            dialog.dismiss();
        }
        // Cancel, or any path that leaves the dialog showing, reports mode 0 with zeroed values
        // and then dismisses.
        if (dialog != null && dialog.isShowing()) {
            ((DianduSettingsCallback) listener).applySettings(0, 0, 0, false);
            dialog.dismiss();
        }
    }

    /**
     * Marker type with no methods; onClick needs the actual object to be a DianduSettingsCallback.
     */
    public interface ResultListener {
    }
}
