package model;

/** A word of the word-video list: the word, its meaning (HTML), phonetic, example, its video and picture. */
public class WordVideoItem {
    public String wordText;
    public String meaning;
    public String phonetic;
    public String sentence;
    public String translation;
    public String audio;
    public String image;
}
