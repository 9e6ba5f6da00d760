package com.nordetor.mjxgnyytbx.columns.textbook;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Toast;

import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.utilitis.BaseActivity;

import app.agreement.dialog.policy.ui.AudioFileHelper;

/**
 * The record button: with the microphone allowed (request 9), the chosen sentence is recorded
 * for its length and the reading time (durationSec), or until tapped again.
 */
public class RecordClickListener implements View.OnClickListener, BaseActivity.PermissionCallback {
    public final TextbookMain main;
    public final Runnable stop = this::stop;

    public RecordClickListener(TextbookMain main) {
        this.main = main;
    }

    @Override
    public void onClick(View v) {
        if (main.currentIndex < 0) return;
        if (main.backgroundTask != null) {
            stop();
            return;
        }
        main.activity.requestPermissions(9, this, Manifest.permission.RECORD_AUDIO);
    }

    @Override
    public void onResult(int requestCode, int[] grantResults) {
        if (requestCode != 9 || main.destroyed) return;
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(main.activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
            return;
        }
        main.stopPlayback();
        main.recordIcon.setImageLevel(0);
        main.backgroundTask = AudioFileHelper.Holder.INSTANCE;
        main.backgroundTask.startRecording(recordBase(main), main.audioCallback);
        main.sentenceList.postDelayed(stop, main.durationSec * 1000L);
    }

    /** The chosen sentence's own recording, without its ".wav": "<userId>_<sentence id>" in the book's audio folder. */
    public static String recordBase(TextbookMain main) {
        return main.audioBaseDir + MainApp.settings.userId + "_" + main.audioId;
    }

    public void stop() {
        main.sentenceList.removeCallbacks(stop);
        if (main.backgroundTask == null) return;
        main.backgroundTask.stopRecording();
        main.backgroundTask = null;
    }
}
