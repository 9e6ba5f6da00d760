/*
 * Runs one spoken-pronunciation exercise from the current unit's exercise list: it shows the word
 * and its translation, plays the book's reference audio, records the learner with a countdown, and
 * shows the returned score as shields and a comment. onViewCreated picks the exercise at
 * unitInfo.StudyingIndex, fills the views and wires the listeners. The listeners share
 * recordState, recordCount and the single MediaPlayer, so playback, recording and scoring do not
 * overlap. navigateToItem moves between exercises by page number, and server replies for the
 * wrong-answer book arrive through onResult.
 */
package com.nordetor.mjxgnyytbx.columns.exercise;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;
import com.nordetor.mjxgnyytbx.utilitis.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Locale;

import org.json.JSONArray;

import app.agreement.dialog.policy.ui.AudioFileHelper;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.AudioScoreRequest;
import app.agreement.dialog.policy.ui.ServerRequest;
import auth.model.QueryState;
import app.ui.media.recording.policy.ExercisePreparedListener;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import util.ExerciseUtils;

public class exerType8 extends BaseFragment {

    /**
     * Set when any playback finishes; ScoreCallback reads it to decide whether it may restore the
     * record prompt right away.
     */
    public boolean playedAudio;
    /**
     * Becomes true once a score result has arrived; from then on the playback completion listener
     * also restores the record prompt.
     */
    public boolean answered;

    public ImageView audioButton;

    public Button prevButton;
    public Button nextButton;
    public LinearLayout shieldLayout;
    public LinearLayout scoreLayout;

    public TextView recordText;
    public TextView wordEnText;
    public TextView commentText;
    public TextView scoreText;

    public ImageView recordImage;
    public ImageView recordPlayImage;
    public ImageView ifDoImage;
    public ProgressBar progressBar;

    public ImageView shieldImage1;
    public ImageView shieldImage2;
    public ImageView shieldImage3;
    public ImageView shieldImage4;
    public ImageView shieldImage5;

    public MediaPlayer mediaPlayer;

    public RecordCountdownTimer recordTimer;

    /**
     * Recording length in seconds, worked out from the word length in onViewCreated and used both
     * in the prompt text and as the countdown duration.
     */
    public int recordSeconds;
    /**
     * Count of score results received while this view exists; it is reset to 0 in onViewCreated,
     * and once it reaches 3 record clicks are ignored.
     */
    public int recordCount;

    public final BookInfo.UnitInfo unitInfo;

    public QueryState currentExercise;

    public AudioFileHelper audioRecorder;
    /**
     * Mode shared by the listeners: 0 idle, 1 recording requested or running, 3 reference or own
     * audio playing, and 2 makes record clicks do nothing. Playback starts only from 0.
     */
    public int recordState;

    /**
     * Id of the view that started the current playback, so the completion listener restores the
     * icon of that same control.
     */
    public int lastClickedViewId;

    /**
     * Tag returned by the last add/remove request; onResult drops any 132 reply that carries
     * another tag.
     */
    public String pendingRequestTag;

    /**
     * The unit is read from the global current book once, at construction, so this fragment keeps
     * working on the unit that was current when it was created.
     */
    public exerType8() {
        unitInfo = MainApp.currentBook.currentUnit;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        text = "ExerType8";
        return inflater.inflate(R.layout.fragment_exertype8, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // unit id -400 is the wrong-answer book
        activity.setTitles(unitInfo._id==-400?"错题本":"同步练习", "语音测评题");

        // The short-circuit means get runs only for an in-range index; the assignment inside also
        // sets currentExercise for the rest of this method.
        boolean error = (unitInfo.StudyingIndex >= unitInfo.m_exerlist.size() ||
                (currentExercise = unitInfo.m_exerlist.get(unitInfo.StudyingIndex)) == null);

        if (error) {
            activity.navController.navigate(unitInfo._id==-400?
                    R.id.id_exerbook : R.id.id_exerstart, null, null);
            return;
        }
        // The player is created only after the index check passes, so onDestroyView and the
        // callbacks must cope with it being null.
        mediaPlayer = new MediaPlayer();

        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        wordEnText = rootView.findViewById(R.id.tvWorden);
        TextView tvWordCn = rootView.findViewById(R.id.tvWordcn);
        audioButton = rootView.findViewById(R.id.ivAudio0);

        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);

        Button btGoBack = rootView.findViewById(R.id.btGoback);

        shieldLayout = rootView.findViewById(R.id.llShield);
        scoreLayout = rootView.findViewById(R.id.llScore);

        RelativeLayout rlPlayRecord = rootView.findViewById(R.id.rlPlayRecord);
        RelativeLayout rlRecord = rootView.findViewById(R.id.rlRecord);
        TextView tvPlayText = rootView.findViewById(R.id.tvPlayrecordText);
        recordText = rootView.findViewById(R.id.tvRecordText);
        recordPlayImage = rootView.findViewById(R.id.ivPlayrecord);
        recordImage = rootView.findViewById(R.id.ivRecord);
        scoreText = rootView.findViewById(R.id.tvScore);
        commentText = rootView.findViewById(R.id.tvComment);

        shieldImage1 = rootView.findViewById(R.id.ivShield1);
        shieldImage2 = rootView.findViewById(R.id.ivShield2);
        shieldImage3 = rootView.findViewById(R.id.ivShield3);
        shieldImage4 = rootView.findViewById(R.id.ivShield4);
        shieldImage5 = rootView.findViewById(R.id.ivShield5);
        ifDoImage = rootView.findViewById(R.id.ivIfdo);
        progressBar = rootView.findViewById(R.id.pbGetscore);

        PlayClickListener playClickListener = new PlayClickListener();
        NavClickListener navClickListener = new NavClickListener();

        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                // While m_Exerstate is 0 the back arrow returns to the list the unit came from;
                // otherwise it opens the finish page.
                if(unitInfo.m_Exerstate == 0)
                    activity.navController.navigate(unitInfo._id==-400? R.id.id_exerbook:R.id.id_exerstart, null, null);
                else
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
            }
        });
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());

        int allExercise = unitInfo.m_exerlist.size();
        // The counter is 1-based: index 0 of a 10-item list shows 1/10.
        tvTitle.setText(String.format(Locale.CHINESE, "同步测验（语音测评） %d/%d", unitInfo.StudyingIndex + 1, allExercise));

        prevButton.setText("上一题");
        if (unitInfo.StudyingIndex == 0)
            prevButton.setVisibility(View.INVISIBLE);
        else prevButton.setVisibility(View.VISIBLE);

        // The label also acts as state: NavClickListener compares the button text with "结束" and
        // "继续" to choose between the finish page and the next exercise.
        if (unitInfo.StudyingIndex == allExercise - 1)
            nextButton.setText("结束");
        else
            nextButton.setText("继续");

        Space spGoBack = rootView.findViewById(R.id.spGoback);
        // The go-back button and its spacer only appear once m_Exerstate is non-zero, and both
        // lead to the finish page.
        if(unitInfo.m_Exerstate == 0) {
            btGoBack.setVisibility(View.GONE);
            spGoBack.setVisibility(View.GONE);
        }else{
            btGoBack.setVisibility(View.VISIBLE);
            spGoBack.setVisibility(View.VISIBLE);
            btGoBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            });
        }

        // total is captured as a final local so the click listener can use it; it is also the id
        // sent with the wrong-answer-book request.
        final int total = currentExercise.total;
        Button btAddExercise = rootView.findViewById(R.id.btAddexercise);

        if(unitInfo._id==-400) {
            btAddExercise.setText("移出错题本");
            Drawable iconDraw = getResources().getDrawable(R.drawable.ic_remove_word);
            iconDraw.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));//必须设置图片大小，否则不显示
            btAddExercise.setCompoundDrawables(null, iconDraw, null, null);
        }else {
            btAddExercise.setText("加入错题本");
            Drawable icondraw = getResources().getDrawable(R.drawable.ic_add_word);
            icondraw.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));//必须设置图片大小，否则不显示
            btAddExercise.setCompoundDrawables(null, icondraw, null, null);
        }
        btAddExercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exercises with a total of 0 or less send no request. The same call is made for
                // adding and removing; only the toast wording in onResult differs by unit id.
                if (total > 0) {
                    MainApp.currentBook.isFree = true;
                    pendingRequestTag = new ServerRequest(activity).addExercise(Integer.toString(132), Integer.toString(total), Integer.toString(unitInfo._id));
                }
            }
        });

        prevButton.setOnClickListener(navClickListener);
        nextButton.setOnClickListener(navClickListener);

        // Everything below needs the word text; with a null token the page stays without play or
        // record listeners and without a completion listener.
        boolean showIt = currentExercise.token != null;

        if (showIt) {

            wordEnText.setText(currentExercise.token);

            tvWordCn.setText(currentExercise.query);
            recordState = 0;

            // Reference audio sits under the current book's audio folder, named by sortOrder; for
            // example book 3, sortOrder 17 gives filesDirPath/book3/audio/17.
            String wordPath = MainApp.filesDirPath + "/book" + MainApp.currentBook.curBook + "/audio/" + currentExercise.sortOrder;

            File audioFile = new File(wordPath);

            // A missing, non-regular or zero-length file disables the button and leaves its tag
            // unset, so PlayClickListener's null-tag check stops any play attempt, including the
            // automatic one below.
            if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
                audioButton.setTag(wordPath);
                audioButton.setImageLevel(1);
                audioButton.setOnClickListener(playClickListener);
                audioButton.setEnabled(true);
            } else {
                audioButton.setImageLevel(0);
                audioButton.setEnabled(false);
            }

            int orderId = currentExercise.total;

            // The learner's recording is keyed by user id and the exercise total; the same path is
            // set as the tag on all three playback views, so tapping any of them plays it.
            String recordPath = MainApp.filesDirPath + "/book" + MainApp.currentBook.curBook + "/audio/" + MainApp.settings.userId + "_" + orderId + ".wav";
            rlPlayRecord.setTag(recordPath);
            rlPlayRecord.setOnClickListener(playClickListener);
            tvPlayText.setTag(recordPath);
            tvPlayText.setOnClickListener(playClickListener);
            recordPlayImage.setOnClickListener(playClickListener);
            recordPlayImage.setTag(recordPath);
            updateImageLevel(recordPlayImage);
            recordCount = 0;

            // A lastIndex of 0 or more means the exercise was scored earlier, so the stored result
            // is redrawn. lastPosition holds ten times the score: 85 is formatted as "8.5", and
            // that 8.5 is what getScoreComment receives.
            if (currentExercise.lastIndex >= 0) {
                if (currentExercise.lastIndex >= 3)
                    ifDoImage.setImageLevel(1);
                else
                    ifDoImage.setImageLevel(0);

                DecimalFormat df = new DecimalFormat("0.0");
                String showScore = df.format(currentExercise.lastPosition/10.0F);
                String showComment = AppUtils.getScoreComment(Double.parseDouble(showScore));
                commentText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                scoreText.setText(String.format(Locale.CHINESE, "得分：%s", showScore));
                commentText.setText(showComment);

                // Shield n is filled when the stored star count is at least n; a count of 3 fills
                // shields 1 to 3 and leaves 4 and 5 empty.
                if (currentExercise.lastIndex >= 1)
                    shieldImage1.setImageResource(R.drawable.ic_shield_full_d);
                else
                    shieldImage1.setImageResource(R.drawable.ic_shield_full_u);
                if (currentExercise.lastIndex >= 2)
                    shieldImage2.setImageResource(R.drawable.ic_shield_full_d);
                else
                    shieldImage2.setImageResource(R.drawable.ic_shield_full_u);
                if (currentExercise.lastIndex >= 3)
                    shieldImage3.setImageResource(R.drawable.ic_shield_full_d);
                else
                    shieldImage3.setImageResource(R.drawable.ic_shield_full_u);
                if (currentExercise.lastIndex >= 4)
                    shieldImage4.setImageResource(R.drawable.ic_shield_full_d);
                else
                    shieldImage4.setImageResource(R.drawable.ic_shield_full_u);
                if (currentExercise.lastIndex >= 5)
                    shieldImage5.setImageResource(R.drawable.ic_shield_full_d);
                else
                    shieldImage5.setImageResource(R.drawable.ic_shield_full_u);

                shieldLayout.setVisibility(View.VISIBLE);
            } else {
                // When the exercise has not been tried yet, the score area is hidden and the
                // reference audio plays at once through the same path a tap would take.
                ifDoImage.setImageLevel(2);
                shieldLayout.setVisibility(View.INVISIBLE);
                scoreLayout.setVisibility(View.INVISIBLE);
                playClickListener.onClick(audioButton);
            }

            RecordClickListener recordClickListener = new RecordClickListener();
            rlRecord.setOnClickListener(recordClickListener);
            recordText.setOnClickListener(recordClickListener);

            // recording time grows with the length of the word
            recordSeconds = currentExercise.token.length() / 12 + 2;

            // recordSeconds comes from integer division: a 30-character token gives 30/12 = 2,
            // plus 2, so 4 seconds, and any token shorter than 12 characters gets 2 seconds.
            if (recordCount >= 3)
                recordText.setText("您的录音机会已用完。");
            else
                recordText.setText(String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds));

            // The completion listener returns the player and recordState to idle so the next tap
            // can play or record again.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The fragment may already be torn down when playback ends, and onDestroyView
                    // nulls the player, so nothing is touched in that case.
                    if (activity.isFinishing() || destroyed || mediaPlayer == null)
                        return;
                    mediaPlayer.reset();
                    recordState = 0;

                    recordImage.setImageResource(R.drawable.ic_record);
                    // Only the control that started playback, as stored in lastClickedViewId, gets
                    // its icon restored.
                    if (lastClickedViewId == R.id.ivAudio0)
                        updateImageLevel(audioButton);
                    else if (lastClickedViewId == R.id.ivPlayrecord ||
                            lastClickedViewId == R.id.rlPlayRecord ||
                            lastClickedViewId == R.id.tvPlayrecordText) {
                        updateImageLevel(recordPlayImage);
                    }
                    playedAudio = true;
                    // Before the first score, ScoreCallback is what resets the record prompt;
                    // after it, this listener does, covering a score that arrived while audio was
                    // still playing.
                    if (answered) {
                        if (recordCount >= 3)
                            recordText.setText("您的录音机会已用完。");
                        else
                            recordText.setText(String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds));
                        recordImage.setImageResource(R.drawable.ic_record);
                        updateImageLevel(recordPlayImage);
                    }
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Playback is stopped before release, and every field is nulled so later callbacks and
        // timer ticks see them as gone.
        if(mediaPlayer!=null){
            if(mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (audioRecorder != null) {
            audioRecorder.release();
            audioRecorder = null;
        }
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
    }

    @Override
    public void onResult(int actionTag, String uniqueTag, JSONArray jsonRecords, String param, byte[] attachedData) {
        switch (actionTag) {
            case 132:
            {
                // A reply is accepted only if its tag equals the last one stored, so replies to
                // older requests are dropped. param "OK" counts as success, and any other value
                // shows the retry message.
                if (!uniqueTag.equals(pendingRequestTag))
                    return;
                String results = unitInfo._id==-400 ? "移出":"添加";
                String showText;
                if (param.equals("OK"))
                    showText = results + "错题本成功。";
                else
                    showText = "未能正确" + results + "错题本，请稍后再试。";
                Toast.makeText(activity, showText, Toast.LENGTH_SHORT).show();
            }
            break;
        }
    }

    /**
     * Opens the screen that matches the target exercise's pageNumber; 11 and 13 share one screen,
     * and a page number not listed leaves navigation unchanged. newIndex must be within
     * m_exerlist.
     */
    public static void navigateToItem(exerType8 typeObj, int newIndex) {

        switch(typeObj.unitInfo.m_exerlist.get(newIndex).pageNumber){
            case 8:
                typeObj.activity.navController.navigate(R.id.id_exertype8, null, null);
                break;
            case 9:
                typeObj.activity.navController.navigate(R.id.id_exertype9, null, null);
                break;
            case 11:
            case 13:
                typeObj.activity.navController.navigate(R.id.id_exertype11, null, null);
                break;
            case 16:
                typeObj.activity.navController.navigate(R.id.id_exertype16, null, null);
                break;
            case 7:
                typeObj.activity.navController.navigate(R.id.id_exertype7, null, null);
                break;
            case 4:
                typeObj.activity.navController.navigate(R.id.id_exertype4, null, null);
                break;
            case 6:
                typeObj.activity.navController.navigate(R.id.id_exertype6, null, null);
                break;
            case 3:
                typeObj.activity.navController.navigate(R.id.id_exertype3, null, null);
                break;
            case 2:
                typeObj.activity.navController.navigate(R.id.id_exertype2, null, null);
                break;
            case 1:
                typeObj.activity.navController.navigate(R.id.id_exertype1, null, null);
                break;
            case 5:
                typeObj.activity.navController.navigate(R.id.id_exertype5, null, null);
                break;
            case 14:
                typeObj.activity.navController.navigate(R.id.id_exertype14, null, null);
                break;
            case 15:
                typeObj.activity.navController.navigate(R.id.id_exertype15, null, null);
                break;
        }
    }

    /**
     * Receives the result for a finished recording and updates the stored score, the shields and
     * the attempt count.
     */
    public class ScoreCallback implements AudioScoreRequest.ScoreListener {

        @Override
        public void onScore(int errorCode, String score, int starCount, String comment) {
            if (activity.isFinishing() || destroyed)
                return;
            if(errorCode==0){
                // The score string is stored as ten times its value, truncated to int: "8.5"
                // becomes 85, which onViewCreated later shows as 8.5.
                currentExercise.lastPosition = (int)(Double.parseDouble(score)*10.0);
                currentExercise.lastIndex = starCount;
                // The same shield rule as in onViewCreated: shield n is filled when starCount is
                // at least n, and three or more stars set the done marker to level 1.
                if (starCount >= 1)
                    shieldImage1.setImageResource(R.drawable.ic_shield_full_d);
                else
                    shieldImage1.setImageResource(R.drawable.ic_shield_full_u);
                if (starCount >= 2)
                    shieldImage2.setImageResource(R.drawable.ic_shield_full_d);
                else
                    shieldImage2.setImageResource(R.drawable.ic_shield_full_u);
                if (starCount >= 3)
                    shieldImage3.setImageResource(R.drawable.ic_shield_full_d);
                else
                    shieldImage3.setImageResource(R.drawable.ic_shield_full_u);
                if (starCount >= 4)
                    shieldImage4.setImageResource(R.drawable.ic_shield_full_d);
                else
                    shieldImage4.setImageResource(R.drawable.ic_shield_full_u);
                if (starCount >= 5)
                    shieldImage5.setImageResource(R.drawable.ic_shield_full_d);
                else
                    shieldImage5.setImageResource(R.drawable.ic_shield_full_u);

                shieldLayout.setVisibility(View.VISIBLE);
                if (starCount >= 3)
                    ifDoImage.setImageLevel(1);
                else
                    ifDoImage.setImageLevel(0);
            }else{
                // On an error the shields are hidden, but the score text, the comment and the
                // attempt count below are still updated.
                shieldLayout.setVisibility(View.INVISIBLE);
            }

            answered = true;
            // Every result, failed or not, uses up one of the three attempts.
            recordCount++;

            commentText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);

            scoreText.setText(String.format(Locale.CHINESE,"得分：%s",score));
            commentText.setText(comment);

            // If audio is playing and no playback has finished yet, the prompt is left alone; the
            // completion listener restores it, because answered is now true.
            if((playedAudio || recordState != 3) && currentExercise.token!=null) {
                if (recordCount >= 3)
                    recordText.setText("您的录音机会已用完。");
                else
                    recordText.setText(String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds));
                recordImage.setImageResource(R.drawable.ic_record);
                updateImageLevel(recordPlayImage);
            }
        }
    }

    public class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Playback starts only when idle, so it never begins during a recording or over
            // another playback.
            if (recordState != 0)
                return;
            String audioUrl = (String) v.getTag();
            if (audioUrl == null)
                return;
            if (!ExerciseUtils.fileExists(audioUrl))
                return;
            if (mediaPlayer == null)
                return;
            // recordState is set to 3 before the player is prepared, so taps on play or record
            // while this method runs see playback mode.
            recordState = 3;
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(audioUrl);
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            if (!mediaPlayer.isPlaying()) {
                // The clicked view is stored first so the completion listener knows which icon to
                // restore; the other control's icon is refreshed here.
                lastClickedViewId = v.getId();
                if (lastClickedViewId == R.id.ivAudio0) {
                    audioButton.setImageLevel(0);
                    updateImageLevel(recordPlayImage);
                }
                else if (lastClickedViewId == R.id.ivPlayrecord ||
                        lastClickedViewId == R.id.rlPlayRecord ||
                        lastClickedViewId == R.id.tvPlayrecordText) {
                    recordPlayImage.setImageLevel(0);
                    updateImageLevel(audioButton);
                }
                mediaPlayer.start();
            }
        }
    }

    public class NavClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Going back stops at index 0; the fragment for the previous exercise is chosen by its
            // page number.
            if (v == prevButton) {
                activity.playClickSound();
                if (unitInfo.StudyingIndex > 0)
                    unitInfo.StudyingIndex--;
                navigateToItem(exerType8.this, unitInfo.StudyingIndex);
            } else if (v == nextButton) {
                activity.playClickSound();

                // An exercise is submitted at most once: hasMore is set after the first submit.
                // Only units with a positive id send the 130 request, so the wrong-answer book
                // (-400) is marked but not submitted.
                if (recordCount <= 3) {
                    if (!currentExercise.hasMore){
                        if(unitInfo._id > 0){
                            unitInfo.dataupdated = true;
                            new ServerRequest(activity).submitExercise(Integer.toString(130),
                                    Integer.toString(currentExercise.pageSize), Integer.toString(currentExercise.total), Integer.toString(currentExercise.lastIndex), Integer.toString(currentExercise.lastPosition), currentExercise.lastValue);
                        }
                        currentExercise.hasMore = true;
                    }
                }
                // The button label set in onViewCreated decides the route: "继续" advances the
                // shared index and opens the next exercise, and "结束" opens the finish page.
                if (nextButton.getText().equals("继续")) {
                    unitInfo.StudyingIndex += 1;
                    navigateToItem(exerType8.this, unitInfo.StudyingIndex);
                } else if (nextButton.getText().equals("结束")) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        }
    }

    public class RecordClickListener implements View.OnClickListener {
        public final exerType8 outer = exerType8.this;

        @Override
        public void onClick(View v) {

            // After three score results no new recording can start in this view.
            if (recordCount >= 3)
                return;

            // A tap during playback stops the player and falls through to start a new recording.
            if (recordState == 2)
                return;
            else if (recordState == 3) {
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying())
                        mediaPlayer.stop();
                }
            }

            // A second tap while recording stops it early. Dropping the recorder reference also
            // stops the countdown's onFinish from stopping it a second time.
            if (recordState == 1) {
                if (audioRecorder != null) {
                    try {
                        audioRecorder.stopRecording();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    audioRecorder = null;
                }
                return;
            }

            // The state is set before the permission prompt. A tap while the prompt is open
            // reaches the state-1 branch, finds no recorder and returns.
            recordState = 1;
            activity.requestPermissions(9, new RecordPermissionCallback(), Manifest.permission.RECORD_AUDIO);
        }

        public class RecordPermissionCallback implements BaseActivity.PermissionCallback {

            @Override
            public void onResult(int permissionReqCode, int[] grantResults) {
                // 9 is the request code passed in RecordClickListener.onClick, so only that
                // request is handled here.
                if (permissionReqCode == 9) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        recordPlayImage.setImageLevel(0);

                        recordImage.setImageResource(R.drawable.ic_record_u);

                        final int total = currentExercise.total;
                        // The base name userId_total is handed to ExercisePreparedListener
                        // together with the full path under the book's audio folder.
                        String sound = MainApp.settings.userId + "_" + total;


                        String wavPath = MainApp.filesDirPath + "/book" + MainApp.currentBook.curBook + "/audio/" + sound;

                        // The shared helper instance is taken only when no recorder is held, and
                        // the same instance is reused for each recording.
                        if(audioRecorder == null)
                            audioRecorder = AudioFileHelper.Holder.INSTANCE;
                        audioRecorder.startRecording(wavPath, new ExercisePreparedListener(RecordClickListener.this, wavPath, sound));
                        // The countdown lasts recordSeconds and ticks once a second; for example 4
                        // seconds gives 4000 ms.
                        recordTimer = new RecordCountdownTimer(recordSeconds * 1000, 1000);
                        recordTimer.start();

                        audioRecorder.setListener(null);
                    } else {
                        // When permission is refused, the state goes back to idle so playback and
                        // later record taps work again.
                        recordState = 0;
                        Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Shows the seconds left while recording and stops the recording when the time runs out.
     */
    public class RecordCountdownTimer extends CountDownTimer {
        public final int totalSeconds;

        public RecordCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // Whole seconds in the countdown, used as the upper bound for the tick display; 4000
            // ms gives 4.
            totalSeconds = (int)(millisInFuture / 1000);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (activity.isFinishing() || destroyed || audioRecorder == null)
                return;
            if (recordState == 1) {
                // Integer division truncates: 2600 ms left shows 2.
                int time = (int) (millisUntilFinished / 1000);
                if (time >= 0 && time <= totalSeconds) {
                    recordText.setText(String.format(Locale.CHINESE, "点击停止或%d秒后结束", time));
                }
            }
        }

        @Override
        public void onFinish() {
            if (activity.isFinishing() || destroyed)
                return;
            // If an early tap has already stopped the recording, audioRecorder is null and nothing
            // more is done.
            if (audioRecorder != null) {
                try {
                    audioRecorder.stopRecording();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                audioRecorder = null;
            }
        }
    }

    public class MenuClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The popup lists every exercise in the unit by its cursor text, so the learner can
            // jump to any of them.
            if(unitInfo.m_exerlist == null)
                return;
            activity.playClickSound();
            PopupMenu popup = new PopupMenu(activity, v);
            Menu menu = popup.getMenu();
            int totalExercises = unitInfo.m_exerlist.size();
            for (int i = 0; i < totalExercises; i++) {
                QueryState exerRec = unitInfo.m_exerlist.get(i);
                // Menu item ids are the list index plus one; the click handler subtracts one to
                // get the index back before updating StudyingIndex.
                int menuId = i + 1;
                menu.add(0, menuId, i, exerRec.cursor);
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    activity.playClickSound();
                    int newIndex = item.getItemId() - 1;
                    unitInfo.StudyingIndex = newIndex;
                    navigateToItem(exerType8.this, newIndex);
                    return true;
                }
            });
            popup.show();
        }
    }
}
