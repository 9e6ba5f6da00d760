package auth.model;

public class UserProfile {
    /** A key sentence (pattern): its id, text, translation, model audio, picture, a flag, the video to follow, notes. */
    public int name;
    public String word;
    public String meaning;
    public String audioName;
    public String audioUrl;
    public String imageName;
    public String imageUrl;
    public int flag;
    public String videoName;
    public String videoUrl;
    public String notes;
    public String value11;
    public String value12;
}
