package com.nordetor.mjxgnyytbx.columns.textbook;

import android.app.Activity;
import android.app.Dialog;
import android.text.Html;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;

/** A sentence's details (reply 119): the row's texts, one under another, in a dialog that its caller sizes and shows. */
public class AudioClickListener {
    public final Dialog dialog;
    public final View contentView;

    public AudioClickListener(Activity activity, JSONArray row) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < row.length(); i++) {
            String value = row.optString(i, "");
            if (value.length() > 0 && !value.startsWith("http")) text.append(text.length() > 0 ? "<br>" : "").append(value);
        }
        TextView textView = new TextView(activity);
        textView.setPadding(24, 24, 24, 24);
        textView.setText(Html.fromHtml(text.toString()));
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(textView);
        contentView = scrollView;
        dialog = new Dialog(activity);
    }
}
