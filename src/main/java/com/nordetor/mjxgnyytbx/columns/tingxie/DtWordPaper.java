/*
 * Plays the words of the current unit one after another for dictation, with a pause between words,
 * repeats per word, shuffling, looping and playback speed, all restored from and saved to shared
 * preferences. onViewCreated binds the controls and either shows the unit's cached word list or
 * shows a loading popup and asks the server for it. onResult turns the returned rows into
 * ResponseInfo items, queues audio downloads into audioDir and closes the popup once every queued
 * download has finished. Playback alternates between playItem, which prepares and starts the
 * MediaPlayer and starts a PlayTimer sized to the scaled clip length, and PlayTimer.onFinish,
 * which replays the item or posts the next playItem on a Handler after the interval. currentItem,
 * repeatIndex, playTimer and handler are the shared state that pausePlayback and onDestroyView
 * tear down.
 */
package com.nordetor.mjxgnyytbx.columns.tingxie;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;

import auth.model.ResponseInfo;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.DownloadTask;
import app.agreement.dialog.policy.ui.ServerRequest;
import util.ExerciseUtils;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class DtWordPaper extends BaseFragment {

    // ---------- 控件 ----------
    public TextView intervalText;
    public SeekBar intervalSeekBar;
    public TextView repeatText;
    public SeekBar repeatSeekBar;
    public Switch orderSwitch;
    public Switch loopSwitch;
    public ProgressBar loadingBar;
    public SeekBar speedSeekBar;
    public TextView speedText;
    public ListView wordList;
    public Button actionButton;

    // ---------- 数据 ----------
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    public WordAdapter wordAdapter;
    /**
     * Seconds between one word ending and the next starting; the slider limits it to 0..8.
     */
    public int interval;       // 间隔（秒）
    /**
     * Plays per word, 1..5, shown on a slider whose position is this value minus one.
     */
    public int repeatCount;    // 重复次数
    public boolean shuffle;    // 乱序
    public boolean loop;       // 循环
    /**
     * Speed in tenths, so 10 plays at 1.0x; the slider position is speed - 3.
     */
    public int speed;          // 播放速度（整数，实际倍速 = speed/10）
    public String audioDir;    // 音频文件夹路径
    /**
     * File names already in audioDir, extended in onResult as downloads are queued so the same
     * file is fetched at most once.
     */
    public List<String> downloadedKeys;
    /**
     * totalCount counts queued downloads and loadedCount counts finished ones; the loading popup
     * closes when loadedCount reaches totalCount.
     */
    public int totalCount;
    public int loadedCount;

    public ResponseInfo currentItem;   // 当前正在播放的项（含状态）
    /**
     * Counts plays of currentItem so far; even values play audioFile and odd values prefer
     * altAudioFile.
     */
    public int repeatIndex;    // 已重复次数（0-based）

    /**
     * Holds the delayed call to the next playItem; it is replaced for each step, so removing its
     * callbacks cancels a pending step.
     */
    public Handler handler;
    public MediaPlayer mediaPlayer;
    public PlayTimer playTimer;

    // ---------- 生命周期 ----------
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Teardown order: close the popup, cancel the timer so onFinish cannot fire, drop any
        // pending delayed playItem from the handler, then stop and release the player.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        if (playTimer != null) {
            playTimer.cancel();
            playTimer = null;
        }
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "DTWordPaper";
        return inflater.inflate(R.layout.fragment_dtwordpaper, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Without a current unit the method returns before super.onViewCreated and before any
        // control is bound or listener set.
        if (unitInfo == null) return;   // 安全保护
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles("", "");
        // Records the unit name under a key made from "ItemStudied" and activity.stateCounter.
        SharedPreferences.Editor studied = ExerciseUtils.preferencesEditor(activity, "", Context.MODE_PRIVATE);
        studied.putString(ExerciseUtils.newBuilder("ItemStudied").append(activity.stateCounter).toString(), ExerciseUtils.newBuilder("").append(unitInfo.unitname).append("").toString());
        studied.apply();

        // 获取已下载音频文件列表
        audioDir = ExerciseUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDirPath).append("/book"), MainApp.currentBook.curBook, "");
        downloadedKeys = AppUtils.listFileNames(audioDir);

        // ---------- 绑定控件 ----------
        TextView titleText = rootView.findViewById(R.id.tvTitle);
        intervalText =rootView. findViewById(R.id.tvInterval);
        intervalSeekBar = rootView.findViewById(R.id.sbInterval);
        repeatText = rootView.findViewById(R.id.tvRepeat);
        repeatSeekBar = rootView.findViewById(R.id.sbRepeat);
        orderSwitch = rootView.findViewById(R.id.swOrder);
        loopSwitch = rootView.findViewById(R.id.swLoop);
        speedSeekBar = rootView.findViewById(R.id.sbSpeed);
        speedText = rootView.findViewById(R.id.tvSpeed);
        wordList = rootView.findViewById(R.id.lvWordlist);
        actionButton = rootView.findViewById(R.id.btAction);

        // ---------- 恢复偏好 ----------
        SharedPreferences pref = activity.getApplicationContext().getSharedPreferences("", Context.MODE_PRIVATE);
        // Defaults when nothing is saved: no interval, 3 repeats, ordered, no loop and speed 10
        // (1.0x).
        interval = pref.getInt("DTWordInterval", 0);
        repeatCount = pref.getInt("DTWordRepeat", 3);
        shuffle = pref.getBoolean("DTWordDisturb", false);
        loop = pref.getBoolean("DTWordLoop", false);
        speed = pref.getInt("DTWordSpeed", 10);

        // ---------- 初始化UI状态 ----------
        intervalSeekBar.setMax(8);
        // The init listeners are attached only further down, so these setProgress and setChecked
        // calls neither save preferences nor play the click sound.
        intervalSeekBar.setProgress(interval);
        intervalText.setText(String.format(Locale.getDefault(), "", interval));
        repeatSeekBar.setMax(4);      // 0~4 → 1~5 次
        // Maps the count to a slider position, e.g. the default 3 repeats puts the thumb at
        // position 2 of 0..4.
        repeatSeekBar.setProgress(repeatCount - 1);
        repeatText.setText(String.format(Locale.getDefault(), "", repeatCount));
        orderSwitch.setChecked(shuffle);
        loopSwitch.setChecked(loop);

        // Speed 10 becomes slider position 7; the label below is the speed as a decimal plus a
        // suffix chosen by band: under 6, 6-7, 8-9, exactly 10, 11-12, 13-15, and 16 or more.
        speedSeekBar.setProgress(speed - 3);
        String tmpStr = String.format(Locale.CHINESE, "", (double) speed / 10);
        if(speed < 6)
            tmpStr = ExerciseUtils.newBuilder(tmpStr).append("").toString();
        else if(speed < 8)
            tmpStr = ExerciseUtils.newBuilder(tmpStr).append("").toString();
        else if(speed < 10)
            tmpStr = ExerciseUtils.newBuilder(tmpStr).append("").toString();
        else if(speed == 10)
            tmpStr = ExerciseUtils.newBuilder(tmpStr).append("").toString();
        else if(speed < 13)
            tmpStr = ExerciseUtils.newBuilder(tmpStr).append("").toString();
        else if(speed < 16)
            tmpStr = ExerciseUtils.newBuilder(tmpStr).append("").toString();
        else
            tmpStr = ExerciseUtils.newBuilder(tmpStr).append("").toString();
        speedText.setText(tmpStr);

        // ---------- 加载单词列表 ----------
        if(unitInfo.m_dtwordlist != null && unitInfo.m_dtwordlist.size() > 0){
            refreshWordList();
        }else {
            // ---------- 弹出加载窗口 ----------
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            View viewpop = View.inflate(getActivity(), R.layout.popwindow_loading, null);
            loadingBar = viewpop.findViewById(R.id.pbLoading);
            loadingBar.setProgress(0);
            popupWindow.setContentView(viewpop);
            popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            // 向服务器读当前单元的单词列表
            new ServerRequest(activity).requestDictationWord(String.valueOf(33), String.valueOf(MainApp.currentBook.currentUnit._id));
        }

        // ---------- 绑定事件 ----------
        repeatIndex = 0;
        titleText.setText(String.format(Locale.getDefault(), "", unitInfo.unitname));
        actionButton.setText("");
        speedSeekBar.setProgress(speed - 3);
        tmpStr = String.format(Locale.CHINESE, "", (double) speed / 10);
        if(speed < 6)
            tmpStr = ExerciseUtils.concatToBuilder(tmpStr, "").toString();
        else if(speed < 8)
            tmpStr = ExerciseUtils.concatToBuilder(tmpStr, "").toString();
        else if(speed < 10)
            tmpStr = ExerciseUtils.concatToBuilder(tmpStr, "").toString();
        else if(speed == 10)
            tmpStr = ExerciseUtils.concatToBuilder(tmpStr, "").toString();
        else if(speed < 13)
            tmpStr = ExerciseUtils.concatToBuilder(tmpStr, "").toString();
        else if(speed < 16)
            tmpStr = ExerciseUtils.concatToBuilder(tmpStr, "").toString();
        else
            tmpStr = ExerciseUtils.concatToBuilder(tmpStr, "").toString();
        speedText.setText(tmpStr);

        // MediaPlayer 监听
        mediaPlayer = new MediaPlayer();
        // On completion only the playing flag is cleared; currentItem stays set because
        // PlayTimer.onFinish, not this listener, moves on to the next word.
        mediaPlayer.setOnCompletionListener(mp -> {
            if (destroyed) return;
            // 播放完成后关闭动画
            if (currentItem != null) {
                currentItem.playing = false;
                wordAdapter.notifyDataSetChanged();
            }
        });
        // Returning false makes MediaPlayer also call the completion listener, which then finds
        // currentItem null; a later PlayTimer.onFinish likewise stops at the null currentItem,
        // ending the sequence.
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            if (currentItem != null) {
                currentItem.playing = false;
                currentItem = null;
                wordAdapter.notifyDataSetChanged();
            }
            return false;
        });

        // ---------- 控件监听 ----------
        actionButton.setOnClickListener(v -> {
            // The button label, set by playItem, pausePlayback and the end-of-list branch of
            // onFinish, doubles as the play/pause state: one label starts playback, any other
            // pauses.
            if(actionButton.getText().toString().equals("")){
                repeatIndex = 0;
                // Resuming restarts the paused word from its first play, because repeatIndex is
                // reset and playItem reloads the file; with no current word it starts at position
                // 0.
                playItem(this, currentItem != null ? currentItem.index : 0);
            }else
                pausePlayback(this);
        });
        intervalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The equality check skips work when the value has not changed, so the click sound
                // and preference write happen only on real changes.
                if (interval != progress) {
                    activity.playClickSound();
                    String tmpStr = String.format(Locale.CHINESE, "", progress);
                    intervalText.setText(tmpStr);
                    interval = progress;
                    SharedPreferences.Editor editor = ExerciseUtils.preferencesEditor(activity, "", Context.MODE_PRIVATE);
                    editor.putInt("DTWordInterval", interval);
                    editor.apply();
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar sb) { }
            @Override
            public void onStopTrackingTouch(SeekBar sb) { }
        });
        repeatSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Slider positions 0..4 become 1..5 repeats, e.g. position 2 means 3 plays per
                // word.
                int value = progress + 1;
                if (value != repeatCount) {
                    activity.playClickSound();
                    String tmpStr = String.format(Locale.CHINESE, "", value);
                    repeatText.setText(tmpStr);
                    repeatCount = value;
                    SharedPreferences.Editor editor = ExerciseUtils.preferencesEditor(activity, "", Context.MODE_PRIVATE);
                    editor.putInt("DTWordRepeat", repeatCount);
                    editor.apply();
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar sb) { }
            @Override
            public void onStopTrackingTouch(SeekBar sb) { }
        });
        loopSwitch.setOnCheckedChangeListener((CompoundButton v, boolean checked) -> {
            if (loop != checked){
                activity.playClickSound();
                loop = checked;
                SharedPreferences.Editor editor = ExerciseUtils.preferencesEditor(activity, "", Context.MODE_PRIVATE);
                editor.putBoolean("DTWordLoop", loop);
                editor.apply();
            }
        });
        // Playback is paused before the list is rebuilt, because refreshWordList clears
        // currentItem and renumbers every item, so an old index would point at a different word.
        orderSwitch.setOnCheckedChangeListener((CompoundButton v, boolean checked) -> {
            if (shuffle != checked){
                activity.playClickSound();
                pausePlayback(this);
                shuffle = checked;
                SharedPreferences.Editor editor = ExerciseUtils.preferencesEditor(activity, "", Context.MODE_PRIVATE);
                editor.putBoolean("DTWordDisturb", shuffle);
                editor.apply();
                refreshWordList();
            }
        });
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Unlike the other listeners this one has no change check and saves on every
                // progress event; e.g. position 12 gives speed 15, shown as 1.5.
                speed = progress + 3;
                String tmpStr = String.format(Locale.CHINESE, "", (double) speed / 10);
                if(speed < 6)
                    tmpStr = ExerciseUtils.newBuilder(tmpStr).append("").toString();
                else if(speed < 8)
                    tmpStr = ExerciseUtils.newBuilder(tmpStr).append("").toString();
                else if(speed < 10)
                    tmpStr = ExerciseUtils.newBuilder(tmpStr).append("").toString();
                else if(speed == 10)
                    tmpStr = ExerciseUtils.newBuilder(tmpStr).append("").toString();
                else if(speed < 13)
                    tmpStr = ExerciseUtils.newBuilder(tmpStr).append("").toString();
                else if(speed < 16)
                    tmpStr = ExerciseUtils.newBuilder(tmpStr).append("").toString();
                else
                    tmpStr = ExerciseUtils.newBuilder(tmpStr).append("").toString();
                speedText.setText(tmpStr);
                SharedPreferences.Editor editor = ExerciseUtils.preferencesEditor(activity, "", Context.MODE_PRIVATE);
                editor.putInt("DTWordSpeed", speed);
                editor.apply();
            }
            @Override
            public void onStartTrackingTouch(SeekBar sb) { }
            @Override
            public void onStopTrackingTouch(SeekBar sb) { }
        });
    }

    @Override
    public void onResult(int wstype, String result, JSONArray data, String value, byte[] audio)
    {
        // Each row is read by position: word, meaning, phonetic, main file, main URL, extra file,
        // extra URL and type; missing fields fall back to empty strings or type 0.
        if(wstype == 33){
            totalCount = 0;
            loadedCount = 0;
            loadingBar.setProgress(0);
            if(data != null){
                unitInfo.m_dtwordlist = new ArrayList<>();
                for(int i = 0; i < data.length(); i ++){
                    JSONArray row = data.optJSONArray(i);
                    String english = row.optString(0, "");
                    String meaning = row.optString(1, "");
                    String phonetic = row.optString(2, "");
                    String soundFile = row.optString(3, "");
                    String soundUrl = row.optString(4, "");
                    String additionalSoundFile = row.optString(5, "");
                    String additionalSoundUrl = row.optString(6, "");
                    int type = row.optInt(7, 0);
                    ResponseInfo info = new ResponseInfo();
                    info.word = english;
                    info.meaning = meaning;
                    info.phonetic = phonetic;
                    info.audioFile = soundFile;
                    info.altAudioFile = additionalSoundFile;
                    info.type = type;
                    unitInfo.m_dtwordlist.add(info);
                    // A file is queued only when its URL is longer than two characters, its name
                    // is not already in downloadedKeys and the joined path stays inside the audio
                    // folder.
                    if(soundUrl.length() > 2 && !downloadedKeys.contains(soundFile) && isInAudioDir(soundFile)){
                        downloadAudio(soundUrl, audioDir + soundFile);
                        downloadedKeys.add(soundFile);
                    }
                    if(additionalSoundUrl.length() > 2 && !downloadedKeys.contains(additionalSoundFile) && isInAudioDir(additionalSoundFile)){
                        downloadAudio(additionalSoundUrl, audioDir + additionalSoundFile);
                        downloadedKeys.add(additionalSoundFile);
                    }
                }

                refreshWordList();
            }
            // If no download was queued, totalCount is 0 and the popup closes here at once;
            // otherwise downloadAudio's callback closes it.
            loadingBar.setMax(totalCount);
            if(loadedCount >= totalCount && popupWindow != null){
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    // ---------- 内部工具 ----------
    /** 根据乱序开关刷新列表 */
    public final void refreshWordList() {
        String info = null;
        if (unitInfo.m_dtwordlist != null && unitInfo.m_dtwordlist.size() > 0){
            ArrayList<ResponseInfo> data = new ArrayList<>();
            // 按单词类型筛选
            for(ResponseInfo item : unitInfo.m_dtwordlist){
                // m_wordtype is a bit mask: 0x1 keeps type 0, 0x2 type 1, 0x4 type 3 and 0x8 type
                // 5, so a mask of 5 keeps types 0 and 3 and other types are never kept.
                if((item.type == 0 && (unitInfo.m_wordtype & 0x1) > 0)
                        || (item.type == 1 && (unitInfo.m_wordtype & 0x2) > 0)
                        || (item.type == 3 && (unitInfo.m_wordtype & 0x4) > 0)
                        || (item.type == 5 && (unitInfo.m_wordtype & 0x8) > 0)
                )
                    data.add(item);
            }
            if(data.size() > 0){
                if(currentItem != null){
                    currentItem.playing = false;
                    currentItem = null;
                }
                if(shuffle)
                    Collections.shuffle(data);  // 打乱列表
                // Indices are reassigned after filtering and shuffling so each item's index equals
                // its list position, which playItem, getItemView and PlayTimer rely on.
                for(int i = 0; i < data.size(); i ++){
                    data.get(i).index = i;
                    data.get(i).playing = false;
                }
                wordAdapter = new WordAdapter(getActivity(), data);
                wordList.setAdapter(wordAdapter);
                wordList.setOnItemClickListener(new ItemClickListener());
            }else{
                info = "\u6ca1\u6709\u7b26\u5408\u7684\u5355\u8bcd\u3002";
            }
        }else{
            info = "\u5355\u5143\u6ca1\u6709\u5355\u8bcd\u4fe1\u606f\u3002";
        }
        if(info != null)
            Toast.makeText(getActivity(), info, Toast.LENGTH_LONG).show();
    }

    /** 判断文件名拼接后是否仍位于音频文件夹内 */
    private boolean isInAudioDir(String fileName) {
        try {
            File base = new File(audioDir + "_").getCanonicalFile().getParentFile();
            File target = new File(audioDir + fileName).getCanonicalFile();
            return base != null && target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Counts the download before starting it so totalCount is complete when onResult compares it;
     * the completion callback bumps loadedCount whatever the task returned.
     */
    public final void downloadAudio(String url, String filePath){
        totalCount ++;
        // 创建下载任务时，传入监听器
        DownloadTask task = new DownloadTask(
                new DownloadTask.ProgressListener() {
                    @Override
                    public void onProgressUpdate(Integer... values) { }

                    @Override
                    public void onPostExecute(String path) {
                        loadingBar.setProgress(++loadedCount);
                        if(loadedCount >= totalCount && popupWindow != null){
                            popupWindow.dismiss();
                            popupWindow = null;
                        }
                    }
                }
        );
        // 执行异步任务
        task.executeOnExecutor(ServerRequest.cachedExecutor, url, filePath);
    }

    /** 根据下标播放声音 */
    public static void playItem(DtWordPaper paper, int newIndex) {
        if (newIndex < 0 || paper.wordAdapter == null || paper.wordAdapter.items == null || newIndex > paper.wordAdapter.items.size() - 1)
            return;
        ResponseInfo item = paper.wordAdapter.items.get(newIndex);
        if (item == null || paper.mediaPlayer == null) return;

        // 停止上一轮
        if (paper.playTimer != null) {
            paper.playTimer.cancel();
            paper.playTimer = null;
        }
        if (paper.handler != null)
            paper.handler.removeCallbacksAndMessages(null);

        // 上一个item取消高亮
        if (paper.currentItem != null) {
            // Only a visible row can be restyled here; an offscreen row gets the correct style
            // from getView when it scrolls back in, since playing and currentItem are updated as
            // well.
            View prevWrap = paper.getItemView(paper.wordList, paper.currentItem.index);
            if (prevWrap != null) {
                ExerciseUtils.setBackgroundAndVisibility(prevWrap, R.drawable.shape_textview, R.id.ivclickplay, View.GONE);
            }
            paper.currentItem.playing = false;
        }
        paper.currentItem = item;

        // 高亮当前
        View wrap = paper.getItemView(paper.wordList, paper.currentItem.index);
        if (wrap != null) {
            ExerciseUtils.setBackgroundAndVisibility(wrap, R.drawable.shape_textview_p, R.id.ivclickplay, View.VISIBLE);
        }
        paper.currentItem.playing = true;

        // 按奇偶次播放不同音频
        String audioFile;
        boolean ok = false;
        // With 3 repeats the plays are audioFile, altAudioFile, audioFile; an empty altAudioFile
        // falls back to audioFile.
        if (paper.repeatIndex % 2 == 0) {
            audioFile = item.audioFile;
        } else {
            audioFile = !TextUtils.isEmpty(item.altAudioFile) ? item.altAudioFile : item.audioFile;
        }
        String filePath = paper.audioDir + audioFile;
        // The player is reset and prepared only for an existing file inside the audio folder;
        // otherwise nothing is started, but the timer below still runs so the sequence moves on.
        if(paper.isInAudioDir(audioFile) && ExerciseUtils.fileExists(filePath)){
            paper.mediaPlayer.reset();
            try{
                paper.mediaPlayer.setDataSource(filePath);
                paper.mediaPlayer.prepare();
                ok = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if(ok){
            // SDK>=23的倍速播放
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The playback speed is applied only on API 23 and later and only when it differs
                // from the current one by more than 0.01.
                if (Math.abs(paper.mediaPlayer.getPlaybackParams().getSpeed() - (float) paper.speed / 10) > 0.01) {
                    paper.mediaPlayer.setPlaybackParams(paper.mediaPlayer.getPlaybackParams().setSpeed((float) paper.speed / 10));
                }
            }
            paper.mediaPlayer.start();
        }

        // 启动倒计时 = 时长*10/速度
        paper.playTimer = paper.new PlayTimer(10 * paper.mediaPlayer.getDuration() / paper.speed, 17);
        paper.playTimer.start();

        // 保证列表能看到高亮
        if (paper.currentItem.index < paper.wordList.getFirstVisiblePosition() || paper.currentItem.index > paper.wordList.getLastVisiblePosition()) {
            paper.wordList.requestFocusFromTouch();
            paper.wordList.setSelection(paper.currentItem.index);
        }

        paper.actionButton.setText("");
    }

    /**
     * Stops the timer and any pending next step and pauses the player, but keeps currentItem so
     * the action button can restart that word; the row background stays highlighted and only the
     * play icon is hidden.
     */
    public static void pausePlayback(DtWordPaper paper){
        // 关闭动画
        // 取消定时器、暂停播放器、隐藏动画
        if(!paper.activity.isFinishing() && !paper.destroyed && paper.mediaPlayer != null) {
            if (paper.playTimer != null) {
                paper.playTimer.cancel();
                paper.playTimer = null;
            }
            if (paper.handler != null)
                paper.handler.removeCallbacksAndMessages(null);
            // 动画与当前 item
            if (paper.currentItem != null) {
                paper.currentItem.playing = false;
                View wrap = paper.getItemView(paper.wordList, paper.currentItem.index);
                if (wrap != null)
                    wrap.findViewById(R.id.ivclickplay).setVisibility(View.GONE);
            }
            if (paper.mediaPlayer.isPlaying())
                paper.mediaPlayer.pause();
            paper.actionButton.setText("");
        }
    }

    /** 播放计时结束后：未达重复次数则重播当前项；
     * 达到重复次数则将当前项目状态设为未播放，试图指向下一项目；
     * 下一次播放在间隔后开始，无播放时repeatIndex为0
     */
    public class PlayTimer extends CountDownTimer {

        // 构造：播放时长
        public PlayTimer(long millisInFuture, long interval) {
            super(millisInFuture, interval);
        }

        @Override
        public void onFinish() {
            if (destroyed) return;
            // Returns when no timer is current, since playItem and pausePlayback null playTimer
            // when they cancel it.
            if(playTimer == null) return;
            playTimer = null;
            if (handler != null)
                handler.removeCallbacksAndMessages(null);
            if(activity.isFinishing() || destroyed || mediaPlayer == null) return;
            if (mediaPlayer.isPlaying())
                mediaPlayer.pause();
            if (currentItem == null) return;
            int newIndex = -1;
            // 未达重复次数：重播当前项
            ++repeatIndex;
            if(repeatIndex < repeatCount)
                newIndex = currentItem.index;
            else{
                // 达到重复次数：将当前项目状态设为未播放，试图指向下一项目
                repeatIndex = 0;
                currentItem.playing = false;
                View wrap = getItemView(wordList, currentItem.index);
                if (wrap != null)
                    wrap.findViewById(R.id.ivclickplay).setVisibility(View.GONE);
                // At the last item the sequence wraps to 0 only when loop is on; otherwise
                // newIndex stays -1 and playback ends.
                if(currentItem.index >= wordAdapter.items.size() - 1){
                    if(loop) newIndex = 0;
                }else
                    newIndex = currentItem.index + 1;
            }
            if(newIndex >= 0){
                handler = new Handler();
                final int finalNewIndex = newIndex;
                // The interval is in seconds, so 2 delays the next play by 2000 ms and 0 posts it
                // straight away.
                handler.postDelayed(() -> playItem(DtWordPaper.this, finalNewIndex), interval * 1000L);
            }else{  // 无后续项目：取消当前项高亮并停止
                View prevWrap = getItemView(wordList, currentItem.index);
                if(prevWrap != null)
                    ExerciseUtils.setBackgroundAndVisibility(prevWrap, R.drawable.shape_textview, R.id.ivclickplay, View.GONE);
                currentItem.playing = false;
                currentItem = null;
                actionButton.setText("");
            }
        }

        @Override
        public void onTick(long millisUntilFinished) { }
    }

    // 每个单词的点击监听
    public class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            repeatIndex = 0;
            playItem(DtWordPaper.this, position);
        }
    }

    // 列表适配器
    public class WordAdapter extends BaseAdapter {
        public LayoutInflater inflater;
        public ArrayList<ResponseInfo> items;

        public WordAdapter(Context context, ArrayList<ResponseInfo> data) {
            this.items = data;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled through the ViewHolder tag, so every call resets background, texts and
         * icon from the item; the highlight comes from comparing the item's index with
         * currentItem.index.
         */
        @Override
        public View getView(int pos, View view, ViewGroup group) {
            ViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.item_dttext, group, false);
                holder = new ViewHolder();
                holder.playIcon = view.findViewById(R.id.ivclickplay);
                holder.englishText = view.findViewById(R.id.tvShowen);
                holder.phoneticText = view.findViewById(R.id.tvPhonetic);
                holder.chineseText = view.findViewById(R.id.tvTxtcn);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            ResponseInfo item = items.get(pos);
            // 高亮
            view.setBackgroundResource(
                    (currentItem != null && item.index == currentItem.index)
                            ? R.drawable.shape_textview_p
                            : R.drawable.shape_textview);

            holder.englishText.setText(item.word);
            holder.phoneticText.setText(item.phonetic);
            holder.chineseText.setText(item.meaning);

            if (item.playing) {
                holder.playIcon.setVisibility(View.VISIBLE);
            } else {
                holder.playIcon.setVisibility(View.GONE);
            }
            return view;
        }

        public class ViewHolder {
            public ImageView playIcon;
            public TextView englishText;
            public TextView phoneticText;
            public TextView chineseText;
        }
    }

    // 公共：根据下标取item
    public View getItemView(ListView list, int position) {
        if (list == null)
            return null;
        int firstVisible = list.getFirstVisiblePosition();
        int lastVisible = list.getLastVisiblePosition();

        // 若目标在可视范围内，从getChildAt获取
        if (position >= firstVisible && position <= lastVisible) {
            return list.getChildAt(position - firstVisible);
        }
        return null;
    }

}
