/*
 * Shows settings for text display, sound source, continuous reading and what happens on
 * completion. The constructor copies its four setting arguments into fields, checks the matching
 * controls, and attaches listeners that rewrite those fields as the user changes them; nothing is
 * saved before OK. OK stores the fields in the "YSMJFiles" preferences under the Pattern* keys and
 * reports them with code 1, while a click with the dialog still showing reports code 0.
 */
package app.speech.practice.follow.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.columns.pattern.patternFollow.FollowSettingsListener;

public class VideoSettingsDialog implements View.OnClickListener {
  public final Context context;
  public final SettingsListener listener;
  public final View contentView;
  public final Dialog dialog;
  /**
   * Stored as 1 for rbEn, 2 for rbZh and 0 for rbENZH; a starting value such as 3 also checks
   * rbENZH but stays 3 until the user picks another button.
   */
  public int showTextMode;
  /**
   * Stored as 1 for rbRecycle, 2 for rbPlayNext and 0 for rbStop; any other starting value checks
   * rbStop.
   */
  public int completeMode;
  public boolean originalSound;
  public boolean readTextContinue;

  /**
   * Declares no methods; onClick casts the instance to FollowSettingsListener, so any other
   * implementation fails there with a ClassCastException.
   */
  public interface SettingsListener {
  }

  public VideoSettingsDialog(final Context context, final SettingsListener settingsListener, final int showTextMode1,
                             final boolean originalSound, final boolean readTextContinue1, final int completeMode) {
    this.context = context;
    listener = settingsListener;
    contentView = View.inflate(this.context, R.layout.dialog_videosettings, null);
    dialog = new Dialog(this.context, R.style.DialogTools);

    Button btOK = (Button) contentView.findViewById(R.id.btOK);
    Button btCancel = (Button) contentView.findViewById(R.id.btCancel);

    RadioGroup rgText = (RadioGroup) contentView.findViewById(R.id.rgText);

    RadioGroup rgVoice = (RadioGroup) contentView.findViewById(R.id.rgVoice);

    RadioGroup rgOnComplete = (RadioGroup) contentView.findViewById(R.id.rgOnComplete);

    CheckBox cbContinue = (CheckBox) contentView.findViewById(R.id.cbContinue);

    RadioButton rbPlayNext = (RadioButton) contentView.findViewById(R.id.rbPlayNext);
    // rbPlayNext is hidden, yet a completeMode of 2 still checks it, so the hidden choice can be
    // the selected one.
    rbPlayNext.setVisibility(View.GONE);

    this.showTextMode = showTextMode1;
    this.completeMode = completeMode;
    this.originalSound = originalSound;
    this.readTextContinue = readTextContinue1;

    // These initial checks run before the change listeners are attached, so they don't rewrite the
    // fields set just above.
    rgText.check(this.showTextMode == 1 ? R.id.rbEn : (this.showTextMode == 2 ? R.id.rbZh : R.id.rbENZH));
    rgOnComplete.check(this.completeMode == 1 ? R.id.rbRecycle : (this.completeMode == 2 ? R.id.rbPlayNext : R.id.rbStop));
    rgVoice.check(this.originalSound ? R.id.rbOrigin : R.id.rbRecord);
    cbContinue.setChecked(this.readTextContinue);

    rgText.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.rbEn) {
          showTextMode = 1;
        } else if (checkedId == R.id.rbZh) {
          showTextMode = 2;
        } else {
          showTextMode = 0;
        }
      }
    });

    rgOnComplete.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.rbRecycle) {
          VideoSettingsDialog.this.completeMode = 1;
        } else if (checkedId == R.id.rbPlayNext) {
          VideoSettingsDialog.this.completeMode = 2;
        } else {
          VideoSettingsDialog.this.completeMode = 0;
        }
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
        readTextContinue = isChecked;
      }
    });

    btOK.setOnClickListener(this);
    btCancel.setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.btOK) {
      SharedPreferences sharePreferences = context.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
      SharedPreferences.Editor ed = sharePreferences.edit();
      ed.putInt("PatternShowTextMode", showTextMode);
      ed.putInt("PatternCompleteMode", completeMode);
      ed.putBoolean("PatternOriginalSound", originalSound);
      ed.putBoolean("PatternReadTextContinue", readTextContinue);
      // apply writes in the background; the listener below receives the field values directly, not
      // values read back from preferences.
      ed.apply();
      // 1 reports the confirmed settings to the caller
      ((FollowSettingsListener) listener).onSettingsChanged(1, showTextMode, originalSound, readTextContinue, completeMode);

      dialog.dismiss();
    }

    // Cancel reaches this check without saving anything, and the zeroed arguments carry no
    // settings.
    if (dialog != null && dialog.isShowing()) {
      // 0 reports that the dialog was closed without confirming
      ((FollowSettingsListener) listener).onSettingsChanged(0, 0, false, false, 0);
      dialog.dismiss();
    }
  }
}
