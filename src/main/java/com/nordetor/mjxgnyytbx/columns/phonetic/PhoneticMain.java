/*
 * Shows one phonetic-symbol lesson: a header entry with bullet notes and an optional video,
 * followed by up to three example words, each with two audio clips that play on tap. The data is
 * read from GameState.wordItems when the view is created. Index 0 feeds the notes and the video,
 * and indexes 1 to 3 feed the word rows. Every audio tap goes through playAudio, which uses one
 * MediaPlayer per fragment and prefers a non-empty cached file, otherwise streaming through the
 * app's proxy server; onDestroyView releases that player.
 */
package com.nordetor.mjxgnyytbx.columns.phonetic;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import app.agreement.dialog.policy.ui.BaseFragment;
import auth.model.GameState;
import auth.model.WordItem2;
import app.ui.practice.player.phonetic.MainCompletionListener;
import app.ui.practice.player.phonetic.BitmapLoadTask;
import app.ui.practice.player.phonetic.HttpRequestTask;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;

public class PhoneticMain extends BaseFragment {
    /**
     * The en icons belong to the three word rows and the emp icons to each row's second clip. A
     * tap resets the other two icons of the same group, then passes its own icon to playAudio.
     * playIcon starts the lesson video when the hint is shown first.
     */
    public ImageView enPlayIcon2,enPlayIcon1,enPlayIcon3,empPlayIcon1,empPlayIcon2,empPlayIcon3,playIcon;
    public VideoView videoView;
    public MediaController mediaController;
    /**
     * Assigned from GameState.wordItems in onViewCreated and read again by the click handlers, so
     * the indexes they use must still exist when a tap arrives.
     */
    public ArrayList<WordItem2> entries;
    public ScrollView scrollView;
    public FrameLayout videoFrame;
    public ProgressBar loadingBar;
    public RelativeLayout hintLayout;
    /**
     * Created lazily by playAudio, reset on each later call, and released and set to null in
     * onDestroyView, so every clip shares this one player and a new tap replaces the clip already
     * loaded.
     */
    public MediaPlayer mediaPlayer;

    /**
     * Builds the cache path as videoCacheDir + curBook + "_" + file name; with curBook "B" and
     * file "a.mp3" the name ends in "B_a.mp3". Listeners from the phonetic player package receive
     * this fragment and the tapped icon.
     */
    public static void playAudio(PhoneticMain instance, String audioFileName, String audioUrl, ImageView playIcon) {
        String biPath = MainApp.videoCacheDir + MainApp.currentBook.curBook + "_" + audioFileName;
        File bif = new File(biPath);
        // A missing or zero-length cache file counts as absent. The proxy then gets audioUrl with
        // "&filename=" and the file name appended, so "...?id=1" becomes
        // "...?id=1&filename=a.mp3".
        if (!bif.exists() || bif.length() <= 0)
            biPath = MainApp.getProxyServer().getProxyUrl(audioUrl + "&filename=" + audioFileName);
        if (instance.mediaPlayer == null) {
            instance.mediaPlayer = new MediaPlayer();
        } else {
            // reset returns a used player to the idle state; without it, setDataSource on a player
            // that already had a source throws IllegalStateException.
            instance.mediaPlayer.reset();
        }
        try {
            instance.mediaPlayer.setDataSource(biPath);
            // Preparation runs in the background and this call returns at once; what follows
            // preparation is left to the prepared listener set below.
            instance.mediaPlayer.prepareAsync();
            instance.mediaPlayer.setOnPreparedListener(new HttpRequestTask(instance, playIcon));
            instance.mediaPlayer.setOnCompletionListener(new MainCompletionListener(instance, playIcon));
            instance.mediaPlayer.setOnErrorListener(new BitmapLoadTask(instance));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mediaPlayer != null) {
            // stop is called only while playing; release then frees the player in any state, and
            // the null lets the next playAudio build a fresh one.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // text is inherited from BaseFragment and is set before inflating. The view is not
        // attached to container because the fragment framework adds it.
        text = "PhoneticMain";
        return inflater.inflate(R.layout.fragment_phoneticmain, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // rootView, activity, text and destroyed are inherited from BaseFragment and are used
        // throughout below.
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("国际音标", "跟我学");
        TextView enTextView1 = (TextView) rootView.findViewById(R.id.en_tv1);
        TextView enTextView2 = (TextView) rootView.findViewById(R.id.en_tv2);
        TextView enTextView3 = (TextView) rootView.findViewById(R.id.en_tv3);
        LinearLayout enLayout1 = (LinearLayout) rootView.findViewById(R.id.en_l1);
        LinearLayout enLayout2 = (LinearLayout) rootView.findViewById(R.id.en_l2);
        LinearLayout enLayout3 = (LinearLayout) rootView.findViewById(R.id.en_l3);
        enPlayIcon1 = (ImageView) rootView.findViewById(R.id.en_iv1);
        enPlayIcon2 = (ImageView) rootView.findViewById(R.id.en_iv2);
        enPlayIcon3 = (ImageView) rootView.findViewById(R.id.en_iv3);
        empPlayIcon1 = (ImageView) rootView.findViewById(R.id.emp_iv1);
        empPlayIcon2 = (ImageView) rootView.findViewById(R.id.emp_iv2);
        empPlayIcon3 = (ImageView) rootView.findViewById(R.id.emp_iv3);
        TextView empTextView1 = (TextView) rootView.findViewById(R.id.emp_tv1);
        TextView empTextView2 = (TextView) rootView.findViewById(R.id.emp_tv2);
        TextView empTextView3 = (TextView) rootView.findViewById(R.id.emp_tv3);
        LinearLayout empLayout2 = (LinearLayout) rootView.findViewById(R.id.emp_l2);
        LinearLayout empLayout3 = (LinearLayout) rootView.findViewById(R.id.emp_l3);
        videoView = (VideoView) rootView.findViewById(R.id.video_view);
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
        LinearLayout jqLayout = (LinearLayout) rootView.findViewById(R.id.jq_ll);
        Button cotinueButton = (Button) rootView.findViewById(R.id.continue_bt);
        playIcon = (ImageView) rootView.findViewById(R.id.play_iv);
        hintLayout = (RelativeLayout) rootView.findViewById(R.id.hy_rl);
        videoFrame = (FrameLayout) rootView.findViewById(R.id.flVideo);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.pbLoading);

        // Row 1 plays the first clip of entries.get(1). Rows 2 and 3 follow the same pattern with
        // indexes 2 and 3, each setting the other two row icons back to ic_play_accent first.
        enLayout1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                enPlayIcon2.setImageResource(R.drawable.ic_play_accent);
                enPlayIcon3.setImageResource(R.drawable.ic_play_accent);

                playAudio(PhoneticMain.this, entries.get(1).audioFile,entries.get(1).audioUrl,enPlayIcon1);
            }
        });
        enLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enPlayIcon1.setImageResource(R.drawable.ic_play_accent);
                enPlayIcon3.setImageResource(R.drawable.ic_play_accent);
                playAudio(PhoneticMain.this, entries.get(2).audioFile,entries.get(2).audioUrl,enPlayIcon2);
            }
        });
        enLayout3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enPlayIcon1.setImageResource(R.drawable.ic_play_accent);
                enPlayIcon2.setImageResource(R.drawable.ic_play_accent);
                playAudio(PhoneticMain.this, entries.get(3).audioFile,entries.get(3).audioUrl,enPlayIcon3);
            }
        });
        // The second-clip handlers use audioFile2 and empAudioUrl, and they reset the other icons
        // to ic_playdd instead.
        empPlayIcon1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                empPlayIcon2.setImageResource(R.drawable.ic_playdd);
                empPlayIcon3.setImageResource(R.drawable.ic_playdd);
                playAudio(PhoneticMain.this, entries.get(1).audioFile2,entries.get(1).empAudioUrl,empPlayIcon1);
            }
        });
        empPlayIcon2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                empPlayIcon1.setImageResource(R.drawable.ic_playdd);
                empPlayIcon3.setImageResource(R.drawable.ic_playdd);
                playAudio(PhoneticMain.this, entries.get(2).audioFile2,entries.get(2).empAudioUrl,empPlayIcon2);
            }
        });
        empPlayIcon3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                empPlayIcon2.setImageResource(R.drawable.ic_playdd);
                empPlayIcon1.setImageResource(R.drawable.ic_playdd);
                playAudio(PhoneticMain.this, entries.get(3).audioFile2,entries.get(3).empAudioUrl,empPlayIcon3);
            }
        });
        // Tapping a meaning text plays the same clip as the icon beside it, with the same icon
        // handling.
        empTextView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                empPlayIcon2.setImageResource(R.drawable.ic_playdd);
                empPlayIcon3.setImageResource(R.drawable.ic_playdd);
                playAudio(PhoneticMain.this,entries.get(1).audioFile2,entries.get(1).empAudioUrl,empPlayIcon1);
            }
        });
        empTextView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                empPlayIcon1.setImageResource(R.drawable.ic_playdd);
                empPlayIcon3.setImageResource(R.drawable.ic_playdd);
                playAudio(PhoneticMain.this,entries.get(2).audioFile2,entries.get(2).empAudioUrl,empPlayIcon2);
            }
        });
        empTextView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                empPlayIcon2.setImageResource(R.drawable.ic_playdd);
                empPlayIcon1.setImageResource(R.drawable.ic_playdd);
                playAudio(PhoneticMain.this, entries.get(3).audioFile2, entries.get(3).empAudioUrl, empPlayIcon3);
            }
        });
        cotinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigates to the reading screen with no arguments and no navigation options.
                activity.navController.navigate(R.id.id_phoneticread,null,null);
            }
        });

        playIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // This is the manual start for the hint-first case. It swaps the hint for the
                // video frame and the loading bar. The prepared listener set here replaces any
                // earlier one, and playback starts once the VideoView reports it is prepared.
                playIcon.setVisibility(View.GONE);
                hintLayout.setVisibility(View.GONE);
                videoFrame.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.VISIBLE);
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mPc) {
                        loadingBar.setVisibility(View.GONE);
                        videoView.start();
                        videoView.requestFocus();
                        mediaController.show();
                    }
                });
            }
        });
        // The shared list is used as is, not copied.
        entries= GameState.wordItems;
        if (null!=entries && entries.size()>0){
            // Size 1 shows no word row, size 2 shows one, size 3 shows two and size 4 or more
            // shows three. Rows without an entry stay hidden. Every click handler calls
            // entries.get(n), which needs size > n.
            if(entries.size()==1){
                enLayout1.setVisibility(View.GONE);
                enLayout2.setVisibility(View.GONE);
                enLayout3.setVisibility(View.GONE);
            }else if(entries.size()==2){
                enTextView1.setText(entries.get(1).word);
                empTextView1.setText(Html.fromHtml(entries.get(1).meaning));
                enLayout2.setVisibility(View.GONE);
                enLayout3.setVisibility(View.GONE);
            }else if(entries.size()==3){
                enTextView1.setText(entries.get(1).word);
                enTextView2.setText(entries.get(2).word);
                empTextView1.setText(Html.fromHtml(entries.get(1).meaning));
                empTextView2.setText(Html.fromHtml(entries.get(2).meaning));
                empLayout2.setVisibility(View.VISIBLE);
                enLayout3.setVisibility(View.GONE);
            } else if(entries.size()>=4){
                enTextView1.setText(entries.get(1).word);
                enTextView2.setText(entries.get(2).word);
                enTextView3.setText(entries.get(3).word);
                empTextView1.setText(Html.fromHtml(entries.get(1).meaning));
                empTextView2.setText(Html.fromHtml(entries.get(2).meaning));
                empTextView3.setText(Html.fromHtml(entries.get(3).meaning));
                empLayout2.setVisibility(View.VISIBLE);
                empLayout3.setVisibility(View.VISIBLE);
            }
            // The header notes are split only on "\r\n", so text broken by a lone "\n" stays one
            // bullet. For example, "a\r\nb" gives two bullets, "•a" and "•b", and each is parsed
            // as HTML.
            String jqString = entries.get(0).content;
            String[] jqStrings = jqString.split("\r\n");
            for (String jqs:jqStrings){
                TextView textView = new TextView(activity);
                textView.setTextColor(Color.DKGRAY);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Each side gets 2 dp, converted to pixels for the current display.
                layoutParams.setMargins(AppUtils.dpToPx(activity, 2),
                        AppUtils.dpToPx(activity, 2),
                        AppUtils.dpToPx(activity, 2),
                        AppUtils.dpToPx(activity, 2));
                textView.setLayoutParams(layoutParams);
                textView.setText(Html.fromHtml("\u2022"+ jqs));
                jqLayout.addView(textView);
            }

            // TextUtils.isEmpty is true for null or "", and in that case the controller and all of
            // the video setup below are skipped.
            if (!TextUtils.isEmpty(entries.get(0).videoFile)){
                mediaController=new MediaController(this.activity);
                mediaController.setAnchorView(videoView);
                videoView.setMediaController(mediaController);
                // The video follows the same cache-or-proxy rule as playAudio: a non-empty cached
                // file is played directly, otherwise the proxied videoUrl with "&filename="
                // appended is used.
                String videoPath = MainApp.videoCacheDir + MainApp.currentBook.curBook + "_" + entries.get(0).videoFile;
                File vf = new File(videoPath);
                if (vf.exists() && vf.length()>0){
                    videoView.setVideoPath(videoPath);
                }else{
                    String proxyUrl = MainApp.getProxyServer().getProxyUrl(entries.get(0).videoUrl + "&filename=" + entries.get(0).videoFile);
                    videoView.setVideoPath(proxyUrl);
                }

                // These phonemes show the video frame right away; the others wait for the play button.
                if(entries.get(0).word.contains("eɪ") || entries.get(0).word.contains("au") || entries.get(0).word.contains("uə") ||
                        entries.get(0).word.contains("tr") || entries.get(0).word.contains("ts")){
                    hintLayout.setVisibility(View.GONE);
                    videoFrame.setVisibility(View.VISIBLE);
                    loadingBar.setVisibility(View.VISIBLE);
                    // Once prepared, the video is started and then paused at once, which leaves it
                    // stopped near its beginning with the controller visible and the page scrolled
                    // back to the top.
                    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            loadingBar.setVisibility(View.GONE);
                            videoView.start();
                            videoView.requestFocus();
                            videoView.pause();
                            mediaController.show();
                            scrollView.scrollTo(0,0);
                        }
                    });
                    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // Completion can arrive after the view is torn down, so the destroyed
                            // flag guards any use of the views.
                            if (destroyed) return;
                            mediaController.show();
                        }
                    });
                }else {
                    // In this branch the hint is shown and the frame stays hidden until playIcon
                    // is tapped.
                    hintLayout.setVisibility(View.VISIBLE);
                    videoFrame.setVisibility(View.GONE);
                    // When playback ends, the screen returns to its hint-first state with the play
                    // button visible, so the video can be started again.
                    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            if (destroyed) return;

                            mediaController.show();
                            videoFrame.setVisibility(View.GONE);
                            playIcon.setVisibility(View.VISIBLE);
                            hintLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }else {
            // A null or empty list shows a "data initialization failed" toast and navigates back
            // to the phonetic home screen.
            Toast.makeText(activity, "数据初始化失败", Toast.LENGTH_SHORT).show();
            activity.navController.navigate(R.id.id_phonetichome,null,null);
        }
    }
}
