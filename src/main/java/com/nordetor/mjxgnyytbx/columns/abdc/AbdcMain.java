/*
 * Runs a word-learning screen: it builds per-book audio and image folders, loads local letter data
 * and requests the word list from the server. Each parsed word is shown by showItem, which fills
 * the text, resolves the audio and image file names inside their folders, downloads missing files
 * and auto-plays the first available audio. Display preferences are re-read on every word.
 * onDestroyView releases the MediaPlayer and timer created or used here.
 */
package com.nordetor.mjxgnyytbx.columns.abdc;

import util.ExerciseUtils;
import ui.CompletionListener;
import ui.MediaPreparedListener;
import model.WordItem;
import params.ApiParams;
import tasks.Task;
import timers.WordTimer;

import android.animation.ObjectAnimator;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.DownloadTask;
import app.agreement.dialog.policy.ui.ServerRequest;
import app.agreement.dialog.policy.BitmapLoadTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

/**
 * 爱背单词主界面
 */
public class AbdcMain extends BaseFragment {

    /**
     * Request id sent as funcid. onResult ignores any response whose funcId differs.
     */
    private static final int FUNC_ID = 115;

    public TextView titleText, wordEnText, wordCnText, phoneticText;
    public ImageView audio0Icon, audio1Icon, wordImage;
    public Button readButton, spellButton, level1Button, level2Button, level3Button;
    public ImageView level1Icon, level2Icon, level3Icon;

    /**
     * Words parsed by onResult, in server order. Each call to onResult replaces the list.
     */
    public ArrayList wordList;
    /**
     * Index into wordList and the WordItem shown there, both updated only by showItem.
     */
    public int currentIndex;
    public WordItem currentItem;
    public boolean hasCurrentItem;

    public String imageDir;
    public String audioDir;
    /**
     * Local paths of the current word's two audio files, set only when the names resolve inside
     * audioDir.
     */
    public String audio0Path, secondAudioPath;

    public MediaPlayer mediaPlayer;
    public WordTimer countDownTimer;
    public Task task;

    /**
     * Raw bytes of Letter.data, or null when the file is missing, empty or unreadable.
     */
    public byte[] letterData;
    /**
     * Both flags are refreshed from preferences each time a word is shown, and both default to
     * true.
     */
    public boolean letterSoundEnabled;
    public boolean wordAnimateEnabled;
    public int pendingIndex;

    /**
     * Spins the word image once around its vertical axis when word animation is enabled.
     */
    public static void animateWordImage(AbdcMain main) {
        // Returns at once when the user turned word animation off.
        if (!main.wordAnimateEnabled) {
            return;
        }
        // A large camera distance keeps the rotationY spin from showing strong perspective
        // distortion. The spin is one full 0 to 360 degree turn over 2000 ms.
        main.wordImage.setCameraDistance(60000.0F);
        ObjectAnimator animator = ObjectAnimator.ofFloat(main.wordImage, "rotationY", 0.0F, 360.0F);
        animator.setDuration(2000L);
        animator.start();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "AbdcMain";
        return inflater.inflate(R.layout.fragment_abdcmain, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The second argument is the screen's own title string.
        activity.setTitles(MainApp.currentBook.hintSelectBook, "\u7231\u80cc\u5355\u8bcd");

        audioDir = ExerciseUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDirPath).append("/book"), MainApp.currentBook.curBook, "/audio/");
        File audioDirObj = new File(audioDir);
        // If a folder is missing and cannot be created, all remaining setup is skipped, so no
        // views are bound and no request is sent.
        if (!audioDirObj.exists() && !audioDirObj.mkdirs()) {
        } else {
            imageDir = ExerciseUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDirPath).append("/book"), MainApp.currentBook.curBook, "/img/");
            File imageDirObj = new File(imageDir);
            if (!imageDirObj.exists() && !imageDirObj.mkdirs()) {
            } else {
                // The player is created once per view. Its prepared and completion callbacks get
                // this fragment.
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnPreparedListener(new MediaPreparedListener(3, this));
                mediaPlayer.setOnCompletionListener(new CompletionListener(5, this));

                titleText = (TextView) rootView.findViewById(R.id.tvTitle);
                wordEnText = (TextView) rootView.findViewById(R.id.tvWorden);
                wordCnText = (TextView) rootView.findViewById(R.id.tvWordcn);
                phoneticText = (TextView) rootView.findViewById(R.id.tvPhonetic);
                audio0Icon = (ImageView) rootView.findViewById(R.id.ivAudio0);
                audio1Icon = (ImageView) rootView.findViewById(R.id.ivAudio1);
                wordImage = (ImageView) rootView.findViewById(R.id.ivWord);
                readButton = (Button) rootView.findViewById(R.id.btRead);
                spellButton = (Button) rootView.findViewById(R.id.btSpell);
                level1Button = (Button) rootView.findViewById(R.id.btLevel1);
                level2Button = (Button) rootView.findViewById(R.id.btLevel2);
                level3Button = (Button) rootView.findViewById(R.id.btLevel3);
                level1Icon = (ImageView) rootView.findViewById(R.id.ivLevel1);
                level2Icon = (ImageView) rootView.findViewById(R.id.ivLevel2);
                level3Icon = (ImageView) rootView.findViewById(R.id.ivLevel3);

                LinearLayout.LayoutParams imgParams = (LinearLayout.LayoutParams) wordImage.getLayoutParams();
                // The image height follows the screen width minus a 40 px margin. For example, a
                // width of 1080 gives (1080 - 40) * 0.56 = 582.4, which truncates to 582 px.
                imgParams.height = (int) ((MainApp.screenWidth - 40) * 0.56);
                wordImage.setLayoutParams(imgParams);

                String letterPath = ExerciseUtils.appendTwoAndString(new StringBuilder(), MainApp.filesDirPath, "/Letter.data");
                File letterFile = new File(letterPath);
                byte[] letterBytes = null;
                if (letterFile.exists()) {
                    try {
                        FileInputStream fis = new FileInputStream(letterFile);
                        // An empty file is skipped. Otherwise the buffer is sized from available()
                        // and kept only if at least one byte was read.
                        if (fis.getChannel().size() != 0L) {
                            byte[] buffer = new byte[fis.available()];
                            int read = fis.read(buffer);
                            fis.close();
                            if (read > 0) {
                                letterBytes = buffer;
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                letterData = letterBytes;

                ServerRequest task = new ServerRequest(activity);
                // The request is signed with funcid 115 and the current units and levels before it
                // runs on the shared cached executor.
                HashMap map = ExerciseUtils.pairMap("funcid", String.valueOf(FUNC_ID), "units", ApiParams.units);
                map.put("levels", ApiParams.levels);
                task.signParams(map);
                task.mode = 1;
                task.url = "https://app.example/v3/abdc/abdcwords";
                String[] emptyParams = new String[0];
                task.executeOnExecutor(ServerRequest.cachedExecutor, emptyParams);

                MainClickListener mainClickListener = new MainClickListener(this);
                readButton.setOnClickListener(mainClickListener);
                spellButton.setOnClickListener(mainClickListener);
                // The tags 1, 3 and 5 are the same level values that showItem checks to light
                // level1Icon, level2Icon and level3Icon.
                level1Button.setTag(Integer.valueOf(1));
                level1Button.setOnClickListener(mainClickListener);
                level2Button.setTag(Integer.valueOf(3));
                level2Button.setOnClickListener(mainClickListener);
                level3Button.setTag(Integer.valueOf(5));
                level3Button.setOnClickListener(mainClickListener);

                rootView.findViewById(R.id.ivBack).setOnClickListener(new BackClickListener(this));
                rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener(this));
                wordImage.setOnClickListener(new WordImageClickListener(this));
            }
        }
    }

    @Override
    public final void onResult(int funcId, String msg, JSONArray data, String extra, byte[] bytes) {
        // A null data array, or a different funcId, leaves the current word list untouched.
        if (funcId == FUNC_ID && data != null) {
            wordList = new ArrayList();
            for (int i = 0; i < data.length(); i++) {
                // Each row is a positional array of 12 fields. Missing ints become 0 and missing
                // strings become "".
                JSONArray item = data.optJSONArray(i);
                int id = item.optInt(0, 0);
                int type = item.optInt(1, 0);
                String word = item.optString(2, "");
                String wordCn = item.optString(3, "");
                String phonetic = item.optString(4, "");
                String audio0File = item.optString(5, "");
                String audio0Url = item.optString(6, "");
                String audio1File = item.optString(7, "");
                String audio1Url = item.optString(8, "");
                String imageFile = item.optString(9, "");
                String imageUrl = item.optString(10, "");
                int level = item.optInt(11, 0);

                WordItem wi = new WordItem();
                wi.id = id;
                wi.type = type;
                wi.word = word;
                wi.wordCn = wordCn;
                wi.phonetic = phonetic;
                wi.audio0File = audio0File;
                wi.audio0Url = audio0Url;
                wi.audio1File = audio1File;
                wi.audio1Url = audio1Url;
                wi.imageFile = imageFile;
                wi.imageUrl = imageUrl;
                wi.level = level;
                wordList.add(wi);
            }
            // An empty result builds an empty list but shows nothing.
            if (wordList.size() > 0) {
                showItem(0);
            }
        }
    }

    /**
     * Shows the word at the given index and plays its audio.
     */
    public final void showItem(int index) {
        // A running countdown from the previous word is stopped before the new word replaces it.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        currentIndex = index;
        currentItem = (WordItem) wordList.get(index);
        hasCurrentItem = true;

        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("YSMJFiles", 0);
        letterSoundEnabled = prefs.getBoolean("AbdcLetterSound", true);
        wordAnimateEnabled = prefs.getBoolean("AbdcWordAnimate", true);

        int totalCount = wordList.size();
        // The title shows a 1-based position. For example, index 0 of 20 words gives "第1/20个".
        String progressText = String.format(Locale.CHINESE, "爱背单词（第%d/%d个）", index + 1, totalCount);
        titleText.setText(progressText);
        wordEnText.setText(currentItem.word);

        // Each "|" in the meaning becomes an HTML line break, so "a|b" shows on two lines.
        String cnText = currentItem.wordCn.replace("|", "<br>");
        wordCnText.setText(Html.fromHtml(cnText));
        phoneticText.setText(currentItem.phonetic);

        // Audio0 setup
        AudioClickListener audioClickListener = new AudioClickListener(this);
        // An empty name or a name that escapes audioDir gives null, which disables the icon.
        String resolvedAudio0 = TextUtils.isEmpty(currentItem.audio0File) ? null : resolveInDir(audioDir, currentItem.audio0File);
        if (resolvedAudio0 != null) {
            audio0Icon.setImageLevel(1);
            audio0Icon.setOnClickListener(audioClickListener);
            audio0Icon.setEnabled(true);
            audio0Path = resolvedAudio0;
            File audioFile0 = new File(audio0Path);
            // A non-empty local file is played from its path. Otherwise the icon's tag holds the
            // URL while a download fills the local path, reporting to callback slot 0.
            if (audioFile0.exists() && audioFile0.isFile() && audioFile0.length() > 0L) {
                audio0Icon.setTag(audio0Path);
            } else {
                audio0Icon.setTag(currentItem.audio0Url);
                DownloadTask audioTask0 = new DownloadTask(new DownloadCallback(this, 0));
                audioTask0.executeOnExecutor(ServerRequest.cachedExecutor, currentItem.audio0Url, audio0Path);
            }
        } else {
            audio0Icon.setImageLevel(0);
            audio0Icon.setEnabled(false);
        }

        // Audio1 setup
        String resolvedAudio1 = TextUtils.isEmpty(currentItem.audio1File) ? null : resolveInDir(audioDir, currentItem.audio1File);
        if (resolvedAudio1 != null) {
            audio1Icon.setImageLevel(1);
            audio1Icon.setOnClickListener(audioClickListener);
            audio1Icon.setEnabled(true);
            secondAudioPath = resolvedAudio1;
            File audioFile1 = new File(secondAudioPath);
            if (audioFile1.exists() && audioFile1.isFile() && audioFile1.length() > 0L) {
                audio1Icon.setTag(secondAudioPath);
            } else {
                audio1Icon.setTag(currentItem.audio1Url);
                DownloadTask audioTask1 = new DownloadTask(new DownloadCallback(this, 1));
                // The second audio follows the same rules but reports to callback slot 1.
                audioTask1.executeOnExecutor(ServerRequest.cachedExecutor, currentItem.audio1Url, secondAudioPath);
            }
        } else {
            audio1Icon.setImageLevel(0);
            audio1Icon.setEnabled(false);
        }

        // Image
        String imagePath = resolveInDir(imageDir, currentItem.imageFile);
        // A rejected image name clears the picture. A missing or empty file starts a bitmap load
        // from the URL that reports to callback slot 2.
        if (imagePath == null) {
            wordImage.setImageBitmap(null);
        } else {
            File imageFile = new File(imagePath);
            if (imageFile.exists() && imageFile.length() > 0L) {
                Bitmap bmp = BitmapFactory.decodeFile(imagePath);
                wordImage.setImageBitmap(bmp);
            } else {
                BitmapLoadTask imageTask = new BitmapLoadTask(new DownloadCallback(this, 2), true);
                imageTask.executeOnExecutor(ServerRequest.cachedExecutor, currentItem.imageUrl, imagePath);
            }
        }

        // Level indicators
        if (currentItem.level == 1) {
            level1Icon.setVisibility(View.VISIBLE);
        } else {
            level1Icon.setVisibility(View.INVISIBLE);
        }

        if (currentItem.level == 3) {
            level2Icon.setVisibility(View.VISIBLE);
        } else {
            level2Icon.setVisibility(View.INVISIBLE);
        }

        if (currentItem.level == 5) {
            level3Icon.setVisibility(View.VISIBLE);
        } else {
            level3Icon.setVisibility(View.INVISIBLE);
        }

        SharedPreferences.Editor editor = ExerciseUtils.preferencesEditor(activity, "YSMJFiles", 0);
        // The key includes the activity's stateCounter, so each counter value keeps its own latest
        // entry.
        editor.putString("ItemStudied" + activity.stateCounter, "\u60a8\u80cc\u8bf5\u4e86\u5355\u8bcd " + currentItem.word);
        editor.apply();

        // Auto-play first audio
        if (audio0Icon.isEnabled()) {
            audioClickListener.onClick(audio0Icon);
        } else if (audio1Icon.isEnabled()) {
            audioClickListener.onClick(audio1Icon);
        }
    }

    /**
     * Accepts a name only if its canonical path equals dir or lies under dir plus a separator, and
     * then returns the joined, non-canonical path. For example, with dir /f/book3/audio/, the name
     * a.mp3 passes, but ../x.mp3 becomes /f/book3/x.mp3 and returns null. The separator also
     * rejects siblings such as /f/book3/audio2.
     */
    private static String resolveInDir(String dir, String name) {
        String path = dir + name;
        try {
            File base = new File(dir).getCanonicalFile();
            File target = new File(path).getCanonicalFile();
            if (target.equals(base) || target.getPath().startsWith(base.getPath() + File.separator)) {
                return path;
            }
        } catch (IOException e) {
            // A canonicalisation failure is treated like a rejected name.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // The player is stopped only if it is playing, then released and nulled so nothing reuses
        // it after the view is gone.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // The timer is cancelled but kept, and showItem checks it for null the same way.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

}
