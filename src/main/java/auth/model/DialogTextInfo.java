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
}
