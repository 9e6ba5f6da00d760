package com.nordetor.mjxgnyytbx.columns.phonetic;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import app.agreement.dialog.policy.ui.BaseFragment;
import app.ui.practice.player.phonetic.PolicyFileTask;
import app.ui.practice.player.phonetic.SayfastErrorListener;
import app.ui.practice.player.phonetic.WordItem;
import auth.model.GameState;
import auth.model.QueryState;

/**
 * 说得快: the page-3 lines of the first phoneme, each with its own clip.
 */
public class PhoneticSayfast extends BaseFragment {
    public ImageView playingIcon;
    public MediaPlayer mediaPlayer;
    public ArrayList<QueryState> lines = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "PhoneticSayfast";
        return inflater.inflate(R.layout.fragment_phoneticsayfast, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("国际音标", "说得快");
        rootView.findViewById(R.id.continue_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.navController.navigate(R.id.id_phonetichome, null, null);
            }
        });
        lines.clear();
        if (GameState.wordItems != null && GameState.wordItems.size() > 0 && GameState.wordItems.get(0).queries != null) {
            for (QueryState query : GameState.wordItems.get(0).queries) {
                if (query.pageNumber == 3) lines.add(query);
            }
        }
        ListView listView = rootView.findViewById(R.id.lvPhonetic);
        listView.setAdapter(new LineAdapter(activity));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                play(lines.get(position), (ImageView) row.findViewById(R.id.play_iv));
            }
        });
    }

    public void play(QueryState line, ImageView icon) {
        String url = MainApp.videoCacheDir + MainApp.currentBook.curBook + "_" + line.sortOrder;
        File cached = new File(url);
        if (!cached.exists() || cached.length() <= 0) {
            url = MainApp.getProxyServer().getProxyUrl(line.pageToken + "&filename=" + line.sortOrder);
        }
        if (playingIcon != null) playingIcon.setImageResource(R.drawable.ic_playdd);
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        } else {
            mediaPlayer.reset();
        }
        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.setOnPreparedListener(new WordItem(this, icon));
            mediaPlayer.setOnCompletionListener(new PolicyFileTask(this, icon));
            mediaPlayer.setOnErrorListener(new SayfastErrorListener(this));
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public class LineAdapter extends BaseAdapter {
        public LayoutInflater inflater;

        public LineAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return lines.size();
        }

        @Override
        public Object getItem(int position) {
            return lines.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) view = inflater.inflate(R.layout.item_phonetic_read, parent, false);
            QueryState line = lines.get(position);
            ((TextView) view.findViewById(R.id.tv1)).setText(Html.fromHtml(line.token));
            ((TextView) view.findViewById(R.id.tv2)).setText(line.locale == null ? "" : Html.fromHtml(line.locale));
            ImageView icon = view.findViewById(R.id.play_iv);
            icon.setImageResource(R.drawable.ic_playdd);
            icon.setVisibility(line.sortOrder == null || line.sortOrder.isEmpty() ? View.GONE : View.VISIBLE);
            return view;
        }
    }
}
