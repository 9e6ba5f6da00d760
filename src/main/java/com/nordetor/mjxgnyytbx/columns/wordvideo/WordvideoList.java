/*
 * Shows the word list for the currently selected unit. If no unit is selected, it navigates to the
 * unit list instead. onViewCreated makes sure the book's image folder exists, binds the list and
 * title views, then sends an asynchronous request tagged with funcid 117 and the unit id. onResult
 * handles only that tag: it turns each returned row into a WordVideoItem and binds the list
 * adapter. It relies on listView and titleView having been bound before the request was sent.
 */
package com.nordetor.mjxgnyytbx.columns.wordvideo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.columns.WordVideoAdapter;
import com.nordetor.mjxgnyytbx.columns.video.ItemClickListener;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;
import app.agreement.dialog.policy.ui.ServerRequest;
import app.agreement.dialog.policy.ui.BaseFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

import model.WordVideoItem;
import util.ExerciseUtils;

public class WordvideoList extends BaseFragment {

    public ListView listView;
    /**
     * Stays null until a 117 result with data arrives; each new result replaces it.
     */
    public ArrayList wordItems;
    public TextView titleView;
    /**
     * Built from filesDirPath, "/book", the current book number and "/img/".
     */
    public String imageDir;
    public LayoutInflater inflater;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "WordVideoList";
        this.inflater = inflater;
        return inflater.inflate(R.layout.fragment_wordvideolist, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        BookInfo.UnitInfo unit = MainApp.currentBook.currentUnit;
        // With no current unit there is nothing to list, so the user is sent to the unit picker.
        if (unit == null) {
            this.activity.navController.navigate(R.id.id_wordvideounit);
            return;
        }
        activity.setTitles("单词精讲", unit.unitname);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(MainApp.filesDirPath);
        stringBuilder.append("/book");
        this.imageDir = ExerciseUtils.appendIntAndString(stringBuilder, MainApp.currentBook.curBook, "/img/");
        File dir = new File(this.imageDir);
        // If the folder neither exists nor can be created, the method returns before binding views
        // or sending the request, and the screen stays empty.
        if (dir.exists() || dir.mkdirs()) {
            this.listView = (ListView) this.rootView.findViewById(R.id.lvWords);
            this.titleView = (TextView) this.rootView.findViewById(R.id.tvTitle);
            this.titleView.setText(MainApp.currentBook.currentUnit.unitname);
            this.rootView.findViewById(R.id.ivBack).setOnClickListener(new com.nordetor.mjxgnyytbx.columns.wordvideo.MainClickListener(this));
        } else {
            return;
        }
        ServerRequest task = new ServerRequest(this.activity);
        // The funcid value here is the one onResult tests for. Parameters are signed only after
        // unitid has been added, and the request runs on the shared cached executor.
        HashMap params = ExerciseUtils.singleEntryMap("funcid", String.valueOf(117));
        params.put("unitid", String.valueOf(MainApp.currentBook.currentUnit._id));
        task.signParams(params);
        task.mode = 1;
        task.url = "https://api.example/v3/worddata/wordvideolist";
        task.executeOnExecutor(ServerRequest.cachedExecutor);
    }

    @Override
    public final void onResult(int funcId, String message, JSONArray data, String extra, byte[] bytes) {
        if (funcId == 117) {
            if (data != null) {
                this.wordItems = new ArrayList();
                for (int i = 0; i < data.length(); i++) {
                    // Each row is a positional array: index 0 is read and discarded, 1 to 7 hold
                    // word, meaning, phonetic, sentence, translation, audio and image, and a
                    // missing cell becomes "".
                    JSONArray array = data.optJSONArray(i);
                    WordVideoItem word = new WordVideoItem();
                    word.wordText = "";
                    word.meaning = "";
                    word.phonetic = "";
                    word.audio = "";
                    word.image = "";
                    word.sentence = "";
                    word.translation = "";

                    array.optInt(0, 0);
                    String wordStr = array.optString(1, "");
                    String meaning = array.optString(2, "");
                    String phonetic = array.optString(3, "");
                    String sentence = array.optString(4, "");
                    String translation = array.optString(5, "");
                    String audio = array.optString(6, "");
                    String image = array.optString(7, "");

                    // 数据清洗
                    meaning = meaning.replace("\r\n", "<br>")
                            .replace("^", "<br>")
                            .replace("<br><br>", "<br>");

                    // By this point meaning has CRLF and "^" turned into "<br>", with one
                    // non-overlapping pass collapsing doubled breaks: "a\r\n^b" becomes
                    // "a<br><br>b" and then "a<br>b", while three breaks in a row shrink only to
                    // two.
                    word.wordText = wordStr;
                    word.meaning = meaning;
                    word.phonetic = phonetic;
                    word.sentence = sentence;
                    word.translation = translation;
                    word.audio = audio;
                    word.image = image;

                    this.wordItems.add(word);
                }
            }

            // Covers both a null data array and a result with no rows; a placeholder title is
            // shown and no adapter is set.
            if (this.wordItems == null || this.wordItems.size() <= 0) {
                this.titleView.setText("数据整理中...");
                return;
            }

            WordVideoAdapter adapter = new WordVideoAdapter(this, this.wordItems, 2);
            this.listView.setAdapter(adapter);
            this.listView.setOnItemClickListener(new ItemClickListener(5, this));
        }
    }
}
