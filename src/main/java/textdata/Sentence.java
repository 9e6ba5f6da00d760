package textdata;

public class Sentence {
    public  String scoreText;
    public String scoreRemark;
    public String sectionTitle;
    public int id;
    public boolean showDetail;
    public int index;
    public boolean playing;
    public int shieldCount;
    public String maleAudio;
    public  String pureEnCn;
    public int sectionId;
    public int sentenceScore;
    public String ttfValueLrc;
    public String subLessonStr;
    public String sentenceRef;
    public String sentenceScoreDict;
    public  String sentenceCharRes;
    public double startSec;
    public double playStart;
    public double endSec;
    public double playEnd;
    public String scoreGrade;
    public String scoreVital;
    public String classFilePath;
    public int threeStarScore;
    public String femaleAudioStr;
    public  String femaleAudioUrl;
    public String scoreDict;
    public String sentenceEnCn;
    public String enCn;
    public String pureTextStr;
    public  String subLessUrlStr;
    public String zhUrlStr;
    public int sentenceClose;
    public String zh2UrlStr;
    public  String slowMaleUrl;
    public String sloMaleStr;
    public  String answer;
    public  String onCall;
    public  int sentenceParm;
    public String appendix;
    public String sentenceText;
    public String yhUrlStr;
    public String fanyi3;
    public String fanyi4;
    public int showTextMode;
    public String freeAudioStr;
    public String supplement;
    public String addendum;

    /**
     * showDetail starts true and shieldCount starts -1, while the other numbers start at zero.
     * scoreText, scoreRemark, sectionTitle, freeAudioStr, supplement and addendum are never set here
     * and stay null, unlike the other strings, which start empty. id also stays 0.
     */
    public Sentence() {
        showDetail = true;
        index = 0;
        playing = false;
        shieldCount = -1;
        maleAudio = "";
        pureEnCn = "";
        sectionId = 0;
        sentenceScore = 0;
        ttfValueLrc = "";
        subLessonStr = "";
        sentenceRef = "";
        sentenceScoreDict = "";
        sentenceCharRes = "";
        startSec = 0;
        playStart = 0;
        endSec = 0;
        playEnd = 0;
        scoreGrade = "";
        scoreVital = "";
        classFilePath = "";
        threeStarScore = 0;
        femaleAudioStr = "";
        femaleAudioUrl = "";
        scoreDict = "";
        sentenceEnCn = "";
        enCn = "";
        pureTextStr = "";
        subLessUrlStr = "";
        zhUrlStr = "";
        sentenceClose = 0;
        zh2UrlStr = "";
        slowMaleUrl = "";
        sloMaleStr = "";
        answer = "";
        onCall = "";
        sentenceParm = 0;
        appendix = "";
        sentenceText = "";
        yhUrlStr = "";
        fanyi3 = "";
        fanyi4 = "";
        showTextMode = 0;
    }
}
