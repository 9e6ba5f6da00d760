/*
 * Plays one lesson of the current unit, either as audio with timed slide images or as video, and
 * pauses at timed points to show exercises. loadLesson resets the lesson state, requests the slide
 * and exercise lists from the server and starts playback, while onResult fills slideList and
 * exerciseList and prefetches their files into bookDir. ProgressTask polls the play position on
 * the main-thread handler, swaps slides when the position passes nextSlideTime and opens an
 * exercise dialog when it passes nextExerTime; WordItem resumes playback when that dialog closes.
 * The seek bar, the previous and next buttons and the full-screen activity's result all move the
 * position and then re-sync slideIndex and currentExerIndex to it.
 */
package com.nordetor.mjxgnyytbx.columns.ganhuo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;
import com.nordetor.mjxgnyytbx.utilitis.CustomVideoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import app.agreement.dialog.policy.PurchaseDialog;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.BitmapLoadTask;
import app.agreement.dialog.policy.ui.DownloadTask;
import app.agreement.dialog.policy.ui.ServerRequest;
import app.exercise.ui.test.dialog.DisableModeClickListener;
import app.agreement.dialog.policy.image.MainImageCallback;
import auth.model.QueryState;
import auth.model.TokenData;
import util.ExerciseUtils;

public class classMain extends BaseFragment {

    /**
     * Taken once, when the fragment is constructed; if MainApp.currentBook.currentUnit later
     * points elsewhere, this fragment keeps the old unit.
     */
    public final BookInfo.UnitInfo unit = MainApp.currentBook.currentUnit;
    public ListView lessonListView;
    public TextView progressText, endTimeText, startTimeText, fullScreenButton, infoText;
    public ImageButton playButton;
    public ImageView slideImage;
    public ProgressBar loadingBar;
    public CustomVideoView videoView;

    public SeekBar seekBar;

    /**
     * Created in loadLesson on the main looper, so ProgressTask and every view update it makes run
     * on the UI thread.
     */
    public Handler handler;
    public MediaPlayer audioPlayer;
    /**
     * Non-null exactly while an exercise dialog opened by ProgressTask is showing; ProgressTask
     * opens no second dialog until WordItem.onDismissed sets it back to null.
     */
    public DisableModeClickListener exerciseRunner;

    public ProgressTask progressTask;

    /**
     * currentImagePath is the slide file now on screen and is compared before each slide change so
     * the same image is not reloaded; currentMediaPath is the cached file or proxy URL being
     * played and is handed to the full-screen activity.
     */
    public String bookDir, currentImagePath, currentMediaPath, fileUrl, fileName;

    public String lessonInfo, teacherInfo;
    /**
     * seeking is true while the user drags the seek bar; audioPaused is set only when onPause
     * paused audio that was playing; contentStarted, slideLoaded and exerciseLoaded must all be
     * true before the full-screen button is shown; playingStarter is true while the intro clip
     * plays instead of the lesson.
     */
    public boolean seeking, audioEnded, audioPaused, contentStarted, slideLoaded, exerciseLoaded, playingStarter;
    /**
     * lessonType 0 means audio with slides and any value above 0 means video. slideIndex is the
     * index of the next slide to show and nextSlideTime its start in ms; currentExerIndex is -1
     * before the first exercise is looked up and equals exerciseList.size() when none remain.
     */
    public int lessonType, totalDuration, savedPosition, nextSlideTime, nextExerTime, currentExerIndex, slideIndex;
    public ArrayList<QueryState> exerciseList;
    public ArrayList<TokenData> slideList;
    /**
     * Names of files already present in bookDir or already queued for download, so each file is
     * fetched at most once per lesson load.
     */
    public List<String> cachedFiles;

    @Override
    public void onResume() {
        super.onResume();
        // savedPosition is above 0 only after onPause recorded it (loadLesson resets it to -1), so
        // a freshly loaded video is not sought on its first resume; the pause icon marks the
        // player as playing again.
        if (lessonType > 0 && savedPosition > 0) {
            playButton.setImageResource(R.drawable.ic_pause);
            playButton.setTag(0);
            videoView.seekTo(savedPosition);
        } else if (audioPaused) {
            audioPaused = false;
            audioPlayer.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (lessonType > 0) {
            // Position is kept so onResume can seek the video back to it.
            savedPosition = videoView.getCurrentPosition();
            playButton.setImageResource(R.drawable.ic_bottom_play);
            playButton.setTag(1);
            videoView.pause();
        } else if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPaused = true;
            audioPlayer.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The poll is removed before the player is released, because ProgressTask reads
        // audioPlayer on every tick.
        if (handler != null && progressTask != null) {
            handler.removeCallbacks(progressTask);
            progressTask = null;
        }
        if (audioPlayer != null) {
            if (audioPlayer.isPlaying()) {
                audioPlayer.stop();
            }
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "ClassMain";
        return inflater.inflate(R.layout.fragment_classmain, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        lessonListView = rootView.findViewById(R.id.lvLessonlist);
        playButton = rootView.findViewById(R.id.ibtPalyAudio);
        progressText = rootView.findViewById(R.id.tvProgress);
        endTimeText = rootView.findViewById(R.id.tvEnd);
        seekBar = rootView.findViewById(R.id.sbVideo);
        startTimeText = rootView.findViewById(R.id.tvStart);
        ImageButton previousButton = rootView.findViewById(R.id.ibtPrevious);
        ImageButton nextButton = rootView.findViewById(R.id.ibtNext);
        videoView = rootView.findViewById(R.id.vvVideo);
        slideImage = rootView.findViewById(R.id.ivSlide);
        loadingBar = rootView.findViewById(R.id.pbLoading);
        fullScreenButton = rootView.findViewById(R.id.tvFullScreen);

        TabLayout tabLayout = rootView.findViewById(R.id.tlTitle);
        infoText = rootView.findViewById(R.id.tvInfo);

        bookDir = ExerciseUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDirPath).append("/book"), MainApp.currentBook.curBook, "/lesson/");

        // The video and slide areas take 0.67 of the screen width as height; for a width of 1080
        // px that is 723 px after the int cast.
        int height = (int) ((double) MainApp.screenWidth * 0.67d);
        FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) videoView.getLayoutParams();
        frameLayoutParams.height = height;
        videoView.setLayoutParams(frameLayoutParams);
        videoView.videoWidth = frameLayoutParams.width;
        videoView.videoHeight = frameLayoutParams.height;
        slideImage.setLayoutParams(frameLayoutParams);

        // When the intro clip ends, the real lesson starts; when the lesson ends, audioEnded stops
        // ProgressTask from reading the position and the bar is pinned at the end.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (destroyed) {
                    return;
                }
                if (playingStarter) {
                    playingStarter = false;
                    startPlayback();
                } else {
                    audioEnded = true;
                    updateProgress(totalDuration, totalDuration);
                }
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int arg1, int arg2) {
                // Deleting the file at the failing path means the next startPlayback finds no
                // cached copy and falls back to the proxy URL.
                File file = new File(videoView.videoPath);
                if (file.isFile() && file.exists()) {
                    file.delete();
                }
                mp.reset();
                return false;
            }
        });
        videoView.setMyPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The intro clip's duration is ignored so the bar only ever shows the lesson's own
                // length.
                if (!playingStarter && lessonType > 0) {
                    totalDuration = videoView.duration;
                    updateProgress(totalDuration, 0);
                    videoView.setLoadingView(loadingBar, View.GONE);
                }
            }
        });

        // The play button toggles on its tag: 0 while playing, 1 while paused.
        playButton.setOnClickListener(new PolicyFileTask());
        seekBar.setOnSeekBarChangeListener(new CompletionListener());

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { //上一页幻灯片，视频后退10%
                // For audio lessons this steps back one slide; for video it jumps back a tenth of
                // the length.
                if (lessonType == 0) {
                    if (slideList != null) {
                        // slideIndex points one past the slide on screen, so the slide before it
                        // is two back; with slide 3 showing, slideIndex is 4 and idx is 2. Nothing
                        // happens on slide 0 or 1 where idx would be negative.
                        int idx = slideIndex - 2;
                        if (idx >= 0) {
                            TokenData item = slideList.get(idx);
                            playButton.setImageResource(R.drawable.ic_pause);
                            playButton.setTag(0);
                            // Audio is moved to that slide's start time and playing resumes.
                            audioPlayer.seekTo(item.time);
                            audioPlayer.start();
                            if (currentImagePath == null || !currentImagePath.equals(bookDir + item.fileName)) {
                                currentImagePath = bookDir + item.fileName;
                                File file = new File(currentImagePath);
                                if (file.exists()) {
                                    slideImage.setImageURI(Uri.fromFile(file));
                                } else {
                                    new BitmapLoadTask(new BitmapLoadTask.BitmapLoadCallback() {

                                        @Override
                                        public void onBitmapLoaded(Bitmap bitmap) {
                                            slideImage.setImageBitmap(bitmap);
                                        }
                                    }, true).executeOnExecutor(ServerRequest.cachedExecutor, new String[]{item.url, currentImagePath});
                                }
                            }
                            // After the step, slideIndex again points one past the shown slide (3
                            // in the example) and nextSlideTime is that slide's start.
                            --slideIndex;
                            TokenData nextItem = slideList.get(slideIndex);
                            nextSlideTime = nextItem.time;
                            // Moving backward, the next exercise can only be at or before the
                            // current one, so the search is bounded by currentExerIndex.
                            findExerciseIndex(0, currentExerIndex, item.time);
                        }
                    }
                } else {
                    int idx = videoView.getCurrentPosition();
                    playButton.setImageResource(R.drawable.ic_pause);
                    playButton.setTag(0);
                    // With totalDuration 60000 ms, the jump is 6000 ms back from the current
                    // position.
                    videoView.seekTo(idx - totalDuration / 10);
                    findExerciseIndex(0, currentExerIndex, videoView.getCurrentPosition());
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { //下一页幻灯片，视频前进10%
                if (lessonType == 0) {
                    if (slideList != null) {
                        // idx first holds the index to check, then is reused as the target time
                        // nextSlideTime.
                        int idx = slideIndex;
                        if (idx < slideList.size()) {
                            idx = nextSlideTime;
                            playButton.setImageResource(R.drawable.ic_pause);
                            playButton.setTag(0);
                            // Jumps audio to the start of the slide that would show next.
                            audioPlayer.seekTo(idx);
                            audioPlayer.start();
                            TokenData item = slideList.get(slideIndex);
                            if (item != null && (currentImagePath == null || !currentImagePath.equals(bookDir + item.fileName))) {
                                currentImagePath = bookDir + item.fileName;
                                File file = new File(currentImagePath);
                                if (file.exists()) {
                                    slideImage.setImageURI(Uri.fromFile(file));
                                } else {
                                    new BitmapLoadTask(new BitmapLoadTask.BitmapLoadCallback() {

                                        @Override
                                        public void onBitmapLoaded(Bitmap bitmap) {
                                            slideImage.setImageBitmap(bitmap);
                                        }
                                    }, true).executeOnExecutor(ServerRequest.cachedExecutor, new String[]{item.url, currentImagePath});
                                }
                            }
                            // At the last slide slideIndex stays put and nextSlideTime keeps its
                            // value.
                            if (slideIndex + 1 < slideList.size()) {
                                item = slideList.get(++slideIndex);
                                nextSlideTime = item.time;
                            }
                            // Moving forward, the search starts at the current exercise and runs
                            // to the end of the list.
                            if (exerciseList != null) findExerciseIndex(currentExerIndex, exerciseList.size() - 1, idx);
                        }
                    }
                } else {
                    int idx = videoView.getCurrentPosition();
                    playButton.setImageResource(R.drawable.ic_pause);
                    playButton.setTag(0);
                    // With totalDuration 60000 ms, the jump is 6000 ms forward.
                    videoView.seekTo(idx + totalDuration / 10);
                    if (exerciseList != null) findExerciseIndex(currentExerIndex, exerciseList.size() - 1, videoView.getCurrentPosition());
                }
            }
        });

        // The list shows every lesson in the unit; a click loads the chosen one or asks for
        // purchase.
        lessonListView.setAdapter(new LessonListAdapter(activity, unit.m_classlist));
        lessonListView.setOnItemClickListener(new SayfastErrorListener());

        infoText.setMovementMethod(ScrollingMovementMethod.getInstance()); //设置滚动
        // Tab 0 shows the lesson list, tab 1 the lesson description and tab 2 the teacher
        // description, both read from the current lesson in loadLesson.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switch (tab.getPosition()) {
                    case 0:
                        lessonListView.setVisibility(View.VISIBLE);
                        infoText.setVisibility(View.GONE);
                        break;
                    case 1:
                        lessonListView.setVisibility(View.GONE);
                        infoText.setVisibility(View.VISIBLE);
                        infoText.setText(lessonInfo);
                        break;
                    case 2:
                        lessonListView.setVisibility(View.GONE);
                        infoText.setVisibility(View.VISIBLE);
                        infoText.setText(teacherInfo);
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        fullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback here is paused and the position, media path and lists are sent to the
                // full-screen activity; request code 11 is matched in onActivityResult, which
                // reads the returned position from resultCode.
                Intent intent = new Intent(activity, FullScreenClass.class);
                Bundle bundle = new Bundle();
                int idx;
                if (lessonType == 0) {
                    audioPlayer.pause();
                    idx = audioPlayer.getCurrentPosition();
                    // Slides are only sent for audio lessons; video lessons have no slide list to
                    // pass.
                    bundle.putSerializable("slidlist", slideList);
                } else {
                    videoView.pause();
                    idx = videoView.getCurrentPosition();
                }
                bundle.putSerializable("exerlist", exerciseList);
                bundle.putString("url", currentMediaPath);
                bundle.putInt("currenttime", idx);
                intent.putExtras(bundle);
                startActivityForResult(intent, 11);
            }
        });

        loadLesson();
    }

    public final void loadLesson() {
        // The same teardown as onDestroy; the old poll and player must be gone before a new player
        // and ProgressTask are made, since startPlayback posts a task only when progressTask is
        // null.
        if (handler != null && progressTask != null) {
            handler.removeCallbacks(progressTask);
            progressTask = null;
        }
        if (audioPlayer != null) {
            if (audioPlayer.isPlaying()) {
                audioPlayer.stop();
            }
            audioPlayer.release();
            audioPlayer = null;
        }
        lessonListView.setVisibility(View.VISIBLE);
        infoText.setVisibility(View.GONE);
        videoView.setLoadingView(loadingBar, View.GONE);
        // The lesson row chosen by StudyingIndex supplies the file name, type, name, URL and id
        // used below; the casts require those keys to be present.
        HashMap<String, Object> map = unit.m_classlist.get(unit.StudyingIndex);
        // Taken fresh for each lesson so onResult can skip downloading files already in bookDir.
        cachedFiles = AppUtils.listFileNames(bookDir);

        int idx;
        fileName = (String) map.get("FileName");
        lessonType = (int) map.get("LessonType");
        String lessonName = (String) map.get("LessonName");
        fileUrl = (String) map.get("FileURL");
        activity.setTitles("", lessonName);
        slideIndex = 0;
        nextSlideTime = 0;
        // With both at -1, the first ProgressTask tick at any position of 0 or more takes its else
        // branch, which moves to exercise 0 and reads its offset.
        currentExerIndex = -1;
        nextExerTime = -1;
        exerciseRunner = null;
        savedPosition = -1;
        // Tag -1 matches neither case of PolicyFileTask, so play clicks are ignored until
        // startPlayback sets the tag to 0.
        playButton.setTag(-1);
        slideImage.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
        contentStarted = false;
        slideLoaded = false;
        exerciseLoaded = false;
        fullScreenButton.setVisibility(View.GONE);
        idx = (int) map.get("LessonID");
        // Only audio lessons get an audio player and a slide request; onResult handles the answer
        // as code 147.
        if (lessonType == 0) {
            contentStarted = true;
            audioPlayer = new MediaPlayer();
            audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    audioEnded = false;
                }
            });
            audioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    return false;
                }
            });
            audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    totalDuration = mp.getDuration();
                }
            });
            ServerRequest req = new ServerRequest(activity);
            // The request parameters are the lesson id and function id 147, which onResult matches
            // to fill slideList.
            ExerciseUtils.putTwoAndSend("funcid", String.valueOf(147), "lessonid", String.valueOf(idx), req);
            req.mode = 1;
            req.url = "https://lesson.example/v3/Lesson/slide";
            req.executeOnExecutor(ServerRequest.cachedExecutor, new String[]{});

        } else {
            // Video lessons request no slides, so the slide condition for the full-screen button
            // is met up front.
            slideLoaded = true;
        }
        // Every lesson requests its exercise list; onResult handles the answer as code 148.
        ServerRequest req = new ServerRequest(activity);
        HashMap<String, String> params = ExerciseUtils.pairMap("funcid", String.valueOf(148), "lessonid", String.valueOf(idx));
        params.put("typelist", "");
        req.signParams(params);
        req.mode = 1;
        req.url = "https://lesson.example/v3/Lesson/slideexer";
        req.executeOnExecutor(ServerRequest.cachedExecutor, new String[]{});

        handler = new Handler(Looper.getMainLooper());
        // Before the first lesson of a video unit, an intro clip plays if it exists; the video
        // completion listener then calls startPlayback.
        if (lessonType > 0 && unit.StudyingIndex == 0) {
            File file = new File(ExerciseUtils.appendTwoAndString(new StringBuilder(), MainApp.filesDirPath, "/starter.mp4"));
            if (file.exists()) {
                playingStarter = true;
                videoView.setVideoPath(MainApp.filesDirPath + "/starter.mp4");
                videoView.requestFocus();
                videoView.start();
            } else {
                startPlayback();
            }
        } else {
            startPlayback();
        }

        // A study record with the lesson name is stored under a key built from ItemStudied and the
        // activity's stateCounter.
        SharedPreferences.Editor prefs = ExerciseUtils.preferencesEditor(activity, "", 0);
        //记录学习
        prefs.putString(ExerciseUtils.newBuilder("ItemStudied").append(activity.stateCounter).toString(), "您学习了课程 " + lessonName);
        prefs.apply();

        // Read after the requests start, so the info tabs show these texts for the newly loaded
        // lesson.
        lessonInfo = (String) map.get("LessonInfo");
        teacherInfo = (String) map.get("TeacherInfo");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) { //全屏播放器返回
        // The full-screen activity returns its playback position as resultCode, which becomes the
        // new savedPosition.
        if (requestCode == 11) {
            savedPosition = resultCode;
            updateProgress(totalDuration, savedPosition);
            if (lessonType == 0) {
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                audioPlayer.seekTo(savedPosition);
                audioPlayer.start();
                if (slideList != null) {
                    TokenData item;
                    TokenData old = null;
                    // Finds the first slide that starts after the position; old is the last one
                    // that does not. With slide times 0, 5000 and 12000 and position 7000, slide 1
                    // is shown, slideIndex becomes 2 and nextSlideTime 12000.
                    for (int i = 0; i < slideList.size(); i++) {
                        item = slideList.get(i);
                        if (item.time > savedPosition) {
                            slideIndex = i;
                            nextSlideTime = item.time;
                            break;
                        }
                        old = item;
                    }
                    item = old;
                    if (item != null) {
                        if (currentImagePath == null || !currentImagePath.equals(bookDir + item.fileName)) {
                            currentImagePath = bookDir + item.fileName;
                            File file = new File(currentImagePath);
                            if (file.exists()) {
                                slideImage.setImageURI(Uri.fromFile(file));
                            } else {
                                new BitmapLoadTask(new MainImageCallback(this), true).executeOnExecutor(ServerRequest.cachedExecutor, new String[]{item.url, currentImagePath});
                            }
                        }
                    }
                }
                // After the position moves, the whole exercise list is searched for the next
                // exercise.
                resultCode = exerciseList.size() - 1;
                findExerciseIndex(0, resultCode, savedPosition);
            } else {
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                videoView.seekTo(savedPosition);
                resultCode = exerciseList.size() - 1;
                findExerciseIndex(0, resultCode, videoView.getCurrentPosition());
            }
        }
    }

    /**
     * Finds the first exercise with index in start..stop whose offset is after seekPosition and
     * makes it the next one ProgressTask waits for. A negative start is raised to 0 and stop is
     * capped at the list size. If none is found, currentExerIndex becomes the list size so
     * ProgressTask opens no dialog, while nextExerTime keeps its old value. A null list leaves
     * both fields untouched.
     */
    public final void findExerciseIndex(int start, int stop, int seekPosition) {
        if (exerciseList != null) {
            boolean exerciseFound = false;
            QueryState item;
            for (int i = Math.max(start, 0); i <= stop && i < exerciseList.size(); i++) {
                item = exerciseList.get(i);
                if (item.offset > seekPosition) {
                    exerciseFound = true;
                    currentExerIndex = i;
                    nextExerTime = item.offset;
                    break;
                }
            }
            if (!exerciseFound) {
                currentExerIndex = exerciseList.size();
            }
        }
    }

    /**
     * Starts the lesson media itself, as opposed to the intro clip, and starts the position poll
     * if it is not already running.
     */
    public final void startPlayback() {
        contentStarted = true;
        // This covers lists that arrived before playback started; onResult covers lists that
        // arrive after.
        if (exerciseLoaded && slideLoaded) {
            fullScreenButton.setVisibility(View.VISIBLE);
        }
        audioEnded = false;
        if (lessonType == 0) {
            videoView.setVisibility(View.GONE);
            slideImage.setVisibility(View.VISIBLE);
            try {
                // A cached copy is named by book and file, for example book 3 and a.mp3 give the
                // cache dir plus 3_a.mp3; a missing or empty copy is replaced by the proxy URL for
                // the remote file.
                currentMediaPath = MainApp.videoCacheDir + MainApp.currentBook.curBook + "_" + fileName;
                File file = new File(currentMediaPath);
                if (!file.exists() || file.length() <= 0) {
                    currentMediaPath = MainApp.getProxyServer().getProxyUrl(fileUrl + "&filename=" + fileName);
                }
                audioPlayer.setDataSource(currentMediaPath);
                // prepare() returns only when the audio is ready to play, so start() can follow at
                // once; an IOException leaves the player unstarted.
                audioPlayer.prepare();
                audioPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // The loading view stays visible until the video prepared listener hides it.
            videoView.setLoadingView(loadingBar, View.VISIBLE);
            currentMediaPath = MainApp.videoCacheDir + MainApp.currentBook.curBook + "_" + fileName;
            File file = new File(currentMediaPath);
            if (!file.exists() || file.length() <= 0) {
                currentMediaPath = MainApp.getProxyServer().getProxyUrl(fileUrl + "&filename=" + fileName);
            }
            videoView.setVideoPath(currentMediaPath);
            videoView.requestFocus();
            videoView.start();
        }
        playButton.setImageResource(R.drawable.ic_pause);
        playButton.setTag(0);
        updateProgress(totalDuration, 0);
        // loadLesson sets progressTask to null first, so each new lesson gets one fresh poll; a
        // second startPlayback call (after the intro clip) does not post a duplicate.
        if (progressTask == null) {
            progressTask = new ProgressTask();
            handler.postDelayed(progressTask, 0);
        }
    }

    /**
     * Sets the bar range to total and its thumb to current, both in ms, and updates the time
     * labels. The local min holds whole seconds and second holds minutes; for total 125300, min is
     * 125, second is 2, 125 - 120 gives 5 remaining seconds and mill is 3 tenths.
     */
    public final void updateProgress(int total, int current) {
        String text;
        startTimeText.setText("0:00.0");
        seekBar.setMax(total);
        int min = total / 1000;
        int second = min / 60;
        int mill = total / 100 % 10;
        text = String.format(Locale.CHINESE, "", second, min - second * 60, mill);
        endTimeText.setText(text);
        seekBar.setProgress(current);
        min = current / 1000;
        second = min / 60;
        mill = current / 100 % 10;
        text = String.format(Locale.CHINESE, "", second, min - second * 60, mill);
        progressText.setText(text);
    }

    /**
     * Resolves both paths canonically so names with .. or other tricks that land outside bookDir
     * fail; only a path strictly inside bookDir passes, and an IOException also counts as outside.
     */
    private boolean isInBookDir(String name) {
        try {
            String base = new File(bookDir).getCanonicalPath();
            String target = new File(bookDir + name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onResult(int code, String respStr, JSONArray jsonArray, String msg, byte[] respBytes) {
        int idx;
        // Code 147 carries the slide list and code 148 the exercise list; each replaces any
        // earlier list.
        if (code == 147) {
            if (slideList != null) {
                slideList.clear();
                slideList.trimToSize();
                slideList = null;
            }
            // An empty list, not null, is kept even when jsonArray is null, so the slide buttons
            // have a list to work on.
            slideList = new ArrayList();
            if (jsonArray != null) {
                TokenData item;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONArray jArray = jsonArray.optJSONArray(i);
                    item = new TokenData();
                    // Column 1 is a start time in seconds, turned into ms; 2.5 becomes 2500. A
                    // missing value gives 0.
                    item.time = (int) (jArray.optDouble(1, 0) * 1000);
                    item.fileName = jArray.optString(2, "");
                    // A file name that would land outside bookDir is blanked, so it is neither
                    // downloaded nor shown from outside.
                    if (!isInBookDir(item.fileName)) {
                        item.fileName = "";
                    }
                    item.url = jArray.optString(3, "");
                    slideList.add(item);
                    // Slides whose name and URL are both longer than 3 characters and whose file
                    // is missing are prefetched into bookDir; the empty callback means only the
                    // file on disk is wanted here.
                    if (item.fileName.length() > 3 && item.url.length() > 3) {
                        msg = bookDir + item.fileName;
                        if (!ExerciseUtils.fileExists(msg)) {
                            new BitmapLoadTask(new BitmapLoadTask.BitmapLoadCallback() {

                                @Override
                                public void onBitmapLoaded(Bitmap bitmap) {

                                }
                            }, true).executeOnExecutor(ServerRequest.cachedExecutor, new String[]{item.url, msg});
                        }
                    }
                }
            }
            slideLoaded = true;
            if (contentStarted && exerciseLoaded) {
                fullScreenButton.setVisibility(View.VISIBLE);
            }
        } else if (code == 148) {
            if (exerciseList != null) {
                exerciseList.clear();
                exerciseList.trimToSize();
                exerciseList = null;
            }
            // As with slides, an empty list stands in when jsonArray is null.
            exerciseList = new ArrayList();
            if (jsonArray != null) {
                String sortOrder, locale, dictWords, libName, libNames, query;
                int pageType;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONArray jArray = jsonArray.optJSONArray(i);
                    QueryState item = new QueryState();
                    // Column 1 is the exercise's trigger time in seconds, stored in ms; column 9
                    // is not read.
                    item.offset = (int) (jArray.optDouble(1, 0) * 1000);
                    pageType = jArray.optInt(2, 0);
                    item.pageNumber = pageType;
                    item.token = jArray.optString(3, "");
                    libName = jArray.optString(4, "");
                    item.filter = libName;
                    libNames = jArray.optString(5, "");
                    query = jArray.optString(6, "");
                    item.query = query;
                    sortOrder = jArray.optString(7, "");
                    item.sortOrder = sortOrder;
                    dictWords = jArray.optString(8, "");
                    locale = jArray.optString(10, "");
                    item.locale = locale;
                    exerciseList.add(item);
                    // For every page type that downloads, a file is fetched from column 8 only
                    // when that URL is longer than 2 characters, its name is not yet in
                    // cachedFiles and it stays inside bookDir; adding it to cachedFiles stops a
                    // repeat download for later rows.
                    if (pageType == 8 || pageType == 11) {
                        if (dictWords.length() > 2 && !cachedFiles.contains(item.sortOrder) && isInBookDir(item.sortOrder)) {
                            new DownloadTask(null).executeOnExecutor(ServerRequest.cachedExecutor, new String[]{dictWords, bookDir + item.sortOrder});
                            cachedFiles.add(item.sortOrder);
                        }
                    } else if (pageType == 7 || pageType == 1 || pageType == 15) {
                        if (dictWords.length() > 2 && !cachedFiles.contains(item.sortOrder) && isInBookDir(item.sortOrder)) {
                            new DownloadTask(null).executeOnExecutor(ServerRequest.cachedExecutor, new String[]{dictWords, bookDir + item.sortOrder});
                            cachedFiles.add(item.sortOrder);
                        }
                    } else if (pageType == 3 || pageType == 4) {
                        if (dictWords.length() > 2 && !cachedFiles.contains(item.sortOrder) && isInBookDir(item.sortOrder)) {
                            new DownloadTask(null).executeOnExecutor(ServerRequest.cachedExecutor, new String[]{dictWords, bookDir + item.sortOrder});
                            cachedFiles.add(item.sortOrder);
                        }
                    } else if (pageType == 2) {
                        // For page types 2 and 6, filter holds file names and column 5 URLs, one
                        // per CRLF-separated line, paired by position; URLs with no matching name
                        // are skipped.
                        if (libName != null && libName.trim().length() > 0 && libNames != null && libNames.trim().length() > 0) {
                            String[] nameArr = item.filter.split("\r\n");
                            String[] urlArr = libNames.split("\r\n");
                            for (idx = 0; idx < urlArr.length; ++idx) {
                                if (idx < nameArr.length && urlArr[idx].length() > 2 && !cachedFiles.contains(nameArr[idx]) && isInBookDir(nameArr[idx])) {
                                    new DownloadTask(null).executeOnExecutor(ServerRequest.cachedExecutor, new String[]{urlArr[idx], bookDir + nameArr[idx]});
                                    cachedFiles.add(nameArr[idx]);
                                }
                            }
                        }
                        if (dictWords.length() > 2 && !cachedFiles.contains(item.sortOrder) && isInBookDir(item.sortOrder)) {
                            new DownloadTask(null).executeOnExecutor(ServerRequest.cachedExecutor, new String[]{dictWords, bookDir + item.sortOrder});
                            cachedFiles.add(item.sortOrder);
                        }
                    } else if (pageType == 6) {
                        if (libName != null && libName.trim().length() > 0 && libNames != null && libNames.trim().length() > 0) {
                            String[] nameArr = item.filter.split("\r\n");
                            String[] urlArr = libNames.split("\r\n");
                            for (idx = 0; idx < urlArr.length; ++idx) {
                                if (idx < nameArr.length && urlArr[idx].length() > 2 && !cachedFiles.contains(nameArr[idx]) && isInBookDir(nameArr[idx])) {
                                    new DownloadTask(null).executeOnExecutor(ServerRequest.cachedExecutor, new String[]{urlArr[idx], bookDir + nameArr[idx]});
                                    cachedFiles.add(nameArr[idx]);
                                }
                            }
                        }
                    }
                }
            }
            // Exercises have arrived; the full-screen button shows once playback and slides are
            // also ready.
            exerciseLoaded = true;
            if (contentStarted && slideLoaded) {
                fullScreenButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Seek bar handler: dragging sets seeking so ProgressTask stops overwriting the thumb, and
     * releasing moves playback there and re-syncs slides and exercises.
     */
    public class CompletionListener implements SeekBar.OnSeekBarChangeListener {

        public CompletionListener() {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { //在拖动中
            if (lessonType != 0) {
                // For video, drags are ignored while there is no player or the view reports busy.
                if (videoView.mediaPlayer == null || videoView.busy) {
                    return;
                }
            }
            // Labels follow the thumb while dragging; this also runs for updates made by
            // updateProgress itself.
            updateProgress(totalDuration, progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) { //在开始拖动
            if (lessonType != 0) {
                if (videoView.mediaPlayer == null || videoView.busy) {
                    return;
                }
            }
            seeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) { //在停止拖动
            // A drag whose start was rejected above never set seeking, so its release is ignored
            // too.
            if (seeking == false) {
                return;
            }
            final int progress = seekBar.getProgress();
            if (lessonType == 0) {
                seeking = false;
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                audioPlayer.seekTo(progress);
                audioPlayer.start();
                if (slideList != null) {
                    TokenData item;
                    TokenData old = null;
                    // Same slide search as in onActivityResult: the last slide starting at or
                    // before progress is shown and slideIndex moves to the one after it.
                    for (int i = 0; i < slideList.size(); i++) {
                        item = slideList.get(i);
                        if (item.time > progress) {
                            slideIndex = i;
                            nextSlideTime = item.time;
                            break;
                        }
                        old = item;
                    }
                    item = old;
                    if (item != null) {
                        if (currentImagePath == null || !currentImagePath.equals(bookDir + item.fileName)) {
                            currentImagePath = bookDir + item.fileName;
                            File file = new File(currentImagePath);
                            if (file.exists()) {
                                slideImage.setImageURI(Uri.fromFile(file));
                            } else {
                                new BitmapLoadTask(new BitmapLoadTask.BitmapLoadCallback() {

                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap) {
                                        slideImage.setImageBitmap(bitmap);
                                    }
                                }, true).executeOnExecutor(ServerRequest.cachedExecutor, new String[]{item.url, currentImagePath});
                            }
                        }
                    }
                }
                if (exerciseList != null) findExerciseIndex(0, exerciseList.size() - 1, progress);
            } else {
                // If the player went away during the drag, seeking stays true and the poll keeps
                // skipping its work until the next accepted drag.
                if (videoView.mediaPlayer == null || videoView.busy) {
                    return;
                }
                seeking = false;
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                videoView.seekTo(progress);
                if (exerciseList != null) findExerciseIndex(0, exerciseList.size() - 1, videoView.getCurrentPosition());
            }
        }
    }

    /**
     * Play/pause toggle driven by the button tag; tag -1 from loadLesson matches neither branch.
     */
    public class PolicyFileTask implements View.OnClickListener {
        public PolicyFileTask() {
        }

        @Override
        public void onClick(View v) { //暂停/播放
            int idx = (int) v.getTag();
            if (idx == 0) { //暂停
                playButton.setImageResource(R.drawable.ic_bottom_play);
                playButton.setTag(1);
                if (lessonType == 0) {
                    audioPlayer.pause();
                } else {
                    videoView.pause();
                }
            } else if (idx == 1) { //播放
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                if (lessonType == 0) {
                    audioPlayer.start();
                } else {
                    videoView.start();
                }
            }
        }
    }

    /**
     * Adapter over the unit's lesson rows, which are maps with LessonName, SubName and UserType.
     */
    public class LessonListAdapter extends BaseAdapter {
        public LayoutInflater inflater;
        public final ArrayList<HashMap<String, Object>> items;

        public LessonListAdapter(Context context, ArrayList<HashMap<String, Object>> list) {
            items = list;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are read straight from items in getView, so no item object is returned here.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ExercisePreparedListener holder;
            // Views are looked up once per recycled row and kept in the tag holder.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_videosection, parent, false);
                holder = new ExercisePreparedListener();
                holder.sectionLayout = convertView.findViewById(R.id.rlSection);
                holder.sectionName = convertView.findViewById(R.id.tvSectionName);
                holder.subName = convertView.findViewById(R.id.tvSubName);
                holder.freeText = convertView.findViewById(R.id.tvFree);
                holder.lockIcon = convertView.findViewById(R.id.ivLock);
                convertView.setTag(holder);
            } else {
                holder = (ExercisePreparedListener) convertView.getTag();
            }

            HashMap<String, Object> values = items.get(position);
            String sortName = (String) values.get("LessonName");
            String subName = (String) values.get("SubName");
            int type = (int) values.get("UserType");
            holder.sectionName.setText(sortName);
            holder.subName.setText(subName);
            // UserType 0 shows a locked row; any other value below 100, negatives included, shows
            // the free label, and 100 or above shows neither.
            if (type == 0) { //未拥有
                holder.sectionLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                holder.lockIcon.setVisibility(View.VISIBLE);
            } else {
                holder.sectionLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                holder.lockIcon.setVisibility(View.GONE);
                if (type < 100) {
                    holder.freeText.setVisibility(View.VISIBLE);
                    return convertView;
                }
            }
            holder.freeText.setVisibility(View.GONE);
            return convertView;
        }

        public class ExercisePreparedListener {
            public TextView sectionName, subName, freeText;
            public ImageView lockIcon;
            public RelativeLayout sectionLayout;
        }
    }

    /**
     * Lesson list click: rows with UserType 0 or below open the purchase dialog instead of
     * loading.
     */
    public class SayfastErrorListener implements AdapterView.OnItemClickListener {
        public SayfastErrorListener() {
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            HashMap<String, Object> values = unit.m_classlist.get(position);
            int type = (int) values.get("UserType");
            if (type <= 0) {
                PurchaseDialog dialog = new PurchaseDialog(activity);
                dialog.show();
                return;
            }
            activity.playClickSound();
            // StudyingIndex is the row loadLesson reads, so it must be set before that call.
            unit.StudyingIndex = position;
            loadLesson();
        }
    }

    /**
     * Position poll, reposted every 27 ms on the handler for as long as the fragment keeps it; it
     * swaps slides, triggers exercises and updates the progress labels.
     */
    public class ProgressTask implements Runnable {
        public ProgressTask() {
        }

        @Override
        public void run() {
            int idx;

            if (lessonType == 0) {
                // While audio has ended or the user drags, the tick does nothing but reschedule
                // itself.
                if (audioEnded || seeking) {
                    handler.postDelayed(this, 27);
                    return;
                }
                idx = audioPlayer.getCurrentPosition();
                // Starts at nextSlideTime 0, so slide 0 appears as soon as the position passes 0
                // ms; each switch advances slideIndex and nextSlideTime to the following slide.
                if (idx > nextSlideTime) { //当前播放时间超过下一幻灯片时间
                    if (slideList != null && slideIndex < slideList.size()) {
                        TokenData item = slideList.get(slideIndex);
                        if (currentImagePath == null || !currentImagePath.equals(bookDir + item.fileName)) {
                            currentImagePath = bookDir + item.fileName;
                            File file = new File(currentImagePath);
                            if (file.exists()) {
                                slideImage.setImageURI(Uri.fromFile(file));
                            } else {
                                new BitmapLoadTask(new BitmapLoadTask.BitmapLoadCallback() {

                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap) {
                                        slideImage.setImageBitmap(bitmap);
                                    }
                                }, true).executeOnExecutor(ServerRequest.cachedExecutor, new String[]{item.url, currentImagePath});
                            }
                        }
                        if (slideIndex + 1 < slideList.size()) {
                            item = slideList.get(++slideIndex);
                            nextSlideTime = item.time;
                        }
                    }
                }
            } else {
                // Video ticks are skipped while the view is changing, busy, ended or being
                // dragged.
                if (videoView.inTransition || audioEnded || videoView.busy || seeking) {
                    handler.postDelayed(this, 27);
                    return;
                }
                idx = videoView.getCurrentPosition();
            }
            // Exercises apply to both lesson types once the position passes nextExerTime and the
            // list has arrived.
            if (idx > nextExerTime) { //当前播放时间超过下一练习时间
                if (exerciseList != null) {
                    if (currentExerIndex >= 0) {
                        // Playback is paused and the video position saved before the dialog opens;
                        // WordItem resumes from there.
                        if (exerciseRunner == null && currentExerIndex < exerciseList.size()) {
                            if (lessonType == 0) {
                                audioPlayer.pause();
                            } else {
                                savedPosition = videoView.getCurrentPosition();
                                videoView.pause();
                            }

                            QueryState item = exerciseList.get(currentExerIndex);
                            exerciseRunner = new DisableModeClickListener(activity, item, new WordItem(), 0);
                            exerciseRunner.show();
                        }
                    } else {
                        // Starting from -1, the first pass moves to exercise 0 and waits for its
                        // offset instead of opening a dialog at once.
                        currentExerIndex = currentExerIndex + 1;
                        if (currentExerIndex < exerciseList.size() && currentExerIndex >= 0) {
                            QueryState item = exerciseList.get(currentExerIndex);
                            nextExerTime = item.offset;
                        }
                    }
                }
            }
            // Labels are updated every tick, including ticks that open an exercise.
            updateProgress(totalDuration, idx);
            handler.postDelayed(this, 27);
        }
    }

    /**
     * Called when an exercise dialog closes: it clears exerciseRunner so the next exercise can
     * open, resumes playback and moves on to the next exercise's offset.
     */
    public class WordItem implements DisableModeClickListener.PhoneticReadCallback {
        public WordItem() {
        }

        @Override
        public void onDismissed(int score) {
            exerciseRunner = null;
            // Video is moved back to savedPosition, the position saved when the dialog opened.
            if (lessonType == 0) {
                audioPlayer.start();
            } else {
                videoView.seekTo(savedPosition);
            }
            // Past the last exercise, currentExerIndex equals the list size, so ProgressTask opens
            // no further dialog.
            currentExerIndex = currentExerIndex + 1;
            if (currentExerIndex < exerciseList.size()) {
                if (currentExerIndex >= 0) {
                    QueryState item = exerciseList.get(currentExerIndex);
                    nextExerTime = item.offset;
                }
            }
        }
    }
}
