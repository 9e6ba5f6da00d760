/*
 * A plain holder pairing an image URL and tag with a local path and cached flag.
 */
package auth.model;

public class BitmapLoadTask {
   public   String imageUrl;
    public String tag;
    public boolean cached;
    public String path;
}
