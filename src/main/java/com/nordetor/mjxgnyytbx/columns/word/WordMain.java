/*
 * Shows one word of the current unit as a study card. It builds the header, the star row, the
 * audio icons, an optional video or picture, and the example and extra-info sections from the
 * WordItem2 at unit.StudyingIndex, then plays the word audio. Moving between words changes
 * unit.StudyingIndex and navigates to id_wordmain again, so each word gets a freshly built view
 * instead of an update to this one. A single MediaPlayer serves word audio, example audio and the
 * automatic loop; playingViewId, audioReady and onAudioDone decide which view reacts when a clip
 * ends. Replies to add-word, synonym-comparison and word-group requests return through onResult,
 * keyed by function ids 72, 73 and 74.
 */
package com.nordetor.mjxgnyytbx.columns.word;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;
import com.nordetor.mjxgnyytbx.utilitis.CustomVideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

import auth.model.WordItem2;
import app.dictation.playback.EnableModeClickListener;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.BitmapLoadTask;
import app.agreement.dialog.ui.GifResources;
import app.agreement.dialog.policy.ui.ServerRequest;
import appcore.widgets.common.base.ConfirmDialog;
import util.ExerciseUtils;

public class WordMain extends BaseFragment {

    /**
     * Captured once when the fragment object is constructed, so later changes to
     * MainApp.currentBook.currentUnit do not reach this instance; its StudyingIndex is the shared
     * cursor that every navigation path moves.
     */
    public final BookInfo.UnitInfo unit=MainApp.currentBook.currentUnit;
    /**
     * Same list object as unit.m_wordlist; every index into it comes from unit.StudyingIndex.
     */
    public final ArrayList<WordItem2> wordList=unit.m_wordlist;
    public WordItem2 currentWord;
    /**
     * Full path of the primary word audio. It is set whenever audioFile is non-empty, even when
     * the file is missing, because AudioPlayTask only tests it for emptiness before falling back
     * to audioPathAlt.
     */
    public String audioPath;
    public String audioPathAlt;
    public TextView wordText;
    public Button preButton;
    public Button nextButton;
    /**
     * Id of the view whose clip AudioClickListener last started; the player's prepared and
     * completion listeners look it up to change that view's image level.
     */
    public int playingViewId;
    public CustomVideoView videoView;
    /**
     * Video position saved by onPause and restored by onResume; zero means there is nothing to
     * resume.
     */
    public int videoPosition;
    public ImageView wordImage;
    public Handler handler;
    /**
     * 0 lets AudioPlayTask play and count silence; any other value makes it idle-poll every 100
     * ms. In mode 3 the previous button switches it between 0 and 1.
     */
    public int playState;
    /**
     * Clips AudioPlayTask has started for this word; its parity picks the primary or the alternate
     * audio.
     */
    public int playCount;
    public MediaPlayer mediaPlayer;
    public AudioPlayTask playTask;
    /**
     * False while a spelled-letter clip runs, so AudioClickListener ignores every tap until the
     * pending onDone sets it back to true.
     */
    public boolean audioReady;
    /**
     * Content of Letter.data, or null when that file is missing, empty or unreadable; null turns
     * letter spelling off.
     */
    public byte[] letterData;
    public ProgressBar loadingBar;
    public TextView playVideoText;
    /**
     * One-shot callback fired by the MediaPlayer completion listener; it clears itself in onDone
     * and is also cleared before any direct playback.
     */
    public OnAudioDoneListener onAudioDone;
    /**
     * Tag returned by the latest add-word request; onResult drops type-72 replies that carry any
     * other tag.
     */
    public String pendingRequestTag;
    /**
     * Index of the tapped word-group line; onResult type 74 uses it to pick the matching '##'
     * piece of the reply.
     */
    public int groupIndex;

    @Override
    public void onResume() {
        super.onResume();

        // Only a position that onPause saved is resumed; onViewCreated sets zero, so a fresh
        // screen does not start the video by itself.
        if(videoPosition!=0){
            videoView.seekTo(videoPosition);
            videoView.start();
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        videoView.pause();
        // Read after pausing so the value matches the frame where playback stopped.
        videoPosition=videoView.getCurrentPosition();
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // Cancels the pending auto-play tick and drops the handler; AudioPlayTask checks for a
        // null handler and then stops requeueing itself.
        if(handler!=null){
            if(playTask!=null){
                handler.removeCallbacks(playTask);
                playTask=null;
            }
            handler=null;
        }

        // Releases the shared player; listeners and tasks that run later check mediaPlayer for
        // null before they use it.
        if(mediaPlayer!=null){
            if(mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer=null;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        text = "WordMain";
        return inflater.inflate(R.layout.fragment_wordmain, container, false);
    }

    @Override
    public void onResult(int type, String signtag, JSONArray data, String message, byte[] fileData) {

        // Add-word reply. A tag other than pendingRequestTag means the reply belongs to an earlier
        // request and is ignored. An empty message counts as success and sets canStudy on the
        // current book; any other message gives the toast ending in the retry-later suffix.
        if(type==72){
            if(!signtag.equals(pendingRequestTag)){
                return;
            }
            String unitname=unit._id==-100?"":"";
            String wordname=currentWord.word;
            StringBuilder builder;
            String suffix;
            if(message.equals("")){
                MainApp.currentBook.canStudy=true;
                builder=ExerciseUtils.concatThree(unitname,"",wordname);
                suffix="";
            }
            else{
                builder=new StringBuilder();
                builder.append("");
                builder.append(unitname);
                builder.append("");
                builder.append(wordname);
                suffix="，请稍后再试。";
            }
            String tmpString=builder.append(suffix).toString();
            Toast.makeText(activity, tmpString, Toast.LENGTH_SHORT).show();
        }
        else if(type==73){
            //查看词语辨析
            String desc=data.optString(0,"");
            String audios=data.optString(1,"");
            new ConfirmDialog(activity, audios, ExerciseUtils.concat("",desc), null, 12, null).show();
        }
        else if(type==74){
            //查看词组
            String descs=data.optString(0,"");
            // The reply holds every group of the word joined by '##', and groupIndex picks the
            // tapped one; for example, groupIndex 1 on 'a|x##b|y' gives 'b|y'.
            String desc=descs.split("##")[groupIndex];

            // Text before the first '|' becomes the dialog text and the rest the audio list, so
            // 'b|y' yields 'b' and 'y'.
            int pos=desc.indexOf("|");
            String subDesc=desc.substring(0,pos);
            String audios=desc.substring(pos+1);
            new ConfirmDialog(activity, audios,subDesc, null, 12, null).show();
        }

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Per-book picture cache, built as filesDirPath + '/book' + curBook + '/img/'; the picture
        // step below reads from and downloads into it.
        String imageDir= ExerciseUtils.appendIntAndString(new StringBuilder(MainApp.filesDirPath + "/book"), MainApp.currentBook.curBook, "/img/");
        File imageDirFile = new File(imageDir);
        if(!imageDirFile.exists()) {
            boolean createResult = imageDirFile.mkdirs();
            // If the directory cannot be created, the method returns before any view is filled or
            // any player is created.
            if (!createResult) {
                return;
            }
        }

        // A cursor at or past the end of the list restarts at the first word.
        if(unit.StudyingIndex>=wordList.size()){
            unit.StudyingIndex=0;
        }
        videoPosition=0;
        // Opens audio taps; AudioClickListener returns early while this is false.
        audioReady=true;
        // One player for the whole screen, shared by icon taps, example lines and AudioPlayTask,
        // and released in onDestroyView.
        mediaPlayer=new MediaPlayer();
        // When a clip is prepared, the view that started it gets image level 0.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {

                View TempView=rootView.findViewById(playingViewId);
                if(TempView instanceof ImageView){
                    ImageView playView=(ImageView) TempView;
                    playView.setImageLevel(0);
                }

            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

                // Completion can arrive after the view is torn down; destroyed stops any view
                // access in that case.
                if(destroyed){
                    return;
                }
                if(mp != null && rootView!=null){
                    View TempView=rootView.findViewById(playingViewId);
                    if(TempView instanceof ImageView){
                        ImageView playView=(ImageView) TempView;
                        updateImageLevel(playView);
                    }
                }

                // Continues a letter-spelling sequence; the callback then plays the word audio
                // itself.
                if(onAudioDone!=null){
                    onAudioDone.onDone();
                }
            }
        });

        TextView tvTitle= rootView.findViewById(R.id.tvTitle);
        wordText= rootView.findViewById(R.id.tvWorden);
        TextView wordfrom=rootView.findViewById(R.id.tvWordfrom);
        TextView wordcn=rootView.findViewById(R.id.tvWordcn);
        TextView wordphonetic=rootView.findViewById(R.id.tvPhonetic);

        ImageView audio0=rootView.findViewById(R.id.ivAudio0);
        ImageView audio1=rootView.findViewById(R.id.ivAudio1);
        videoView = rootView.findViewById(R.id.vvWord);
        wordImage = rootView.findViewById(R.id.ivWord);
        preButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);

        LinearLayout wordexample = rootView.findViewById(R.id.llExample);
        LinearLayout wordantonym = rootView.findViewById(R.id.llAntonym);
        LinearLayout wordsynonym = rootView.findViewById(R.id.llSynonym);
        LinearLayout wordcollocation = rootView.findViewById(R.id.llCollocation);
        LinearLayout wordspelling = rootView.findViewById(R.id.llSpelling);
        LinearLayout wordforms = rootView.findViewById(R.id.llForms);
        LinearLayout wordnode = rootView.findViewById(R.id.llNote);
        LinearLayout worddiffer = rootView.findViewById(R.id.llDiffer);
        LinearLayout wordgroup = rootView.findViewById(R.id.llWordgroup);
        LinearLayout wordderived = rootView.findViewById(R.id.llDerived);
        LinearLayout wordfun = rootView.findViewById(R.id.llWordFun);
        LinearLayout wordroot = rootView.findViewById(R.id.llWordRoot);

        playVideoText = rootView.findViewById(R.id.tvPlayvideo);
        loadingBar=rootView.findViewById(R.id.pbLoading);
        LinearLayout llStar = rootView.findViewById(R.id.llStar);
        ImageView star1 = rootView.findViewById(R.id.ivStar1);
        ImageView star2 = rootView.findViewById(R.id.ivStar2);
        ImageView star3 = rootView.findViewById(R.id.ivStar3);

        loadingBar.setVisibility(View.GONE);

        // The word for this screen; every section below reads its fields.
        currentWord=wordList.get(unit.StudyingIndex);
        activity.setTitles(unit.unitname, currentWord.word);

        AudioClickListener audioClickListener=new AudioClickListener();
        NavClickListener navClickListener=new NavClickListener();

        Button btAddword=rootView.findViewById(R.id.btAddword);
        // The -100 unit gets the remove-word icon and every other unit gets the add-word icon,
        // each as a 24 dp top drawable.
        if(unit._id==-100){
            btAddword.setText("");
            Drawable dRemove=getResources().getDrawable(R.drawable.ic_remove_word);
            dRemove.setBounds(0,0,getResources().getDimensionPixelSize(R.dimen.App_size_dp24),getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            btAddword.setCompoundDrawables(null,dRemove,null,null);
        }
        else{
            btAddword.setText("");
            Drawable dRemove=getResources().getDrawable(R.drawable.ic_add_word);
            dRemove.setBounds(0,0,getResources().getDimensionPixelSize(R.dimen.App_size_dp24),getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            btAddword.setCompoundDrawables(null,dRemove,null,null);
        }
        btAddword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Words without a positive wordId are never sent. The request carries function id
                // 72, the word id, the current unit id and the book number. The returned tag is
                // kept so that onResult can match the reply.
                if(currentWord.wordId>0) {
                    ServerRequest asyncTask = new ServerRequest(activity);
                    pendingRequestTag = asyncTask.addWord(String.valueOf(72), "0", String.valueOf(currentWord.wordId), String.valueOf(MainApp.currentBook.currentUnit._id),String.valueOf(MainApp.currentBook.curBook));
                }

            }
        });

        View ivBack=rootView.findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                activity.playClickSound();
                // Goes back to id_wordbook for the -100 unit and to id_wordlist otherwise; these
                // are the same targets the next button uses at the end of a mode-3 run.
                activity.navController.navigate(unit._id==-100? R.id.id_wordbook:R.id.id_wordlist, null, null);
            }
        });
        View ivMenu=rootView.findViewById(R.id.ivMenu);
        ivMenu.setOnClickListener(new MenuClickListener());

        int totalWordCount=unit.wordcount;
        // The position is one-based against unit.wordcount; for example, StudyingIndex 4 in a
        // 20-word unit shows 5/20. The -100 unit uses its own title format.
        tvTitle.setText(String.format(Locale.CHINESE,unit._id==-100?"单词本（第%d/%d个）":"单词（第%d/%d个）", unit.StudyingIndex+1, totalWordCount));

        // INVISIBLE keeps the button's space in the layout on the first word, where stepping back
        // is not possible.
        preButton.setVisibility(unit.StudyingIndex==0?View.INVISIBLE:View.VISIBLE);
        nextButton.setText("");

        preButton.setOnClickListener(navClickListener);
        nextButton.setOnClickListener(navClickListener);
        wordText.setText(currentWord.word);

        // Only the -100 unit shows the word's source line.
        if(unit._id==-100){
            wordfrom.setVisibility(View.VISIBLE);
            wordfrom.setText(""+currentWord.wordFrom+"");
        }
        else{
            wordfrom.setVisibility(View.GONE);
        }
        // The meaning is rendered as HTML with its '|' separators removed, so all senses appear
        // together here; the example section below splits on '|' instead.
        wordcn.setText(Html.fromHtml(currentWord.meaning.replace("|","")));
        wordphonetic.setText(currentWord.phonetic);

        if(unit._id==-100){
            llStar.setVisibility(View.GONE);
        }
        else {
            llStar.setVisibility(View.VISIBLE);
            // Star 1 lights at a readLevel of 3 or more, and star 2 at a writeLevel of 3 or more.
            if (currentWord.readLevel >= 3) {
                star1.setImageResource(R.drawable.ic_star_on);
            } else {
                star1.setImageResource(R.drawable.ic_star_off);
            }

            if (currentWord.writeLevel >= 3) {
                star2.setImageResource(R.drawable.ic_star_on);
            } else {
                star2.setImageResource(R.drawable.ic_star_off);
            }

            // For star 3, a negative useLevel counts as not required. With both negative, it
            // lights only when stars 1 and 2 do. Otherwise each non-negative useLevel must reach
            // 3: useLevel1 -1 with useLevel2 4 lights it, while useLevel1 2 leaves it off.
            if (currentWord.useLevel1 < 0 && currentWord.useLevel2 < 0) {
                if (currentWord.readLevel >= 3 && currentWord.writeLevel >= 3) {
                    star3.setImageResource(R.drawable.ic_star_on);
                } else {
                    star3.setImageResource(R.drawable.ic_star_off);
                }
            } else if (currentWord.useLevel1 < 0 || currentWord.useLevel1 >= 3) {
                if (currentWord.useLevel2 < 0 || currentWord.useLevel2 >= 3) {
                    star3.setImageResource(R.drawable.ic_star_on);
                } else {
                    star3.setImageResource(R.drawable.ic_star_off);
                }
            } else {
                star3.setImageResource(R.drawable.ic_star_off);
            }
        }

        // An audio icon is enabled, set to level 1 and given its file path as tag only when the
        // named file exists and is non-empty; AudioClickListener plays that tag.
        boolean audiook=false;
        if(!TextUtils.isEmpty(currentWord.audioFile)){
            audioPath=MainApp.filesDirPath+"/book"+MainApp.currentBook.curBook+"/audio/"+currentWord.audioFile;
            File audioFile =new File(audioPath);
            if(audioFile.exists() && audioFile.isFile() && audioFile.length()>0){
                audio0.setTag(audioPath);
                audiook=true;
                audio0.setImageLevel(1);
                audio0.setOnClickListener(audioClickListener);
            }
            else{
                audio0.setImageLevel(0);
            }
        }
        else{
            audio0.setImageLevel(0);
        }
        // Disabled icons are skipped by the automatic first playback at the end of this method.
        audio0.setEnabled(audiook);

        audiook=false;
        // The second audio is handled the same way; audiook is reset first so the first icon's
        // result does not carry over.
        if(!TextUtils.isEmpty(currentWord.audioFile2)){
            audioPathAlt=MainApp.filesDirPath+"/book"+MainApp.currentBook.curBook+"/audio/"+currentWord.audioFile2;
            File audioFileAlt =new File(audioPathAlt);
            if(audioFileAlt.exists() && audioFileAlt.isFile() && audioFileAlt.length()>0){
                audio1.setTag(audioPathAlt);
                audiook=true;
                audio1.setImageLevel(1);
                audio1.setOnClickListener(audioClickListener);
            }
            else{
                audio1.setImageLevel(0);
            }
        }
        else{
            audio1.setImageLevel(0);
        }
        audio1.setEnabled(audiook);

        videoView.init();
        FrameLayout.LayoutParams params =(FrameLayout.LayoutParams)videoView.getLayoutParams();
        // Height is 56 percent of the screen width minus 40 px; a 1080 px screen gives
        // (1080-40)*0.56 = 582 after truncation. The still image takes the same params, so both
        // fill one box.
        params.height=(int)((MainApp.screenWidth -40)*0.56);
        videoView.videoWidth = params.width;
        videoView.videoHeight = params.height;
        videoView.setLayoutParams(params);
        wordImage.setLayoutParams(params);

        // The video and its toggle stay hidden unless the branch below finds a source.
        videoView.setVisibility(View.GONE);
        playVideoText.setVisibility(View.GONE);

        //教学录像，非全自动模式下显示
        if(MainApp.settings.mode!=3 && currentWord.videoFile!=null && currentWord.videoFile.length()>2){

            // The video is set up only outside mode 3 and only when videoFile is longer than 2
            // characters. When playback ends, the toggle gets the play icon back and the still
            // image replaces the video.
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {

                    if(destroyed){
                        return;
                    }
                    Drawable dImage=getResources().getDrawable(R.drawable.ic_play_video);
                    dImage.setBounds(0,0,getResources().getDimensionPixelSize(R.dimen.App_size_dp20),getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                    playVideoText.setCompoundDrawables(dImage,null,null,null);
                    playVideoText.setText("");
                    wordImage.setVisibility(View.VISIBLE);
                    videoView.setVisibility(View.GONE);
                }
            });
            // Once prepared, the video plays once and is scaled to fit. The still image is hidden
            // only when the first frame renders, so it stays visible while the video buffers.
            videoView.setMyPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {

                    mp.setLooping(false);
                    mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                    mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                        @Override
                        public boolean onInfo(MediaPlayer mp, int what, int extra) {

                            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {

                                wordImage.setVisibility(View.GONE);
                                return true;
                            }
                            return false;
                        }
                    });

                }
            });
            // On error, the file at videoPath is deleted when it is a local file, so the next
            // visit takes the proxy branch, and the player is reset. Returning false leaves the
            // error unhandled, and MediaPlayer then calls the completion listener.
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    File file=new File(videoView.videoPath);
                    if(file.isFile() && file.exists()){
                        file.delete();
                    }
                    mp.reset();
                    return false;
                }
            });

            // A cached video is named by book number and videoFile under videoCacheDir and is
            // played directly when non-empty; otherwise videoUrl plus a filename parameter is
            // routed through the proxy server.
            String path=MainApp.videoCacheDir+MainApp.currentBook.curBook+"_"+currentWord.videoFile;
            File videoFile=new File(path);

            if(videoFile.exists() && videoFile.isFile() && videoFile.length()>0){
                playVideoText.setVisibility(View.VISIBLE);
                videoView.setVideoPath(path);
            }
            else if(!TextUtils.isEmpty(currentWord.videoUrl) && !TextUtils.isEmpty(currentWord.videoFile)){
                path=MainApp.getProxyServer().getProxyUrl(currentWord.videoUrl+"&filename="+currentWord.videoFile);
                playVideoText.setVisibility(View.VISIBLE);
                videoView.setVideoPath(path);
            }

            // The toggle's current label decides between starting and stopping, and each branch
            // swaps the icon and label so the next tap takes the other branch. Starting also
            // attaches the loading bar to the video view.
            playVideoText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String imageText=playVideoText.getText().toString();
                    if(imageText.equals("")){
                        videoView.setLoadingView(loadingBar,0);

                        Drawable dImage=getResources().getDrawable(R.drawable.ic_play_picture);
                        dImage.setBounds(0,0,getResources().getDimensionPixelSize(R.dimen.App_size_dp20),getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                        playVideoText.setCompoundDrawables(dImage,null,null,null);
                        playVideoText.setText("");
                        wordImage.setVisibility(View.GONE);
                        videoView.setVisibility(View.VISIBLE);
                        videoView.start();
                    }
                    else{
                        Drawable dImage=getResources().getDrawable(R.drawable.ic_play_video);
                        dImage.setBounds(0,0,getResources().getDimensionPixelSize(R.dimen.App_size_dp20),getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                        playVideoText.setCompoundDrawables(dImage,null,null,null);
                        playVideoText.setText("");
                        wordImage.setVisibility(View.VISIBLE);
                        videoView.setVisibility(View.GONE);
                        videoView.pause();
                    }
                }
            });

        }

        //显示图片
        if(!TextUtils.isEmpty(currentWord.imageName) && !TextUtils.isEmpty(currentWord.imageUrl)){

            // The picture path is the image directory plus imageName. A missing or empty file is
            // downloaded by BitmapLoadTask on the shared executor to that path; an existing one is
            // decoded directly.
            String imagepath = ExerciseUtils.newBuilder(imageDir)
                    .append(currentWord.imageName)
                    .toString();

            File imageFile = new File(imagepath);
            boolean isExists = imageFile.exists() && imageFile.isFile() && imageFile.length() > 0;

            if (!isExists) {
                new BitmapLoadTask(new BitmapLoadTask.BitmapLoadCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        wordImage.setImageBitmap(bitmap);
                    }
                }, true).executeOnExecutor(ServerRequest.cachedExecutor, currentWord.imageUrl, imagepath);
            }
            else {
                wordImage.setImageBitmap(BitmapFactory.decodeFile(imagepath));
            }
        }
        else if(!MainApp.autoNextPaused && MainApp.settings.mode!=3){
            // With no picture, auto-next not paused and mode other than 3, the frame is kept only
            // when a video was set up above.
            if(currentWord.videoFile==null || currentWord.videoFile.length()<=2){
                //隐藏图片框
                FrameLayout flFrame = rootView.findViewById(R.id.flVideo);
                flFrame.setVisibility(View.GONE);
            }
        }
        else{
            // With no picture and either auto-next paused or mode 3, the frame is hidden even when
            // a video source exists.
            FrameLayout flFrame = rootView.findViewById(R.id.flVideo);
            flFrame.setVisibility(View.GONE);
        }

        // Stays true until at least one example or translation line is handled; while true, the
        // whole example section is hidden at the end.
        boolean flHidden=true;
        // Meanings, example sentences and translations are parallel lists split on '|' and matched
        // by index; missing entries become empty strings. The two audio-id lists are split on '##'
        // and consumed in order across all meanings.
        String[] meanList=currentWord.meaning.split("\\|");
        String[] exampleList=currentWord.exampleSentences.split("\\|");
        String[] exampleIds1=currentWord.sentenceIds.split("##");
        String[] exampleList2=currentWord.exampleTranslations.split("\\|");
        String[] exampleIds2=currentWord.exampleIds.split("##");

        // Separate cursors into the two id lists. Each advances once for every line longer than 3
        // characters, including backslash placeholder lines, which keeps ids aligned with lines
        // across meanings.
        int exampleIdIndex1=0;
        int exampleIdIndex2=0;
        for(int i = 0; i< meanList.length; i++){

            // A meaning that is empty after removing CRLF produces nothing, not even a divider.
            meanList[i]=meanList[i].replace("\r\n","");
            if(meanList[i].length()>0){

                String exampleEn=i < exampleList.length ? exampleList[i]:"";
                String exampleCn=i < exampleList2.length ? exampleList2[i]:"";

                //显示中文
                if(meanList.length>1){

                    // A bold heading is added for each meaning only when there are several; a
                    // single meaning already appears in the header.
                    TextView itemText=new TextView(activity);
                    LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    itemParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                    itemText.setLayoutParams(itemParams);
                    itemText.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
                    itemText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    itemText.setText(Html.fromHtml(meanList[i]));
                    itemText.setTextColor(getResources().getColor(R.color.colorLightBlack));
                    wordexample.addView(itemText);

                }

                if(exampleEn.length()>0) {
                    // One sense may hold several CRLF-separated lines. Lines of 3 characters or
                    // fewer are skipped without consuming an audio id.
                    String[] itemList = exampleEn.split("\r\n");
                    for (String currentEn : itemList) {

                        if (currentEn.length() > 3) {
                            // 定义一个变量来保存当前需要处理的音频ID
                            String currentAudioId;

                            // For example, ids 'a##  ##b' give 'a', then a blank that becomes a
                            // backslash (no audio icon), then 'b'; once the list runs out, every
                            // further line gets a backslash.
                            if (exampleIdIndex1 < exampleIds1.length) {
                                // 如果索引在范围内，按顺序取出ID
                                currentAudioId = exampleIds1[exampleIdIndex1];

                                // 空ID替换为字符串"\"
                                if (currentAudioId.trim().length() == 0) {
                                    currentAudioId = "\\";
                                }

                                // 索引向后移动一位，为下一次循环做准备
                                exampleIdIndex1++;
                            } else {
                                // 超出范围时使用默认值
                                currentAudioId = "\\";
                            }

                            // A line that is a single backslash is a placeholder: it uses up its
                            // id and keeps the section visible but adds no view.
                            if(currentEn.trim().equals("\\")){
                                flHidden = false;
                                continue;
                            }

                            String curLinkText;
                            // Text before '##' becomes the bold example line and text after it a
                            // smaller secondary line; without '##', the whole line is the example.
                            int regexPos = currentEn.indexOf("##");
                            if (regexPos >= 0) {
                                curLinkText = currentEn.substring(0, regexPos);
                                currentEn = currentEn.substring(regexPos + 2);
                            } else {
                                curLinkText = currentEn;
                                currentEn = "";
                            }

                            curLinkText = curLinkText.replace("", "<u><font color=\"#F96037\">").replace("", "</font></u>");
                            // Tracks the left offset of the example's text so the secondary line
                            // can start directly under it.
                            int currentSpacing = 0; // 计算缩进偏移的累加器

                            //显示例句
                            if (curLinkText.length() > 0) {
                                TextView itemText = new TextView(activity);
                                currentSpacing += getResources().getDimensionPixelSize(R.dimen.App_size_dp8);

                                LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                itemParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                                itemText.setLayoutParams(itemParams);

                                itemText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                                itemText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                                itemText.setText(Html.fromHtml(curLinkText));
                                itemText.setTextColor(getResources().getColor(R.color.colorLightBlack));

                                // An id other than the backslash points to
                                // book<curBook>/audio/<id>. Only a non-empty existing file adds
                                // the 24 dp indicator, 2 dp padding and a click that plays the
                                // path through AudioClickListener.
                                if (!currentAudioId.trim().equals("\\")) {
                                    String pathAudio = ExerciseUtils.appendIntAndTwo(new StringBuilder(MainApp.filesDirPath + "/book"), MainApp.currentBook.curBook, "/audio/", currentAudioId);

                                    File audioFile = new File(pathAudio);
                                    if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
                                        currentSpacing += getResources().getDimensionPixelSize(R.dimen.App_size_dp24);
                                        Drawable d = ContextCompat.getDrawable(activity, R.drawable.ic_icon_indicator);
                                        if (d != null) {
                                            d.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                                        }
                                        itemText.setCompoundDrawables(d, null, null, null);
                                        currentSpacing += getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
                                        itemText.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                                        itemText.setTag(pathAudio);
                                        itemText.setOnClickListener(audioClickListener);
                                    }
                                }
                                wordexample.addView(itemText);
                            }

                            if (currentEn.length() > 0) { // "##"之后的部分
                                TextView subText = new TextView(activity);
                                LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                // The margin is 8 dp, plus 24 dp and 2 dp when an icon was added
                                // (34 dp in total), which lines the text up; it is 0 when the
                                // example part was empty.
                                subParams.setMarginStart(currentSpacing);
                                subText.setLayoutParams(subParams);
                                subText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                subText.setTextColor(getResources().getColor(R.color.colorAndroidText));
                                subText.setText(Html.fromHtml(currentEn));
                                wordexample.addView(subText);
                            }

                            flHidden = false;
                        }
                    }
                }

                // Translation lines are parsed exactly like example lines but use the second id
                // list and its own cursor.
                if(exampleCn.length()>0) {
                    String[] itemList = exampleCn.split("\r\n");
                    for (String currentEn : itemList) {
                        if (currentEn.length() > 3) {
                            // 定义一个变量来保存当前需要处理的音频ID
                            String currentAudioId;

                            if (exampleIdIndex2 < exampleIds2.length) {
                                // 如果索引在范围内，按顺序取出ID
                                currentAudioId = exampleIds2[exampleIdIndex2];

                                // 空ID替换为字符串"\"
                                if (currentAudioId.trim().length() == 0) {
                                    currentAudioId = "\\";
                                }

                                // 索引向后移动一位，为下一次循环做准备
                                exampleIdIndex2++;
                            } else {
                                // 超出范围时使用默认值
                                currentAudioId = "\\";
                            }

                            // Same placeholder rule as for example lines.
                            if(currentEn.trim().equals("\\")){
                                flHidden = false;
                                continue;
                            }

                            String curLinkText;
                            int regexPos = currentEn.indexOf("##");
                            if (regexPos >= 0) {
                                curLinkText = currentEn.substring(0, regexPos);
                                currentEn = currentEn.substring(regexPos + 2);
                            } else {
                                curLinkText = currentEn;
                                currentEn = "";
                            }

                            curLinkText = curLinkText.replace("", "<u><font color=\"#F96037\">").replace("", "</font></u>");
                            int currentSpacing = 0; // 计算缩进偏移的累加器

                            //显示例句
                            if (curLinkText.length() > 0) {
                                TextView itemText = new TextView(activity);
                                currentSpacing += getResources().getDimensionPixelSize(R.dimen.App_size_dp8);

                                LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                itemParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                                itemText.setLayoutParams(itemParams);

                                itemText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                                itemText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                                itemText.setText(Html.fromHtml(curLinkText));
                                itemText.setTextColor(getResources().getColor(R.color.colorLightBlack));

                                if (!currentAudioId.trim().equals("\\")) {
                                    String pathAudio = ExerciseUtils.appendIntAndTwo(new StringBuilder(MainApp.filesDirPath + "/book"), MainApp.currentBook.curBook, "/audio/", currentAudioId);

                                    File audioFile = new File(pathAudio);
                                    if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
                                        currentSpacing += getResources().getDimensionPixelSize(R.dimen.App_size_dp24);
                                        Drawable d = ContextCompat.getDrawable(activity, R.drawable.ic_icon_indicator);
                                        if (d != null) {
                                            d.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                                        }
                                        itemText.setCompoundDrawables(d, null, null, null);
                                        currentSpacing += getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
                                        itemText.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                                        itemText.setTag(pathAudio);
                                        itemText.setOnClickListener(audioClickListener);
                                    }
                                }
                                wordexample.addView(itemText);
                            }

                            if (currentEn.length() > 0) { // "##"之后的部分
                                TextView subText = new TextView(activity);
                                LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                subParams.setMarginStart(currentSpacing);
                                subText.setLayoutParams(subParams);
                                subText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                subText.setTextColor(getResources().getColor(R.color.colorAndroidText));
                                subText.setText(Html.fromHtml(currentEn));
                                wordexample.addView(subText);
                            }

                            flHidden = false;
                        }
                    }

                }

                // Adds a divider after every meaning except the last, so a blank last meaning
                // still leaves a divider before it.
                if(i < meanList.length-1){
                    View line=new View(activity);
                    LinearLayout.LayoutParams params_divider = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                    params_divider.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp8),0,getResources().getDimensionPixelSize(R.dimen.App_size_dp8),0);
                    line.setLayoutParams(params_divider);
                    line.setBackgroundColor(getResources().getColor(R.color.colorLTGray));
                    wordexample.addView(line);
                }

            }

        }

        // Hidden when no example or placeholder line was found, even if meaning headings were
        // added.
        if(flHidden){
            wordexample.setVisibility(View.GONE);
        }

        // Antonyms, synonyms, collocations, differences and word groups appear only when bookIndex
        // is not 1; the spelling, forms, note, derived, fun and root sections ignore bookIndex.
        if(MainApp.currentBook.bookIndex != 1){
            if(currentWord.antonym.length()>0){
                wordantonym.setVisibility(View.VISIBLE);
                TextView itemText=new TextView(activity);
                LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                itemParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                itemText.setLayoutParams(itemParams);

                itemText.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
                itemText.setTextColor(getResources().getColor(R.color.colorAndroidText));
                itemText.setText(Html.fromHtml(currentWord.antonym));
                wordantonym.addView(itemText);
            }
            else{
                wordantonym.setVisibility(View.GONE);
            }

        }
        else{
            wordantonym.setVisibility(View.GONE);
        }

        if(MainApp.currentBook.bookIndex != 1) {
            // The synonym section also appears with an empty synonym when a similarId exists; in
            // that case only the link is shown.
            if (currentWord.synonym.length() > 0 || currentWord.similarId > 0) {
                wordsynonym.setVisibility(View.VISIBLE);
                TextView itemText = new TextView(activity);
                LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                itemParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                itemText.setLayoutParams(itemParams);

                itemText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                itemText.setTextColor(getResources().getColor(R.color.colorAndroidText));
                // A positive similarId adds a link. Tapping it sends function 73 with the
                // similarid in request mode 1, and the reply is handled in onResult type 73.
                if (currentWord.similarId > 0) {
                    itemText.setText(Html.fromHtml(currentWord.synonym + "<u><font color=\"#303F9F\">(查看辨析)</font></u>"));
                    itemText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            ServerRequest asyncTask = new ServerRequest(activity);
                            ExerciseUtils.putTwoAndSend("funcid", String.valueOf(73), "similarid", String.valueOf(currentWord.similarId), asyncTask);

                            asyncTask.mode = 1;
                            asyncTask.url = "https://api.service.example/v3/bookdata/wordsimilar";
                            asyncTask.executeOnExecutor(ServerRequest.cachedExecutor);
                        }
                    });
                } else {
                    itemText.setText(Html.fromHtml(currentWord.synonym));
                }
                wordsynonym.addView(itemText);
            } else {
                wordsynonym.setVisibility(View.GONE);
            }
        }
        else{
            wordsynonym.setVisibility(View.GONE);
        }

        if(MainApp.currentBook.bookIndex != 1) {
            if (currentWord.collocation.length() > 0) {
                wordcollocation.setVisibility(View.VISIBLE);
                TextView itemText = new TextView(activity);
                LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                itemParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                itemText.setLayoutParams(itemParams);

                itemText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                itemText.setTextColor(getResources().getColor(R.color.colorAndroidText));
                itemText.setText(Html.fromHtml(currentWord.collocation));
                wordcollocation.addView(itemText);
            } else {
                wordcollocation.setVisibility(View.GONE);
            }
        }
        else{
            wordcollocation.setVisibility(View.GONE);
        }

        if(currentWord.spelling.length()>0){
            wordspelling.setVisibility(View.VISIBLE);
            TextView itemText=new TextView(activity);
            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            itemParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
            itemText.setLayoutParams(itemParams);

            itemText.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
            itemText.setTextColor(getResources().getColor(R.color.colorAndroidText));
            itemText.setText(Html.fromHtml(currentWord.spelling));
            wordspelling.addView(itemText);
        }
        else{
            wordspelling.setVisibility(View.GONE);
        }

        if(currentWord.forms.length()>0){
            wordforms.setVisibility(View.VISIBLE);
            TextView itemText=new TextView(activity);
            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            itemParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
            itemText.setLayoutParams(itemParams);

            itemText.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
            itemText.setTextColor(getResources().getColor(R.color.colorAndroidText));
            itemText.setText(Html.fromHtml(currentWord.forms));
            wordforms.addView(itemText);
        }
        else{
            wordforms.setVisibility(View.GONE);
        }

        if(currentWord.note.length()>0){
            wordnode.setVisibility(View.VISIBLE);
            TextView itemText=new TextView(activity);
            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            itemParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
            itemText.setLayoutParams(itemParams);

            itemText.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
            itemText.setTextColor(getResources().getColor(R.color.colorAndroidText));
            itemText.setText(Html.fromHtml(currentWord.note));
            wordnode.addView(itemText);
        }
        else{
            wordnode.setVisibility(View.GONE);
        }

        if(MainApp.currentBook.bookIndex != 1) {
            if (currentWord.differ.length() > 0) {
                worddiffer.setVisibility(View.VISIBLE);
                TextView itemText = new TextView(activity);
                LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                itemParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                itemText.setLayoutParams(itemParams);

                itemText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                itemText.setTextColor(getResources().getColor(R.color.colorAndroidText));
                itemText.setText(Html.fromHtml(currentWord.differ));
                worddiffer.addView(itemText);
            } else {
                worddiffer.setVisibility(View.GONE);
            }
        }
        else{
            worddiffer.setVisibility(View.GONE);
        }

        if(MainApp.currentBook.bookIndex != 1) {
            // Word groups need both text and a positive groupId; each '##' piece becomes its own
            // clickable line.
            if (currentWord.wordGroup.length() > 0 && currentWord.groupId > 0) {
                wordgroup.setVisibility(View.VISIBLE);
                String[] wordgroups = currentWord.wordGroup.split("##");
                for (int i = 0; i < wordgroups.length; i++) {
                    String tmpString = ExerciseUtils.appendTwoAndString(new StringBuilder(), wordgroups[i], "<u><font color=\"#303F9F\">(点击查看)</font></u>");
                    // The loop index is copied into a final local so that each listener records
                    // its own line.
                    final int tmpIndex = i;
                    TextView itemText = new TextView(activity);
                    LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    itemParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                    itemText.setLayoutParams(itemParams);

                    itemText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    itemText.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    itemText.setText(Html.fromHtml(tmpString));
                    itemText.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // Stored on the fragment before sending, so the reply uses the index
                            // of the most recent tap; the request itself carries only the groupId.
                            groupIndex = tmpIndex;

                            ServerRequest asyncTask = new ServerRequest(activity);

                            ExerciseUtils.putTwoAndSend("funcid", String.valueOf(74), "groupid", String.valueOf(currentWord.groupId), asyncTask);

                            asyncTask.mode = 1;
                            asyncTask.url = "https://api.service.example/v3/bookdata/wordgroup";
                            asyncTask.executeOnExecutor(ServerRequest.cachedExecutor);
                        }
                    });
                    wordgroup.addView(itemText);
                }
            } else {
                wordgroup.setVisibility(View.GONE);
            }
        }
        else{
            wordgroup.setVisibility(View.GONE);
        }

        if(currentWord.derived.length()>0){
            wordderived.setVisibility(View.VISIBLE);
            TextView itemText=new TextView(activity);
            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            itemParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
            itemText.setLayoutParams(itemParams);

            itemText.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
            itemText.setTextColor(getResources().getColor(R.color.colorAndroidText));
            itemText.setText(Html.fromHtml(currentWord.derived));
            wordderived.addView(itemText);
        }
        else{
            wordderived.setVisibility(View.GONE);
        }

        if(currentWord.wordFun.length()>0){
            wordfun.setVisibility(View.VISIBLE);
            TextView itemText=new TextView(activity);
            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            itemParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
            itemText.setLayoutParams(itemParams);

            itemText.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
            itemText.setTextColor(getResources().getColor(R.color.colorAndroidText));
            itemText.setText(Html.fromHtml(currentWord.wordFun));
            wordfun.addView(itemText);
        }
        else{
            wordfun.setVisibility(View.GONE);
        }

        // Up to three roots are concatenated in order, and empty ones are skipped.
        if(currentWord.wordRoot1.length()>0 || currentWord.wordRoot2.length()>0 || currentWord.wordRoot3.length()>0){
            wordroot.setVisibility(View.VISIBLE);
            TextView itemText=new TextView(activity);
            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            itemParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
            itemText.setLayoutParams(itemParams);

            itemText.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
            itemText.setTextColor(getResources().getColor(R.color.colorAndroidText));
            String tmpString="";
            if(currentWord.wordRoot1.length()>0) {
                tmpString= ExerciseUtils.appendTwoAndString(ExerciseUtils.concatToBuilder("", ""), currentWord.wordRoot1, "");
            }
            if(currentWord.wordRoot2.length()>0) {
                tmpString= ExerciseUtils.appendTwoAndString(ExerciseUtils.concatToBuilder(tmpString, ""), currentWord.wordRoot2, "");
            }
            if(currentWord.wordRoot3.length()>0) {
                tmpString= ExerciseUtils.appendTwoAndString(ExerciseUtils.concatToBuilder(tmpString, ""), currentWord.wordRoot3, "");
            }
            itemText.setText(Html.fromHtml(tmpString));
            wordroot.addView(itemText);
        }
        else{
            wordroot.setVisibility(View.GONE);
        }

        // Loaded again on every word screen; a null result disables letter spelling before the
        // word audio.
        letterData = readFileBytes(MainApp.filesDirPath + "/Letter.data");

        // Only units with a positive id record the study entry. It is keyed by 'ItemStudied' plus
        // the activity's stateCounter, so a later screen with the same counter overwrites it.
        if (unit._id > 0) {
            SharedPreferences.Editor editor = ExerciseUtils.preferencesEditor(activity,"", 0);
            editor.putString(ExerciseUtils.newBuilder("ItemStudied").append(activity.stateCounter).toString(),
                    ExerciseUtils.newBuilder("您学习了单词 ").append(currentWord.word).toString());
            editor.apply();
        }

        //全自动模式
        if (MainApp.settings.mode == 3) {
            //已经是最后一个单词了
            nextButton.setText(unit.StudyingIndex==totalWordCount-1?"":"");

            // With auto-next on, the previous button becomes the pause control and the loop starts
            // at once. The return skips the manual first playback below, because AudioPlayTask
            // plays the first clip itself.
            if (MainApp.settings.autoNextEnabled) {
                //第一次播放
                playCount = 0;
                //0：播放单词，1：暂停
                playState = 0;

                preButton.setText("");
                preButton.setVisibility(View.VISIBLE);
                //开始自动播放
                if (handler == null) {
                    // A main-looper handler keeps the task's player and view access on the UI
                    // thread.
                    handler = new Handler(Looper.getMainLooper());
                }
                if (playTask == null) {
                    playTask = new AudioPlayTask();
                }
                handler.postDelayed(playTask, 0);
                return;
            } else {
                preButton.setText("");
            }
        }
        else{
            nextButton.setText("");
            preButton.setText("");
        }

        // Outside the auto-next path, the first enabled audio icon is played as if tapped, primary
        // first.
        if(audio0.isEnabled()) {
            audioClickListener.onClick(audio0);
        } else if (audio1.isEnabled()) {
            audioClickListener.onClick(audio1);
        }

    }

    /**
     * Returns the whole file as bytes, or null when it is missing, reports size 0, reads nothing
     * or throws IOException. The buffer is sized from available() and filled by a single read
     * call.
     */
    public final byte[] readFileBytes(String filename) {

        File infofile= new File(filename);
        byte[] buffer=null;
        if(!infofile.exists()){
            return null;
        }

        try {
            FileInputStream fis = new FileInputStream(infofile);
            if(fis.getChannel().size()==0){
                return null;
            }
            buffer= new byte[fis.available()];

            int length = fis.read(buffer);
            fis.close();

            if(length<=0){
                return null;
            }

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return buffer;
    }

    /**
     * Plays the path stored in the tapped view's tag. The two word icons may first spell the word
     * letter by letter; example lines go straight to the player.
     */
    public class AudioClickListener implements View.OnClickListener {

        @Override
        public void onClick(final View view) {

            if(mediaPlayer==null){
                return;
            }

            if(!audioReady){
                return;
            }

            // A running clip is stopped and its view's image level updated before the tapped view
            // becomes playingViewId.
            if(mediaPlayer.isPlaying()){
                mediaPlayer.stop();

                View TempView = rootView.findViewById(playingViewId);
                if(TempView instanceof ImageView){
                    ImageView playView = (ImageView) TempView;
                    updateImageLevel(playView);
                }

            }

            playingViewId=view.getId();

            // This local path from the tag hides the audioPath field; tags shorter than 3
            // characters play nothing.
            final String audioPath =(String)view.getTag();
            if(audioPath!=null && audioPath.length()>=3){

                if(view.getId()==R.id.ivAudio1 || (view.getId()==R.id.ivAudio0)){

                    // Letter spelling runs only for the two word icons, and only when the
                    // letterSound setting is on, Letter.data is loaded and the word is longer than
                    // one character.
                    if(MainApp.settings.letterSound && letterData != null && wordText.getText().toString().length()>1){

                        // The second icon uses voice 0 and the first icon voice 1.
                        int voice = view.getId()==R.id.ivAudio1 ? 0 : 1;

                        // Taps stay blocked until onAudioDone runs; it clears itself, reopens taps
                        // and plays the word audio from this icon's path.
                        audioReady=false;
                        String text =wordText.getText().toString();
                        onAudioDone =new OnAudioDoneListener() {
                            @Override
                            public void onDone() {
                                onAudioDone=null;
                                audioReady=true;

                                if(mediaPlayer!=null){
                                    try {
                                        mediaPlayer.reset();
                                        mediaPlayer.setDataSource(audioPath);
                                        mediaPlayer.prepare();
                                        mediaPlayer.start();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        };
                        text=text.replaceAll("","").toUpperCase();
                        // Letter clips are spliced into this fixed 320000-byte buffer; afterwards
                        // srcPos holds the number of bytes actually used.
                        byte[] letterBytes = new byte[320000];
                        char[] letters = text.toCharArray();

                        int srcPos=0;
                        for (int i = 0; i < letters.length; i++) {

                            // 最后一个字母使用另一组音频
                            int index = voice * 2 + (i == letters.length - 1 ? 1 : 0);
                            // Each voice has two runs of 26 entries, the second used for the final
                            // letter, counted from 'A' (65). For voice 1 and a non-final 'C':
                            // index 2, offset 2*26+2 = 54, and entries 54 and 55 bound its bytes
                            // in letterData.
                            int offset = index * 26 + letters[i] - 65;

                            int start = GifResources.FRAME_DELAYS[offset];
                            int end = GifResources.FRAME_DELAYS[offset + 1];

                            // Appends the bytes from start to end at srcPos, then advances srcPos
                            // by that length.
                            System.arraycopy(letterData, start, letterBytes, srcPos, end - start);
                            srcPos += end - start;
                        }

                        try {

                            // The spliced clip is written to TempLetter and handed, together with
                            // onAudioDone, to the dictation AudioPlayTask, which is posted on a
                            // new Handler for the current thread.
                            File tempFile = new File(MainApp.filesDirPath + "/TempLetter");
                            tempFile.deleteOnExit();

                            FileOutputStream fos = new FileOutputStream(tempFile);
                            fos.write(letterBytes, 0, srcPos);
                            fos.close();

                            Handler handler = new Handler();
                            handler.post(new app.dictation.playback.AudioPlayTask(WordMain.this, tempFile, onAudioDone));
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On a write failure the callback runs directly, so taps reopen and
                            // the word audio still plays.
                            onAudioDone.onDone();
                        }

                        return;
                    }
                }

                // Direct playback cancels any pending spelling callback and reopens taps.
                onAudioDone=null;
                audioReady=true;

                if(mediaPlayer==null){
                    return;
                }
                try {
                    // reset clears the previous clip before setDataSource, and prepare runs
                    // synchronously on the UI thread.
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(audioPath);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

        }
    }

    /**
     * Both previous and next move unit.StudyingIndex and navigate to id_wordmain, which builds a
     * new screen for the new word.
     */
    public class NavClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            if(view ==preButton){

                // In mode 3, the label comparisons decide whether the tap pauses AudioPlayTask
                // (playState 1), resumes it (playState 0) or is ignored; only a tap that passes
                // all three tests goes on to step back.
                if(MainApp.settings.mode==3){
                    //自动播放中上一个键变为暂停键
                    if(preButton.getText()== ""){
                        playState=1;
                        preButton.setText("");
                        return;
                    }
                    else if(preButton.getText()== ""){
                        playState=0;
                        preButton.setText("");
                        return;
                    }

                    if(preButton.getText()!= ""){
                        return;
                    }

                }

                // There is no step before the first word.
                if(unit.StudyingIndex<=0){
                    return;
                }
                activity.playClickSound();
                unit.StudyingIndex--;
                activity.navController.navigate(R.id.id_wordmain, null, null);

            }
            else if(view ==nextButton){


                // Outside mode 3, next always opens id_wordread for the same word instead of
                // advancing.
                if(MainApp.settings.mode!=3){
                    activity.playClickSound();
                    activity.navController.navigate(R.id.id_wordread, null, null);
                    return;
                }

                // In mode 3 this label test leads back to the list or word book; onViewCreated set
                // the label from whether StudyingIndex is the last position.
                if(nextButton.getText()== ""){
                    activity.navController.navigate(unit._id==-100? R.id.id_wordbook:R.id.id_wordlist, null, null);
                    return;
                }

                if(nextButton.getText()!= ""){
                    return;
                }

                // Never advances past the last word.
                if(unit.StudyingIndex>=wordList.size()-1){
                    return;
                }
                activity.playClickSound();
                unit.StudyingIndex++;
                activity.navController.navigate(R.id.id_wordmain, null, null);

            }

        }
    }

    public class MenuClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            // Shows the mode dialog with a click sound, unless there is no word list.
            if(wordList ==null){
                return;
            }
            activity.playClickSound();
            new EnableModeClickListener(activity).show();

        }
    }

    /**
     * Auto-play loop run every 100 ms on handler: it plays the word audio repeatCount times, waits
     * autoNextInterval seconds of silence between clips, then advances to the next word.
     */
    public class AudioPlayTask implements Runnable {

        /**
         * Becomes true on the first idle tick and false whenever the player is found playing, so
         * each gap is measured from the end of the last clip.
         */
        public boolean waiting = false;
        /**
         * The first tick plays immediately, without waiting for the interval or checking
         * repeatCount.
         */
        public boolean firstRun = true;
        /**
         * Milliseconds of silence, counted at 100 per idle tick.
         */
        public int waitCount;

        @Override
        public void run() {
            // 检查 Activity 存活
            if (getActivity() == null) {
                // If the fragment is detached, the task is cancelled and dropped without
                // navigating.
                if (handler != null && playTask != null) {
                    handler.removeCallbacks(playTask);
                    playTask = null;
                }
                return;
            }

            // 状态机控制
            if (playState != 0) {
                // 等待状态保持循环检测，仍需 handler 非空
                if (handler != null && playTask != null)
                    handler.postDelayed(this, 100);
                return;
            }
            // handler 非空才允许继续排队播放
            if (handler == null || playTask == null) {
                return; // 避免 NPE
            }
            // The checks above stop requeueing once onDestroyView has nulled handler, and a paused
            // loop keeps polling without counting silence.
            boolean removeTask = false;
            final boolean first = firstRun;

            // Only an idle player counts toward the gap; a playing one resets waiting, so the next
            // gap starts from zero.
            if (mediaPlayer != null) {
                if (!mediaPlayer.isPlaying()) {
                    if (waiting) {
                        waitCount = waitCount + 100;
                    } else {
                        waiting = true;
                        waitCount = 0;
                    }
                    // With repeatCount 2 and autoNextInterval 3: the first tick plays clip 0
                    // (playCount 1). When that clip ends, the first idle tick sets waitCount to 0
                    // and 30 more reach 3000 ms, which plays clip 1 (playCount 2). After another
                    // 3000 ms of silence, removeTask advances the word.
                    if (first || playCount < MainApp.settings.repeatCount) {
                        if (first || waitCount >= MainApp.settings.autoNextInterval * 1000) {
                            // Even counts play the primary audio and odd counts the alternate,
                            // each falling back to the other when its path is empty; if both are
                            // empty, the count still advances.
                            final String playPath = (playCount % 2 == 0)
                                    ? (!TextUtils.isEmpty(audioPath) ? audioPath : audioPathAlt)
                                    : (!TextUtils.isEmpty(audioPathAlt) ? audioPathAlt : audioPath);
                            if (!TextUtils.isEmpty(playPath)) {
                                try {
                                    mediaPlayer.reset();
                                    mediaPlayer.setDataSource(playPath);
                                    mediaPlayer.prepare();
                                    mediaPlayer.start();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            playCount++;
                        }
                    } else if (waitCount >= MainApp.settings.autoNextInterval * 1000) {
                        removeTask = true;
                    }
                } else {
                    waiting = false;
                }
            } else {
                // Without a player, the loop ends at once and moves on.
                removeTask = true;
            }

            // Ending the loop clears playTask. Unless this is the last word, it also increments
            // StudyingIndex and reopens id_wordmain for the next word; on the last word it just
            // stops.
            if (removeTask) {
                handler.removeCallbacks(playTask);
                playTask = null;
                if (unit.StudyingIndex < wordList.size() - 1) {
                    unit.StudyingIndex++;
                    activity.navController.navigate(R.id.id_wordmain, null, null);
                }
            } else {
                firstRun = false;
                handler.postDelayed(this, 100);
            }
        }
    }

    /**
     * Callback fired once when a letter-spelling sequence ends.
     */
    public interface OnAudioDoneListener{
        void onDone();
    }
}
