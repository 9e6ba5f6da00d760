/*
 * Runs an online dictation drill for the current unit's text lines. Each line's audio segment is
 * played at a chosen speed and repeat count while the user rebuilds the line's text on a generated
 * letter keyboard and checks it. PlaybackTimer ends each play and schedules the next through a
 * Handler. playItem, stopPlayback and onDestroyView share currentItem, countDownTimer, handler and
 * mediaPlayer, and each cancels the pending timer and delayed start before touching the player.
 * When the unit has no cached lines, onViewCreated requests them from the server, and onResult
 * parses the reply, queues missing audio downloads and rebuilds the list.
 */
package com.nordetor.mjxgnyytbx.columns.tingxie;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

import app.agreement.dialog.dictation.dialog.EnableOnlineModeClickListener;
import auth.model.DialogTextInfo;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.DownloadTask;
import app.agreement.dialog.policy.ui.ServerRequest;
import util.ExerciseUtils;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;

/*
课文在线听写
*/
public class DtTextOnline extends BaseFragment {
    /**
     * Read from MainApp.currentBook once, when the fragment is constructed, so a later change of
     * the current unit does not affect this instance.
     */
    public final BookInfo.UnitInfo unit;

    public DtTextOnline() {
        unit = MainApp.currentBook.currentUnit;
    }

    /**
     * interval is the pause in seconds before the next play (2–12 from its seek bar) and
     * repeatTimes the plays per line (1–5). repeatCount counts the plays already finished for the
     * current line and is reset when the user starts a line or playback moves to another line.
     */
    public int interval,repeatTimes,repeatCount;
    /**
     * Playback speed in tenths: 10 plays at 1.0x and 15 at 1.5x. Its seek bar progress is speed
     * minus 3.
     */
    public int speed;
    public boolean shuffle;
    public boolean loop;
    public TextListAdapter adapter;
    /**
     * Names of audio files already in audioPath, extended as downloads are queued so the same file
     * is never fetched twice.
     */
    public List<String> newSwordNames;
    public String audioPath;
    /**
     * Line being played and quizzed. Its position is its index in the adapter's current order, not
     * in the unit's list.
     */
    public DialogTextInfo currentItem;
    /**
     * Timer that ends one play of a line; null while no play is being timed.
     */
    public PlaybackTimer countDownTimer;
    /**
     * Holds the delayed start of the next play scheduled by PlaybackTimer.onFinish, so other
     * methods can remove it.
     */
    public Handler handler;

    public TextView intervalText;
    public SeekBar intervalSeek;
    public TextView repeatText;
    public SeekBar repeatSeek;
    public Switch shuffleSwitch;
    public Switch loopSwitch;
    public SeekBar speedSeekBar;
    public TextView speedText;
    public boolean showChinese=false;
    public ListView textListView;

    public Button playButton;

    public TextView wordView;
    /**
     * One underscore per character of the current line; the letter keys fill it from left to
     * right.
     */
    public String wordChallenged;

    public LinearLayout letterContainer;

    public ProgressBar loadProgress;

    /**
     * Download counters for onResult; totalCount becomes the loading bar's maximum.
     */
    public int loadedCount;
    public int totalCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "DTTextOnline";
        return inflater.inflate(R.layout.fragment_dttextonline,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Returns before super.onViewCreated when no unit is selected, so no view, listener or
        // media player is set up in that case.
        if(unit==null)return;
        super.onViewCreated(view,savedInstanceState);

        activity.setTitles("","课文在线听写");
        String segKey="";
        SharedPreferences.Editor editor= ExerciseUtils.preferencesEditor(activity, segKey,Context.MODE_PRIVATE);
        // Records the unit name under a key suffixed with the activity's state counter.
        editor.putString("ItemStudied"+activity.stateCounter,""+unit.unitname+"");
        editor.apply();

        // Audio for the current book is looked up under this folder, and the names of the files
        // already there seed newSwordNames.
        audioPath= ExerciseUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDirPath).append("/book"),MainApp.currentBook.curBook,"");
        newSwordNames= AppUtils.listFileNames(audioPath);

        TextView tvTitle=rootView.findViewById(R.id.tvTitle);

        intervalText=rootView.findViewById(R.id.tvInterval);
        intervalSeek =rootView.findViewById(R.id.sbInterval);

        repeatText=rootView.findViewById(R.id.tvRepeat);
        repeatSeek=rootView.findViewById(R.id.sbRepeat);

        shuffleSwitch=rootView.findViewById(R.id.swOrder);
        loopSwitch=rootView.findViewById(R.id.swLoop);
        speedSeekBar=rootView.findViewById(R.id.sbSpeed);
        speedText=rootView.findViewById(R.id.tvSpeed);

        textListView = rootView.findViewById(R.id.lvTextlist);

        //等速播放工具条
        playButton = rootView.findViewById(R.id.btAction);
        Button spy = rootView.findViewById(R.id.btSpy);

        //单词显示及键盘
        wordView=rootView.findViewById(R.id.tvWorden);
        letterContainer=rootView.findViewById(R.id.llLetters);

        Button clear = rootView.findViewById(R.id.btClear);
        Button del = rootView.findViewById(R.id.btDel);
        Button ok = rootView.findViewById(R.id.btOK);

        clear.setText("");
        ok.setText("");
        del.setText("");

        //获取首选项数据
        SharedPreferences sharedPreferences=activity.getApplicationContext().getSharedPreferences("",Context.MODE_PRIVATE);
        // Defaults when nothing is stored: 8 s interval, 3 repeats, ordered list, no loop and
        // speed 10.
        interval=sharedPreferences.getInt("DTTextOnlineInterval",8);

        repeatTimes=sharedPreferences.getInt("DTTextOnlineRepeat",3);

        shuffle=sharedPreferences.getBoolean("DTTextOnlineDisturb",false);
        loop=sharedPreferences.getBoolean("DTTextOnlineLoop",false);

        //等速播放
        speed=sharedPreferences.getInt("DTTextOnlineSpeed",10);

        //初始化播放间隔
        intervalSeek.setMax(10);
        // Seek range 0–10 maps to interval 2–12 seconds, so a stored interval of 8 shows as
        // progress 6.
        intervalSeek.setProgress(interval-2);
        intervalText.setText(String.format(Locale.getDefault(), "", interval));

        //初始化重复播放
        repeatSeek.setMax(4);
        // Seek range 0–4 maps to 1–5 repeats, so progress is repeatTimes minus 1.
        repeatSeek.setProgress(repeatTimes-1);
        repeatText.setText(String.format(Locale.getDefault(), "",repeatTimes));

        //初始化顺序
        shuffleSwitch.setChecked(shuffle);

        loopSwitch.setChecked(loop);

        //初始化速度滚动条
        speedSeekBar.setProgress(speed-3);
        // The label formats speed/10.0 and appends a suffix chosen by band: below 6, below 8,
        // below 10, exactly 10, below 13, below 16, and 16 or more. For example, speed 12 falls in
        // the band after 10.
        String buf=String.format(Locale.CHINESE,"",speed/10.0);
        if(speed<6){
            buf=ExerciseUtils.newBuilder(buf).append("").toString();
        }else if(speed<8){
            buf=ExerciseUtils.newBuilder(buf).append("").toString();
        }else if(speed<10){
            buf=ExerciseUtils.newBuilder(buf).append("").toString();
        }else if(speed==10){
            buf=ExerciseUtils.newBuilder(buf).append("").toString();
        }else if(speed<13){
            buf=ExerciseUtils.newBuilder(buf).append("").toString();
        }else {
            buf=ExerciseUtils.newBuilder(buf).append(speed<16?"":"").toString();
        }
        speedText.setText(buf);

        // Cached lines are shown directly. Otherwise a focusable progress popup covers the screen
        // while request 114 runs; onResult fills the list and closes the popup once no downloads
        // are pending.
        if (unit.m_dttextlist != null && unit.m_dttextlist.size() > 0) {
            refreshList();
        }else {
            popupWindow=new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            View popView = View.inflate(getContext(), R.layout.popwindow_loading, null);
            loadProgress=popView.findViewById(R.id.pbLoading);
            loadProgress.setProgress(0);
            popupWindow.setContentView(popView);
            popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            ServerRequest request=new ServerRequest(activity);
            request.requestDictationText(String.valueOf(114));
        }

        repeatCount=0;
        tvTitle.setText(String.format(Locale.getDefault(),"",unit.unitname));

        //等速播放工具条
        playButton.setText("");
        speedSeekBar.setProgress(speed-3);
        // Builds the speed label again with the same bands, now through concatToBuilder.
        buf=String.format(Locale.CHINESE,"",speed/10.0);
        if(speed<6){
            buf=ExerciseUtils.concatToBuilder(buf,"").toString();
        }else if(speed<8){
            buf=ExerciseUtils.concatToBuilder(buf,"").toString();
        }else if(speed<10){
            buf=ExerciseUtils.concatToBuilder(buf,"").toString();
        }else if(speed==10){
            buf=ExerciseUtils.concatToBuilder(buf,"").toString();
        }else if(speed<13){
            buf=ExerciseUtils.concatToBuilder(buf,"").toString();
        }else if(speed<16){
            buf=ExerciseUtils.concatToBuilder(buf,"").toString();
        }else {
            buf=ExerciseUtils.concatToBuilder(buf,"").toString();
        }
        speedText.setText(buf);
        // A single player is reused for every line. playItem resets it only when the audio file
        // changes, and onDestroyView releases it.
        mediaPlayer=new MediaPlayer();

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Fires only when the audio file itself ends. It just clears the playing marker,
                // because PlaybackTimer decides what plays next.
                if(destroyed)return;
                if(currentItem!=null){
                    currentItem.playing=false;
                    adapter.notifyDataSetChanged();
                }
            }
        });

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                // Dropping currentItem makes the next press of the play button start at position
                // 0. Returning false lets MediaPlayer also call the completion listener.
                if(currentItem!=null){
                    currentItem.playing=false;
                    currentItem=null;
                    adapter.notifyDataSetChanged();
                }
                return false;
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button b=(Button)v;
                if(b.getText().toString().equals("")){
                    repeatCount=0;
                    int position=0;
                    if(currentItem!=null)position=currentItem.position;
                    playItem(position,true);
                }else {
                    stopPlayback();
                }
            }
        });

        intervalSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress i means interval i+2, and the check skips unchanged values, so the
                // setting is written only on a real change.
                if (interval != i + 2) {
                    activity.playClickSound();
                    String buf = String.format(Locale.CHINESE, "", i + 2);
                    intervalText.setText(buf);
                    interval = i + 2;
                    SharedPreferences.Editor editor = ExerciseUtils.preferencesEditor(activity, "", Context.MODE_PRIVATE);
                    editor.putInt("DTTextOnlineInterval", interval);
                    editor.apply();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        repeatSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress i means i+1 plays; a change takes effect at the next timer finish,
                // which compares repeatCount with repeatTimes.
                int n=i+1;
                if(n!=repeatTimes){
                    activity.playClickSound();
                    String buf=String.format(Locale.CHINESE,"",n);
                    repeatText.setText(buf);
                    repeatTimes=n;
                    SharedPreferences.Editor editor= ExerciseUtils.preferencesEditor(activity, "",Context.MODE_PRIVATE);
                    editor.putInt("DTTextOnlineRepeat",repeatTimes);
                    editor.apply();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        loopSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Loop matters only when the last line finishes in PlaybackTimer.onFinish, so
                // changing it needs no restart.
                if(loop!=b){
                    activity.playClickSound();
                    loop=b;
                    SharedPreferences.Editor editor= ExerciseUtils.preferencesEditor(activity, "",Context.MODE_PRIVATE);
                    editor.putBoolean("DTTextOnlineLoop",loop);
                    editor.apply();
                }
            }
        });

        shuffleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(shuffle!=b){
                    activity.playClickSound();
                    // Playback stops before the rebuild because refreshList reassigns every
                    // position and clears currentItem, which would leave a running timer pointing
                    // at a stale line.
                    stopPlayback();

                    shuffle=b;
                    SharedPreferences.Editor editor= ExerciseUtils.preferencesEditor(activity, "",Context.MODE_PRIVATE);
                    editor.putBoolean("DTTextOnlineDisturb",shuffle);
                    editor.apply();
                    refreshList();
                }
            }
        });

        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress i means speed i+3, saved on every event with no change check. The new
                // rate applies when playItem next sets the playback parameters.
                speed=i+3;
                String buf=String.format(Locale.CHINESE,"",speed/10.0);
                if(speed<6){
                    buf=ExerciseUtils.newBuilder(buf).append("").toString();
                }else if(speed<8){
                    buf=ExerciseUtils.newBuilder(buf).append("").toString();
                }else if(speed<10){
                    buf=ExerciseUtils.newBuilder(buf).append("").toString();
                }else if(speed==10){
                    buf=ExerciseUtils.newBuilder(buf).append("").toString();
                }else if(speed<13){
                    buf=ExerciseUtils.newBuilder(buf).append("").toString();
                }else {
                    buf=ExerciseUtils.newBuilder(buf).append(speed<16?"":"").toString();
                }
                speedText.setText(buf);
                SharedPreferences.Editor editor= ExerciseUtils.preferencesEditor(activity, "",Context.MODE_PRIVATE);
                editor.putInt("DTTextOnlineSpeed",speed);
                editor.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        spy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Button s=(Button)view;
                // The button swaps between two labels, and showChinese follows them. The adapter
                // shows each line's text only while showChinese is true, so the list is redrawn.
                if(s.getText().toString().equals("")){
                    s.setText("");
                    showChinese=true;
                }else{
                    s.setText("");
                    showChinese=false;
                }
                if(adapter!=null)adapter.notifyDataSetChanged();
            }
        });

        // One listener serves all three editing buttons and picks the action by the button's text.
        View.OnTouchListener actionTouch=new ActionTouchListener();
        clear.setOnTouchListener(actionTouch);

        del.setOnTouchListener(actionTouch);
        ok.setOnTouchListener(actionTouch);
    }

    /**
     * Works on a copy of the unit's list, so shuffling reorders only this view. The DialogTextInfo
     * objects are shared: each gets its display index as position and loses its playing flag. For
     * example, lines A, B, C shuffled to C, A, B get positions 0, 1, 2 in that order.
     */
    public final void refreshList(){
        if (unit.m_dttextlist != null && unit.m_dttextlist.size() > 0) {
            if(currentItem!=null){
                currentItem.playing=false;
                currentItem=null;
            }

            ArrayList<DialogTextInfo> items=new ArrayList<>(unit.m_dttextlist);
            if(shuffle)Collections.shuffle(items);
            for(int i=0;i<items.size();i++){
                items.get(i).position=i;
                items.get(i).playing=false;
            }
            adapter = new TextListAdapter(getContext(), items);
            textListView.setAdapter(adapter);
            textListView.setOnItemClickListener(new ItemClickListener());
        } else {
            Toast.makeText(getContext(), "没有课文信息。", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Swaps to a pressed background on finger-down and acts on finger-up or cancel. Returning true
     * consumes the touch, so no click listener runs.
     */
    public class ActionTouchListener implements View.OnTouchListener{
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.gradual_yellow_d);
            } else if ((motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction()==MotionEvent.ACTION_CANCEL)) {
                view.setBackgroundResource(R.drawable.gradual_yellow);
                String s=((Button)view).getText().toString();
                switch(s){
                    case "清空":
                        activity.playClickSound();
                        // Restores the all-underscore template of the current line, discarding
                        // every typed letter.
                        wordView.setText(wordChallenged);
                        break;
                    case "删除":
                    {
                        activity.playClickSound();
                        String word=wordView.getText().toString();
                        // Removes the last filled letter. With "ca__" the first underscore is at
                        // 2, so the character before it becomes "_", giving "c___". When no
                        // underscore is left (pos -1) or the first is at 0, the last character is
                        // replaced, so "cat" becomes "ca_".
                        int pos=word.indexOf("_");
                        if(pos<1){
                            word=word.substring(0,word.length()-1)+"_";
                        }else {
                            word = word.substring(0, pos-1) + "_" + word.substring(pos);
                        }
                        wordView.setText(word);
                    }
                        break;
                    case "确定":
                    {
                        activity.playClickSound();
                        // Compares the typed text with the line's text character by character,
                        // ignoring case, and colors matches green and mismatches red. An unfilled
                        // underscore counts as a mismatch unless the answer has one there. For
                        // example, answer "Cat" typed as "ca_" shows c and a green and _ red.
                        if(currentItem==null)break;
                        String answer=currentItem.text;
                        String tryout=wordView.getText().toString();
                        SpannableString ss=new SpannableString(tryout);
                        for(int i=0;i<tryout.length();i++){
                            String s1=answer.substring(i,i+1);
                            String s2=tryout.substring(i,i+1);
                            ss.setSpan(s1.toLowerCase().equals(s2.toLowerCase())?new ForegroundColorSpan(Color.GREEN):new ForegroundColorSpan(Color.RED), i, i+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        wordView.setText(ss);
                    }
                        break;
                }
            }
            return true;
        }
    }

    /**
     * i is the adapter position, which equals item.position after refreshList. The line starts
     * from its first repeat with a new puzzle.
     */
    public class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            repeatCount=0;
            playItem(i,true);
        }
    }

    /**
     * ListView keeps children only for visible rows, so the adapter position becomes a child index
     * by subtracting the first visible position. With first visible 5, position 7 maps to child 2.
     * Rows off screen return null, and callers then skip their visual update.
     */
    public View getItemView(ListView listView, int position) {
        if (listView == null) {
            return null;
        }

        int firstPosition = listView.getFirstVisiblePosition();
        int lastPosition = listView.getLastVisiblePosition();

        if (position < firstPosition || position > lastPosition) {
            return null;
        }

        int childIndex = position - firstPosition;
        View itemView = listView.getChildAt(childIndex);
        return itemView;
    }

    /**
     * Times one play of a line. onFinish decides whether to repeat the line, move on, wrap or
     * stop; the 17 ms ticks do nothing.
     */
    public class PlaybackTimer extends CountDownTimer {

        public PlaybackTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            if(destroyed)return;
            // A timer no longer held in the field is ignored. Nulling the field first keeps
            // playItem from cancelling a timer that has already finished.
            if(countDownTimer==null)return;
            countDownTimer=null;
            if(handler!=null)handler.removeCallbacksAndMessages(null);
            if(activity.isFinishing() || destroyed || mediaPlayer==null)return;
            // Pauses because a line's segment usually ends before the audio file does.
            if(mediaPlayer.isPlaying())mediaPlayer.pause();
            if(currentItem==null)return;

            int relay=-1;
            boolean retime=true;
            // With repeatTimes 3, the line plays once and then repeats twice with retime false,
            // keeping the typed answer and the keyboard. After the third play the count resets and
            // the next line gets a fresh puzzle.
            repeatCount++;
            if(repeatCount>=repeatTimes){
                repeatCount=0;
                currentItem.playing=false;
                View playedView=getItemView(textListView,currentItem.position);
                if(playedView!=null){
                    ImageView imageView=playedView.findViewById(R.id.ivclickplay);
                    imageView.setVisibility(View.GONE);
                }
                // At the last line relay stays -1, ending playback, unless loop is on, in which
                // case it wraps to position 0.
                if(currentItem.position>=adapter.items.size() - 1){
                    if(loop)relay=0;
                }else{
                    relay=currentItem.position+1;
                }
            }else{
                relay=currentItem.position;
                retime=false;
            }

            // The next play starts after interval seconds, so 8 gives 8000 ms. The handler is kept
            // so playItem, stopPlayback and onDestroyView can remove the pending start.
            if(relay>=0){
                handler=new Handler();
                final int next=relay;
                final boolean fetch=retime;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playItem(next,fetch);
                    }
                },interval*1000);
            }else {
                View itemView = getItemView(textListView, currentItem.position);
                if(itemView!=null){
                    ExerciseUtils.setBackgroundAndVisibility(itemView, R.drawable.shape_textview, R.id.ivclickplay, View.GONE);
                }

                currentItem.playing=false;
                currentItem=null;
                playButton.setText("");
            }
        }
    }

    public MediaPlayer mediaPlayer;
    /**
     * Path of the file currently prepared in mediaPlayer; matching it skips reset and prepare when
     * consecutive lines share one audio file.
     */
    public String lastPlayed;

    /**
     * retime true rebuilds the puzzle and keyboard; false keeps them for a repeat. Any pending
     * timer and delayed start are cancelled first, so only one play sequence runs at a time.
     */
    public void playItem(int position,boolean retime){
        if(position<0 || adapter==null || adapter.items==null || position>adapter.items.size()-1)return;
        DialogTextInfo item=adapter.items.get(position);
        if(item==null || mediaPlayer==null)return;
        if(countDownTimer!=null){
            countDownTimer.cancel();
            countDownTimer=null;
        }
        if(handler!=null){
            handler.removeCallbacksAndMessages(null);
        }
        boolean recover=false;
        if(currentItem!=null){
            View itemView = getItemView(textListView, currentItem.position);
            if(itemView!=null){
                ExerciseUtils.setBackgroundAndVisibility(itemView, R.drawable.shape_textview, R.id.ivclickplay, View.GONE);
            }
            currentItem.playing=false;
        }
        currentItem=item;
        // The key set is every distinct character of the line. It adds MainApp.currentBook.maxPage
        // random lowercase letters when that total stays below 26 minus maxPage, and otherwise all
        // 26 lowercase letters. For example, "cat" with maxPage 4 needs 7, which is below 22, so
        // four random letters outside {c, a, t} are drawn.
        if(retime){
            letterContainer.removeAllViews();
            wordChallenged="";
            int wl=currentItem.text.length();
            if(wl>0){
                StringBuilder w=new StringBuilder();
                ArrayList<String> ls= new ArrayList<>();
                for(int i=0;i<wl;i++){
                    w.append("_");
                    String s=currentItem.text.substring(i,i+1);
                    if(!ls.contains(s))ls.add(s);
                }
                wordChallenged=w.toString();
                int needed=ls.size()+MainApp.currentBook.maxPage;
                if(needed<26-MainApp.currentBook.maxPage){
                    while (ls.size()<needed){
                        int code=(int)(Math.random()*26)+97;
                        char ch=(char)code;
                        String la=String.valueOf(ch);
                        if(!ls.contains(la))ls.add(la);
                    }
                }else {
                    for(int j=0;j<26;j++){
                        int code=j+97;
                        char ch=(char)code;
                        String la=String.valueOf(ch);
                        if(!ls.contains(la))ls.add(la);
                    }
                }

                Collections.shuffle(ls);

                // Each key is 44dp plus 1dp margin per side, and the usable width is the screen
                // width less 12dp per side. The variable rows actually holds keys per line.
                // Dividing twice balances the lines: 15 keys at 7 per line need 3 lines, so
                // ceil(15/3) gives 5 keys on each line.
                int wi=getResources().getDimensionPixelSize(R.dimen.App_size_dp44)+getResources().getDimensionPixelSize(R.dimen.App_size_dp1)*2;
                int width=MainApp.screenWidth-getResources().getDimensionPixelSize(R.dimen.App_size_dp12)*2;
                int rows=width/wi;
                int cols=(int) Math.ceil((double)ls.size()/rows);
                rows=(int) Math.ceil((double)ls.size()/cols);
                LinearLayout ll = null;

                LetterTouchListener letterTouch = new LetterTouchListener();
                for(int j=0;j<ls.size();j++) {
                    // Starts a new horizontal line every rows keys and appends it to
                    // letterContainer.
                    if (j % rows == 0) {
                        ll = new LinearLayout(activity);
                        LinearLayout.LayoutParams param = ExerciseUtils.configureLayout(ll, 0, Gravity.CENTER, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        param.gravity = Gravity.CENTER;
                        ll.setLayoutParams(param);
                        letterContainer.addView(ll);
                    }

                    TextView textView = new TextView(activity);
                    textView.setGravity(Gravity.CENTER);
                    int size=getResources().getDimensionPixelSize(R.dimen.App_size_dp44);
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(size,size);
                    param.gravity=Gravity.CENTER;
                    int margin=getResources().getDimensionPixelSize(R.dimen.App_size_dp1);
                    param.setMargins(margin,margin,margin,margin);
                    textView.setLayoutParams(param);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                    textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    textView.setText(ls.get(j));
                    textView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                    textView.setBackgroundResource(R.drawable.gradual_blue);
                    textView.setOnTouchListener(letterTouch);
                    ll.addView(textView);
                }
            }
            wordView.setText(wordChallenged);
        }
        View itemView = getItemView(textListView, currentItem.position);
        if (itemView != null) {
            ExerciseUtils.setBackgroundAndVisibility(itemView, R.drawable.shape_textview_p, R.id.ivclickplay, View.VISIBLE);
        }
        currentItem.playing=true;

        String audioFile=audioPath+item.audioFile;
        // A missing file or a failed prepare sets recover. That skips playback but still starts
        // the timer, so the sequence advances silently.
        if(!audioFile.equals(lastPlayed)){
            if(ExerciseUtils.fileExists(audioFile)){
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(audioFile);
                    mediaPlayer.prepare();
                    lastPlayed=audioFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    recover=true;
                }
            }else {
                recover=true;
            }
        }
        if(!recover){
            // PlaybackParams needs API 23. The rate is set only when it differs from speed/10 by
            // more than 0.01, while the timer below scales by speed on every version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PlaybackParams params = mediaPlayer.getPlaybackParams();
                if(Math.abs(params.getSpeed()- speed /10.0F)>0.01){
                    PlaybackParams p2 = mediaPlayer.getPlaybackParams().setSpeed(speed /10.0F);
                    mediaPlayer.setPlaybackParams(p2);
                }
            }
            mediaPlayer.seekTo((int)(item.startTime*1000));
            mediaPlayer.start();
        }

        //期望播放时间
        int playTime=0;
        // Expected play time in ms is endTime minus startTime when an end is set, otherwise from
        // startTime to the end of the file. The timer length is scaled by 10/speed: a segment from
        // 2.5 s to 4.0 s gives 1500 ms, or 1000 ms at speed 15.
        if(item.endTime> 0.001){
            playTime=(int)((item.endTime-item.startTime)*1000);
        }else {
            playTime=mediaPlayer.getDuration()-(int)(item.startTime*1000);
        }
        long duration=playTime*10L/ speed;
        countDownTimer=new PlaybackTimer(duration,17);
        countDownTimer.start();

        // Scrolls an off-screen line into view so its row can be updated through getItemView.
        if(currentItem.position<textListView.getFirstVisiblePosition() || currentItem.position>textListView.getLastVisiblePosition()){
            textListView.requestFocusFromTouch();
            textListView.setSelection(currentItem.position);
        }

        // Sets the label that makes the next press of the play button stop playback.
        playButton.setText("");
    }

    //停止播放
    public void stopPlayback(){
        // Returns early once the activity is finishing or the view is destroyed. currentItem is
        // kept, so the play button resumes from the same line.
        if(activity.isFinishing() || destroyed || mediaPlayer==null)return;
        if(countDownTimer!=null){
            countDownTimer.cancel();
            countDownTimer=null;
        }
        if(handler!=null){
            handler.removeCallbacksAndMessages(null);
        }
        if(currentItem!=null){
            currentItem.playing=false;
            View itemView = getItemView(textListView, currentItem.position);
            if(itemView!=null){
                ImageView imageView = itemView.findViewById(R.id.ivclickplay);
                imageView.setVisibility(View.GONE);
            }
        }
        if(mediaPlayer.isPlaying())mediaPlayer.pause();
        playButton.setText("");
    }

    /**
     * Rows show each line's translation and optionally its text. The current line's row is
     * highlighted by comparing positions, and items carry the playing flag that drives the icon.
     */
    public class TextListAdapter extends BaseAdapter {
        public LayoutInflater inflater;

        public ArrayList<DialogTextInfo> items;

        public TextListAdapter(Context context, ArrayList<DialogTextInfo> items){
            this.items=items;
            this.inflater= LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Recycled row views keep their looked-up children in a ViewHolder tag, so
            // findViewById runs once per inflated row.
            if (view == null) {
                view = inflater.inflate(R.layout.item_dtonline,viewGroup,false);
                holder=new ViewHolder();
                holder.tvCn=view.findViewById(R.id.tvTxtcn);
                holder.ivPL=view.findViewById(R.id.ivclickplay);
                holder.tvEn=view.findViewById(R.id.tvShowen);
                view.setTag(holder);
            }else{
                holder=(ViewHolder) view.getTag();
            }
            DialogTextInfo item=items.get(i);
            if(currentItem!=null && item.position==currentItem.position){
                view.setBackgroundResource(R.drawable.shape_textview_p);
            }else {
                view.setBackgroundResource(R.drawable.shape_textview);
            }
            holder.tvEn.setText(item.translation);
            if(showChinese) {
                holder.tvCn.setText(item.text);
                holder.tvCn.setVisibility(View.VISIBLE);
            }else{
                holder.tvCn.setVisibility(View.GONE);
            }
            if(item.playing){
                holder.ivPL.setVisibility(View.VISIBLE);
            }else{
                holder.ivPL.setVisibility(View.GONE);
            }
            return view;
        }

        public class ViewHolder{
            public TextView tvEn;
            public TextView tvCn;
            public ImageView ivPL;
        }
    }


    /**
     * Releasing a key writes its letter into the first underscore, so "c__" with key a becomes
     * "ca_". When no blank is left, the wrong sound plays instead.
     */
    public class LetterTouchListener implements View.OnTouchListener{
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if ((motionEvent.getAction() == MotionEvent.ACTION_UP||motionEvent.getAction()==MotionEvent.ACTION_CANCEL)) {
                v.setBackgroundResource(R.drawable.gradual_blue);
                String answer=wordView.getText().toString();
                int pos=answer.indexOf("_");
                if(pos>-1) {
                    activity.playClickSound();
                    String letter = ((TextView)v).getText().toString();
                    answer=answer.substring(0,pos)+letter+answer.substring(pos+1);
                    wordView.setText(answer);
                }else
                    activity.playWrongSound();
            }
            return true;
        }
    }


    @Override
    public void onResult(int step, String info,JSONArray jarr,String t,byte[] r) {
        // Handles only step 114, the request made in onViewCreated. Each element is an array whose
        // slots 1–6 hold the line text, translation, audio file name, download URL and start and
        // end seconds.
        if (step == 114) {
            totalCount=loadedCount=0;
            loadProgress.setProgress(0);
            if(jarr!=null){
                unit.m_dttextlist=new ArrayList<>();
                for(int i=0;i<jarr.length();i++) {
                    JSONArray jsonArray=jarr.optJSONArray(i);
                    jsonArray.optInt(0,0);
                    String en=jsonArray.optString(1,"");
                    String cn=jsonArray.optString(2,"");
                    String voiceFile=jsonArray.optString(3,"");
                    String voiceUrl=jsonArray.optString(4,"");
                    String startTime=jsonArray.optString(5,"0");
                    String endTime=jsonArray.optString(6,"0");
                    DialogTextInfo inf=new DialogTextInfo();
                    // Trims the text and turns line breaks and runs of spaces into single spaces,
                    // so the underscore template counts only real characters.
                    inf.text=en.trim().replace("\r\n"," ").replace("\n"," ").replace("   "," ").replace("   "," ").replace("  "," ");
                    inf.translation=cn;
                    inf.audioFile=voiceFile;
                    inf.startTime=Double.parseDouble(startTime);
                    inf.endTime=Double.parseDouble(endTime);
                    unit.m_dttextlist.add(inf);
                    // Downloads only when the URL is longer than 2 characters, the name is plain,
                    // and the file is neither on disk nor already queued. Adding the name
                    // afterward means two lines sharing a file start just one download.
                    if(voiceUrl.length()>2 && isPlainFileName(voiceFile)) {
                        if (!newSwordNames.contains(voiceFile)) {
                            String path=ExerciseUtils.appendTwoAndString(new StringBuilder(),audioPath,voiceFile);
                            totalCount++;
                            DownloadTask task = new DownloadTask(new EnableOnlineModeClickListener(this));
                            task.executeOnExecutor(ServerRequest.cachedExecutor, voiceUrl, path);
                            newSwordNames.add(voiceFile);
                        }
                    }
                }
                refreshList();
            }
            // With no downloads queued both counts are 0 and the popup closes at once. Otherwise
            // it stays open while loadedCount is below totalCount.
            loadProgress.setMax(totalCount);
            if(loadedCount>=totalCount){
                if(popupWindow!=null){
                    popupWindow.dismiss();
                    popupWindow=null;
                }
            }
        }
    }

    /**
     * Accepts a name only if it has no directory part and is not "." or "..", so the joined path
     * stays directly inside audioPath.
     */
    private static boolean isPlainFileName(String name) {
        return name.equals(new File(name).getName()) && !".".equals(name) && !"..".equals(name);
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        if(popupWindow!=null){
            popupWindow.dismiss();
            popupWindow=null;
        }
        if(countDownTimer!=null){
            countDownTimer.cancel();
            countDownTimer=null;
        }
        if(handler!=null){
            handler.removeCallbacksAndMessages(null);
        }
        if(mediaPlayer!=null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer=null;
        }
    }
}
