/*
 * Runs a dictation screen for the current unit's text items. It lists the items and plays each
 * item's audio segment a set number of times, with a pause between plays, moving through the list
 * in order; the order can be shuffled and the list can loop. When the unit has no items yet, it
 * shows a loading popup and sends a request; onResult builds the item list from the returned JSON
 * rows and queues downloads for audio files the book folder lacks. playItem loads and seeks the
 * one MediaPlayer and starts a PlayTimer sized to the segment, and the timer's onFinish decides
 * whether to repeat, advance or stop, scheduling the next playItem on a Handler. mCurItem,
 * mPlayTimer and mHandler are shared by playItem, stopPlayback, the timer and onDestroy, and each
 * of these cancels any pending timer and delay before replacing them, so one playback chain is
 * alive at a time.
 */
package com.nordetor.mjxgnyytbx.columns.tingxie;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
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

import auth.model.DialogTextInfo;
import util.ExerciseUtils;
import app.agreement.dialog.dictation.dialog.EnableModeClickListener;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.DownloadTask;
import app.agreement.dialog.policy.ui.ServerRequest;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * activity, rootView, popupWindow, text and destroyed are inherited from BaseFragment; onResult
 * here handles the result id 114 that onViewCreated requests.
 */
public class DtTextPaper extends BaseFragment {
    /**
     * Captured once when the fragment is constructed, so later changes to
     * MainApp.currentBook.currentUnit do not reach this screen; onViewCreated sets nothing up when
     * it is null.
     */
    public final BookInfo.UnitInfo mUnit = MainApp.currentBook.currentUnit;
    /**
     * File names present in the book folder, listed in onViewCreated and extended in onResult as
     * downloads are queued, so a name is not queued again.
     */
    public List<String> mMp3ArrList;
    public String mBookPath;
    /**
     * loadedCount and totalCount feed the loading bar for downloads; mCount is how many times each
     * item is played in a row, stored as DTTextRepeat.
     */
    public int loadedCount, mCount, totalCount;
    /**
     * Holds the delayed playItem call between plays; it is cleared whenever playback is stopped or
     * restarted, so a stale delay cannot start an item.
     */
    public Handler mHandler;
    public TextView mIntervalTv, mRepeatTv, mSpeedTv;
    public SeekBar mIntervalSb, mRepeatSb,mSpeedSb;
    /**
     * When true, refreshList shuffles the item order; stored as DTTextDisturb.
     */
    public boolean shuffle = false;
    public Switch orderSwitch, loop;
    public Button btPlay;
    public ProgressBar loadProgress;

    public ListView lvList;
    public TextItemAdapter mAdapter;
    /**
     * Timer sized to the current segment; its onFinish, not the MediaPlayer completion, drives
     * repeating and advancing.
     */
    public PlayTimer mPlayTimer;
    public MediaPlayer mPlayer;
    /**
     * Full path now loaded into mPlayer; playItem skips reset and prepare when the next item uses
     * the same file, which lets several items share one recording at different start times.
     */
    public String mCurFile;
    /**
     * Item being played or paused; its position is its index in the adapter's current order.
     */
    public DialogTextInfo mCurItem;
    /**
     * mIntervalSecond is the pause between plays in seconds (0 to 8), mRepeat counts finished
     * plays of the current item, and mSpeedRate is the speed in tenths, so 10 is normal speed and
     * 8 is 0.8x.
     */
    public int mIntervalSecond, mRepeat, mSpeedRate;
    public boolean mLoop;

    /**
     * Tapping a row plays that row's item from the beginning of its repeat count.
     */
    public class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            mRepeat = 0;
            playItem(DtTextPaper.this, position);
        }
    }

    /**
     * Pauses playback but keeps mCurItem, so the play button can resume from the same item. Does
     * nothing when the activity is finishing, the fragment is destroyed or the player is gone.
     */
    public static void stopPlayback(DtTextPaper od){
        if (((DtTextPaper)od).activity.isFinishing() || ((DtTextPaper)od).destroyed
                || ((DtTextPaper)od).mPlayer == null)
            return;
        // Cancel the timer and the pending delay first so neither can start another item after the
        // pause.
        if (((DtTextPaper)od).mPlayTimer != null) {
            ((DtTextPaper)od).mPlayTimer.cancel();
            ((DtTextPaper)od).mPlayTimer = null;
        }
        if (((DtTextPaper)od).mHandler != null) {
            ((DtTextPaper)od).mHandler.removeCallbacksAndMessages(null);
            ((DtTextPaper)od).mHandler = null;
        }
        // Only a visible row can be changed here; an off-screen row picks up the cleared playing
        // flag when the adapter rebuilds it.
        if (((DtTextPaper)od).mCurItem != null) {
            ((DtTextPaper)od).mCurItem.playing = false;
            View v = ((DtTextPaper)od).getItemView(((DtTextPaper)od).lvList,
                    ((DtTextPaper)od).mCurItem.position);
            if (v != null)
                v.findViewById(com.nordetor.mjxgnyytbx.R.id.ivclickplay).setVisibility(View.GONE);
        }
        if (((DtTextPaper)od).mPlayer.isPlaying())
            ((DtTextPaper)od).mPlayer.pause();
        ((DtTextPaper)od).btPlay.setText("");
    }

    /**
     * Used only for its finish callback; the 17 ms tick does nothing, and the total time is the
     * segment length scaled by speed.
     */
    public class PlayTimer extends CountDownTimer {
        public PlayTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // do nothing
        }

        @Override
        public void onFinish() {
            if (destroyed)
                return;
            // A null field means stopPlayback, playItem or onDestroy has already taken this timer
            // over, so this finish is ignored.
            if (mPlayTimer == null)
                return;
            mPlayTimer = null;
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
                mHandler = null;
            }
            if (activity.isFinishing() || destroyed
                    || mPlayer == null)
                return;
            // Pause here because the segment may end before the file does; the player is paused
            // rather than stopped so the next seek can reuse the prepared file.
            if (mPlayer.isPlaying())
                mPlayer.pause();
            if (mCurItem == null)
                return;

            // repeat the current item, or move on once its repeats are done
            int nextIndex = -1;
            // With mCount 3 the item plays once, then each finish raises mRepeat to 1 and 2 and
            // replays it; on the third finish mRepeat reaches 3, is reset to 0 and the next index
            // is taken, so each item plays mCount times in all.
            mRepeat++;
            if (mRepeat >= mCount) {
                mRepeat = 0;
                mCurItem.playing = false;
                View v = getItemView(lvList,
                        mCurItem.position);
                if (v != null)
                    v.findViewById(com.nordetor.mjxgnyytbx.R.id.ivclickplay).setVisibility(View.GONE);
                // At the last item the list wraps to 0 only when looping; otherwise nextIndex
                // stays -1 and playback ends.
                if (mCurItem.position >= mAdapter.items.size() - 1) {
                    if (mLoop)
                        nextIndex = 0;
                } else
                    nextIndex = mCurItem.position + 1;
            } else
                nextIndex = mCurItem.position;

            // The next play, whether a repeat or the next item, waits mIntervalSecond seconds;
            // with 0 it is posted with no delay.
            if (nextIndex >= 0) {
                final int finalNextIndex = nextIndex;
                mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playItem(DtTextPaper.this, finalNextIndex);
                    }
                }, mIntervalSecond * 1000);
            } else {
                // End of list without loop: clear the highlight and the current item so a later
                // start begins at index 0.
                View v = getItemView(lvList,
                        mCurItem.position);
                if (v != null)
                    ExerciseUtils.setBackgroundAndVisibility(v, com.nordetor.mjxgnyytbx.R.drawable.shape_textview,
                            R.id.ivclickplay, View.GONE);
                mCurItem.playing = false;
                mCurItem = null;
                btPlay.setText("");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        text = "DTTextPaper";
        View v = inflater.inflate(com.nordetor.mjxgnyytbx.R.layout.fragment_dttextpaper, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Without a current unit nothing is set up, not even super.onViewCreated, so no listeners
        // or player are created.
        if (mUnit == null)
            return;
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("", "课文纸质听写");
        // Records the unit name under a key built from ItemStudied and the activity's
        // stateCounter.
        SharedPreferences.Editor editor = ExerciseUtils.preferencesEditor(activity, "", Context.MODE_PRIVATE);
        editor.putString(ExerciseUtils.newBuilder("ItemStudied").append(activity.stateCounter).toString(),
                ExerciseUtils.newBuilder("")
                        .append(mUnit.unitname).append("").toString());
        editor.apply();
        // Audio lives under filesDirPath/book joined with the current book id; playItem appends
        // each item's audioFile straight onto mBookPath.
        String path = MainApp.filesDirPath + "/book";
        mBookPath = ExerciseUtils.appendIntAndString(new StringBuilder(path), MainApp.currentBook.curBook, "");
        mMp3ArrList = AppUtils.listFileNames(mBookPath);

        TextView titleTv = rootView.findViewById(R.id.tvTitle);
        mIntervalTv = rootView.findViewById(R.id.tvInterval);
        mIntervalSb = rootView.findViewById(R.id.sbInterval);
        mRepeatTv = rootView.findViewById(R.id.tvRepeat);
        mRepeatSb = rootView.findViewById(R.id.sbRepeat);
        orderSwitch = rootView.findViewById(R.id.swOrder);
        loop = rootView.findViewById(R.id.swLoop);
        mSpeedSb = rootView.findViewById(R.id.sbSpeed);
        mSpeedTv = rootView.findViewById(R.id.tvSpeed);
        lvList = rootView.findViewById(R.id.lvTextlist);
        btPlay = rootView.findViewById(R.id.btAction);

        // Saved settings with defaults: no interval, three plays, ordered, no loop, normal speed
        // 10.
        SharedPreferences preferences = activity.getApplicationContext().getSharedPreferences("", Context.MODE_PRIVATE);
        mIntervalSecond = preferences.getInt("DTTextInterval", 0);
        mCount = preferences.getInt("DTTextRepeat", 3);
        shuffle = preferences.getBoolean("DTTextDisturb", false);
        mLoop = preferences.getBoolean("DTTextLoop", false);
        mSpeedRate = preferences.getInt("DTTextSpeed", 10);

        // The interval bar runs 0 to 8 seconds, one step per second.
        mIntervalSb.setMax(8);
        mIntervalSb.setProgress(mIntervalSecond);
        mIntervalTv.setText(String.format(Locale.getDefault(), "", mIntervalSecond));
        // The repeat bar runs 0 to 4 and stands for 1 to 5 plays, hence the minus one.
        mRepeatSb.setMax(4);
        mRepeatSb.setProgress(mCount - 1);
        mRepeatTv.setText(String.format(Locale.getDefault(), "", mCount));
        orderSwitch.setChecked(shuffle);
        loop.setChecked(mLoop);
        // Speed bar progress is the rate minus 3, so progress 0 means 0.3x and the default 10
        // shows as progress 7.
        mSpeedSb.setProgress(mSpeedRate - 3);
        String s = String.format(Locale.CHINESE, "", mSpeedRate / 10.0);
        // The label suffix is picked by speed band: below 6, below 8, below 10, exactly 10, below
        // 13, below 16, and above; the other two copies of this banding must keep the same bounds.
        if (mSpeedRate < 6)
            s = ExerciseUtils.newBuilder(s).append("").toString();
        else if (mSpeedRate < 8)
            s = ExerciseUtils.newBuilder(s).append("").toString();
        else if (mSpeedRate < 10)
            s = ExerciseUtils.newBuilder(s).append("").toString();
        else if (mSpeedRate == 10)
            s = ExerciseUtils.newBuilder(s).append("").toString();
        else if (mSpeedRate < 13)
            s = ExerciseUtils.newBuilder(s).append("").toString();
        else if (mSpeedRate < 16)
            s = ExerciseUtils.newBuilder(s).append("").toString();
        else
            s = ExerciseUtils.newBuilder(s).append("").toString();
        mSpeedTv.setText(s);

        // No items cached for the unit: show a loading popup and request the list, which onResult
        // stores on the unit before refreshing the list. Otherwise the cached items are shown at
        // once.
        if (mUnit.m_dttextlist == null || mUnit.m_dttextlist.size() <= 0) {
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            View loadingView = View.inflate(getContext(), com.nordetor.mjxgnyytbx.R.layout.popwindow_loading, null);
            loadProgress = loadingView.findViewById(com.nordetor.mjxgnyytbx.R.id.pbLoading);
            loadProgress.setProgress(0);
            popupWindow.setContentView(loadingView);
            popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            ServerRequest request = new ServerRequest(activity);
            // The id 114 sent here is the one onResult checks.
            request.requestDictationText(String.valueOf(114));
        } else
            refreshList();
        mRepeat = 0;
        titleTv.setText(String.format(Locale.getDefault(), "", mUnit.unitname));

        btPlay.setText("");
        mSpeedSb.setProgress(mSpeedRate - 3);
        String speedText = String.format(Locale.CHINESE, "", mSpeedRate / 10.0);
        if (mSpeedRate < 6)
            speedText = ExerciseUtils.concatToBuilder(speedText, "").toString();
        else if (mSpeedRate < 8)
            speedText = ExerciseUtils.concatToBuilder(speedText, "").toString();
        else if (mSpeedRate < 10)
            speedText = ExerciseUtils.concatToBuilder(speedText, "").toString();
        else if (mSpeedRate == 10)
            speedText = ExerciseUtils.concatToBuilder(speedText, "").toString();
        else if (mSpeedRate < 13)
            speedText = ExerciseUtils.concatToBuilder(speedText, "").toString();
        else if (mSpeedRate < 16)
            speedText = ExerciseUtils.concatToBuilder(speedText, "").toString();
        else
            speedText = ExerciseUtils.concatToBuilder(speedText, "").toString();
        mSpeedTv.setText(speedText);
        btPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button label is compared with a fixed string to choose between starting and
                // stopping; starting resets the repeat count and resumes the item kept by
                // stopPlayback, or index 0 when there is none.
                if (btPlay.getText().toString().equals("")) {
                    mRepeat = 0;
                    if (mCurItem != null)
                        playItem(DtTextPaper.this, mCurItem.position);
                    else
                        playItem(DtTextPaper.this, 0);
                } else
                    stopPlayback(DtTextPaper.this);
            }
        });
        mIntervalSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only a real change plays the click sound and is saved; the new interval applies
                // to the next delay that onFinish schedules.
                if (mIntervalSecond != i) {
                    activity.playClickSound();
                    String s = String.format(Locale.CHINESE, "", i);
                    mIntervalTv.setText(s);
                    mIntervalSecond = i;

                    SharedPreferences.Editor editor = ExerciseUtils.preferencesEditor(activity, "", Context.MODE_PRIVATE);
                    editor.putInt("DTTextInterval", mIntervalSecond);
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

        mRepeatSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress 0 to 4 maps to 1 to 5 plays; a change affects the item already playing,
                // because onFinish compares mRepeat with mCount on each finish.
                int val = i + 1;
                if (val != mCount) {
                    activity.playClickSound();
                    String s = String.format(Locale.CHINESE, "", val);
                    mRepeatTv.setText(s);
                    mCount = val;
                    SharedPreferences.Editor editor = ExerciseUtils.preferencesEditor(activity, "", Context.MODE_PRIVATE);
                    editor.putInt("DTTextRepeat", mCount);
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

        loop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // onFinish reads the loop flag only at the last item, so switching it mid-list is
                // enough to make the list wrap or end.
                if (b != mLoop) {
                    activity.playClickSound();
                    mLoop = b;
                    SharedPreferences.Editor editor = ExerciseUtils.preferencesEditor(activity, "", Context.MODE_PRIVATE);
                    editor.putBoolean("DTTextLoop", mLoop);
                    editor.apply();
                }
            }
        });

        orderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Changing order stops playback before rebuilding, because refreshList renumbers
                // positions and drops mCurItem.
                if (shuffle != b) {
                    activity.playClickSound();
                    stopPlayback(DtTextPaper.this);
                    shuffle = b;
                    SharedPreferences.Editor editor = ExerciseUtils.preferencesEditor(activity, "", Context.MODE_PRIVATE);
                    editor.putBoolean("DTTextDisturb", shuffle);
                    editor.apply();
                    refreshList();
                }
            }
        });

        mSpeedSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Unlike the other bars, this one saves on every callback, even when the value
                // repeats; the new rate reaches the player at the next playItem, which compares it
                // with the current speed.
                mSpeedRate = i + 3;

                String ss = String.format(Locale.CHINESE, "", mSpeedRate / 10.0);
                if (mSpeedRate < 6)
                    ss = ExerciseUtils.newBuilder(ss).append("").toString();
                else if (mSpeedRate < 8)
                    ss = ExerciseUtils.newBuilder(ss).append("").toString();
                else if (mSpeedRate < 10)
                    ss = ExerciseUtils.newBuilder(ss).append("").toString();
                else if (mSpeedRate == 10)
                    ss = ExerciseUtils.newBuilder(ss).append("").toString();
                else if (mSpeedRate < 13)
                    ss = ExerciseUtils.newBuilder(ss).append("").toString();
                else if (mSpeedRate < 16)
                    ss = ExerciseUtils.newBuilder(ss).append("").toString();
                else
                    ss = ExerciseUtils.newBuilder(ss).append("").toString();
                mSpeedTv.setText(ss);

                SharedPreferences.Editor editor = ExerciseUtils.preferencesEditor(activity, "", Context.MODE_PRIVATE);
                editor.putInt("DTTextSpeed", mSpeedRate);
                editor.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // One player serves the whole screen and is released in onDestroy.
        mPlayer = new MediaPlayer();
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (destroyed)
                    return;
                // Completion only clears the playing icon; moving on is left to PlayTimer.
                if (mCurItem != null) {
                    mCurItem.playing = false;
                    mAdapter.notifyDataSetChanged();
                }
            }
        });

        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                if (mCurItem != null) {
                    mCurItem.playing = false;
                    mCurItem = null;
                    mAdapter.notifyDataSetChanged();
                }
                // Returning false makes MediaPlayer call the completion listener as well, which
                // finds mCurItem already null and does nothing more.
                return false;
            }
        });
    }

    /**
     * Rebuilds the adapter from a copy of the unit's items, shuffled when set, and renumbers
     * position to match the new order. The copy holds the same DialogTextInfo objects, so the
     * unit's items also get the new positions and cleared flags. With no items only a toast is
     * shown and the old adapter stays.
     */
    public final void refreshList() {
        if (mUnit.m_dttextlist != null && mUnit.m_dttextlist.size() > 0) {
            // mCurItem's position would be stale after renumbering, so it is dropped.
            if (mCurItem != null) {
                mCurItem.playing = false;
                mCurItem = null;
            }
            ArrayList<DialogTextInfo> list = new ArrayList<>(mUnit.m_dttextlist);
            if (shuffle)
                Collections.shuffle(list);
            for (int i = 0; i < list.size(); i++) {
                list.get(i).position = i;
                list.get(i).playing = false;
            }
            mAdapter = new TextItemAdapter(getContext(), list);
            lvList.setAdapter(mAdapter);
            lvList.setOnItemClickListener(new ItemClickListener());
        } else
            Toast.makeText(getContext(), "没有课文信息。", Toast.LENGTH_LONG).show();
    }

    /**
     * Rows show text and translation and hide the phonetic view. The row whose position matches
     * mCurItem is highlighted, and the play icon shows while its item is playing.
     */
    public class TextItemAdapter extends BaseAdapter {
        public ArrayList<DialogTextInfo> items;
        public LayoutInflater inflater;

        public TextItemAdapter(Context context, ArrayList<DialogTextInfo> list) {
            super();
            items = list;
            inflater = LayoutInflater.from(context);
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
            // The id is just the index in the current order.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ItemViewHolder holder;
            // Rows are recycled through the tag holder, so every field is set on each call,
            // including the background and icon visibility.
            if (view == null) {
                view = inflater.inflate(com.nordetor.mjxgnyytbx.R.layout.item_dttext, viewGroup, false);
                holder = new ItemViewHolder();
                holder.play = view.findViewById(com.nordetor.mjxgnyytbx.R.id.ivclickplay);
                holder.showen = view.findViewById(com.nordetor.mjxgnyytbx.R.id.tvShowen);
                holder.phonetic = view.findViewById(com.nordetor.mjxgnyytbx.R.id.tvPhonetic);
                holder.txtcn = view.findViewById(com.nordetor.mjxgnyytbx.R.id.tvTxtcn);

                view.setTag(holder);
            } else {
                holder = (ItemViewHolder) view.getTag();
            }

            DialogTextInfo info = items.get(i);
            // Positions are compared rather than objects, so the highlight follows the index in
            // the current order.
            view.setBackgroundResource(mCurItem != null && info.position == mCurItem.position ?
                    R.drawable.shape_textview_p : com.nordetor.mjxgnyytbx.R.drawable.shape_textview);
            holder.showen.setText(info.text);
            holder.phonetic.setVisibility(View.GONE);
            holder.txtcn.setText(info.translation);
            if (info.playing)
                holder.play.setVisibility(View.VISIBLE);
            else
                holder.play.setVisibility(View.GONE);
            return view;
        }

        public class ItemViewHolder {
            public ImageView play;
            public TextView showen, phonetic, txtcn;
        }
    }

    /**
     * Starts item i: clears any pending timer or delay, moves the highlight from the old item to
     * this one, and loads its file unless that file is already prepared. It then seeks to the
     * start time, starts the player and starts a PlayTimer for the segment. Out-of-range i, no
     * adapter or no player makes it return without change.
     */
    public static void playItem(DtTextPaper paper, int i) {
        if (i < 0 || paper.mAdapter == null || paper.mAdapter.items == null
                || i > paper.mAdapter.items.size() - 1)
            return;
        DialogTextInfo info = paper.mAdapter.items.get(i);
        if (info == null || paper.mPlayer == null)
            return;
        // Cancel before anything else so an older timer or delayed call cannot start a second item
        // during this one.
        if (paper.mPlayTimer != null) {
            paper.mPlayTimer.cancel();
            paper.mPlayTimer = null;
        }
        if (paper.mHandler != null) {
            paper.mHandler.removeCallbacksAndMessages(null);
            paper.mHandler = null;
        }

        if (paper.mCurItem != null) {
            View v = paper.getItemView(paper.lvList, paper.mCurItem.position);
            if (v != null)
                ExerciseUtils.setBackgroundAndVisibility(v, com.nordetor.mjxgnyytbx.R.drawable.shape_textview, R.id.ivclickplay, View.GONE);
            paper.mCurItem.playing = false;
        }
        paper.mCurItem = info;
        View v = paper.getItemView(paper.lvList, info.position);
        if (v != null)
            ExerciseUtils.setBackgroundAndVisibility(v, R.drawable.shape_textview_p, R.id.ivclickplay, View.VISIBLE);
        paper.mCurItem.playing = true;

        // When the file is missing or fails to prepare nothing is played, but the timer below
        // still runs, so onFinish still repeats or moves on.
        boolean ready = true;
        String file = paper.mBookPath + info.audioFile;
        // Same file as before: the prepared player is reused and only the seek below changes.
        if (!file.equals(paper.mCurFile)) {
            if (ExerciseUtils.fileExists(file)) {
                paper.mPlayer.reset();
                try {
                    paper.mPlayer.setDataSource(file);
                    paper.mPlayer.prepare();
                    paper.mCurFile = file;
                } catch (IOException e) {
                    e.printStackTrace();
                    ready = false;
                }
            } else {
                ready = false;
            }
        }
        if (ready) {
            // Speed can only be set on API 23 and later; the 0.01 tolerance avoids resetting the
            // params when the speed already matches.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                float pr = paper.mPlayer.getPlaybackParams().getSpeed();
                if (Math.abs(pr - paper.mSpeedRate / 10f) > 0.01)
                    paper.mPlayer.setPlaybackParams(paper.mPlayer.getPlaybackParams().setSpeed(paper.mSpeedRate / 10f));
            }
            // startTime is in seconds and seekTo takes milliseconds, so 2.5 becomes 2500.
            paper.mPlayer.seekTo((int) (info.startTime * 1000));
            paper.mPlayer.start();
        }
        // without a stop time the item plays to the end of the file
        long dur;
        // An endTime above 0.001 counts as set; 0 means play from startTime to the file's end.
        if (info.endTime > 0.001)
            dur = (int) ((info.endTime - info.startTime) * 1000);
        else
            dur = paper.mPlayer.getDuration() - (int) (info.startTime * 1000);
        // The timer length is the segment's real time at the chosen speed: 4000 ms of audio at
        // rate 8 lasts 4000 * 10 / 8 = 5000 ms.
        paper.mPlayTimer = paper.new PlayTimer(dur * 10 / paper.mSpeedRate, 17);
        paper.mPlayTimer.start();
        // Scroll when the current item is outside the visible rows, so its row comes on screen.
        if (paper.mCurItem.position < paper.lvList.getFirstVisiblePosition() ||
                paper.mCurItem.position > paper.lvList.getLastVisiblePosition()) {
            paper.lvList.requestFocusFromTouch();
            paper.lvList.setSelection(paper.mCurItem.position);
        }
        paper.btPlay.setText("");
    }

    /**
     * Resolves both paths to canonical form, which removes . and .. parts and follows links, then
     * requires the file path to start with the base plus a separator. So /f/book1/a.mp3 fits base
     * /f/book1, but /f/book12/a.mp3 and /f/book1/../x do not. Any IOException counts as outside.
     */
    private static boolean isInsideFolder(String base, String path) {
        try {
            String basePath = new File(base).getCanonicalPath();
            String filePath = new File(path).getCanonicalPath();
            return filePath.startsWith(basePath.endsWith(File.separator)
                    ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Maps an adapter position to its child view, which exists only for visible rows; off-screen
     * positions give null and are updated later by getView.
     */
    public View getItemView(ListView lv, int pos) {
        if (lv == null)
            return null;
        int first = lv.getFirstVisiblePosition();
        int last = lv.getLastVisiblePosition();
        if (pos >= first && pos <= last)
            return lv.getChildAt(pos - first);
        return null;
    }

    /**
     * Tears down everything a later callback could touch: the popup, the timer, the pending delay
     * and the player, which is released and nulled so playItem and stopPlayback return early.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        if (mPlayTimer != null) {
            mPlayTimer.cancel();
            mPlayTimer = null;
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        if (mPlayer != null) {
            if (mPlayer.isPlaying())
                mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Handles request 114. Each row is read by index: 1 text, 2 translation, 3 file name, 4 audio
     * URL, 5 and 6 start and end seconds. The rows are stored in a new list on the unit, and files
     * not yet known that resolve inside the book folder are queued for download.
     */
    @Override
    public void onResult(int id, String url, JSONArray arr, String json, byte[] bytes) {
        if (id == 114) {
            // Counts are reset before the loop so totalCount ends as the number of downloads
            // queued by this response.
            totalCount = 0;
            loadedCount = 0;
            loadProgress.setProgress(loadedCount);
            if (arr != null) {
                mUnit.m_dttextlist = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    JSONArray txt = arr.optJSONArray(i);
                    txt.optInt(0, 0);
                    String text = txt.optString(1, "");
                    String translation = txt.optString(2, "");
                    String phonetic = txt.optString(3, "");
                    String url_mp3 = txt.optString(4, "");
                    // Missing times default to "0", which parses to 0.0; an endTime of 0 makes
                    // playItem play to the end of the file.
                    String stime = txt.optString(5, "0");
                    String etime = txt.optString(6, "0");
                    DialogTextInfo info = new DialogTextInfo();
                    info.text = text;
                    info.translation = translation;
                    // The name from column 3 is what playItem appends to mBookPath and what the
                    // download path is built from.
                    info.audioFile = phonetic;
                    info.startTime = Double.parseDouble(stime);
                    info.endTime = Double.parseDouble(etime);
                    mUnit.m_dttextlist.add(info);
                    // URLs of two characters or fewer are not fetched; adding the name right after
                    // queueing stops a repeated name in the same response from being queued twice.
                    if (url_mp3.length() > 2 && !mMp3ArrList.contains(phonetic)) {
                        String path = ExerciseUtils.appendTwoAndString(new StringBuilder(), mBookPath, phonetic);
                        // The name is joined onto mBookPath, so only paths that still resolve
                        // inside that folder are downloaded and counted.
                        if (isInsideFolder(mBookPath, path)) {
                            totalCount++;
                            DownloadTask task = new DownloadTask(new EnableModeClickListener(this));
                            task.executeOnExecutor(ServerRequest.cachedExecutor, url_mp3, path);
                            mMp3ArrList.add(phonetic);
                        }
                    }
                }
                // The list is shown before any queued download completes.
                refreshList();
            }
            loadProgress.setMax(totalCount);
            // With nothing queued both counts are 0, so the popup closes here; otherwise it stays
            // open. A null array also leaves totalCount at 0 and closes it.
            if (loadedCount >= totalCount) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
            }
        }
    }
}
