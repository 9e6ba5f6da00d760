/*
 * A generic record used for a word entry (word, meaning, phonetic, sentence, audio segments and
 * queries) and, by its own comment, for a game unit. The constructor gives most string fields an
 * empty default and most position-like ints -1, so those read as "" or unset rather than null or
 * 0. The fields word, meaning, phonetic, sentence, rate and time, and both lists, are left null.
 */
package auth.model;

import java.util.ArrayList;

public class WordItem {
  public   String word;
  public   String meaning;
   public   String phonetic;
   public   String sentence;
   public   int index;
     /**
      * The constructor does not create these lists, so callers must assign them before adding
      * items.
      */
     public ArrayList<PlaybackState> segments;
     public ArrayList<QueryState> queries;
    public int duration;
    public int errorCount;
    public int hitCount;
    public int skipCount;
    public int startIndex;
    public int endIndex;
    public int cursor;
    public int anchor;
    public String title;
    public String subtitle;
    public String description;
    public String note;
    public String label;
    public String hintText;
    public String answer;
    public String translation;
    public String source;
    public String category;
    public String tag;
    public String extra;
    public String key;
    public String value;
    public String caption;
    public String icon;
    public String color;
    public String link;
    public String format;
    public String extraInfo;
    public String placeholder;
    public String hint;
    public String extraData;


    public int pageIndex;
    public int maxCount;
    public String prefix;
    public String suffix;
    public String state;
    public String mark;
    public String mode;
    public int priority;
    /** A game unit: its best rate and time as shown, its status (above 0 playable) and its unit id. */
    public String rate, time;
    public int status, type;
    public WordItem() {
       // The counters start at 0, and the later ints start at -1.
       index = 0;
        duration = 0;
        errorCount = 0;
        hitCount = 0;
        skipCount = 0;
        // -1 marks start, end, cursor and anchor as unset, which keeps 0 a valid position.
        startIndex = -1;
        endIndex = -1;
        cursor = -1;
        anchor = -1;
        // Empty strings mean calls such as equals or length on these fields cannot hit null.
        title = "";
        subtitle = "";
        description = "";
        note = "";
        label = "";
        hintText = "";
        answer = "";
        translation = "";
        source = "";
        category = "";
        tag = "";
        extra = "";
        key = "";
        value = "";
        caption = "";
        icon = "";
        color = "";
        link = "";
        format = "";
        extraInfo = "";
        placeholder = "";
        hint = "";
        extraData = "";


        // Paging, limit and priority also start at -1, so 0 stays a real value.
        pageIndex = -1;
        maxCount = -1;
        prefix = "";
        suffix = "";
        state = "";
        mark = "";
        mode = "";
        priority = -1;

    }
}
