package com.nordetor.mjxgnyytbx.columns;

import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.columns.wordvideo.WordvideoList;

import java.util.ArrayList;

import model.WordVideoItem;

/** The words of a word-video list: the word with its phonetic, and its meaning. */
public class WordVideoAdapter extends BaseAdapter {
    public final WordvideoList fragment;
    public final ArrayList<WordVideoItem> words;
    public final int kind;

    public WordVideoAdapter(WordvideoList fragment, ArrayList<WordVideoItem> words, int kind) {
        this.fragment = fragment;
        this.words = words;
        this.kind = kind;
    }

    @Override
    public int getCount() {
        return words.size();
    }

    @Override
    public Object getItem(int position) {
        return words.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : fragment.inflater.inflate(R.layout.item_video, parent, false);
        WordVideoItem word = words.get(position);
        ((TextView) row.findViewById(R.id.tven)).setText(word.wordText + "  " + word.phonetic);
        ((TextView) row.findViewById(R.id.tvcn)).setText(Html.fromHtml(word.meaning));
        row.findViewById(R.id.llScore).setVisibility(View.GONE);
        return row;
    }
}
