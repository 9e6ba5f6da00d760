/*
 * Holds a textbook's state in memory: the list of its units, the reader's position indices for
 * words, sections, exercises, songs, videos and other screens, study and purchase flags, and four
 * built-in pseudo-units. Each nested UnitInfo bundles one unit's metadata, content-type flags,
 * scores and content lists, and those lists start null until code outside this class fills them.
 * The constructor builds the pseudo-units with fixed negative ids and their own userType codes.
 * The static saveCurBook writes a book number to shared preferences without touching any instance,
 * and finalize frees the unit lists when the object is collected.
 */
package com.nordetor.mjxgnyytbx.userdata;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.nordetor.mjxgnyytbx.columns.Dictionary;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import auth.model.DialogTextInfo;
import auth.model.QueryState;
import auth.model.ResponseInfo;
import textdata.Sentence;
import auth.model.UserProfile;
import auth.model.WordItem2;

public class BookInfo {

    /**
     * Public-field record for one unit; the int flags such as is_word or is_video default to 0,
     * and every content list starts null, so code reading a list must check for null first.
     */
    public static class UnitInfo {
        public int _id = 0;
        public String unitname = "";
        public String unittitle = "";
        public String namecn = "";
        public String unittext = "";
        public String photo = "";
        public String photourl = "";
        public int wordcount = 0;
        public int videocount = 0;
        public String firstclassname = "";
        public int freecount = 0;
        public int page_start = -1;
        public int page_end = -1;
        public int hassection = 0;
        public int is_word = 0;
        public int is_word2 = 0;
        public int is_text = 0;
        public int is_exercise = 0;
        public int is_diandu = 0;
        public int is_diandu2 = 0;
        public int is_pz = 0;
        public int is_notes = 0;
        public int is_lesson = 0;
        public int is_video = 0;
        public int is_hb = 0;
        public int is_song = 0;
        public int is_pattern = 0;
        public int unittype = 0;
        public int donecount = 0;
        public int readscore = 0;
        public int writescore = 0;
        public int usescore = 0;
        public int level1word = 0;
        public int level2word = 0;
        public int level3word = 0;
        public boolean ischecked;

        public int _index;

        public String fullName = "";
        public int userType = 0;

        public int StudyingPage = 1;
        /**
         * StudyingPage starts at 1 while StudyingIndex starts at -1, so the index points at no
         * item until something assigns it.
         */
        public int StudyingIndex = -1;

        public ArrayList<HashMap<String, Object>> m_videolist;
        public ArrayList<ResponseInfo> m_dtwordlist;
        public ArrayList<DialogTextInfo> m_dttextlist;
        public ArrayList<WordItem2> m_wordlist = null;
        public ArrayList<SectionData> m_sectionlist = null;
        public ArrayList<HashMap<String, Object>> m_songlist;
        public ArrayList<UserProfile> m_patternlist;
        public ArrayList<HashMap<String, Object>> m_noteslist;
        public ArrayList<Sentence> m_textlist;
        public ArrayList<QueryState> m_exerlist;
        public ArrayList<HashMap<String, Object>> m_classlist;

        public SectionData m_cursection;
        public int m_questionCount = 0;
        public String wordrightrate = "0.0%";
        public int wordwrongcount = 0;
        public int m_Exerstate;
        public Date m_ExerStarttime;
        public int m_exerCount;
        public int m_wordtype;
        public int exerlastscore = -1;
        public String exerrightrate = "0.0%";

        public boolean dataupdated = false;

        /**
         * Releases only the video, word and section lists: each is emptied, shrunk and then set to
         * null, while the other lists and all scalar fields keep their values.
         */
        public void clearData() {
            if (m_videolist != null) {
                m_videolist.clear();
                // Clearing and trimming act on the list object itself, so any other code still
                // holding the same list sees it empty, not just this field.
                m_videolist.trimToSize();
            }
            m_videolist = null;

            if (m_wordlist != null) {
                m_wordlist.clear();
                m_wordlist.trimToSize();
            }
            m_wordlist = null;
            if (m_sectionlist != null) {
                m_sectionlist.clear();
                m_sectionlist.trimToSize();
            }
            m_sectionlist = null;
        }
    }

    public String hintSelectBook = "请点击选择您的课本";
    public String noBookHint = "您尚未选择课本";

    /**
     * Units of the current book; null until assigned, and set back to null by finalize.
     */
    public ArrayList<UnitInfo> units;

    /**
     * In-memory book number only; saveCurBook persists a number under the key CurBook but never
     * updates this field.
     */
    public int curBook = 0;
    public boolean isLoaded = false;
    public boolean isInitialized;
    public boolean canStudy = true;
    public boolean canBuy = true;
    public boolean isFree = true;
    public String bookDesc = "";

    public int wordIndex = 0;
    public int sectionIndex;
    public int bookIndex;
    public int unitIndex;
    public int lessonIndex;
    public int progressIndex;
    public int pageIndex;
    public int pageCount;

    public int exerIndex = 0;
    public int songIndex = 0;
    public int videoIndex = 0;
    public int noteIndex = 0;
    public int patternIndex = 0;
    public int textIndex = 0;
    public int dialogIndex = 0;

    public int lessonTotal = 0;
    public int readIndex = 0;
    public int writeIndex = 0;
    public int useIndex = 0;

    public int studyPageCount;
    /** The games' parameters: word link time and its share per level, crossword time and its share, letters shown and their share. */
    public int gameParam1, gameParam2, gameParam3, gameParam4, gameParam5, gameParam6;
    public int maxPage = 3;
    public int bookMainConfig;

    public UnitInfo wordBookUnit;
    public UnitInfo favoriteUnit;
    public UnitInfo findSongUnit;
    public UnitInfo exerciseBookUnit;

    public ArrayList<UnitInfo> recentUnits = null;
    public UnitInfo currentUnit = null;

    public Dictionary.WordEntry dictionary = null;

    public int selectedBookId=-1;

    public BookInfo() {
        wordBookUnit = new BookInfo.UnitInfo();
        // Each pseudo-unit gets its own negative _id (-100, -200, -300, -400) and a userType from
        // 103 to 106, which tell the four apart.
        wordBookUnit._id = -100;
        wordBookUnit.unitname = "WordBook";
        wordBookUnit.namecn = "单词本";
        wordBookUnit.fullName = "单词本";
        wordBookUnit.userType = 103;
        favoriteUnit = new BookInfo.UnitInfo();
        favoriteUnit._id = -200;
        favoriteUnit.unitname = "FavoriteSong";
        favoriteUnit.namecn = "收藏夹";
        favoriteUnit.fullName = "收藏夹";
        favoriteUnit.userType = 104;

        findSongUnit = new BookInfo.UnitInfo();
        findSongUnit._id = -300;
        findSongUnit.unitname = "FindSong";
        findSongUnit.namecn = "查找歌曲";
        findSongUnit.fullName = "查找歌曲";
        findSongUnit.userType = 105;
        // Only the song search pseudo-unit starts with a freecount of 1; the other three keep the
        // default 0.
        findSongUnit.freecount=1;

        exerciseBookUnit=new BookInfo.UnitInfo();
        exerciseBookUnit._id = -400;
        exerciseBookUnit.unitname = "ExercisesBook";
        exerciseBookUnit.namecn = "错题本";
        exerciseBookUnit.fullName = "错题本";
        exerciseBookUnit.userType = 106;

        isInitialized = false;
    }

    @SuppressLint("ApplySharedPref")
    public static void saveCurBook(Context ctx, int book) {
        SharedPreferences sp = ctx.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        SharedPreferences.Editor shareEdit = sp.edit();
        shareEdit.putInt("CurBook", book);
        // commit writes to storage synchronously on the calling thread, so the value is on disk
        // when this returns; its boolean result is ignored.
        shareEdit.commit();
    }

    /**
     * The garbage collector calls this once the object is unreachable; it clears each unit's lists
     * and the units list, then nulls units so a repeat call skips that block.
     */
    @Override
    public void finalize() {
        if (units != null) {
            for (BookInfo.UnitInfo uinfo : units) {
                uinfo.clearData();
            }
            units.clear();
            units = null;
        }
        wordBookUnit.clearData();
        favoriteUnit.clearData();
        findSongUnit.clearData();
    }
}
