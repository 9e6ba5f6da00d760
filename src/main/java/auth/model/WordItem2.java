package auth.model;

import java.util.ArrayList;

/**
 * One word of a unit's word list (WordList) or of the word book (WordBook), as the word-study
 * pages read it. Scores are kept ×10 (0–100), levels 0–5; -1 means the word has no such exercise.
 */
public class WordItem2 {
    public int wordId;
    public String word = "";
    public String meaning = "";
    public String phonetic = "";
    public String audioFile = "";
    public String audioFile2 = "";
    public String imageName = "";
    public String imageUrl = "";
    public int readScore, readLevel, writeScore, writeLevel;
    public int useScore1 = -1, useLevel1 = -1, useScore2 = -1, useLevel2 = -1;
    public ArrayList<QueryState> queries = new ArrayList<>();
    public int queryIndex;

    // word list columns
    public String freeFlag = "", sentence = "", exampleText = "", exampleTranslation = "", numberFlag = "";
    public String category = "", usage = "";
    public String extra1 = "", extra2 = "", extra3 = "", extra4 = "", note1 = "", note2 = "", note3 = "", note4 = "";
    public int studyPages, studyCount;

    // examples: the sentences ("|" a meaning, CRLF a line) and their audio files ("##"), then the translations and theirs
    public String exampleSentences = "", sentenceIds = "", exampleTranslations = "", exampleIds = "";
    // word card sections
    public String wordFrom = "", videoFile = "", videoUrl = "";
    public String antonym = "", synonym = "", collocation = "", spelling = "", forms = "", note = "", differ = "", wordGroup = "";
    public String derived = "", wordFun = "", wordRoot1 = "", wordRoot2 = "", wordRoot3 = "";
    public int similarId, groupId;

    // word book columns
    public String partOfSpeech = "", phoneticUs = "", phoneticUk = "", imageFileName = "", audioName = "", extraCn = "", examples = "";
    public String sentences = "", sentenceCn = "", sentenceAudio = "", sentenceAudioName = "", sentenceImage = "", sentenceExtra = "";
    public String exampleAudio = "", exampleImage = "", exampleExtra = "", exampleTrans = "", exampleNote = "";
    // the UK audio file and its address
    public String unitCode = "", unitTitle = "";
    public int level;
    public int flag;
    public ArrayList<WordItem2> relatedWords;
    /** A phoneme and its example words (phonetics): its symbol, audio address, second audio's address, lesson text, example, remark and read lines. */
    public String symbol = "", audioUrl = "", empAudioUrl = "", content = "", example = "", remark = "";
    public ArrayList<auth.model.PlaybackState> playbackList = new ArrayList<>();
}
