package auth.model;

import java.util.ArrayList;
import java.util.HashMap;

public class GameState {
     /**
      * Shared static state. statusCode starts at -100 and selectedIndex at -1. The three lists
      * start null.
      */
     public static int statusCode = -100;
     public static String message = "";
     public static  int score = 0;
     public static  int correctCount = 0;
     public static  int wrongCount = 0;
     public static  int selectedIndex = -1;
     public static  int totalCount = 0;
     public static  int mode = 0;
     public static ArrayList<WordItem2> wordItems;
     public static ArrayList<NetworkTask> networkTasks;
     public static ArrayList<HashMap<String, Object>> resultList;
     public static  String title = "";
     public static  String currentValue = "0";
     public static  String lastQuery = "";
     public static String sessionId = "";
     /** The games: the challenge level (-1 outside a challenge), the unit played ("0" in a challenge), the units listed. */
     public static int index = -1;
     public static String gameId = "0";
     public static ArrayList<WordItem> levels;
     /** The phonics page's subtitle. */
     public static final String STATE_LETTER = "自然拼读";
     /** The rhyme chosen in its list, for the player's title. */
     public static String videoName = "";
     /** The phonetics introduction's audio, for the preview page. */
     public static String audioPath = "";
}
