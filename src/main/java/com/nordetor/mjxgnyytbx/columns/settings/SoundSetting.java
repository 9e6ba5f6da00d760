/*
 * Shows the sound settings screen: three switches and two seek bars are filled from the shared
 * MainApp.settings object, and each change the user makes is written both to that object and to
 * the private YSMJFiles preferences, so the values survive a restart. onCreateView only inflates
 * the layout and sets the fragment's text tag. The widgets are looked up through rootView in
 * onViewCreated, after the base class's onViewCreated has run.
 */
package com.nordetor.mjxgnyytbx.columns.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;

import java.util.Locale;

import app.agreement.dialog.policy.ui.BaseFragment;

public class SoundSetting extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        text = "SoundSetting";
        return inflater.inflate(R.layout.fragment_soundsetting, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles("系统设置", "使用设置");

        final Switch swc1 = rootView.findViewById(R.id.swSound);
        final Switch swc2 = rootView.findViewById(R.id.swLetterSound);
        final Switch swc3 = rootView.findViewById(R.id.swAutonext);
        final SeekBar sbc1 = rootView.findViewById(R.id.sbInterval);
        final SeekBar sbc2 = rootView.findViewById(R.id.sbRepeat);
        final TextView tvc1 = rootView.findViewById(R.id.tvInterval);
        final TextView tvc2 = rootView.findViewById(R.id.tvRepeat);

        swc1.setChecked(MainApp.settings.soundEnabled);
        swc2.setChecked(MainApp.settings.letterSound);
        swc3.setChecked(MainApp.settings.autoNextEnabled);
        // sbc1 间隔最小值0，最大值8
        sbc1.setMax(8);
        // sbc2 重复次数最小值1，最大值5
        sbc2.setMax(4);
        // The interval maps straight to seconds, so progress 0 to 8 is stored and shown as is.
        sbc1.setProgress(MainApp.settings.autoNextInterval);
        tvc1.setText(String.format(Locale.CHINESE, "读音间隔：%d秒", MainApp.settings.autoNextInterval));
        // Repeat count starts at 1 but SeekBar progress starts at 0, so the bar holds count minus
        // one: a stored count of 3 sits at progress 2, and the max of 4 covers counts 1 to 5.
        sbc2.setProgress(MainApp.settings.repeatCount - 1);
        tvc2.setText(String.format(Locale.CHINESE, "重复次数：%d次", MainApp.settings.repeatCount));

        // Listeners are attached only after the initial state is set, so the setChecked and
        // setProgress calls above do not write back to the preferences.
        swc1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MainApp.settings.soundEnabled = isChecked;
                // The in-memory setting is updated before the write, and apply() saves in the
                // background, so other code reading MainApp.settings sees the new value at once.
                SharedPreferences pref = activity.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
                SharedPreferences.Editor e = pref.edit();
                e.putBoolean("OpenAudio", isChecked);
                e.apply();
                // Audio is refreshed only when sound is switched on; switching it off just stores
                // the flag.
                if (isChecked) {
                    activity.refreshAudio();
                }
            }
        });
        swc2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This switch calls refreshAudio on every toggle, before the new flag is stored.
                activity.refreshAudio();
                MainApp.settings.letterSound = isChecked;
                SharedPreferences pref = activity.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
                SharedPreferences.Editor e = pref.edit();
                e.putBoolean("LetterSound", isChecked);
                e.apply();
            }
        });
        swc3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same order as the letter-sound switch: refresh first, then store under AutoNext.
                activity.refreshAudio();
                MainApp.settings.autoNextEnabled = isChecked;
                SharedPreferences pref = activity.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
                SharedPreferences.Editor e = pref.edit();
                e.putBoolean("AutoNext", isChecked);
                e.apply();
            }
        });
        sbc1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 滚动时改变
                String str = String.format(Locale.CHINESE, "读音间隔：%d秒", progress);
                tvc1.setText(str);
                // fromUser is not checked, so each progress step while dragging updates the label,
                // the setting and the preferences, not only the final position on release.
                MainApp.settings.autoNextInterval = progress;
                SharedPreferences pref = activity.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
                SharedPreferences.Editor e = pref.edit();
                e.putInt("AutoNextInterval", progress);
                e.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // 滚动开始前触发
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // 滚动结束后触发
            }
        });
        sbc2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 滚动时改变
                int newProgress = progress + 1;
                String str = String.format(Locale.CHINESE, "重复次数：%d次", newProgress);
                tvc2.setText(str);
                // 保存值
                MainApp.settings.repeatCount = newProgress;
                SharedPreferences pref = activity.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
                SharedPreferences.Editor e = pref.edit();
                e.putInt("AutoNextRepeat", newProgress);
                e.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // 滚动开始前触发
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // 滚动结束后触发
            }
        });
    }
}
