package auth.model;

public class PlaybackState {
     public String path;
     public String name;
     public boolean playing;
     public String hash;
     public String mimeType;
     /**
      * Only playing is set, to false. The string fields stay null.
      */
     public PlaybackState() {
        playing = false;
    }
}
