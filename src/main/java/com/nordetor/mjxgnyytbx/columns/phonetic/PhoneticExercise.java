/*
 * Runs a multiple-choice phonetic quiz inside a fragment. When the view is created, it keeps the
 * queries of the first entry in GameState.wordItems whose pageNumber is 4 and shows them one at a
 * time through showQuestion, which builds SelectItem options and binds them to an OptionAdapter.
 * Tapping an option sets the current question's hasMore flag, and the adapter then reveals
 * meanings and result icons. The play button plays cached or proxied audio through one shared
 * MediaPlayer, which onDestroyView releases. The continue button advances to the next question
 * and, after the last one, navigates according to sayFastMode.
 */
package com.nordetor.mjxgnyytbx.columns.phonetic;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import auth.model.GameState;
import auth.model.QueryState;
import com.nordetor.mjxgnyytbx.columns.phonetic.SelectItem;
import auth.model.WordItem2;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.ui.practice.player.phonetic.DisableModeClickListener;
import app.ui.practice.player.phonetic.EnableModeClickListener;
import app.ui.practice.player.phonetic.ExercisePreparedListener;

public class PhoneticExercise extends BaseFragment {
    /**
     * Index into questions of the question on screen; showQuestion keeps it in step, and the
     * continue button compares it with the last index.
     */
    public int currentIndex = 0;
    /**
     * Only assigned when the last question is shown, and chooses where the continue button leads
     * after that question.
     */
    public boolean sayFastMode;
    public Button continueButton;
    public ImageView playButton;
    /**
     * Created on the first play tap and reused with reset() afterwards; null again once
     * onDestroyView has released it.
     */
    public MediaPlayer mediaPlayer;
    public ListView optionList;
    public TextView questionText;
    public OptionAdapter optionAdapter;
    /**
     * Also read by OptionAdapter, whose rows stay hidden until this question's hasMore flag is
     * set.
     */
    public QueryState currentQuestion;
    public ArrayList<WordItem2> exerciseItems;
    public ArrayList<QueryState> questions;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The player exists only if play was tapped; setting it to null lets a later play tap
        // build a fresh one.
        if(mediaPlayer != null) {
            if(mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "PhoneticExercise";
        return inflater.inflate(R.layout.fragment_phoneticexercise, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 记录页面事件
        activity.setTitles("国际音标","练一练");

        // 初始化UI组件
        continueButton = rootView.findViewById(R.id.continue_bt);
        optionList = rootView.findViewById(R.id.lvSelectItems);
        questionText = rootView.findViewById(R.id.tvQuestion);
        playButton = rootView.findViewById(R.id.play_iv);
        // 设置继续按钮监听
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pauses audio from the previous question so it does not keep running over the
                // next one, and restores the play icon.
                if(mediaPlayer != null && mediaPlayer.isPlaying()){ // 暂停音频播放
                    mediaPlayer.pause();
                    playButton.setImageResource(R.drawable.ic_play_accent);
                }
                // With three questions, indexes 0 and 1 advance and index 2 navigates; with no
                // questions, size() - 1 is -1 and neither branch runs.
                if (currentIndex < questions.size() - 1) { // 加载下一题
                    showQuestion(++currentIndex);
                } else if (currentIndex == questions.size() - 1) { // 跳转到下一环节
                    activity.navController.navigate(sayFastMode ? R.id.id_phoneticsayfast : R.id.id_phonetichome,
                             null, null);
                }
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url;
                // The cache file name is the current book, an underscore and the question's
                // sortOrder; a missing or empty file falls back to a proxy URL built from
                // pageToken and sortOrder.
                String filePath = MainApp.videoCacheDir + MainApp.currentBook.curBook + "_" +currentQuestion.sortOrder;
                File mediaFile = new File(filePath);
                if(mediaFile.exists()&&mediaFile.length()>0){
                    url = filePath;
                }else {
                    url = MainApp.getProxyServer().getProxyUrl(currentQuestion.pageToken + "&filename=" + currentQuestion.sortOrder);
                }

                final ImageView playView = playButton;
                // 播放音频
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                } else {
                    // reset() returns a reused player to the idle state, which setDataSource
                    // requires.
                    mediaPlayer.reset();
                }

                try {
                    mediaPlayer.setDataSource(url);
                    // Preparation is asynchronous, so playback starts from the prepared listener;
                    // the three listeners get this fragment and the button so they can update it.
                    mediaPlayer.prepareAsync();
                    mediaPlayer.setOnPreparedListener(new ExercisePreparedListener(PhoneticExercise.this,playView));
                    mediaPlayer.setOnCompletionListener(new DisableModeClickListener(PhoneticExercise.this,playView));
                    mediaPlayer.setOnErrorListener(new EnableModeClickListener(PhoneticExercise.this,playView));
                } catch (IOException e) {
                    // An IOException from setDataSource is only printed, and the tap then plays
                    // nothing.
                    e.printStackTrace();
                }
            }
        });
        // 获取试题数据
        exerciseItems = GameState.wordItems;
        // 初始化试题
        if(exerciseItems != null && exerciseItems.size() >0) {
            questions = new ArrayList<>();
            // Only the first word item is searched; queries of any other page number are skipped
            // here.
            if(exerciseItems.get(0).queries != null && exerciseItems.get(0).queries.size()>0) {
                for(int i=0;i<exerciseItems.get(0).queries.size();i++){
                    if(exerciseItems.get(0).queries.get(i).pageNumber == 4) {
                        questions.add(exerciseItems.get(0).queries.get(i));
                    }
                }
            }
            // If no query has pageNumber 4, no question is shown.
            if (questions.size() > 0) showQuestion(0);
        }else{
            // Null or empty word data shows a toast and leaves for the follow-along screen.
            Toast.makeText(activity, "数据初始化失败", Toast.LENGTH_SHORT).show();
            activity.navController.navigate(R.id.id_phoneticfollow, null, null);
        }
    }

    /**
     * 显示问题
     */
    public void showQuestion(final int position){
        // position must be a valid index into questions.
        currentIndex = position;
        currentQuestion = questions.get(position);
        // 构建简易问答试题结构
        ArrayList<SelectItem> selects = new ArrayList<>();
        questionText.setText(currentQuestion.token);
        // Options come from filter lines and meanings from locale: filter "a\r\nb\r\nc" with
        // locale "x&nbsp;y" gives three options, the third without a meaning.
        String[] filters = currentQuestion.filter.split("\r\n");
        String[] locales;
        // Meanings are separated either by CRLF or by "&nbsp;", and CRLF wins when both appear.
        if(currentQuestion.locale.contains("\r\n")){
            locales = currentQuestion.locale.split("\r\n");
        }else{
            locales= currentQuestion.locale.split("&nbsp;");
        }
        for(int i=0;i<filters.length;i++){
            SelectItem item = new SelectItem();
            item.phonetic = filters[i];
            if(i<locales.length) {
                item.meaning = locales[i];
            }
            // query holds the zero-based index of the correct option as decimal text, so "1" marks
            // the second option; non-numeric text makes parseInt throw NumberFormatException.
            if(i == Integer.parseInt(currentQuestion.query))  {
                item.correct = true;
            }
            item.selected = false;
            selects.add(item);
        }
        // The audio file name is built from sortOrder, so without one there is nothing to play.
        if (!TextUtils.isEmpty(currentQuestion.sortOrder)) {
            playButton.setVisibility(View.VISIBLE);
        } else {
            playButton.setVisibility(View.GONE);
        }
        // Say-fast mode is on when any query of the first word item has pageNumber 3; otherwise
        // the button is relabelled to return home.
        if(currentIndex == questions.size() - 1){
            sayFastMode = false;
            if(exerciseItems.get(0).queries != null && exerciseItems.get(0).queries.size()>0) {
                for(int i=0;i<exerciseItems.get(0).queries.size();i++){
                    if(exerciseItems.get(0).queries.get(i).pageNumber == 3) {
                        sayFastMode = true;
                        break;
                    }
                }
            }
            if(!sayFastMode) continueButton.setText("回到主页");
        }
        // Each question gets a new adapter over fresh SelectItems, so no selection carries over
        // between questions.
        optionAdapter = new OptionAdapter(activity, selects);
        optionList.setAdapter(optionAdapter);
        optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SelectItem item = (SelectItem) parent.getItemAtPosition(position);
                item.selected = true;
                // Setting hasMore switches every row of this question into the revealed state on
                // the following redraw.
                currentQuestion.hasMore = true;
                if(item.correct){
                    activity.playRightSound();
                }else{
                    activity.playWrongSound();
                }
                optionAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Draws one row per SelectItem and reads the fragment's currentQuestion to decide whether
     * results are revealed.
     */
    public class OptionAdapter extends BaseAdapter {
        public ArrayList<SelectItem> items;
        public LayoutInflater inflater;

        public OptionAdapter(Context context, ArrayList<SelectItem> items){
            this.items = items;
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
            return i;
        }

        @Override
        public View getView(int index, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Recycled rows reuse the ViewHolder stored in their tag instead of repeating the
            // findViewById lookups.
            if (view == null) {
                view = inflater.inflate(R.layout.item_select_option, viewGroup,false);
                holder = new ViewHolder();
                holder.container = view.findViewById(R.id.iv_ll);
                holder.phoneticView = view.findViewById(R.id.tvSelect);
                holder.meaningView = view.findViewById(R.id.tvSelect2);
                holder.resultIcon = view.findViewById(R.id.ivSelect);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            SelectItem item = items.get(index);
            // Null or empty text becomes "", and the rest is trimmed and parsed as HTML so markup
            // in the data is rendered.
            String phonetic = !TextUtils.isEmpty(item.phonetic)?item.phonetic.trim():"";
            String meaning = !TextUtils.isEmpty(item.meaning)?item.meaning.trim():"";
            holder.phoneticView.setText(Html.fromHtml(phonetic));
            holder.meaningView.setText(Html.fromHtml(meaning));
            // Each branch sets the container's visibility explicitly, because a recycled row may
            // carry state from another option.
            if (currentQuestion.hasMore) {
                holder.meaningView.setVisibility(View.VISIBLE);
                if (item.selected) {
                    if (item.correct) {
                        holder.resultIcon.setImageResource(R.drawable.word_correct);
                    } else {
                        holder.resultIcon.setImageResource(R.drawable.word_error);
                    }
                } else if (item.correct) {
                    holder.resultIcon.setImageResource(R.drawable.word_correct);
                } else {
                    // A wrong option that was not chosen keeps its space as INVISIBLE rather than
                    // collapsing, so the rows do not shift.
                    holder.container.setVisibility(View.INVISIBLE);
                    return view;
                }
            } else {
                // Before an answer, meanings and result icons are hidden completely.
                holder.meaningView.setVisibility(View.GONE);
                holder.container.setVisibility(View.GONE);
                return view;
            }
            holder.container.setVisibility(View.VISIBLE);
            return view;
        }

        /**
         * Holds the row's view lookups between getView calls.
         */
        public class ViewHolder {
            public LinearLayout container;
            public TextView phoneticView,meaningView;
            public ImageView resultIcon;
        }
    }
}
