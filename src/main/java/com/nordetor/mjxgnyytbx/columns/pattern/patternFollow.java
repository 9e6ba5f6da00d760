package com.nordetor.mjxgnyytbx.columns.pattern;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;
import com.nordetor.mjxgnyytbx.utilitis.CustomVideoView;

import java.io.File;

import app.agreement.dialog.policy.ui.AudioScoreRequest;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.speech.practice.follow.settings.VideoSettingsDialog;
import auth.model.UserProfile;
import util.ExerciseUtils;

/**
 * Following a key sentence: its video plays (the copy patternMain fetched, else through the
 * cache proxy), the learner records the sentence after it and is scored, and the recording plays
 * back. Next goes on to the unit's next sentence.
 */
public class patternFollow extends BaseFragment {
    /** The sentence to follow: its reference text and how long it may be recorded. */
    public static class RecordInfo {
        public String pcmPath;
        public int durationMs;
    }

    /** The follow settings, kept by the settings dialog and applied here. */
    public class SettingsHandler implements VideoSettingsDialog.SettingsListener, FollowSettingsListener {
        @Override
        public void onSettingsChanged(int result, int textMode, boolean original, boolean continueReading, int completeMode) {
            if (result == 0) return;
            showTextMode = textMode;
            originalSound = original;
            readTextContinue = continueReading;
            patternFollow.this.completeMode = completeMode;
            showText();
        }
    }

    public interface FollowSettingsListener {
        void onSettingsChanged(int result, int textMode, boolean originalSound, boolean continueReading, int completeMode);
    }

    /** The score of the recording: shown with its comment. */
    public class ProgressListener implements AudioScoreRequest.ScoreListener {
        public final Handler handler;

        public ProgressListener(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void onScore(int code, String score, int stars, String comment) {
            if (destroyed) return;
            playbackView.setVisibility(View.INVISIBLE);
            hintText.setText(code == 0 ? "得分：" + score + "  " + comment : comment);
        }
    }

    public final BookInfo.UnitInfo recordEntity = MainApp.currentBook.currentUnit;
    public UserProfile pattern;
    public RecordInfo recordInfo;
    public CustomVideoView videoView;
    public TextView wordText, meaningText, recordButton, recordText, hintText;
    public ImageView recordIcon, playIcon;
    public ProgressBar playbackView;
    public MediaPlayer mediaPlayer;
    public Handler progressHandler;
    public int recordState, lastPosition, showTextMode, completeMode;
    public boolean originalSound, readTextContinue;
    public String recordDir;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "PatternFollow";
        return inflater.inflate(R.layout.fragment_patternfollow, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pattern = recordEntity.m_patternlist.get(recordEntity.StudyingIndex);
        activity.setTitles(recordEntity.unitname, pattern.word);
        recordInfo = new RecordInfo();
        recordInfo.pcmPath = pattern.word;
        recordInfo.durationMs = (2 + pattern.word.length() / 12) * 1000;
        recordDir = ExerciseUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDirPath).append("/book"), MainApp.currentBook.curBook, "/pattern/");
        new File(recordDir).mkdirs();
        progressHandler = new Handler(Looper.getMainLooper());
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(mp -> {
            recordState = 0;
            recordText.setText("播放我的录音");
            playIcon.setImageLevel(1);
        });
        SharedPreferences prefs = activity.getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        showTextMode = prefs.getInt("PatternShowTextMode", 0);
        completeMode = prefs.getInt("PatternCompleteMode", 0);
        originalSound = prefs.getBoolean("PatternOriginalSound", true);
        readTextContinue = prefs.getBoolean("PatternReadTextContinue", false);

        wordText = rootView.findViewById(R.id.tvWorden);
        meaningText = rootView.findViewById(R.id.tvWordcn);
        recordButton = rootView.findViewById(R.id.tvRecordText);
        recordIcon = rootView.findViewById(R.id.ivRecord);
        recordText = rootView.findViewById(R.id.tvPlayrecordText);
        playIcon = rootView.findViewById(R.id.ivPlayrecord);
        hintText = rootView.findViewById(R.id.tvScore);
        playbackView = rootView.findViewById(R.id.pbGetscore);
        videoView = rootView.findViewById(R.id.vvVideo);
        wordText.setText(pattern.word);
        meaningText.setText(pattern.meaning);
        showText();

        String cached = MainApp.videoCacheDir + MainApp.currentBook.curBook + "_" + pattern.videoName;
        videoView.setOnCompletionListener(mp -> {
            if (completeMode == 1) videoView.start();
        });
        videoView.setVideoPath(new File(cached).length() > 0 ? cached : MainApp.getProxyServer().getProxyUrl(pattern.videoUrl + "&filename=" + pattern.videoName));
        videoView.start();

        RecordTask recordTask = new RecordTask(this);
        rootView.findViewById(R.id.rlRecord).setOnClickListener(recordTask);
        rootView.findViewById(R.id.rlPlayRecord).setOnClickListener(v -> {
            File wav = new File(recordDir + MainApp.settings.userId + "_" + pattern.name + ".wav");
            if (recordState != 0 || !wav.isFile()) return;
            try {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(wav.getPath());
                mediaPlayer.prepare();
            } catch (java.io.IOException e) {
                return;
            }
            recordState = 3;
            mediaPlayer.start();
            recordText.setText("点击停止");
            playIcon.setImageLevel(0);
        });
        Button settings = rootView.findViewById(R.id.btSettings);
        settings.setOnClickListener(v -> {
            VideoSettingsDialog dialog = new VideoSettingsDialog(activity, new SettingsHandler(), showTextMode, originalSound, readTextContinue, completeMode);
            dialog.dialog.setContentView(dialog.contentView);
            dialog.dialog.show();
        });
        rootView.findViewById(R.id.btNxt).setOnClickListener(v -> {
            activity.playClickSound();
            if (recordEntity.StudyingIndex >= recordEntity.m_patternlist.size() - 1) {
                activity.navController.navigate(R.id.id_patternlist, null, null);
            } else {
                ++recordEntity.StudyingIndex;
                activity.navController.navigate(R.id.id_patternmain, null, null);
            }
        });
    }

    /** The sentence's texts as the settings show them: 1 English, 2 Chinese, else both. */
    public final void showText() {
        wordText.setVisibility(showTextMode == 2 ? View.GONE : View.VISIBLE);
        meaningText.setVisibility(showTextMode == 1 ? View.GONE : View.VISIBLE);
    }

    /** The sentences from..to are the ones followed now. */
    public final void setRange(int from, int to) {
        lastPosition = from;
        wordText.setSelected(from <= 0 && to >= 0);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (recordState == 1) app.agreement.dialog.policy.ui.AudioFileHelper.Holder.INSTANCE.stopRecording();
        mediaPlayer.release();
    }
}
