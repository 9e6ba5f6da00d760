package shared;

import android.view.View;
import android.widget.AdapterView;

import com.nordetor.mjxgnyytbx.columns.textbook.TextbookMain;

import textdata.Sentence;

/** Kind 21, a sentence of the reader tapped: it plays, and shows in the reading panel when that is open. */
public class ItemClickListener implements AdapterView.OnItemClickListener {
    public final TextbookMain main;
    public final int kind;

    public ItemClickListener(TextbookMain main, int kind) {
        this.main = main;
        this.kind = kind;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        main.stopPlayback();
        TextbookMain.playSentenceAt(main, position);
        if ((Boolean) main.pronunButton.getTag()) TextbookMain.showSentenceDetail(main, (Sentence) main.sectionSentences.get(position));
    }
}
