/*
 * A pronunciation-practice screen for one word of the current unit. It shows the word, its meaning
 * and phonetic, plays up to two stored audio files and the learner's own recording, records the
 * learner's voice under a countdown, and shows the score that arrives through ScoreCallback. The
 * shared field recordState (0 idle, 1 recording, 3 playing) gates the play and record listeners,
 * and the MediaPlayer completion listener sets it back to 0. Scores are written into currentWord
 * and summed into unitInfo by refreshScores. NavClickListener moves unitInfo.StudyingIndex and
 * navigates, so each word is shown by a new view pass. onDestroyView releases the player, the
 * recorder and the timer.
 */
package com.nordetor.mjxgnyytbx.columns.word;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.navigation.NavController;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;
import com.nordetor.mjxgnyytbx.utilitis.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

import auth.model.WordItem2;
import app.agreement.dialog.policy.ui.AudioFileHelper;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.AudioScoreRequest;
import app.agreement.dialog.policy.ui.ServerRequest;
import app.agreement.dialog.dictation.playback.DisableModeClickListener;
import app.dictation.playback.EnableModeClickListener;
import util.ExerciseUtils;

public class WordRead extends BaseFragment {

    public TextView wordEnText;

    public ImageView audio0Image;
    public ImageView audio1Image;
    public ImageView playRecordImage;
    public ImageView recordImage;
    public ImageView shield1Image;
    public ImageView shield2Image;
    public ImageView shield3Image;
    public ImageView shield4Image;
    public ImageView shield5Image;
    public ImageView star1Image;
    public ImageView star2Image;
    public ImageView star3Image;

    public LinearLayout shieldLayout;
    public LinearLayout scoreLayout;
    public LinearLayout historyScoreLayout;
    public TextView scoreText;
    public TextView commentText;
    public TextView historyScoreText;
    public TextView recordText;

    public Button prevButton;
    public Button nextButton;

    /**
     * Read once when the fragment instance is built, so this instance keeps the unit that was
     * current at that moment even if MainApp.currentBook.currentUnit changes later; wordList is
     * the same list object as unitInfo.m_wordlist.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;  //此单元
    public final ArrayList<WordItem2> wordList = unitInfo.m_wordlist;
    /**
     * Set in onViewCreated from unitInfo.StudyingIndex; the score, record and add-word callbacks
     * all read and update this object.
     */
    public WordItem2 currentWord;  //当前正在学习的单词
    /**
     * Holds the tag returned by the latest addWord request; onResult drops any command-72 result
     * whose tag differs, so only the newest request produces a toast.
     */
    public String mLastPendingTag;
    // 0-未录音 1-录音中 3-播放中  (不放音时设为0)
    public int recordState;
    public MediaPlayer mediaPlayer;
    public AudioFileHelper recordPlayer;

    public RecordCountdownTimer countdownTimer;
    /**
     * View id of the source whose playback was last started; the completion listener and the
     * prepare-failure path use it to pick which icon to restore.
     */
    public int lastClickedId;
    /**
     * Becomes true once a score has been shown; the completion listener restores the record hint
     * only after that.
     */
    public boolean hasAnswered;
    /**
     * Set when playback ends or fails to prepare; ScoreCallback then restores the record button
     * text, icon and play-record icon.
     */
    public boolean recordPending;
    /**
     * Computed in onViewCreated as 2 + word length / 12 with integer division, e.g. "apple" (5
     * chars) gives 2 and a 24-char phrase gives 4; used for both the hint text and the countdown
     * length.
     */
    public int recordSeconds;
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(mediaPlayer != null){
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        //停止录音
        if (recordPlayer != null) {
            recordPlayer.release();
            recordPlayer = null;
        }
        if(countdownTimer != null){
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        text = "WordRead";
        return inflater.inflate(R.layout.fragment_wordread, container, false);
    }
    @Override
    public void onResult(int cmd,String tag, JSONArray jAryData,String result,byte[] buffer) {
        if (cmd == 72) {
            if(!tag.equals(mLastPendingTag))return;
            String name;
            if (unitInfo._id == -100) {//点击“移出单词本”
                name = "移出";
            } else {
                name = "添加";
            }
            String tmpWord = currentWord.word;
            String tmpHint;
            if (result.equals("OK")) {
                MainApp.currentBook.canStudy = true;
                tmpHint = name + "单词“" + tmpWord + "”成功。";
            }else {
                tmpHint = "未能" + "正确" + name + "单词“" + tmpWord + "，请稍后再试。";
            }
            Toast.makeText(activity, tmpHint, Toast.LENGTH_SHORT).show();
        }
    }
    /*刷新分数*/
    public void refreshScores(){
        // The early return also skips the star update below; the star row is hidden for the -100
        // word-book unit anyway.
        if(unitInfo._id < 0){//单词练习仅在正式单元里记录分数
            return ;
        }
        // 初始化变量
        double readTotal = 0;
        double writeTotal = 0;
        double useTotal = 0;
        int correctCount = 0;
        int questionCount = 0;
        int donecount = 0;
        // 遍历单词列表计算分数
        for (int i = 0; i < unitInfo.m_wordlist.size(); i++) {
            WordItem2 tmpItem = unitInfo.m_wordlist.get(i);
            // 检查单词是否完成学习
            if (tmpItem.readScore > 2 && tmpItem.writeScore > 2 &&
                    (tmpItem.useScore1 == -1 || tmpItem.useScore1 > 2) &&
                    (tmpItem.useScore2 == -1 || tmpItem.useScore2 > 2)) {
                donecount++;
            }
            // 累计各类分数
            if (tmpItem.readScore > 0) {
                readTotal += tmpItem.readScore;
            }
            if (tmpItem.writeScore > 0) {
                writeTotal += tmpItem.writeScore;
            }
            if (tmpItem.useScore1 > 0) {
                useTotal += tmpItem.useScore1;
            }
            if (tmpItem.useScore2 > 0) {
                useTotal += tmpItem.useScore2;
            }
            // 统计正确率
            if (tmpItem.readLevel > 2) {
                questionCount++;
            }
            if (tmpItem.writeLevel > 2) {
                questionCount++;
            }
            if (tmpItem.useLevel1 > 2) {
                questionCount++;
            }
            if (tmpItem.useLevel2 > 2) {
                questionCount++;
            }
            // 统计需要重新练习的错误单词
            if (tmpItem.readScore >= 0 && tmpItem.readLevel < 3) {
                correctCount++;
            }
            if (tmpItem.writeScore >= 0 && tmpItem.writeLevel < 3) {
                correctCount++;
            }
            if (tmpItem.useScore1 >= 0 && tmpItem.useLevel1 < 3) {
                correctCount++;
            }
            if (tmpItem.useScore2 >= 0 && tmpItem.useLevel2 < 3) {
                correctCount++;
            }
        }
        unitInfo.donecount = donecount;
        // 计算平均分并设置更新 UnitInfo 对象的各项属性
        int itemCount = unitInfo.wordcount;
        // Averages are taken over unitInfo.wordcount, not the list size, and each per-word score
        // (0–100) is divided by 10. Example: read scores 80, 90 and 70 with wordcount 3 give 240 /
        // 3 / 10 = 8.
        unitInfo.readscore = (itemCount > 0) ? (int)(readTotal / itemCount / 10) : 0;
        unitInfo.writescore = (itemCount > 0) ? (int)(writeTotal / itemCount / 10) : 0;
        // The use denominator is the unit's question count minus one read and one write question
        // per word. Example: m_questionCount 10 and wordcount 3 leave 4 use questions, and
        // useTotal 320 gives 320 / 4 / 10 = 8. A result of zero or less gives a score of 0.
        unitInfo.usescore = (unitInfo.m_questionCount - itemCount * 2) > 0 ?
                (int)(useTotal / (unitInfo.m_questionCount - itemCount * 2) / 10) : 0;
        // 设置单词错误数量
        unitInfo.wordwrongcount = correctCount;
        // 设置单词正确率并更新UI
        DecimalFormat decimalFormat=new DecimalFormat("0.0");
        // Example: 7 parts at level 3 or above out of m_questionCount 10 gives "70.0%".
        unitInfo.wordrightrate = decimalFormat.format(questionCount * 100.0 / unitInfo.m_questionCount) + "%";        //更新UI
        /*更新3个星星颜色*/
        //第1个星星亮灭 1、已读答对
        if(currentWord.readLevel >= 3){
            star1Image.setImageResource(R.drawable.ic_star_on);//点亮
        }else{
            star1Image.setImageResource(R.drawable.ic_star_off);//变灭
        }
        //第2个星星亮灭 2、已写答对
        if(currentWord.writeLevel >= 3){
            star2Image.setImageResource(R.drawable.ic_star_on);//点亮
        }else{
            star2Image.setImageResource(R.drawable.ic_star_off);//变灭
        }
        //第3个星星亮灭 3、已用答对
        //有正确等级大于等于3记读(level>=3)、写(level>=3)、用2题(level>=3)
        if(currentWord.useLevel1 == -1&&currentWord.useLevel2 == -1){//没有用题
            if(currentWord.readLevel >= 3&&currentWord.writeLevel >= 3){
                star3Image.setImageResource(R.drawable.ic_star_on);//点亮
            }else{
                star3Image.setImageResource(R.drawable.ic_star_off);//变灭
            }
        }else{
            if(currentWord.useLevel1 >= 0&&currentWord.useLevel1 < 3){//第1个用题
                star3Image.setImageResource(R.drawable.ic_star_off);//变灭
                return;
            }
            if(currentWord.useLevel2 >= 0&&currentWord.useLevel2 < 3){//第2个用题
                star3Image.setImageResource(R.drawable.ic_star_off);//变灭
                return;
            }
            star3Image.setImageResource(R.drawable.ic_star_on);//点亮
        }
    }
    @Override
    @SuppressLint("SetTextI18n")
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // These titles are replaced at the later setTitles call, once the current word is known.
        activity.setTitles(MainApp.currentBook.hintSelectBook, MainApp.currentBook.noBookHint);
        // Resets a stale index so the get below stays in range, e.g. a list of 5 words with index
        // 5 restarts at 0.
        if(unitInfo.StudyingIndex >= wordList.size()) {
            unitInfo.StudyingIndex = 0;
        }
        // A fresh player is created for each view; onDestroyView releases it.
        mediaPlayer = new MediaPlayer();
        //查找所有工具按钮
        TextView titleText = rootView.findViewById(R.id.tvTitle);
        wordEnText = rootView.findViewById(R.id.tvWorden);
        TextView wordCnText = rootView.findViewById(R.id.tvWordcn);
        TextView wordPhText = rootView.findViewById(R.id.tvPhonetic);
        audio0Image = rootView.findViewById(R.id.ivAudio0);
        audio1Image = rootView.findViewById(R.id.ivAudio1);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        shieldLayout = rootView.findViewById(R.id.llShield);
        scoreLayout = rootView.findViewById(R.id.llScore);
        //播放录音用空标签
        RelativeLayout relativeLayoutPlayRecord = rootView.findViewById(R.id.rlPlayRecord);
        //点击录音用空标签
        RelativeLayout relativeLayoutRecord = rootView.findViewById(R.id.rlRecord);
        TextView playRecordText = rootView.findViewById(R.id.tvPlayrecordText);
        recordText = rootView.findViewById(R.id.tvRecordText);
        playRecordImage = rootView.findViewById(R.id.ivPlayrecord);
        recordImage = rootView.findViewById(R.id.ivRecord);
        scoreText = rootView.findViewById(R.id.tvScore);
        commentText = rootView.findViewById(R.id.tvComment);
        shield1Image = rootView.findViewById(R.id.ivShield1);
        shield2Image = rootView.findViewById(R.id.ivShield2);
        shield3Image = rootView.findViewById(R.id.ivShield3);
        shield4Image = rootView.findViewById(R.id.ivShield4);
        shield5Image = rootView.findViewById(R.id.ivShield5);
        historyScoreLayout = rootView.findViewById(R.id.llHisScore);
        historyScoreText = rootView.findViewById(R.id.tvHisScore);
        TextView wordFromText = rootView.findViewById(R.id.tvWordfrom);
        LinearLayout starLayout = rootView.findViewById(R.id.llStar);
        star1Image = rootView.findViewById(R.id.ivStar1);
        star2Image = rootView.findViewById(R.id.ivStar2);
        star3Image = rootView.findViewById(R.id.ivStar3);
        //显示单词
        currentWord = wordList.get(unitInfo.StudyingIndex);
        activity.setTitles(unitInfo.unitname, currentWord.word);
        AudioClickListener audioClickListener = new AudioClickListener();
        NavClickListener navClickListener = new NavClickListener();
        //设置返回监听
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                activity.navController.navigate(R.id.id_wordmain, null, null);
            }
        });
        //设置菜单监听
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());
        int totalWords = unitInfo.wordcount;
        String bookName = unitInfo._id == -100 ? "单词本-读音（第%d/%d个）" : "读音（第%d/%d个）";
        // Shown position is one-based, e.g. StudyingIndex 2 of wordcount 10 renders "第3/10个".
        titleText.setText(String.format(Locale.CHINESE, bookName, unitInfo.StudyingIndex+1, totalWords));
        if(unitInfo.StudyingIndex == 0){//已是第一个
            prevButton.setVisibility(View.INVISIBLE);
        }else{
            prevButton.setVisibility(View.VISIBLE);
        }
        // NavClickListener chooses its action by this label text, so these strings must match its
        // switch cases exactly. In mode 1 the last word shows "结束" and the others "下一个"; every
        // other mode shows "继续".
        if(MainApp.settings.mode == 1){
            nextButton.setText(unitInfo.StudyingIndex == totalWords - 1?  "结束" : "下一个");
        }else{
            nextButton.setText("继续");
        }
        prevButton.setOnClickListener(navClickListener);
        nextButton.setOnClickListener(navClickListener);
        //设置加入移出单词本按钮
        Button addWordButton = rootView.findViewById(R.id.btAddword);
        if(unitInfo._id == -100){//单词本
            addWordButton.setText("移出单词本");
            Drawable dRemoveWord = getResources().getDrawable(R.drawable.ic_remove_word);
            // 设置顶部的图标
            dRemoveWord.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            addWordButton.setCompoundDrawables(null, dRemoveWord, null, null);
        }else{
            addWordButton.setText("加入单词本");
            Drawable dAddWord = getResources().getDrawable(R.drawable.ic_add_word);
            // 设置顶部的图标
            dAddWord.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            addWordButton.setCompoundDrawables(null, dAddWord, null, null);
        }
        addWordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only words with a positive id are sent. The command string "72" is the code
                // onResult filters on, and the returned tag is stored for that filter.
                if(currentWord.wordId > 0){
                    ServerRequest request = new ServerRequest(activity);
                    mLastPendingTag = request.addWord(String.valueOf(72),
                            "0",
                            String.valueOf(currentWord.wordId),
                            String.valueOf(unitInfo._id),
                            String.valueOf(MainApp.currentBook.curBook));
                }
            }
        });
        wordEnText.setText(currentWord.word);
        // Meanings keep their senses separated by "|", and each "|" becomes an HTML line break.
        wordCnText.setText(Html.fromHtml(currentWord.meaning.replace("|", "<br>")));
        wordPhText.setText(currentWord.phonetic);
        //设置点击录音提示
        recordSeconds = 2 + (currentWord.word.length() / 12);
        String recordButtonText = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
        recordText.setText(recordButtonText);
        if(unitInfo._id == -100){//单词本单词
            starLayout.setVisibility(View.GONE);
            historyScoreLayout.setVisibility(View.GONE);
            wordFromText.setVisibility(View.INVISIBLE);
        }else {
            starLayout.setVisibility(View.VISIBLE);
            wordFromText.setVisibility(View.GONE);
            // readScore is stored as 0–100 and shown divided by 10, e.g. 85 is displayed as "8.5".
            if(currentWord.readLevel > 0){//有过最高得分
                DecimalFormat decimalFormat=new DecimalFormat("0.0");
                String scoreFormattedText = decimalFormat.format(currentWord.readScore / 10.0f);
                String scoreText = String.format(Locale.CHINESE, "本人最高得分：%s", scoreFormattedText);
                historyScoreText.setText(scoreText);
                historyScoreLayout.setVisibility(View.VISIBLE);
            }else{
                historyScoreLayout.setVisibility(View.GONE);
            }
            refreshScores();
        }
        //重播状态,0-未录音 1-录音中 3-播放中
        recordState = 0;
        String audioFilePath;
        File audioFile;
        //准备音频0按钮
        audioFilePath = MainApp.filesDirPath + "/book" + MainApp.currentBook.curBook + "/audio/" + currentWord.audioFile;
        audioFile = new File(audioFilePath);
        if (audioFile.exists() && audioFile.isFile() && audioFile.length()>0) {
            audio0Image.setTag(audioFilePath);
            audio0Image.setImageLevel(1);
            audio0Image.setOnClickListener(audioClickListener);
            audio0Image.setEnabled(true);
        }else{
            audio0Image.setImageLevel(0);
            audio0Image.setEnabled(false);
        }
        //准备音频1按钮
        audioFilePath = MainApp.filesDirPath + "/book" + MainApp.currentBook.curBook + "/audio/" + currentWord.audioFile2;
        audioFile = new File(audioFilePath);
        if (audioFile.exists() && audioFile.isFile() && audioFile.length()>0) {
            audio1Image.setTag(audioFilePath);
            audio1Image.setImageLevel(1);
            audio1Image.setOnClickListener(audioClickListener);
            audio1Image.setEnabled(true);
        }else{
            audio1Image.setImageLevel(0);
            audio1Image.setEnabled(false);
        }
        //准备播放录音按钮
        String recordFilePath = ExerciseUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDirPath).append("/book").append(MainApp.currentBook.curBook).append("/audio/").append(MainApp.settings.userId).append("_"), currentWord.wordId, ".wav");
        audioFile = new File(recordFilePath);
        if (audioFile.exists() && audioFile.isFile() && audioFile.length()>0) {
            playRecordImage.setImageLevel(1);
        }else{
            playRecordImage.setImageLevel(0);
        }
        relativeLayoutPlayRecord.setTag(recordFilePath);
        relativeLayoutPlayRecord.setOnClickListener(audioClickListener);
        playRecordText.setTag(recordFilePath);
        playRecordText.setOnClickListener(audioClickListener);
        playRecordImage.setOnClickListener(audioClickListener);
        playRecordImage.setTag(recordFilePath);
        //准备录音按钮
        relativeLayoutRecord.setOnClickListener(new RecordClickListener());
        // reset returns the player to the idle state so the next click can call setDataSource
        // again. Setting recordState back to 0 re-opens play and record clicks, and lastClickedId
        // decides which source icon is restored.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if(destroyed){
                    return;
                }
                if (mediaPlayer != null) {
                    mediaPlayer.reset();
                    recordState = 0;
                    recordImage.setImageResource(R.drawable.ic_record);
                    if (lastClickedId == R.id.ivAudio0) {
                        updateImageLevel(audio0Image);
                    } else if (lastClickedId == R.id.ivAudio1) {
                        updateImageLevel(audio1Image);
                    } else if (lastClickedId == R.id.ivPlayrecord || lastClickedId == R.id.rlPlayRecord || lastClickedId == R.id.tvPlayrecordText) {
                        updateImageLevel(playRecordImage);
                    }
                    //待录音
                    recordPending = true;
                    if (hasAnswered) {
                        recordText.setText(recordButtonText);
                    }
                }
            }
        });
        shieldLayout.setVisibility(View.INVISIBLE);
        scoreLayout.setVisibility(View.INVISIBLE);
        // In mode 1 the word's audio plays automatically, preferring the first source and falling
        // back to the second.
        if (MainApp.settings.mode == 1) {
            if (audio0Image.isEnabled()) {//音a
                audioClickListener.onClick(audio0Image);
            } else if (audio1Image.isEnabled()) {//音b
                audioClickListener.onClick(audio1Image);
            }
        }
    }

    /* 回调函数-开始评分后的回调函数 */
    public class ScoreCallback implements AudioScoreRequest.ScoreListener {
        @Override
        public void onScore(int state, String score, int level, String msg) {
            if (!activity.isFinishing() && !destroyed) {
                if (state == 0) {
                    //最高得分
                    if ((Double.parseDouble(score) * 10 > currentWord.readScore)) {
                        currentWord.readScore = (int) (Double.parseDouble(score) * 10);//0~10.0->0~100
                        currentWord.readLevel = level;
                        if (unitInfo._id >= 0) {
                            new ServerRequest(activity).submitWordResult(String.valueOf(111),
                                    String.valueOf(unitInfo.m_questionCount),
                                    String.valueOf(currentWord.wordId),
                                    String.valueOf(currentWord.queries.size()+2),
                                    String.valueOf(currentWord.readScore),
                                    String.valueOf(currentWord.writeScore),
                                    String.valueOf(currentWord.useScore1),
                                    String.valueOf(currentWord.useScore2));
                        }
                        refreshScores();
                    }
                    @SuppressLint("DefaultLocale")
                    String scoreFormattedText =  new DecimalFormat("0.0").format(currentWord.readScore / 10.0f);
                    String hightestScoreText = String.format(Locale.CHINESE, "本人最高得分：%s", scoreFormattedText);
                    historyScoreText.setText(hightestScoreText);
                    historyScoreLayout.setVisibility(View.VISIBLE);
                    //点亮5个盾
                    if (level >= 1) {
                        shield1Image.setImageResource(R.drawable.ic_shield_full_d);//点亮
                    } else {
                        shield1Image.setImageResource(R.drawable.ic_shield_full_u);//变灭
                    }
                    if (level >= 2) {
                        shield2Image.setImageResource(R.drawable.ic_shield_full_d);
                    } else {
                        shield2Image.setImageResource(R.drawable.ic_shield_full_u);
                    }
                    if (level >= 3) {
                        shield3Image.setImageResource(R.drawable.ic_shield_full_d);
                    } else {
                        shield3Image.setImageResource(R.drawable.ic_shield_full_u);
                    }
                    if (level >= 4) {
                        shield4Image.setImageResource(R.drawable.ic_shield_full_d);
                    } else {
                        shield4Image.setImageResource(R.drawable.ic_shield_full_u);
                    }
                    if (level >= 5) {
                        shield5Image.setImageResource(R.drawable.ic_shield_full_d);
                    } else {
                        shield5Image.setImageResource(R.drawable.ic_shield_full_u);
                    }
                    shieldLayout.setVisibility(View.VISIBLE);
                } else {
                    shieldLayout.setVisibility(View.INVISIBLE);
                }
                scoreLayout.setVisibility(View.VISIBLE);
                String scoreValueText = String.format(Locale.CHINESE, "得分：%s", score);
                scoreText.setText(scoreValueText);
                commentText.setText(msg);
                hasAnswered = true;
                if (recordPending) {
                    String recordHint = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
                    recordText.setText(recordHint);
                    recordImage.setImageResource(R.drawable.ic_record);
                    updateImageLevel(playRecordImage);
                }
            }
        }
    }

    /**
     * 自定义录音超时结束.
     */
    public class RecordCountdownTimer extends CountDownTimer {
        /**
         * Total countdown length in whole seconds, e.g. 3000 ms gives 3; onTick ignores readings
         * outside 0 to this value.
         */
        public final int remainingSeconds;
        /**
         * @param millisInFuture    停止毫秒.
         * @param countDownInterval 间隔毫秒.
         */
        public RecordCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            remainingSeconds = (int)(millisInFuture / 1000 );
        }
        @Override
        public void onTick(long millisUntilFinished) {
            // Ticks update the label only while a recorder exists and recordState is 1
            // (recording).
            if (activity.isFinishing() || destroyed)
                return;
            if (recordPlayer == null || recordState != 1) {
                return;
            }
            int second = (int) (millisUntilFinished / 1000 );
            if(second < 0 || second > remainingSeconds)return;
            String timeText = String.format(Locale.CHINESE, "%d秒后结束", second);
            recordText.setText(timeText);
        }
        @Override
        public void onFinish() {
            if (activity.isFinishing() || destroyed)
                return;
            if (recordPlayer != null) {
                try {
                    recordPlayer.stopRecording();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                recordPlayer = null;
            }
        }
    }
    /** 播放录音点击事件类. */
    public class AudioClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The path comes from the view's tag, which onViewCreated sets only for sources with a
            // file or for the recording views. Any non-idle state ignores the click, so one
            // playback or recording runs at a time.
            if (recordState != 0) {//不在录音完成状态，不播放新的音频
                return;
            }
            String audioFilePath = (String) view.getTag();
            if (audioFilePath == null) {
                return;
            }
            if (mediaPlayer == null) return;
            // The state is set to 3 before the synchronous prepare. If prepare throws IOException,
            // the catch restores the icons, sets the state back to 0 and shows the record hint
            // again, so the screen is not left stuck in the playing state.
            recordState = 3;
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            try {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(audioFilePath);
                mediaPlayer.prepare();
            } catch (IOException e) {
                recordImage.setImageResource(R.drawable.ic_record);
                if (lastClickedId == R.id.ivAudio0) {
                    updateImageLevel(audio0Image);
                } else if (lastClickedId == R.id.ivAudio1) {
                    updateImageLevel(audio1Image);
                } else if (lastClickedId == R.id.ivPlayrecord || lastClickedId == R.id.rlPlayRecord || lastClickedId == R.id.tvPlayrecordText) {
                    updateImageLevel(playRecordImage);
                }
                //待录音
                recordPending = true;
                recordState = 0;
                String recordHint = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
                recordText.setText(recordHint);
                return;
            }
            if (!mediaPlayer.isPlaying()) {
                // lastClickedId is recorded before start so the completion listener knows which
                // icon to restore. The clicked source's icon drops to level 0, and
                // updateImageLevel is called on the other two.
                lastClickedId = view.getId();
                if (lastClickedId == R.id.ivAudio0) {
                    audio0Image.setImageLevel(0);
                    updateImageLevel(audio1Image);
                    updateImageLevel(playRecordImage);
                } else if (lastClickedId == R.id.ivAudio1) {
                    audio1Image.setImageLevel(0);
                    updateImageLevel(audio0Image);
                    updateImageLevel(playRecordImage);
                } else if (lastClickedId == R.id.ivPlayrecord || lastClickedId == R.id.rlPlayRecord || lastClickedId == R.id.tvPlayrecordText) {
                    playRecordImage.setImageLevel(0);
                    updateImageLevel(audio1Image);
                    updateImageLevel(audio0Image);
                }
                mediaPlayer.start();
            }
        }

    }

    /** 菜单点击事件类. */
    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Plays the click sound and opens the mode menu dialog.
            if (wordList == null) return;
            activity.playClickSound();//播放拍子音
            new EnableModeClickListener(activity).show();
        }
    }
    /** 按键点击事件类. */
    public class NavClickListener implements View.OnClickListener {
        /**
         * Previous never moves below index 0. In mode 1 it reloads the word-read destination for
         * the new index; other modes return to the word main screen. Next is chosen by the button
         * label set in onViewCreated: "下一个" advances the index, "继续" moves on to the writing
         * exercise, and "结束" goes to the word book (unit -100) or the finish screen. Any other
         * label does nothing.
         */
        @Override
        public void onClick(View view) {
            NavController navController;
            int destId;
            if (view == prevButton) {//前一个
                activity.playClickSound();
                if (unitInfo.StudyingIndex > 0) {
                    unitInfo.StudyingIndex--;
                }
                if (MainApp.settings.mode == 1) {
                    navController = activity.navController;
                    destId = R.id.id_wordread;
                } else {
                    navController = activity.navController;
                    destId = R.id.id_wordmain;
                }
            } else if (view == nextButton) {//后一个
                activity.playClickSound();
                String nextButtonText = nextButton.getText().toString();

                switch (nextButtonText) {
                    case "下一个":
                        unitInfo.StudyingIndex++;
                        navController = activity.navController;
                        destId = R.id.id_wordread;
                        break;
                    case "继续":
                        navController = activity.navController;
                        destId = R.id.id_wordwrite;
                        break;
                    case "结束":
                        navController = unitInfo._id == -100 ? activity.navController : activity.navController;
                        destId = unitInfo._id == -100 ? R.id.id_wordbook : R.id.id_wordfinish;
                        break;
                    default:
                        return;
                }
            } else {
                return;
            }
            navController.navigate(destId, null, null);
        }
    }

    public class RecordClickListener implements View.OnClickListener {
        public final WordRead wordRead = WordRead.this;

        @Override
        public void onClick(View view) {
            // recordState is set to 1 before asking for permission, so play and record clicks are
            // ignored while the request is pending. A denied permission resets it to 0.
            if (recordState != 0) {//不在录音完成状态，不播放新的音频
                return;
            }
            recordState = 1;
            // 请求权限
            activity.requestPermissions(9, new PermissionResultHandler(), Manifest.permission.RECORD_AUDIO);
        }

        /**
         * Request code 9 matches the code passed to requestPermissions above. An empty
         * grantResults array, as on a cancelled request, is treated as a denial.
         */
        public class PermissionResultHandler implements BaseActivity.PermissionCallback {
            @Override
            public void onResult(int requestCode, int[] grantResults) {
                switch (requestCode) {
                    case 9:
                        // If request is cancelled, the result arrays are empty.
                        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            // 准备录音
                            playRecordImage.setImageLevel(0);
                            recordImage.setImageResource(R.drawable.ic_record_u);
                            // 文件名为用户id加单词id
                            String filename = MainApp.settings.userId + "_" + currentWord.wordId;
                            // The recording file is named from the user id and the word id under
                            // the book's audio folder; these are the same parts onViewCreated uses
                            // for the play-recording path.
                            String filepath = ExerciseUtils.appendIntAndTwo(new StringBuilder().append(MainApp.filesDirPath).append("/book"), MainApp.currentBook.curBook, "/audio/", filename);
                            // 开启录音，带录音完成回调
                            if (recordPlayer == null) {
                                // The shared helper instance is fetched only when no recorder is
                                // held, for example after onFinish or onDestroyView has cleared
                                // it.
                                recordPlayer = AudioFileHelper.Holder.INSTANCE;
                            }
                            recordPlayer.startRecording(filepath, new DisableModeClickListener(RecordClickListener.this, filepath, filename));
                            // The countdown lasts recordSeconds × 1000 ms with one-second ticks,
                            // e.g. recordSeconds 2 runs for 2000 ms and onFinish then stops the
                            // recording.
                            countdownTimer = new RecordCountdownTimer(recordSeconds * 1000, 1000);
                            countdownTimer.start();
                            recordPlayer.setListener(null);
                        } else {
                            recordState = 0;
                            Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
