/*
 * A plain holder for a playable item's title, subtitle, file name and URL, which starts as not
 * playing.
 */
package auth.model;

public class PlaybackState {
     public String title;
     public String subtitle;
     public boolean playing;
     public String fileName;
     public String url;
     public PlaybackState() {
        playing = false;
    }
}
