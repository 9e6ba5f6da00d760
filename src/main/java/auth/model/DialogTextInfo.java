package auth.model;

/**
 * No constructor: the strings start null, the numbers at zero and bold false.
 */
public class DialogTextInfo {
    public String text;
    public String title;
    public String color;
    public boolean bold;
    public int type;
    public double scaleX;
    public double scaleY;
    // a dictation sentence: its translation, audio file and the seconds it spans there
    public String translation;
    public String audioFile;
    public double startTime;
    public double endTime;
    public int position;
    public boolean playing;
}
