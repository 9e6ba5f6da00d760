package model;

/** A flash card's word (abdcwords row): its two audios, picture and level (0 new, 1, 3, 5). */
public class WordItem {
    public int id;
    public int type;
    public String word;
    public String wordCn;
    public String phonetic;
    public String audio0File;
    public String audio0Url;
    public String audio1File;
    public String audio1Url;
    public String imageFile;
    public String imageUrl;
    public int level;
}
