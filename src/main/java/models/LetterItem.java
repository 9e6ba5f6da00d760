package models;

/** A letter or phonics video: its title, file name and address, its place, and whether it is the one playing. */
public class LetterItem {
    public String title;
    public String fileName;
    public String url;
    public int index;
    public boolean selected;
}
