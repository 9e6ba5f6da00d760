/*
 * Builds the view for one vocabulary entry from a positional JSON array. It shows the word, its
 * phonetics, two pronunciation icons, a picture that can be swapped for a video, meanings with
 * example sentences, and several optional HTML text sections. Files already in the current book's
 * audio, img and video folders are used directly. Anything missing is fetched with DownloadTask or
 * BitmapLoadTask on ServerRequest.cachedExecutor, and the views are wired up when that finishes. A
 * single MediaPlayer plays every audio clip through the shared PreparedListener, which reads the
 * file path from the clicked view's tag and remembers that view's id so its icon can be restored.
 * The player is released when the dialog is dismissed. The return button reports an action code
 * and this entry's position to OnActionListener, then dismisses the dialog.
 */
package app.ui.word.player.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.utilitis.CustomVideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;

import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import util.ExerciseUtils;
import app.ui.word.net.BitmapLoadTask;
import app.agreement.dialog.policy.ui.DownloadTask;
import app.agreement.dialog.policy.ui.ServerRequest;
import app.agreement.dialog.policy.ui.VideoTouchListener;

/**
 * Also acts as the click handler for the return button; onClick turns the clicked view into the
 * action code sent to the listener.
 */
public class ExercisePreparedListener implements View.OnClickListener {
    /**
     * Index of this entry, passed back unchanged in each onAction call so the caller knows which
     * entry the action belongs to.
     */
    public final int position;
    public final Resources resources;

    /**
     * Id of the view whose clip was started last. The player's prepared and completion callbacks
     * and PreparedListener look it up to change that icon's level. Only ImageView targets are
     * affected, so example TextViews keep their look.
     */
    public int currentViewId;

    public final Dialog dialog;
    public final View rootView;
    /**
     * May be null; onClick checks before calling it.
     */
    public final ExercisePreparedListener.OnActionListener listener;
    /**
     * Shared click handler for every view that can play a clip, whether it was wired here or later
     * by downloadAudio; it plays whatever path the clicked view carries as its tag.
     */
    public final PreparedListener preparedListener;

    /**
     * The one player behind all clips. It is created in the constructor and set to null on
     * dismiss, after which PreparedListener returns early on every click.
     */
    public MediaPlayer mediaPlayer;

    /**
     * Reads the entry by index, fills the inflated layout and starts the first pronunciation
     * already on disk. It relies on MainApp's files dir, current book and screen width being set
     * before it runs. The lint suppression covers inflating with a null parent.
     */
    @SuppressLint("InflateParams")
    public ExercisePreparedListener(final Context context, final JSONArray data, final int pos, final ExercisePreparedListener.OnActionListener listener) {
        resources = context.getResources();

        this.listener = listener;
        position = pos;

        dialog = new Dialog(context, R.style.DialogTools);
        LayoutInflater inflater = LayoutInflater.from(context);
        rootView = inflater.inflate(R.layout.dialog_oneword, null);

        Button btnReturn = rootView.findViewById(R.id.btReturn);
        btnReturn.setOnClickListener(this);
        // Releasing on dismiss frees the native player. stop is called only while playing, and the
        // field is cleared so PreparedListener never touches a released player.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        });

        mediaPlayer = new MediaPlayer();
        // Drops the active icon to level 0 once the clip is prepared, so the icon looks different
        // during playback; the completion listener below raises it again.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                View v = rootView.findViewById(currentViewId);
                if (v instanceof ImageView) {
                    ((ImageView) v).setImageLevel(0);
                }
            }
        });
        // When a clip ends, refreshIcon puts the active icon back to level 1. It does so only if
        // that view is enabled and its tagged file is a non-empty file.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                if (player != null) {
                    View v = rootView.findViewById(currentViewId);
                    if (v instanceof ImageView) {
                        refreshIcon((ImageView) v);
                    }
                }
            }
        });

        // Audio folder for the current book, built by ExerciseUtils.buildUnitPath from the files
        // dir, "/book" and the "/audio/" suffix. Its listing is the set of clip names treated as
        // already present.
        String audioFilePath = ExerciseUtils.buildUnitPath(new StringBuilder().append(MainApp.filesDirPath).append("/book"),
                MainApp.currentBook.curBook, "/audio/");

        // Holds bare file names, compared below with names taken from the entry; names are added
        // as downloads start.
        ArrayList<String> audioFiles = AppUtils.listFileNames(audioFilePath);

        // Picture folder (the "/img/" suffix); its listing decides whether the picture is decoded
        // from disk or loaded from its URL.
        String videoFilePath = ExerciseUtils.buildUnitPath(new StringBuilder().append(MainApp.filesDirPath).append("/book"),
                MainApp.currentBook.curBook, "/img/");

        ArrayList<String> imgFiles = AppUtils.listFileNames(videoFilePath);

        // Fields are read by fixed index, and a missing index yields an empty string. Indices 11
        // and 12 are not read. Pairs such as 3 and 4 give a local file name and the URL it is
        // downloaded to that name from.
        String word = data.optString(0, "");
        String wordMeans = data.optString(1, "");
        String wordPh = data.optString(2, "");
        String mpNameUs = data.optString(3, "");
        String mpUrlUs = data.optString(4, "");
        String mpNameBr = data.optString(5, "");
        String mpUrlBr = data.optString(6, "");
        String mpNameVideo = data.optString(7, "");
        String mpUrlVideo = data.optString(8, "");
        String mpNameImg = data.optString(9, "");
        String mpUrlImg = data.optString(10, "");
        String opposite = data.optString(13, "");
        String synonyms = data.optString(14, "");
        String wordDerivative = data.optString(15, "");
        String cuping = data.optString(16, "");
        String wordMeansDetail = data.optString(17, "");
        String wordSounds = data.optString(18, "");
        String wordSoundsMp3 = data.optString(19, "");
        String wordMeansSpelling = data.optString(20, "");
        String wordFrom = data.optString(21, "");
        String wordFromSounds = data.optString(22, "");
        String wordFromSoundsMp3 = data.optString(23, "");
        String wordFormat = data.optString(24, "");
        String wordSort = data.optString(25, "");
        String wordDif = data.optString(26, "");

        TextView textView = rootView.findViewById(R.id.tvWorden);
        textView.setText(word);

        textView = rootView.findViewById(R.id.tvPhonetic);
        textView.setText(wordPh);

        preparedListener = new PreparedListener();

        // First pronunciation icon. If its file is listed in the audio folder, it gets its path
        // tag, level 1 and the play handler. Otherwise it stays at level 0 and disabled while the
        // download runs, and downloadAudio enables it if a non-empty file arrives.
        ImageView imageView = rootView.findViewById(R.id.ivAudio1);
        boolean enabled = false;
        String audioFullName = ExerciseUtils.joinPath(audioFilePath, mpNameUs);

        if (audioFiles.contains(mpNameUs)) {
            imageView.setTag(audioFullName);
            imageView.setImageLevel(1);
            imageView.setOnClickListener(preparedListener);
            enabled = true;
        } else {
            downloadAudio(mpUrlUs, audioFilePath + mpNameUs, imageView);
            // Adding the name now means a later example that names the same file is treated as
            // present and is not downloaded a second time.
            audioFiles.add(mpNameUs);
            imageView.setImageLevel(0);
        }
        imageView.setEnabled(enabled);

        // Second pronunciation icon, handled the same way as the first.
        ImageView imageView2 = rootView.findViewById(R.id.ivAudio2);
        audioFullName = ExerciseUtils.joinPath(audioFilePath, mpNameBr);

        if (audioFiles.contains(mpNameBr)) {
            imageView2.setTag(audioFullName);
            imageView2.setImageLevel(1);
            imageView2.setOnClickListener(preparedListener);
            enabled = true;
        } else {
            downloadAudio(mpUrlBr, audioFilePath + mpNameBr, imageView2);
            audioFiles.add(mpNameBr);
            imageView2.setImageLevel(0);
            // enabled is set explicitly here because it may still be true from the first icon.
            enabled = false;
        }
        imageView2.setEnabled(enabled);

        CustomVideoView videoView = rootView.findViewById(R.id.vvWord);
        // The video view gets its own touch listener; its size is set below from the screen width.
        videoView.setOnTouchListener(new VideoTouchListener(videoView));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoView.getLayoutParams();
        // The height is 0.56 of screenWidth minus 40. For example, screenWidth 1000 gives (960 *
        // 0.56) = 537.6, truncated to 537.
        params.height = (int) ((MainApp.screenWidth - 40) * 0.56);
        // The view keeps its own copy of the computed size in videoWidth and videoHeight.
        videoView.videoWidth = params.width;
        videoView.videoHeight = params.height;
        videoView.setLayoutParams(params);

        final ImageView imageViewWord = rootView.findViewById(R.id.ivWord);
        // The picture reuses the same params object, so picture and video fill the same box and
        // are swapped only by visibility.
        imageViewWord.setLayoutParams(params);
        // The video starts hidden, and the picture shows until the toggle is tapped.
        videoView.setVisibility(View.GONE);

        // Video folder for the current book, built the same way with the "/video/" suffix.
        String videoFullPath = ExerciseUtils.buildUnitPath(new StringBuilder().append(MainApp.filesDirPath).append("/book"),
                MainApp.currentBook.curBook, "/video/");

        // Without a video directory the rest of the dialog is not filled in
        File file = new File(videoFullPath);
        if (!file.exists() && !file.mkdirs()) {
            return;
        }

        // The play toggle stays hidden until a video path is known or a download completes.
        final TextView playVideoText = rootView.findViewById(R.id.tvPlayvideo);
        playVideoText.setVisibility(View.GONE);

        String videoFullName;
        // A name of three or more characters counts as present. Shorter values, including the
        // empty fallback, skip the video part entirely.
        if (mpNameVideo != null && mpNameVideo.length() > 2) {
            videoFullName = ExerciseUtils.joinPath(videoFullPath, mpNameVideo);
            file = new File(videoFullName);
            // The local file exists, so the toggle is shown at once and the player is wired
            // without a download.
            if (file.exists()) {
                playVideoText.setVisibility(View.VISIBLE);
                videoView.setVideoPath(videoFullPath + mpNameVideo);
                // At the end of playback the toggle goes back to its first label and the video
                // drawable, and the picture returns, so the next tap starts the video again.
                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        Drawable txvDrawable = resources.getDrawable(R.drawable.ic_play_video);
                        txvDrawable.setBounds(0, 0, resources.getDimensionPixelSize(R.dimen.App_size_dp20),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp20));
                        playVideoText.setCompoundDrawables(txvDrawable, null, null, null);
                        playVideoText.setText("播放视频");
                        imageViewWord.setVisibility(View.VISIBLE);
                        videoView.setVisibility(View.GONE);
                    }
                });
                // Playback is set not to loop and to scale to fit the box.
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer player) {
                        player.setLooping(false);
                        player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                        // The picture is hidden only when the first video frame renders, not when
                        // playback starts, so the box is never empty in between. Returning true
                        // marks that info event as handled.
                        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                            @Override
                            public boolean onInfo(MediaPlayer player, int what, int extra) {
                                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                    imageViewWord.setVisibility(View.GONE);
                                    return true;
                                }
                                return false;
                            }
                        });
                    }
                });
            } else {
                // No local file: download from the URL if it has three or more characters. With a
                // shorter URL the toggle stays hidden.
                if (mpUrlVideo != null && mpUrlVideo.length() > 2) {
                    videoFullName = ExerciseUtils.joinPath(videoFullPath, mpNameVideo);
                    final String videoFullName1 = videoFullName;
                    DownloadTask task = new DownloadTask(new DownloadTask.ProgressListener() {
                        @Override
                        public void onProgress(Integer... vs) {

                        }

                        @Override
                        public void onComplete(String result) {
                            // The toggle is made visible before the result is checked. The player
                            // is wired only when the result equals the target path and that file
                            // exists; any other result is shown in a long toast.
                            playVideoText.setVisibility(View.VISIBLE);
                            if (result.equals(videoFullName1)) {
                                if (new File(videoFullName1).exists()) {
                                    videoView.setVideoPath(videoFullName1);
                                    playVideoText.setVisibility(View.VISIBLE);
                                    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer player) {
                                            // This handler shows the picture again and hides the
                                            // video; it does not change the toggle's label or
                                            // drawable.
                                            imageViewWord.setVisibility(View.VISIBLE);
                                            videoView.setVisibility(View.GONE);
                                            playVideoText.setVisibility(View.VISIBLE);
                                        }
                                    });
                                    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                        @Override
                                        public void onPrepared(MediaPlayer player) {
                                            player.setLooping(false);
                                            player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                                            player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                                                @Override
                                                public boolean onInfo(MediaPlayer player, int what, int extra) {
                                                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                                        imageViewWord.setVisibility(View.GONE);
                                                        return true;
                                                    }
                                                    return false;
                                                }
                                            });
                                        }
                                    });
                                }
                            } else {
                                Toast.makeText(context, "Download error: " + result, Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                    // The URL and the target path are the task's two parameters.
                    task.executeOnExecutor(ServerRequest.cachedExecutor, mpUrlVideo, videoFullName1);
                }
            }
            // The toggle's own text is its state. While it shows the first label, a tap switches
            // to the second label and the picture drawable, hides the picture and starts the
            // video. Otherwise it restores the first label and the picture and pauses the video.
            // The completion listener also writes the first label, so all of these literals must
            // match exactly.
            playVideoText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final TextView testView = playVideoText;

                    if (testView.getText().toString().equals("播放视频")) {
                        Drawable txvDrawable = resources.getDrawable(R.drawable.ic_play_picture);
                        txvDrawable.setBounds(0, 0, resources.getDimensionPixelSize(R.dimen.App_size_dp20),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp20));
                        testView.setCompoundDrawables(txvDrawable, null, null, null);
                        testView.setText("回到图片");
                        imageViewWord.setVisibility(View.GONE);
                        videoView.setVisibility(View.VISIBLE);
                        videoView.start();
                    } else {
                        Drawable txvDrawable = resources.getDrawable(R.drawable.ic_play_video);
                        txvDrawable.setBounds(0, 0, resources.getDimensionPixelSize(R.dimen.App_size_dp20),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp20));
                        testView.setCompoundDrawables(txvDrawable, null, null, null);
                        testView.setText("播放视频");
                        imageViewWord.setVisibility(View.VISIBLE);
                        videoView.setVisibility(View.GONE);
                        videoView.pause();
                    }
                }
            });
        }

        // The picture is handled only when its URL has three or more characters, even if a local
        // file with that name exists.
        if (mpUrlImg.length() > 2) {
            String imgLocalFullName = ExerciseUtils.joinPath(videoFilePath, mpNameImg);
            // A name found in the img folder is decoded from disk on this thread. Otherwise
            // BitmapLoadTask fetches the URL with the local path as its second parameter and sets
            // the bitmap when onLoaded fires.
            if (imgFiles.contains(mpNameImg)) {
                InputStream is = null;
                try {
                    is = new FileInputStream(imgLocalFullName);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Bitmap bitmap = BitmapFactory.decodeStream(is);
                imageViewWord.setImageBitmap(bitmap);
            } else {
                BitmapLoadTask task = new BitmapLoadTask(new BitmapLoadTask.OnLoadListener() {
                    @Override
                    public void onLoaded(Bitmap bitmap) {
                        imageViewWord.setImageBitmap(bitmap);
                    }
                }, true);
                task.executeOnExecutor(ServerRequest.cachedExecutor, mpUrlImg, imgLocalFullName);
            }
        }

        // The whole media frame is hidden only when both the picture name and the video name are
        // shorter than three characters.
        if ((mpNameImg == null || mpNameImg.length() < 3)
                && (mpNameVideo == null || mpNameVideo.length() < 3)) {
            FrameLayout frameLayout = rootView.findViewById(R.id.flVideo);
            frameLayout.setVisibility(View.GONE);
        }
        // Makes sure the sound lists are non-null before they are split.
        wordSounds = wordSounds == null ? "" : wordSounds;
        wordSoundsMp3 = wordSoundsMp3 == null ? "" : wordSoundsMp3;
        wordFromSounds = wordFromSounds == null ? "" : wordFromSounds;
        wordFromSoundsMp3 = wordFromSoundsMp3 == null ? "" : wordFromSoundsMp3;
        // frontExampleIndex and backExampleIndex are shared by all meanings, so sound entries are
        // used in order across the whole entry instead of restarting per meaning. For example,
        // meanings "a|b", details "x1\r\nx2|y1" and sounds "s1##s2##s3" pair x1 with s1, x2 with
        // s2 and y1 with s3.
        boolean exampleEnabled = false;
        int frontExampleIndex = 0;
        int backExampleIndex = 0;

        LinearLayout linearLayout = rootView.findViewById(R.id.llExample);
        // The pipe is escaped because split takes a regular expression, and a bare pipe would
        // split between every character. Details and back examples line up with meanings by index,
        // while the sound lists do not.
        String[] means = wordMeans.split("\\|");
        String[] cps = wordMeansDetail.split("\\|");

        String[] frontExamples = wordSounds.split("##");
        String[] frontSounds = wordSoundsMp3.split("##");

        String[] backExamples = wordFrom.split("\\|");

        String[] videoSounds = wordFromSounds.split("##");
        String[] videoSoundsMp3 = wordFromSoundsMp3.split("##");

        // Each non-empty meaning adds a bold header, its detail examples, its back examples, and
        // then a divider unless it is the last array element.
        for (int index = 0; index < means.length; index++) {
            // Line breaks are removed before the emptiness test, so a meaning holding only a line
            // break is skipped.
            final String mean = means[index].replace("\r\n", "");
            if (mean.length() > 0) {
                String cp;
                // A meaning with no matching detail entry gets an empty string and therefore no
                // detail examples.
                if (index < cps.length) {
                    cp = cps[index];
                } else {
                    cp = "";
                }
                String backExample;
                if (index < backExamples.length) {
                    backExample = backExamples[index];
                } else {
                    backExample = "";
                }

                TextView textViewMean = new TextView(context);
                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params1.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
                textViewMean.setLayoutParams(params1);
                textViewMean.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                Typeface typeface = Typeface.defaultFromStyle(Typeface.BOLD);
                textViewMean.setTypeface(typeface);
                // The meaning may contain HTML markup, which Html.fromHtml renders.
                textViewMean.setText(Html.fromHtml(mean));
                textViewMean.setTextColor(resources.getColor(R.color.colorLightBlack));
                linearLayout.addView(textViewMean);

                String exampleText;

                if (cp.length() > 0) {
                    // Each line of a detail entry is one example.
                    String[] examples = cp.split("\r\n");
                    for (String example : examples) {

                        // Lines of three characters or fewer are skipped completely and do not use
                        // up a sound entry.
                        if (example.length() > 3) {
                            String soundFile;
                            String soundUrl;

                            // Takes the next sound name and URL. A blank name, or running out of
                            // names, gives a single backslash, which means no audio for this
                            // example. The URL list may be shorter than the name list, which gives
                            // an empty URL.
                            if (frontExampleIndex < frontExamples.length) {
                                soundFile = frontExamples[frontExampleIndex];
                                soundFile = soundFile.trim().length() == 0 ? "\\" : soundFile;

                                if (frontExampleIndex < frontSounds.length) {
                                    soundUrl = frontSounds[frontExampleIndex];
                                } else {
                                    soundUrl = "";
                                }
                                frontExampleIndex++;
                            } else {
                                soundFile = "\\";
                                soundUrl = "";
                            }
                            // An example that is only a backslash still uses a sound slot and
                            // counts toward exampleEnabled, but draws nothing.
                            if (!example.trim().equals("\\")) {
                                exampleText = "";
                                // Text after the first "##" becomes a smaller secondary line under
                                // the sentence; the text before it is the sentence itself.
                                int splitIndex = example.indexOf("##");
                                if (splitIndex >= 0) {
                                    exampleText = example.substring(splitIndex + 2);
                                    example = example.substring(0, splitIndex);
                                }
                                // Underlined words get an inner font tag, so Html.fromHtml draws
                                // them in the accent colour while keeping the underline.
                                String text = example.replace("<u>", "<u><font color=\"#F96037\">");
                                text = text.replace("</u>", "</font></u>");

                                // paddingStart tracks where the sentence text begins, so the
                                // secondary line can start at the same place. That is the dp8
                                // margin, plus dp24 for the icon and dp2 for its padding when an
                                // audio icon is shown. It stays 0 when the sentence part is empty.
                                int paddingStart = 0;
                                if (text.length() > 0) {
                                    TextView tvExample = new TextView(context);
                                    paddingStart += resources.getDimensionPixelSize(R.dimen.App_size_dp8);
                                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    params2.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
                                    tvExample.setLayoutParams(params2);
                                    tvExample.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                                    tvExample.setTypeface(typeface);
                                    tvExample.setText(Html.fromHtml(text));
                                    tvExample.setTextColor(resources.getColor(R.color.colorLightBlack));
                                    if (!soundFile.trim().equals("\\")) {
                                        // A clip already in the audio folder gets the icon, tag
                                        // and play handler now. Otherwise a URL of three or more
                                        // characters starts downloadAudio, which adds the icon and
                                        // handler once the file arrives. Icon padding is added
                                        // only in the first case, so the secondary line of a
                                        // downloading example does not leave room for the icon.
                                        if (audioFiles.contains(soundFile)) {
                                            paddingStart += resources.getDimensionPixelSize(R.dimen.App_size_dp24);
                                            Drawable audioDrawable = context.getDrawable(R.drawable.ic_icon_indicator);
                                            if (audioDrawable != null) {
                                                audioDrawable.setBounds(0, 0, resources.getDimensionPixelSize(R.dimen.App_size_dp24),
                                                        resources.getDimensionPixelSize(R.dimen.App_size_dp24));
                                            }
                                            tvExample.setCompoundDrawables(audioDrawable, null, null, null);
                                            paddingStart += resources.getDimensionPixelSize(R.dimen.App_size_dp2);
                                            tvExample.setCompoundDrawablePadding(resources.getDimensionPixelSize(R.dimen.App_size_dp2));
                                            // The tag is the full path that PreparedListener hands
                                            // to the player.
                                            tvExample.setTag(audioFilePath + soundFile);
                                            tvExample.setOnClickListener(preparedListener);
                                        } else {
                                            if (soundUrl.length() > 2) {
                                                downloadAudio(soundUrl, audioFilePath + soundFile, tvExample);
                                                audioFiles.add(soundFile);
                                            }
                                        }
                                    }
                                    linearLayout.addView(tvExample);
                                }
                                // The secondary line uses 12sp, not bold, in the lighter text
                                // colour, indented by paddingStart.
                                if (exampleText.length() > 0) {
                                    TextView tvExample = new TextView(context);
                                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    params2.setMarginStart(paddingStart);
                                    tvExample.setLayoutParams(params2);
                                    tvExample.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                    tvExample.setTextColor(resources.getColor(R.color.colorAndroidText));
                                    tvExample.setText(Html.fromHtml(exampleText));
                                    linearLayout.addView(tvExample);
                                }
                            }
                            // Any example longer than three characters enables the section, even
                            // when nothing was drawn for it.
                            exampleEnabled = true;
                        }
                    }
                }

                // Back examples follow the same rules as the detail examples above. Their sounds
                // come from the index 22 and 23 lists, tracked by backExampleIndex.
                if (backExample.length() > 0) {
                    String[] backExamples1 = backExample.split("\r\n");
                    for (String example : backExamples1) {

                        if (example.length() > 3) {
                            String soundFile;
                            String soundUrl;

                            // The index 22 list gives sound names and the index 23 list gives
                            // their URLs, consumed in order across meanings.
                            if (backExampleIndex < videoSounds.length) {
                                soundFile = videoSounds[backExampleIndex];
                                soundFile = soundFile.trim().length() == 0 ? "\\" : soundFile;

                                if (backExampleIndex < videoSoundsMp3.length) {
                                    soundUrl = videoSoundsMp3[backExampleIndex];
                                } else {
                                    soundUrl = "";
                                }
                                backExampleIndex++;
                            } else {
                                soundFile = "\\";
                                soundUrl = "";
                            }

                            if (!example.trim().equals("\\")) {
                                exampleText = "";
                                int splitIndex = example.indexOf("##");
                                if (splitIndex >= 0) {
                                    exampleText = example.substring(splitIndex + 2);
                                    example = example.substring(0, splitIndex);
                                }
                                String text = example.replace("<u>", "<u><font color=\"#F96037\">");
                                text = text.replace("</u>", "</font></u>");

                                int paddingStart = 0;
                                if (text.length() > 0) {
                                    TextView tvExample = new TextView(context);
                                    paddingStart += resources.getDimensionPixelSize(R.dimen.App_size_dp8);
                                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    params2.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
                                    tvExample.setLayoutParams(params2);
                                    tvExample.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                                    tvExample.setTypeface(typeface);
                                    tvExample.setText(Html.fromHtml(text));
                                    tvExample.setTextColor(resources.getColor(R.color.colorLightBlack));
                                    if (!soundFile.trim().equals("\\")) {
                                        if (audioFiles.contains(soundFile)) {
                                            paddingStart += resources.getDimensionPixelSize(R.dimen.App_size_dp24);
                                            Drawable audioDrawable = context.getDrawable(R.drawable.ic_icon_indicator);
                                            if (audioDrawable != null) {
                                                audioDrawable.setBounds(0, 0, resources.getDimensionPixelSize(R.dimen.App_size_dp24),
                                                        resources.getDimensionPixelSize(R.dimen.App_size_dp24));
                                            }
                                            tvExample.setCompoundDrawables(audioDrawable, null, null, null);
                                            paddingStart += resources.getDimensionPixelSize(R.dimen.App_size_dp2);
                                            tvExample.setCompoundDrawablePadding(resources.getDimensionPixelSize(R.dimen.App_size_dp2));
                                            tvExample.setTag(audioFilePath + soundFile);
                                            tvExample.setOnClickListener(preparedListener);
                                        } else {
                                            if (soundUrl.length() > 2) {
                                                downloadAudio(soundUrl, audioFilePath + soundFile, tvExample);
                                                audioFiles.add(soundFile);
                                            }
                                        }
                                    }
                                    linearLayout.addView(tvExample);
                                }
                                // Same secondary-line layout as for the detail examples, indented
                                // by this example's own paddingStart.
                                if (exampleText.length() > 0) {
                                    TextView tvExample = new TextView(context);
                                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    params2.setMarginStart(paddingStart);
                                    tvExample.setLayoutParams(params2);
                                    tvExample.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                    tvExample.setTextColor(resources.getColor(R.color.colorAndroidText));
                                    tvExample.setText(Html.fromHtml(exampleText));
                                    linearLayout.addView(tvExample);
                                }
                            }
                            exampleEnabled = true;
                        }
                    }
                }

                // The divider test uses the raw array length, so an empty last meaning leaves a
                // divider after the one before it.
                if (index < means.length - 1) {
                    View viewLine = new View(context);
                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.App_size_dp1));
                    params2.setMargins(resources.getDimensionPixelSize(R.dimen.App_size_dp8), 0,
                            resources.getDimensionPixelSize(R.dimen.App_size_dp8), 0);
                    viewLine.setLayoutParams(params2);
                    viewLine.setBackgroundColor(resources.getColor(R.color.colorLTGray));
                    linearLayout.addView(viewLine);
                }
            }
        }

        // If no example was accepted, the whole section is hidden, including the meaning headers
        // just added to it.
        if (!exampleEnabled) {
            linearLayout.setVisibility(View.GONE);
        }

        // Each optional section below follows the same pattern: non-empty HTML text adds one 12sp
        // line and shows the container, and empty text hides it. This one uses index 13.
        linearLayout = rootView.findViewById(R.id.llAntonym);
        if (opposite.length() > 0) {
            linearLayout.setVisibility(View.VISIBLE);
            TextView textView1 = new TextView(context);
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params1.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
            textView1.setLayoutParams(params1);
            textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            textView1.setTextColor(resources.getColor(R.color.colorAndroidText));
            textView1.setText(Html.fromHtml(opposite));
            linearLayout.addView(textView1);
        } else {
            linearLayout.setVisibility(View.GONE);
        }

        // Index 14.
        linearLayout = rootView.findViewById(R.id.llSynonym);
        if (synonyms.length() > 0) {
            linearLayout.setVisibility(View.VISIBLE);
            TextView textView1 = new TextView(context);
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params1.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
            textView1.setLayoutParams(params1);
            textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            textView1.setTextColor(resources.getColor(R.color.colorAndroidText));
            textView1.setText(Html.fromHtml(synonyms));
            linearLayout.addView(textView1);
        } else {
            linearLayout.setVisibility(View.GONE);
        }

        // Index 16.
        linearLayout = rootView.findViewById(R.id.llCollocation);
        if (cuping.length() > 0) {
            linearLayout.setVisibility(View.VISIBLE);
            TextView textView1 = new TextView(context);
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params1.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
            textView1.setLayoutParams(params1);
            textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            textView1.setTextColor(resources.getColor(R.color.colorAndroidText));
            textView1.setText(Html.fromHtml(cuping));
            linearLayout.addView(textView1);
        } else {
            linearLayout.setVisibility(View.GONE);
        }

        // Index 20.
        linearLayout = rootView.findViewById(R.id.llSpelling);
        if (wordMeansSpelling.length() > 0) {
            linearLayout.setVisibility(View.VISIBLE);
            TextView textView1 = new TextView(context);
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params1.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
            textView1.setLayoutParams(params1);
            textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            textView1.setTextColor(resources.getColor(R.color.colorAndroidText));
            textView1.setText(Html.fromHtml(wordMeansSpelling));
            linearLayout.addView(textView1);
        } else {
            linearLayout.setVisibility(View.GONE);
        }

        // Index 24.
        linearLayout = rootView.findViewById(R.id.llForms);
        if (wordFormat.length() > 0) {
            linearLayout.setVisibility(View.VISIBLE);
            TextView textView1 = new TextView(context);
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params1.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
            textView1.setLayoutParams(params1);
            textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            textView1.setTextColor(resources.getColor(R.color.colorAndroidText));
            textView1.setText(Html.fromHtml(wordFormat));
            linearLayout.addView(textView1);
        } else {
            linearLayout.setVisibility(View.GONE);
        }

        // Index 25.
        linearLayout = rootView.findViewById(R.id.llNote);
        if (wordSort.length() > 0) {
            linearLayout.setVisibility(View.VISIBLE);
            TextView textView1 = new TextView(context);
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params1.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
            textView1.setLayoutParams(params1);
            textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            textView1.setTextColor(resources.getColor(R.color.colorAndroidText));
            textView1.setText(Html.fromHtml(wordSort));
            linearLayout.addView(textView1);
        } else {
            linearLayout.setVisibility(View.GONE);
        }

        // Index 26.
        linearLayout = rootView.findViewById(R.id.llDiffer);
        if (wordDif.length() > 0) {
            linearLayout.setVisibility(View.VISIBLE);
            TextView textView1 = new TextView(context);
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params1.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
            textView1.setLayoutParams(params1);
            textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            textView1.setTextColor(resources.getColor(R.color.colorAndroidText));
            textView1.setText(Html.fromHtml(wordDif));
            linearLayout.addView(textView1);
        } else {
            linearLayout.setVisibility(View.GONE);
        }

        // Index 15.
        linearLayout = rootView.findViewById(R.id.llDerived);
        if (wordDerivative.length() > 0) {
            linearLayout.setVisibility(View.VISIBLE);
            TextView textView1 = new TextView(context);
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params1.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
            textView1.setLayoutParams(params1);
            textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            textView1.setTextColor(resources.getColor(R.color.colorAndroidText));
            textView1.setText(Html.fromHtml(wordDerivative));
            linearLayout.addView(textView1);
        } else {
            linearLayout.setVisibility(View.GONE);
        }

        // Play the first pronunciation that is already available
        if (imageView.isEnabled()) {
            // Calls the shared handler directly, as a tap would, so playback starts by the same
            // path and currentViewId points at this icon.
            preparedListener.onClick(imageView);
        } else if (imageView2.isEnabled()) {
            preparedListener.onClick(imageView2);
        }
    }

    /**
     * Reports 1 for the return button and 2 for any other view routed here, with an empty message.
     * It then dismisses the dialog if it is showing, and the dismiss listener releases the player.
     */
    @Override
    public void onClick(View view) {
        int result = view.getId() == R.id.btReturn ? 1 : 2;

        if (listener != null) {
            listener.onAction(result, position, "");
        }

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Plays the clip whose path is in the clicked view's tag. A clip still playing is stopped
     * first and its icon refreshed. A tag shorter than three characters only moves currentViewId.
     */
    public class PreparedListener implements View.OnClickListener {

        /**
         * Is used both by taps on icons and example rows and by the direct call at the end of the
         * constructor.
         */
        @Override
        public void onClick(View view) {
            if (mediaPlayer == null) {
                return;
            }
            if (mediaPlayer.isPlaying()) {
                // The previous icon is refreshed before currentViewId is overwritten, because
                // afterwards it can no longer be found.
                mediaPlayer.stop();

                View v = rootView.findViewById(currentViewId);
                if (v instanceof ImageView) {
                    refreshIcon((ImageView) v);
                }
            }
            currentViewId = view.getId();

            String audioFullName = (String) view.getTag();

            if (audioFullName != null && audioFullName.length() >= 3) {
                // reset returns the player to its idle state, which setDataSource needs after an
                // earlier clip. prepare blocks until the clip is ready, and on IOException the
                // clip is not started.
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(audioFullName);
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                mediaPlayer.start();
            }
        }
    }

    /**
     * Raises an icon to level 1 only when it is enabled and its tag names an existing non-empty
     * file. In every other case its level is left as it is.
     */
    public void refreshIcon(ImageView imageView) {
        if (imageView == null) {
            return;
        }
        if (!imageView.isEnabled()) {
            return;
        }

        String filename = (String) imageView.getTag();
        if (filename == null || filename.length() < 3) {
            return;
        }

        File file = new File(filename);
        if (file.exists() && file.isFile() && file.length() > 0) {
            imageView.setImageLevel(1);
        }
    }

    /**
     * Downloads url to path on the shared executor. When the task completes it checks the file on
     * disk rather than the result string, and a non-empty file wires target to play it. Nothing
     * changes if the file is missing or empty.
     */
    public final void downloadAudio(String url, final String path, final View target) {
        DownloadTask task = new DownloadTask(new DownloadTask.ProgressListener() {
            @Override
            public void onProgress(Integer... vs) {

            }

            @Override
            public void onComplete(String result) {
                File file = new File(path);
                if (file.exists() && file.isFile() && file.length() > 0) {
                    Drawable resource = resources.getDrawable(R.drawable.ic_icon_indicator);
                    if (resource != null) {
                        resource.setBounds(0, 0, resources.getDimensionPixelSize(R.dimen.App_size_dp24),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp24));
                    }
                    // A TextView gets the indicator drawable, padding, tag and play handler. An
                    // ImageView gets its tag, level 1 and the handler and is enabled, which is
                    // what makes a pronunciation icon clickable after a download.
                    if (target instanceof TextView) {
                        TextView textView = (TextView) target;
                        textView.setCompoundDrawables(resource, null, null, null);
                        textView.setCompoundDrawablePadding(resources.getDimensionPixelSize(R.dimen.App_size_dp2));
                        textView.setTag(path);
                        textView.setOnClickListener(preparedListener);
                    } else if (target instanceof ImageView) {
                        ImageView imageView = (ImageView) target;
                        imageView.setTag(path);
                        imageView.setImageLevel(1);
                        imageView.setOnClickListener(preparedListener);
                        imageView.setEnabled(true);
                    }
                }
            }
        });
        task.executeOnExecutor(ServerRequest.cachedExecutor, url, path);
    }

    /**
     * Receives the action code from onClick, the entry position and a message; this class always
     * passes an empty message.
     */
    public interface OnActionListener {
        void onAction(int action, int position, String message);
    }
}
