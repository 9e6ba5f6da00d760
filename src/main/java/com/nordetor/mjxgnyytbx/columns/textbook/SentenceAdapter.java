package com.nordetor.mjxgnyytbx.columns.textbook;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordetor.mjxgnyytbx.R;

import java.util.ArrayList;

import textdata.Sentence;

/**
 * The section's sentences: English and Chinese by the text mode (1 English, 2 Chinese, else
 * both), the one chosen marked, and its shields once scored when details are shown.
 */
public class SentenceAdapter extends BaseAdapter {
    public final TextbookMain main;
    public final LayoutInflater inflater;
    public final ArrayList list;
    public int selectedIndex = -1;

    public SentenceAdapter(TextbookMain main, Context context, ArrayList list) {
        this.main = main;
        this.inflater = LayoutInflater.from(context);
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) view = inflater.inflate(R.layout.item_video, parent, false);
        Sentence sentence = (Sentence) list.get(position);
        view.setBackgroundResource(position == selectedIndex ? R.drawable.shape_wordquestion : 0);
        TextView en = view.findViewById(R.id.tven), cn = view.findViewById(R.id.tvcn);
        en.setText(Html.fromHtml(sentence.pureEnCn));
        cn.setText(Html.fromHtml(sentence.enCn));
        en.setTextColor(main.getResources().getColor(sentence.playing ? R.color.colorAccent : R.color.colorAndroidText));
        en.setVisibility(sentence.showTextMode == 2 ? View.GONE : View.VISIBLE);
        cn.setVisibility(sentence.showTextMode == 1 ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.llScore).setVisibility(sentence.showDetail && sentence.shieldCount >= 0 ? View.VISIBLE : View.GONE);
        int[] shields = {R.id.ivShield1, R.id.ivShield2, R.id.ivShield3, R.id.ivShield4, R.id.ivShield5};
        for (int i = 0; i < shields.length; i++) {
            ((ImageView) view.findViewById(shields[i])).setImageResource(sentence.shieldCount > i ? R.drawable.ic_shield_full_d : R.drawable.ic_shield_full_u);
        }
        ((TextView) view.findViewById(R.id.tvScore)).setText(sentence.scoreText);
        return view;
    }
}
