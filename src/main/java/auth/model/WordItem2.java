package auth.model;

import java.util.ArrayList;

/** One word of a unit's word list, or of the word book. */
public class WordItem2 {
    public int wordId;
    public String word = "";
    public String meaning = "";
    public String partOfSpeech = "";
    public String phonetic = "";
    public String phoneticUs = "";
    public String phoneticUk = "";
    public String imageName = "";
    public String imageFileName = "";
    public String imageUrl = "";
    public String audioName = "";
    public String extraCn = "";
    public String examples = "";
    public String sentences = "";
    public String sentenceCn = "";
    public String sentenceAudio = "";
    public String sentenceAudioName = "";
    public String sentenceImage = "";
    public String sentenceExtra = "";
    public String exampleAudio = "";
    public String exampleImage = "";
    public String exampleExtra = "";
    public String exampleTrans = "";
    public String exampleNote = "";
    // word audio files: US, US word only, UK, and the UK file's address
    public String unit = "";
    public String unitName = "";
    public String unitCode = "";
    public String unitTitle = "";
    public int level;
    public int flag;
    public ArrayList<WordItem2> relatedWords;
}
