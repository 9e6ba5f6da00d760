package com.nordetor.mjxgnyytbx.columns.wordvideo;

import com.google.gson.reflect.TypeToken;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;

import java.util.ArrayList;

/**
 * Carries ArrayList<BookInfo.UnitInfo> as a runtime type for Gson parsing.
 */
class WordvideoUnit$1 extends TypeToken<ArrayList<BookInfo.UnitInfo>> {

    final WordvideoUnit outer;

    public WordvideoUnit$1(WordvideoUnit unit) {
        super();
        this.outer = unit;
    }
}
