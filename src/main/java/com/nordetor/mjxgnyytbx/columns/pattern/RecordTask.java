package com.nordetor.mjxgnyytbx.columns.pattern;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.Toast;

import com.nordetor.mjxgnyytbx.application.MainApp;

import app.agreement.dialog.policy.ui.AudioFileHelper;
import app.speech.practice.follow.settings.FollowRecordCallback;

/**
 * The follow page's record button: with the microphone allowed, the sentence is recorded for its
 * time (a second tap stops it sooner), then FollowRecordCallback scores and plays it.
 */
public class RecordTask implements View.OnClickListener {
    public final patternFollow owner;
    public CountDownTimer timer;

    public RecordTask(patternFollow owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        if (owner.recordState == 1) {
            timer.cancel();
            AudioFileHelper.Holder.INSTANCE.stopRecording();
            return;
        }
        if (owner.recordState != 0) return;
        owner.activity.requestPermissions(9, (requestCode, grantResults) -> {
            if (grantResults.length == 0 || grantResults[0] != 0) {
                Toast.makeText(owner.activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                return;
            }
            owner.recordState = 1;
            owner.setRange(0, 0);
            owner.videoView.pause();
            owner.recordButton.setText("点击停止");
            owner.recordIcon.setImageLevel(0);
            String name = MainApp.settings.userId + "_" + owner.pattern.name;
            AudioFileHelper.Holder.INSTANCE.startRecording(owner.recordDir + name, new FollowRecordCallback(this, owner.recordDir + name, owner.recordInfo, name));
            timer = new CountDownTimer(owner.recordInfo.durationMs, owner.recordInfo.durationMs) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    AudioFileHelper.Holder.INSTANCE.stopRecording();
                }
            }.start();
        }, "android.permission.RECORD_AUDIO");
    }
}
