package com.nordetor.mjxgnyytbx.columns.phonetic;

/** An option of a phonetics choice: the phonetic shown, its meaning shown after the answer, whether it is right and chosen. */
public class SelectItem {
    public String phonetic;
    public String meaning;
    public boolean correct;
    public boolean selected;
}
