/*
 * Runs a crossword-style word game in a fragment. resetGame asks the server for a puzzle with
 * function id 125. onResult places the letters of the across and down words into a fixed grid of
 * cells, and layoutCells shows some of those letters while turning every other cell into an empty
 * slot with a matching tile in an answer row. DragTouchListener lets the player drag a tile's
 * floating twin onto a slot or lift it back off, grades each drop, and calls finishRound once
 * every slot is filled or the countdown runs out; finishRound uploads the score with function id
 * 124 and offers the next level. GameState holds the mode, level index and running totals shared
 * across rounds, while the fragment's fields hold only the current round's views and counters.
 */
package com.nordetor.mjxgnyytbx.columns.games;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;

import util.ExerciseUtils;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import app.agreement.dialog.policy.PurchaseDialog;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.ServerRequest;
import app.ui.game.dialog.tips.ExercisePreparedListener;
import app.ui.game.dialog.tips.ResultDialog;
import auth.model.GameState;
import auth.model.WordItem;

public class gameCross extends BaseFragment {
    public static final int defaultIndex = 0;
    public LinearLayout rootLayout;
    public TextView timeText, rateText;
    /**
     * Overlay that holds every floating drag twin; twins are positioned in its coordinates and are
     * clamped to boardWidth by boardHeight while dragged.
     */
    public RelativeLayout dragLayout;
    /**
     * answerLayout holds the rows of 12 answer tiles built by layoutCells. gridLayout is a column
     * of row LinearLayouts whose children are LinearLayouts, each wrapping one TextView cell;
     * fillCell, the hit tests and the position sums in DragTouchListener all rely on that nesting.
     */
    public LinearLayout answerLayout, gridLayout;
    /**
     * Every grid cell that holds a puzzle letter. fillCell adds them in placement order and
     * layoutCells shuffles them; grid cells without a letter are never in this list.
     */
    public ArrayList<TextView> gridCells;
    /**
     * Answer-row tiles in state 6, hit-tested first on each touch down. Their drag twins live in
     * dragLayout and are reached through pairView, not through this list.
     */
    public ArrayList<TextView> answerCells;
    /**
     * The drag twin currently following the finger, or null when no drag is active; MOVE, UP and
     * CANCEL do nothing without it.
     */
    public TextView draggedView;
    /**
     * Side of each cell in pixels, set in onViewCreated before any cell is styled.
     */
    public int cellSize;
    public CountDownTimer timer;
    /**
     * Milliseconds shown on the time line: time left in the -100 mode, time used otherwise. Zero
     * prints as --.
     */
    public long elapsedMillis;
    /**
     * answeredCount grows on every drop, including a re-drop onto a slot after lifting.
     * correctCount is recounted from the whole grid after each drop. baseScore is
     * GameState.correctCount at round start, so the -100 mode total becomes baseScore plus this
     * round's right cells.
     */
    public int answeredCount, correctCount, baseScore;
    /**
     * Raw screen coordinates of the last DOWN or MOVE event; MOVE shifts the dragged twin by the
     * difference from these.
     */
    public float lastTouchX, lastTouchY;
    /**
     * boardHeight and boardWidth are dragLayout's size after layout and bound every drag.
     * answerRowCount counts empty slots (one answer tile each), not rows, and is the fill target
     * that ends a round.
     */
    public int boardHeight, boardWidth, answerRowCount;

    /**
     * Strings from the puzzle reply. resetGame blanks them, and TipsListener lists only the words
     * that are non-empty.
     */
    public String word1, meaning1, word2, meaning2, word3, meaning3, word4, meaning4, word5, meaning5, word6, meaning6;

    /**
     * Per-view state attached with setTag to grid cells, answer tiles and drag twins alike.
     */
    public static class CellTag {
        /**
         * The letter a cell expects or a tile carries; a drop is graded by comparing the slot's
         * text against it.
         */
        public String text = "";
        // -1 shown letter, 1 empty slot, 2 filled, 3 right, 4 wrong, 6 answer tile
        public int state = 0;
        /**
         * For a grid slot, the drag twin it currently holds, or null when empty. An answer tile
         * and its twin point at each other, so from a twin the code can always find the tile to
         * show again.
         */
        public TextView pairView = null;
    }

    /**
     * Dismisses the waiting popup and stops the timer, so no later tick calls updateStats or
     * finishRound on views that are gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (null != popupWindow) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Sets the inherited text field and inflates the layout; views are looked up afterwards, in
     * onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "GameCross";
        return inflater.inflate(R.layout.fragment_gamecross, container, false);
    }

    /**
     * Starts a round: blanks the previous puzzle, shows a focusable waiting popup over the window
     * and sends the puzzle request. The popup stays up until onResult has built the grid. The
     * clock does not start here but on the first tile pick-up.
     */
    public final void resetGame() {
        if (null != popupWindow) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
        word1 = "";
        meaning1 = "";
        word2 = "";
        meaning2 = "";
        word3 = "";
        meaning3 = "";
        word4 = "";
        meaning4 = "";
        word5 = "";
        meaning5 = "";
        word6 = "";
        meaning6 = "";
        timer = null;
        // Old cells are blanked and lose their backgrounds here. onResult then builds fresh lists,
        // so this loop only tidies the previous round's views.
        if (null != gridCells) {
            for (int i = 0; i < gridCells.size(); i++) {
                TextView v = gridCells.get(i);
                if (v == null) continue;
                v.setBackground(null);
                v.setText("");
            }
        }
        if (null != answerCells) {
            answerCells.clear();
        }
        // Relies on onViewCreated having bound answerLayout; the old answer rows are dropped
        // before new ones are built.
        answerLayout.removeAllViews();
        // A new waiting popup every round; it is focusable and stays up until onResult or
        // onDestroyView dismisses it.
        popupWindow = new PopupWindow();
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        View view = View.inflate(getContext(), R.layout.popwindow_waiting, null);
        popupWindow.setContentView(view);
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        //确定指定游戏的具体内容
        ServerRequest request = new ServerRequest(activity);
        // Function id 125 selects the puzzle call, and onResult acts only on action 125. The
        // request carries the book and unit ids, the level index from GameState and type -1, and
        // it is signed only after every parameter is in the map.
        String strFunc = String.valueOf(125);
        String strUnit = GameState.gameId;
        String strIndex = String.valueOf(GameState.index);
        String strType = "-1";
        HashMap<String, String> params = ExerciseUtils.singleEntryMap("funcid", strFunc);
        ExerciseUtils.putIntAndPair(MainApp.currentBook.curBook, params, "bookid", "unitid", strUnit);
        params.put("index", strIndex);
        params.put("type", strType);
        request.signParams(params);
        request.mode = 1;
        request.url = "https://service.example/v3/game/gamecross";
        request.executeOnExecutor(ServerRequest.cachedExecutor);
        //设置随机背景
        Random random = new Random();
        rootLayout.setBackgroundResource(AppUtils.GAME_BACKGROUNDS[random.nextInt(AppUtils.GAME_BACKGROUNDS.length)]);
        //重置计分板
        elapsedMillis = 0;
        answeredCount = 0;
        correctCount = 0;
        // Remembers the running -100 mode total, so each drop can recount this round's right cells
        // and add them on top of it without counting any cell twice.
        baseScore = GameState.correctCount;
        updateStats();
    }

    /**
     * Ends the round with a fail or success sound, stops the timer, uploads the result and shows
     * the result dialog. fail is true when the countdown runs out, or when the grid is full and at
     * least one cell is wrong.
     */
    public final void finishRound(boolean fail) {
        if (fail) {
            if ((activity.failPlayer != null) && MainApp.settings.soundEnabled) {
                activity.failPlayer.seekTo(0);
                activity.failPlayer.start();
            }
        } else {
            activity.playSuccessSound();
        }
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
        //上传结果
        String strFunc = String.valueOf(124);
        String strRate, strTime;
        // In the -100 mode the uploaded rate is the overall hit rate times 10000, rounded, and the
        // time field carries the number of levels reached. For example, 7 right of 8 gives 8750,
        // and index 2 gives 3.
        if (GameState.mode == -100) {
            strRate = "0";
            if (GameState.totalCount != 0) {
                strRate = String.valueOf(Math.round(100.0 * 100.0 * GameState.correctCount / GameState.totalCount));
            }
            strTime = String.valueOf(GameState.index + 1);
        } else {
            // Otherwise the rate uses this round's counts on the same scale, and time is the
            // seconds used, rounded: 75500 ms gives 76.
            strRate = "0";
            if (answeredCount != 0) {
                strRate = String.valueOf(Math.round(100.0 * 100.0 * correctCount / answeredCount));
            }
            strTime = "0";
            if (elapsedMillis != 0) {
                strTime = String.valueOf(Math.round(elapsedMillis / 1000.0));
            }
        }
        ServerRequest request1 = new ServerRequest(activity);
        // Uploads the outcome together with the current section index; nothing here waits for a
        // reply before the dialog opens.
        request1.finishGameLink(strFunc, GameState.gameId, strTime, strRate, String.valueOf(MainApp.currentBook.sectionIndex));
        String content;
        int continueType;
        // In the -100 mode, continueType is -1 after a fail and 1 after a success, and the content
        // tells how many levels were passed. Otherwise it is 1 while another level follows in
        // GameState.levels and 0 on the last one, and the content is the current time line.
        if (GameState.mode == -100) {
            continueType = fail ? -1 : 1;
            content = ExerciseUtils.newBuilder("您一共连过了").append(GameState.index + 1).append("关!").toString();
        } else {
            continueType = (GameState.mode < GameState.levels.size() - 1) ? 1 : 0;
            content = timeText.getText().toString();
        }
        // Continuing advances the level and starts a new round through resetGame, or routes to the
        // unit screen; declining always routes to that screen.
        ExercisePreparedListener resultDialog = new ExercisePreparedListener(activity, content, rateText.getText().toString(), continueType, new ExercisePreparedListener.FinishChoiceListener() {
            @Override
            public void onChoice(boolean continueGame) {
                if (continueGame) {
                    activity.playClickSound();
                    if (GameState.mode == -100) {
                        // In the -100 mode, moving on needs the book loaded or auto-advance
                        // paused. Otherwise a purchase dialog opens and the level index stays the
                        // same.
                        if (!MainApp.currentBook.isLoaded && !MainApp.autoNextPaused) {
                            new PurchaseDialog(activity).show();
                            return;
                        }
                        GameState.index++;
                    } else {
                        // Otherwise mode is an index into GameState.levels. A null entry returns
                        // to the unit screen, and a status of zero or below returns there too and
                        // opens the purchase dialog. A playable level sets gameId from its type
                        // and mode from its index.
                        WordItem next = GameState.levels.get(GameState.mode + 1);
                        if (null == next) {
                            activity.navController.navigate(R.id.id_gameunit, null, null);
                            return;
                        }
                        if (next.status <= 0) {
                            activity.navController.navigate(R.id.id_gameunit, null, null);
                            new PurchaseDialog(activity).show();
                            return;
                        }
                        GameState.gameId = String.valueOf(next.type);
                        GameState.mode = next.index;
                    }
                    resetGame();
                } else {
                    activity.playClickSound();
                    activity.navController.navigate(R.id.id_gameunit, null, null);
                }
            }
        });
        resultDialog.show();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onResult(int action, String info, JSONArray json, String requestURL, byte[] bytes) {
        // Handles only the puzzle reply (action 125). It reads the words, meanings and crossing
        // positions from fixed array slots, places each letter with fillCell, then lets
        // layoutCells pick the shown letters before dismissing the popup. A missing slot falls
        // back to empty text, 0 or type -1, and any type outside 0 to 13 places no cells at all.
        if (action == 125) {
            // word1-word3 are laid out across and word4-word6 down; the Pos values are 1-based crossing positions
            int type = json.optInt(2, -1);
            word1 = json.optString(3, "");
            meaning1 = json.optString(4, "");
            int word1Pos1 = json.optInt(5, 0);
            int word1Pos2 = json.optInt(6, 0);
            int word1Pos3 = json.optInt(7, 0);
            word2 = json.optString(8, "");
            meaning2 = json.optString(9, "");
            int word2Pos1 = json.optInt(10, 0);
            int word2Pos2 = json.optInt(11, 0);
            word3 = json.optString(13, "");
            meaning3 = json.optString(14, "");
            int word3Pos1 = json.optInt(15, 0);
            word4 = json.optString(18, "");
            meaning4 = json.optString(19, "");
            int word4Pos1 = json.optInt(20, 0);
            int word4Pos2 = json.optInt(21, 0);
            int word4Pos3 = json.optInt(22, 0);
            word5 = json.optString(23, "");
            meaning5 = json.optString(24, "");
            int word5Pos1 = json.optInt(25, 0);
            int word5Pos2 = json.optInt(26, 0);
            word6 = json.optString(28, "");
            meaning6 = json.optString(29, "");
            int word6Pos1 = json.optInt(30, 0);
            // Grid size comes from the inflated layout: rows are gridLayout's children and columns
            // are the first row's children. Each case centres its shape by halving the unused rows
            // and columns; for example, a 5-row shape in 10 rows gets rowOffset 2.
            int rowTotal = gridLayout.getChildCount();
            int colTotal = ((LinearLayout) gridLayout.getChildAt(0)).getChildCount();
            // Fresh lists for this puzzle; fillCell appends every placed cell to gridCells.
            gridCells = new ArrayList<>();
            answerCells = new ArrayList<>();
            switch (type) {
                // One across word and one down word crossing once. The shape is len4 rows by len1
                // columns; word1 fills row word4Pos1 and word4 fills column word1Pos1. The shared
                // cell takes word1's letter because that branch is tested first, and cells left
                // without a letter stay out of the puzzle.
                case 0: {
                    int len1 = word1.length();
                    int len4 = word4.length();
                    int rowOffset = (rowTotal - len4) / 2;
                    int colOffset = (colTotal - len1) / 2;
                    for (int r = 0; r < len4; r++) {
                        for (int c = 0; c < len1; c++) {
                            String s;
                            if (r + 1 == word4Pos1) {
                                s = word1.substring(c, c + 1);
                            } else if (c + 1 == word1Pos1) {
                                s = word4.substring(r, r + 1);
                            } else {
                                s = "";
                            }
                            if (!s.equals("")) {
                                fillCell((LinearLayout) ((LinearLayout) gridLayout.getChildAt(r + rowOffset))
                                        .getChildAt(c + colOffset), s);
                            }
                        }
                    }
                    break;
                }
                // word1 across, with word4 and word5 running down through its columns word1Pos1
                // and word1Pos2. crossRow, word1's 1-based row, is the larger crossing position so
                // both down words fit above it. For example, a 3-letter word4 crossing at its 2nd
                // letter and a 4-letter word5 crossing at its 3rd give crossRow 3 and tails of 1
                // and 1, so 4 rows; word4 covers rows 1 to 3, where k = r - 3 + 2 maps row 1 to
                // its first letter.
                case 1: {
                    int len1 = word1.length();
                    int len4 = word4.length();
                    int len5 = word5.length();
                    int crossRow = Math.max(word4Pos1, word5Pos1);
                    int rowCount = Math.max(len4 - word4Pos1, len5 - word5Pos1) + crossRow;
                    int rowOffset = (rowTotal - rowCount) / 2;
                    int colOffset = (colTotal - len1) / 2;
                    for (int r = 0; r < rowCount; r++) {
                        for (int c = 0; c < len1; c++) {
                            String s;
                            int k;
                            if (r + 1 == crossRow) {
                                s = word1.substring(c, c + 1);
                            } else if (c + 1 == word1Pos1 && r >= crossRow - word4Pos1
                                    && r < crossRow - word4Pos1 + len4) {
                                k = r - crossRow + word4Pos1;
                                s = word4.substring(k, k + 1);
                            } else if (c + 1 == word1Pos2 && r >= crossRow - word5Pos1
                                    && r < crossRow - word5Pos1 + len5) {
                                k = r - crossRow + word5Pos1;
                                s = word5.substring(k, k + 1);
                            } else {
                                s = "";
                            }
                            if (!s.equals("")) {
                                fillCell((LinearLayout) ((LinearLayout) gridLayout.getChildAt(r + rowOffset))
                                        .getChildAt(c + colOffset), s);
                            }
                        }
                    }
                    break;
                }
                // Mirror of case 1: word4 runs down at column crossCol, and word1 and word2 lie
                // across on rows word4Pos1 and word4Pos2. Each across word is shifted so its
                // crossing letter lands on crossCol, and colCount is crossCol plus the longer tail
                // to the right.
                case 2: {
                    int len1 = word1.length();
                    int len2 = word2.length();
                    int len4 = word4.length();
                    int crossCol = Math.max(word1Pos1, word2Pos1);
                    int colCount = Math.max(len1 - word1Pos1, len2 - word2Pos1) + crossCol;
                    int rowOffset = (rowTotal - len4) / 2;
                    int colOffset = (colTotal - colCount) / 2;
                    for (int r = 0; r < len4; r++) {
                        for (int c = 0; c < colCount; c++) {
                            String s;
                            int k;
                            if (r + 1 == word4Pos1 && c >= crossCol - word1Pos1
                                    && c < crossCol - word1Pos1 + len1) {
                                k = c - crossCol + word1Pos1;
                                s = word1.substring(k, k + 1);
                            } else if (r + 1 == word4Pos2 && c >= crossCol - word2Pos1
                                    && c < crossCol - word2Pos1 + len2) {
                                k = c - crossCol + word2Pos1;
                                s = word2.substring(k, k + 1);
                            } else if (c + 1 == crossCol) {
                                s = word4.substring(r, r + 1);
                            } else {
                                s = "";
                            }
                            if (!s.equals("")) {
                                fillCell((LinearLayout) ((LinearLayout) gridLayout.getChildAt(r + rowOffset))
                                        .getChildAt(c + colOffset), s);
                            }
                        }
                    }
                    break;
                }
                // Two across and two down words form a closed square. word1 sits on crossRow1, and
                // word2 lies word4Pos2 - word4Pos1 rows lower; word4 sits on crossCol1, and word5
                // lies word1Pos2 - word1Pos1 columns further right. Sizes add the longest tail
                // past the second crossing: with word1Pos1 2, word1Pos2 5 and a 7-letter word1,
                // crossCol2 is crossCol1 + 3 and the tail is 2.
                case 3: {
                    int len1 = word1.length();
                    int len2 = word2.length();
                    int len4 = word4.length();
                    int len5 = word5.length();
                    int crossCol1 = Math.max(word1Pos1, word2Pos1);
                    int crossRow1 = Math.max(word4Pos1, word5Pos1);
                    int tailCol = Math.max(len1 - word1Pos2, len2 - word2Pos2);
                    int tailRow = Math.max(len4 - word4Pos2, len5 - word5Pos2);
                    int crossRow2 = crossRow1 + (word4Pos2 - word4Pos1);
                    int rowCount = tailRow + crossRow2;
                    int crossCol2 = crossCol1 + (word1Pos2 - word1Pos1);
                    int colCount = tailCol + crossCol2;
                    int rowOffset = (rowTotal - rowCount) / 2;
                    int colOffset = (colTotal - colCount) / 2;
                    for (int r = 0; r < rowCount; r++) {
                        for (int c = 0; c < colCount; c++) {
                            String s;
                            int k;
                            if (r + 1 == crossRow1 && c >= crossCol1 - word1Pos1
                                    && c < crossCol1 - word1Pos1 + len1) {
                                k = c - crossCol1 + word1Pos1;
                                s = word1.substring(k, k + 1);
                            } else if (r + 1 == crossRow2 && c >= crossCol1 - word2Pos1
                                    && c < crossCol1 - word2Pos1 + len2) {
                                k = c - crossCol1 + word2Pos1;
                                s = word2.substring(k, k + 1);
                            } else if (c + 1 == crossCol1 && r >= crossRow1 - word4Pos1
                                    && r < crossRow1 - word4Pos1 + len4) {
                                k = r - crossRow1 + word4Pos1;
                                s = word4.substring(k, k + 1);
                            } else if (c + 1 == crossCol2 && r >= crossRow1 - word5Pos1
                                    && r < crossRow1 - word5Pos1 + len5) {
                                k = r - crossRow1 + word5Pos1;
                                s = word5.substring(k, k + 1);
                            } else {
                                s = "";
                            }
                            if (!s.equals("")) {
                                fillCell((LinearLayout) ((LinearLayout) gridLayout.getChildAt(r + rowOffset))
                                        .getChildAt(c + colOffset), s);
                            }
                        }
                    }
                    break;
                }
                // word1 and word2 run across, word4 runs down through both, and word5 runs down
                // through word2 only. crossRow is word2's row, and word1 sits rowGap rows above
                // it. word4 is aligned by its word4Pos2 letter on word2's row, which puts its
                // word4Pos1 letter on word1's row. word5 hangs at crossCol + colGap, below word2's
                // second crossing letter, and colCount ends with word2.
                case 4: {
                    int len1 = word1.length();
                    int len2 = word2.length();
                    int len4 = word4.length();
                    int len5 = word5.length();
                    int crossCol = Math.max(word1Pos1, word2Pos1);
                    int crossRow = Math.max(word4Pos2, word5Pos1);
                    int rowGap = word4Pos2 - word4Pos1;
                    int colGap = word2Pos2 - word2Pos1;
                    int rowCount = Math.max(len4 - word4Pos2, len5 - word5Pos1) + crossRow;
                    int colCount = crossCol + (len2 - word2Pos1);
                    int rowOffset = (rowTotal - rowCount) / 2;
                    int colOffset = (colTotal - colCount) / 2;
                    for (int r = 0; r < rowCount; r++) {
                        for (int c = 0; c < colCount; c++) {
                            String s;
                            int k;
                            if (r + 1 == crossRow - rowGap && c >= crossCol - word1Pos1
                                    && c < crossCol - word1Pos1 + len1) {
                                k = c - crossCol + word1Pos1;
                                s = word1.substring(k, k + 1);
                            } else if (r + 1 == crossRow && c >= crossCol - word2Pos1
                                    && c < crossCol - word2Pos1 + len2) {
                                k = c - crossCol + word2Pos1;
                                s = word2.substring(k, k + 1);
                            } else if (c + 1 == crossCol && r >= crossRow - word4Pos2
                                    && r < crossRow - word4Pos2 + len4) {
                                k = r - crossRow + word4Pos2;
                                s = word4.substring(k, k + 1);
                            } else if (c + 1 == crossCol + colGap && r >= crossRow - word5Pos1
                                    && r < crossRow - word5Pos1 + len5) {
                                k = r - crossRow + word5Pos1;
                                s = word5.substring(k, k + 1);
                            } else {
                                s = "";
                            }
                            if (!s.equals("")) {
                                fillCell((LinearLayout) ((LinearLayout) gridLayout.getChildAt(r + rowOffset))
                                        .getChildAt(c + colOffset), s);
                            }
                        }
                    }
                    break;
                }
                // word2 runs across from column 0 on crossRow, and word1 runs across rowGap rows
                // above it. word4 runs down through word2 only, at column word2Pos1; word5 runs
                // down through both, at column word2Pos2. word1 is shifted so its word1Pos1 letter
                // sits in word5's column, and word5 is aligned by its word5Pos2 letter on word2's
                // row.
                case 5: {
                    int len1 = word1.length();
                    int len2 = word2.length();
                    int len4 = word4.length();
                    int len5 = word5.length();
                    int crossRow = Math.max(word4Pos1, word5Pos2);
                    int rowGap = word5Pos2 - word5Pos1;
                    int tailCol = Math.max(len1 - word1Pos1, len2 - word2Pos2);
                    int rowCount = Math.max(len4 - word4Pos1, len5 - word5Pos2) + crossRow;
                    int colCount = tailCol + word2Pos2;
                    int rowOffset = (rowTotal - rowCount) / 2;
                    int colOffset = (colTotal - colCount) / 2;
                    for (int r = 0; r < rowCount; r++) {
                        for (int c = 0; c < colCount; c++) {
                            String s;
                            int k;
                            if (r + 1 == crossRow - rowGap && c >= word2Pos2 - word1Pos1
                                    && c < word2Pos2 - word1Pos1 + len1) {
                                k = c - word2Pos2 + word1Pos1;
                                s = word1.substring(k, k + 1);
                            } else if (r + 1 == crossRow && c < len2) {
                                s = word2.substring(c, c + 1);
                            } else if (c + 1 == word2Pos1 && r >= crossRow - word4Pos1
                                    && r < crossRow - word4Pos1 + len4) {
                                k = r - crossRow + word4Pos1;
                                s = word4.substring(k, k + 1);
                            } else if (c + 1 == word2Pos2 && r >= crossRow - word5Pos2
                                    && r < crossRow - word5Pos2 + len5) {
                                k = r - crossRow + word5Pos2;
                                s = word5.substring(k, k + 1);
                            } else {
                                s = "";
                            }
                            if (!s.equals("")) {
                                fillCell((LinearLayout) ((LinearLayout) gridLayout.getChildAt(r + rowOffset))
                                        .getChildAt(c + colOffset), s);
                            }
                        }
                    }
                    break;
                }
                // word1 runs across on crossRow, and word2 lies rowGap rows below it. word4 runs
                // down through both at crossCol, and word5 runs down through word1 only at
                // crossCol + colGap. colCount ends with word1's tail, and rowCount uses the longer
                // down tail below word1.
                case 6: {
                    int len1 = word1.length();
                    int len2 = word2.length();
                    int len4 = word4.length();
                    int len5 = word5.length();
                    int crossCol = Math.max(word1Pos1, word2Pos1);
                    int crossRow = Math.max(word4Pos1, word5Pos1);
                    int rowGap = word4Pos2 - word4Pos1;
                    int colGap = word1Pos2 - word1Pos1;
                    int rowCount = Math.max(len4 - word4Pos1, len5 - word5Pos1) + crossRow;
                    int colCount = crossCol + (len1 - word1Pos1);
                    int rowOffset = (rowTotal - rowCount) / 2;
                    int colOffset = (colTotal - colCount) / 2;
                    for (int r = 0; r < rowCount; r++) {
                        for (int c = 0; c < colCount; c++) {
                            String s;
                            int k;
                            if (r + 1 == crossRow && c >= crossCol - word1Pos1
                                    && c < crossCol - word1Pos1 + len1) {
                                k = c - crossCol + word1Pos1;
                                s = word1.substring(k, k + 1);
                            } else if (r + 1 == crossRow + rowGap && c >= crossCol - word2Pos1
                                    && c < crossCol - word2Pos1 + len2) {
                                k = c - crossCol + word2Pos1;
                                s = word2.substring(k, k + 1);
                            } else if (c + 1 == crossCol && r >= crossRow - word4Pos1
                                    && r < crossRow - word4Pos1 + len4) {
                                k = r - crossRow + word4Pos1;
                                s = word4.substring(k, k + 1);
                            } else if (c + 1 == crossCol + colGap && r >= crossRow - word5Pos1
                                    && r < crossRow - word5Pos1 + len5) {
                                k = r - crossRow + word5Pos1;
                                s = word5.substring(k, k + 1);
                            } else {
                                s = "";
                            }
                            if (!s.equals("")) {
                                fillCell((LinearLayout) ((LinearLayout) gridLayout.getChildAt(r + rowOffset))
                                        .getChildAt(c + colOffset), s);
                            }
                        }
                    }
                    break;
                }
                // word1 runs across from column 0 on crossRow, and word2 lies rowGap rows below
                // it, shifted so its word2Pos1 letter meets word5. word4 runs down through word1
                // only, at column word1Pos1; word5 runs down through both, at column word1Pos2.
                case 7: {
                    int len1 = word1.length();
                    int len2 = word2.length();
                    int len4 = word4.length();
                    int len5 = word5.length();
                    int crossRow = Math.max(word4Pos1, word5Pos1);
                    int rowGap = word5Pos2 - word5Pos1;
                    int tailCol = Math.max(len1 - word1Pos2, len2 - word2Pos1);
                    int rowCount = Math.max(len4 - word4Pos1, len5 - word5Pos1) + crossRow;
                    int colCount = tailCol + word1Pos2;
                    int rowOffset = (rowTotal - rowCount) / 2;
                    int colOffset = (colTotal - colCount) / 2;
                    for (int r = 0; r < rowCount; r++) {
                        for (int c = 0; c < colCount; c++) {
                            String s;
                            int k;
                            if (r + 1 == crossRow && c < len1) {
                                s = word1.substring(c, c + 1);
                            } else if (r + 1 == crossRow + rowGap && c >= word1Pos2 - word2Pos1
                                    && c < word1Pos2 - word2Pos1 + len2) {
                                k = c - word1Pos2 + word2Pos1;
                                s = word2.substring(k, k + 1);
                            } else if (c + 1 == word1Pos1 && r >= crossRow - word4Pos1
                                    && r < crossRow - word4Pos1 + len4) {
                                k = r - crossRow + word4Pos1;
                                s = word4.substring(k, k + 1);
                            } else if (c + 1 == word1Pos2 && r >= crossRow - word5Pos1
                                    && r < crossRow - word5Pos1 + len5) {
                                k = r - crossRow + word5Pos1;
                                s = word5.substring(k, k + 1);
                            } else {
                                s = "";
                            }
                            if (!s.equals("")) {
                                fillCell((LinearLayout) ((LinearLayout) gridLayout.getChildAt(r + rowOffset))
                                        .getChildAt(c + colOffset), s);
                            }
                        }
                    }
                    break;
                }
                // crossCol is word5's column. word1 on crossRow is aligned by its word1Pos2 letter
                // there, and word2, rowGap rows lower, by its word2Pos1 letter. word4 runs down
                // through word1 only, colGap columns to the left, and word5 runs down through
                // both. rowCount counts only word5's tail below crossRow.
                case 8: {
                    int len1 = word1.length();
                    int len2 = word2.length();
                    int len4 = word4.length();
                    int len5 = word5.length();
                    int crossCol = Math.max(word1Pos2, word2Pos1);
                    int crossRow = Math.max(word4Pos1, word5Pos1);
                    int colGap = word1Pos2 - word1Pos1;
                    int rowGap = word5Pos2 - word5Pos1;
                    int tailCol = Math.max(len1 - word1Pos2, len2 - word2Pos1);
                    int rowCount = len5 - word5Pos1 + crossRow;
                    int colCount = tailCol + crossCol;
                    int rowOffset = (rowTotal - rowCount) / 2;
                    int colOffset = (colTotal - colCount) / 2;
                    for (int r = 0; r < rowCount; r++) {
                        for (int c = 0; c < colCount; c++) {
                            String s;
                            int k;
                            if (r + 1 == crossRow && c >= crossCol - word1Pos2
                                    && c < crossCol - word1Pos2 + len1) {
                                k = c - crossCol + word1Pos2;
                                s = word1.substring(k, k + 1);
                            } else if (r + 1 == crossRow + rowGap && c >= crossCol - word2Pos1
                                    && c < crossCol - word2Pos1 + len2) {
                                k = c - crossCol + word2Pos1;
                                s = word2.substring(k, k + 1);
                            } else if (c + 1 == crossCol - colGap && r >= crossRow - word4Pos1
                                    && r < crossRow - word4Pos1 + len4) {
                                k = r - crossRow + word4Pos1;
                                s = word4.substring(k, k + 1);
                            } else if (c + 1 == crossCol && r >= crossRow - word5Pos1
                                    && r < crossRow - word5Pos1 + len5) {
                                k = r - crossRow + word5Pos1;
                                s = word5.substring(k, k + 1);
                            } else {
                                s = "";
                            }
                            if (!s.equals("")) {
                                fillCell((LinearLayout) ((LinearLayout) gridLayout.getChildAt(r + rowOffset))
                                        .getChildAt(c + colOffset), s);
                            }
                        }
                    }
                    break;
                }
                // word5 runs down from row 0 at crossCol. word1 crosses it on row word5Pos1 and
                // word2 on row word5Pos2, each aligned at crossCol. word4 runs down through word2
                // only, colGap columns to the left, aligned so its word4Pos1 letter lies on
                // word2's row.
                case 9: {
                    int len1 = word1.length();
                    int len2 = word2.length();
                    int len4 = word4.length();
                    int len5 = word5.length();
                    int crossCol = Math.max(word1Pos1, word2Pos2);
                    int colGap = word2Pos2 - word2Pos1;
                    int tailCol = Math.max(len1 - word1Pos1, len2 - word2Pos2);
                    int rowCount = Math.max(len4 - word4Pos1, len5 - word5Pos2) + word5Pos2;
                    int colCount = tailCol + crossCol;
                    int rowOffset = (rowTotal - rowCount) / 2;
                    int colOffset = (colTotal - colCount) / 2;
                    for (int r = 0; r < rowCount; r++) {
                        for (int c = 0; c < colCount; c++) {
                            String s;
                            int k;
                            if (r + 1 == word5Pos1 && c >= crossCol - word1Pos1
                                    && c < crossCol - word1Pos1 + len1) {
                                k = c - crossCol + word1Pos1;
                                s = word1.substring(k, k + 1);
                            } else if (r + 1 == word5Pos2 && c >= crossCol - word2Pos2
                                    && c < crossCol - word2Pos2 + len2) {
                                k = c - crossCol + word2Pos2;
                                s = word2.substring(k, k + 1);
                            } else if (c + 1 == crossCol - colGap && r >= word5Pos2 - word4Pos1
                                    && r < word5Pos2 - word4Pos1 + len4) {
                                k = r - word5Pos2 + word4Pos1;
                                s = word4.substring(k, k + 1);
                            } else if (c + 1 == crossCol && r < len5) {
                                s = word5.substring(r, r + 1);
                            } else {
                                s = "";
                            }
                            if (!s.equals("")) {
                                fillCell((LinearLayout) ((LinearLayout) gridLayout.getChildAt(r + rowOffset))
                                        .getChildAt(c + colOffset), s);
                            }
                        }
                    }
                    break;
                }
                // Places the words as case 6 does, but rowCount counts only word4's tail, and
                // colCount uses the longer tail of the two across words.
                case 10: {
                    int len1 = word1.length();
                    int len2 = word2.length();
                    int len4 = word4.length();
                    int len5 = word5.length();
                    int crossCol = Math.max(word1Pos1, word2Pos1);
                    int crossRow = Math.max(word4Pos1, word5Pos1);
                    int colGap = word1Pos2 - word1Pos1;
                    int rowGap = word4Pos2 - word4Pos1;
                    int tailCol = Math.max(len1 - word1Pos1, len2 - word2Pos1);
                    int rowCount = len4 - word4Pos1 + crossRow;
                    int colCount = tailCol + crossCol;
                    int rowOffset = (rowTotal - rowCount) / 2;
                    int colOffset = (colTotal - colCount) / 2;
                    for (int r = 0; r < rowCount; r++) {
                        for (int c = 0; c < colCount; c++) {
                            String s;
                            int k;
                            if (r + 1 == crossRow && c >= crossCol - word1Pos1
                                    && c < crossCol - word1Pos1 + len1) {
                                k = c - crossCol + word1Pos1;
                                s = word1.substring(k, k + 1);
                            } else if (r + 1 == crossRow + rowGap && c >= crossCol - word2Pos1
                                    && c < crossCol - word2Pos1 + len2) {
                                k = c - crossCol + word2Pos1;
                                s = word2.substring(k, k + 1);
                            } else if (c + 1 == crossCol && r >= crossRow - word4Pos1
                                    && r < crossRow - word4Pos1 + len4) {
                                k = r - crossRow + word4Pos1;
                                s = word4.substring(k, k + 1);
                            } else if (c + 1 == crossCol + colGap && r >= crossRow - word5Pos1
                                    && r < crossRow - word5Pos1 + len5) {
                                k = r - crossRow + word5Pos1;
                                s = word5.substring(k, k + 1);
                            } else {
                                s = "";
                            }
                            if (!s.equals("")) {
                                fillCell((LinearLayout) ((LinearLayout) gridLayout.getChildAt(r + rowOffset))
                                        .getChildAt(c + colOffset), s);
                            }
                        }
                    }
                    break;
                }
                // word4 runs down from row 0 at crossCol, with word1 and word2 across on rows
                // word4Pos1 and word4Pos2. word5 runs down through word2 only, colGap columns to
                // the right, aligned so its word5Pos1 letter lies on word2's row.
                case 11: {
                    int len1 = word1.length();
                    int len2 = word2.length();
                    int len4 = word4.length();
                    int len5 = word5.length();
                    int crossCol = Math.max(word1Pos1, word2Pos1);
                    int tailCol = Math.max(len1 - word1Pos1, len2 - word2Pos1);
                    int colGap = word2Pos2 - word2Pos1;
                    int rowCount = Math.max(len4 - word4Pos2, len5 - word5Pos1) + word4Pos2;
                    int colCount = tailCol + crossCol;
                    int rowOffset = (rowTotal - rowCount) / 2;
                    int colOffset = (colTotal - colCount) / 2;
                    for (int r = 0; r < rowCount; r++) {
                        for (int c = 0; c < colCount; c++) {
                            String s;
                            int k;
                            if (r + 1 == word4Pos1 && c >= crossCol - word1Pos1
                                    && c < crossCol - word1Pos1 + len1) {
                                k = c - crossCol + word1Pos1;
                                s = word1.substring(k, k + 1);
                            } else if (r + 1 == word4Pos2 && c >= crossCol - word2Pos1
                                    && c < crossCol - word2Pos1 + len2) {
                                k = c - crossCol + word2Pos1;
                                s = word2.substring(k, k + 1);
                            } else if (c + 1 == crossCol && r < len4) {
                                s = word4.substring(r, r + 1);
                            } else if (c + 1 == crossCol + colGap && r >= word4Pos2 - word5Pos1
                                    && r < word4Pos2 - word5Pos1 + len5) {
                                k = r - word4Pos2 + word5Pos1;
                                s = word5.substring(k, k + 1);
                            } else {
                                s = "";
                            }
                            if (!s.equals("")) {
                                fillCell((LinearLayout) ((LinearLayout) gridLayout.getChildAt(r + rowOffset))
                                        .getChildAt(c + colOffset), s);
                            }
                        }
                    }
                    break;
                }
                // word1 runs across, with three down words through its columns word1Pos1 to
                // word1Pos3. crossRow is the deepest crossing position among them, so every down
                // word fits above word1.
                case 12: {
                    int len1 = word1.length();
                    int len4 = word4.length();
                    int len5 = word5.length();
                    int len6 = word6.length();
                    int crossRow = Math.max(Math.max(word4Pos1, word5Pos1), word6Pos1);
                    int rowCount = Math.max(Math.max(len4 - word4Pos1, len5 - word5Pos1), len6 - word6Pos1) + crossRow;
                    int rowOffset = (rowTotal - rowCount) / 2;
                    int colOffset = (colTotal - len1) / 2;
                    for (int r = 0; r < rowCount; r++) {
                        for (int c = 0; c < len1; c++) {
                            String s;
                            int k;
                            if (r + 1 == crossRow && c < len1) {
                                s = word1.substring(c, c + 1);
                            } else if (c + 1 == word1Pos1 && r >= crossRow - word4Pos1
                                    && r < crossRow - word4Pos1 + len4) {
                                k = r - crossRow + word4Pos1;
                                s = word4.substring(k, k + 1);
                            } else if (c + 1 == word1Pos2 && r >= crossRow - word5Pos1
                                    && r < crossRow - word5Pos1 + len5) {
                                k = r - crossRow + word5Pos1;
                                s = word5.substring(k, k + 1);
                            } else if (c + 1 == word1Pos3 && r >= crossRow - word6Pos1
                                    && r < crossRow - word6Pos1 + len6) {
                                k = r - crossRow + word6Pos1;
                                s = word6.substring(k, k + 1);
                            } else {
                                s = "";
                            }
                            if (!s.equals("")) {
                                fillCell((LinearLayout) ((LinearLayout) gridLayout.getChildAt(r + rowOffset))
                                        .getChildAt(c + colOffset), s);
                            }
                        }
                    }
                    break;
                }
                // word4 runs down, with three across words on its rows word4Pos1 to word4Pos3;
                // each across word is aligned so its crossing letter lands on crossCol.
                case 13: {
                    int len1 = word1.length();
                    int len2 = word2.length();
                    int len3 = word3.length();
                    int len4 = word4.length();
                    int crossCol = Math.max(Math.max(word1Pos1, word2Pos1), word3Pos1);
                    int colCount = Math.max(Math.max(len1 - word1Pos1, len2 - word2Pos1), len3 - word3Pos1) + crossCol;
                    int rowOffset = (rowTotal - len4) / 2;
                    int colOffset = (colTotal - colCount) / 2;
                    for (int r = 0; r < len4; r++) {
                        for (int c = 0; c < colCount; c++) {
                            String s;
                            int k;
                            if (r + 1 == word4Pos1 && c >= crossCol - word1Pos1
                                    && c < crossCol - word1Pos1 + len1) {
                                k = c - crossCol + word1Pos1;
                                s = word1.substring(k, k + 1);
                            } else if (r + 1 == word4Pos2 && c >= crossCol - word2Pos1
                                    && c < crossCol - word2Pos1 + len2) {
                                k = c - crossCol + word2Pos1;
                                s = word2.substring(k, k + 1);
                            } else if (r + 1 == word4Pos3 && c >= crossCol - word3Pos1
                                    && c < crossCol - word3Pos1 + len3) {
                                k = c - crossCol + word3Pos1;
                                s = word3.substring(k, k + 1);
                            } else if (c + 1 == crossCol && r < len4) {
                                s = word4.substring(r, r + 1);
                            } else {
                                s = "";
                            }
                            if (!s.equals("")) {
                                fillCell((LinearLayout) ((LinearLayout) gridLayout.getChildAt(r + rowOffset))
                                        .getChildAt(c + colOffset), s);
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            // Runs after the switch so the split into shown letters and slots covers every placed
            // cell; the popup is dismissed only once tiles exist.
            layoutCells();
            if (null != popupWindow) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    /**
     * Rebuilds both status lines from the counters. The rate uses GameState totals in the -100
     * mode and this round's counts otherwise, printed as a percentage with two decimals: 3 of 4
     * gives 75.00%. With no answers yet it shows --.
     */
    public final void updateStats() {
        String stat1 = "正确率  --";
        if (GameState.mode == -100) {
            if (GameState.totalCount != 0) {
                DecimalFormat format = new DecimalFormat("0.00%");
                stat1 = ExerciseUtils.newBuilder("正确率  ")
                .append(format.format((GameState.correctCount * 1.0D) / GameState.totalCount))
                .toString();
            }
        } else if (answeredCount != 0) {
            DecimalFormat format = new DecimalFormat("0.00%");
            stat1 = ExerciseUtils.newBuilder("正确率  ")
            .append(format.format((correctCount * 1.0D) / answeredCount))
            .toString();
        }
        rateText.setText(stat1);
        // In the -100 mode the time line starts with the level number and the word for remaining.
        // elapsedMillis prints as minutes:seconds.millis, so 75500 gives 1:15.500.
        String stat2 = "用时";
        if (GameState.mode == -100) {
            stat2 = ExerciseUtils.newBuilder("第")
            .append(GameState.index + 1).append("关  剩下")
            .toString();
        }
        if (elapsedMillis == 0) {
            stat2 = ExerciseUtils.concat(stat2, "  --");
        } else {
            long r0 = elapsedMillis / 60000L;
            long r1 = elapsedMillis % 60000L;
            DecimalFormat format = new DecimalFormat("00.000");
            stat2 = stat2 + "  " + r0 + ":" + format.format((r1 * 1.0D) / 1000);
        }
        timeText.setText(stat2);
    }

    /**
     * Turns one grid position into a puzzle cell: it tags the cell's TextView with the expected
     * letter, adds it to gridCells and styles it at cellSize. The state stays 0 until layoutCells
     * runs. A null wrapper, which getChildAt returns for a column past the row's end, is skipped.
     */
    public final void fillCell(LinearLayout ll, String str) {
        if (null == ll) return;
        TextView text = (TextView) ll.getChildAt(0);
        CellTag tag = new CellTag();
        tag.text = str;
        text.setTag(tag);
        gridCells.add(text);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        text.setTextColor(0xFFFFFFFF);
        text.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cellSize, cellSize);
        params.gravity = Gravity.CENTER;
        text.setGravity(Gravity.CENTER);
        text.setLayoutParams(params);
    }

    /**
     * Binds the views and wires the buttons and the drag listener, then starts the first round.
     * resetGame needs the views bound, and the grid built from its reply needs cellSize, so both
     * are set first.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("单词游戏", "单词纵横");
        rootLayout = rootView.findViewById(R.id.llGameCross);
        timeText = rootView.findViewById(R.id.tvTimes);
        rateText = rootView.findViewById(R.id.tvRate);
        dragLayout = rootView.findViewById(R.id.rlDrag);
        answerLayout = rootView.findViewById(R.id.llAnswer);
        gridLayout = rootView.findViewById(R.id.llCrossItem);
        Button btRetry = rootView.findViewById(R.id.btRetry);
        Button btTips = rootView.findViewById(R.id.btTips);
        btTips.setOnClickListener(new TipsListener());
        btRetry.setOnClickListener(new RetryListener());
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                activity.navController.navigate(R.id.id_gameunit, null, null);
            }
        });
        dragLayout.setOnTouchListener(new DragTouchListener());
        // A view's size is zero before layout, so the board size is read in a runnable posted to
        // run after the first layout pass.
        dragLayout.post(new Runnable() {
            @Override
            public void run() {
                boardHeight = dragLayout.getHeight();
                boardWidth = dragLayout.getWidth();
            }
        });
        // Fits twelve cells across after 50dp of margin: a 1080 px screen at 3x density gives
        // (1080 - 150) / 12 = 77 px.
        cellSize = (MainApp.screenWidth -
        AppUtils.dpToPx(activity, 50.0F)) / 12;
        resetGame();
    }

    /**
     * Decides which placed cells show their letter, and builds one answer tile plus one invisible
     * drag twin for every other cell. Shuffling first makes the drawn indices random board
     * positions and also scrambles the order of the answer tiles.
     */
    public final void layoutCells() {
        Collections.shuffle(gridCells);
        int count = gridCells.size();
        int cellCount;
        // Shown-letter count is gameParam5 percent of the cells; the -100 mode further scales it
        // by gameParam6 percent per level index. With 10 cells, gameParam5 50, gameParam6 90 and
        // index 2, that gives 0.81 * 500 / 100 = 4.
        if (GameState.mode == -100) {
            double base = MainApp.currentBook.gameParam5 * count;
            cellCount = (int) (Math.pow(MainApp.currentBook.gameParam6 / 100.0, GameState.index) * base / 100.0);
        } else {
            cellCount = MainApp.currentBook.gameParam5 * count / 100;
        }
        // A count that reaches every cell drops to 70 percent, so 10 becomes 7. With no cells at
        // all the count is 0, and the draw loop never calls nextInt.
        if (cellCount >= count) {
            cellCount = (int) (0.70 * count);
        }
        // Draws distinct random indices, retrying any index already present in the array.
        int[] hiddenIndices = new int[cellCount];
        for (int i = 0; i < cellCount; ) {
            int r = new Random().nextInt(count);
            if (containsIndex(hiddenIndices, r)) continue;
            hiddenIndices[i++] = r;
        }

        LinearLayout currentAnswerRow = null;
        answerRowCount = 0;
        boolean isHidden;
        // Cells whose index is in the array get state -1 and show their letter; every other cell
        // becomes an empty slot in state 1 with its own answer tile.
        for (int i = 0; i < gridCells.size(); i++) {
            TextView view = gridCells.get(i);
            if (view == null) continue;
            CellTag tag = (CellTag) view.getTag();
            if (tag == null) continue;
            isHidden = containsIndex(hiddenIndices, i);
            if (isHidden) {
                tag.state = -1;
                view.setBackgroundResource(R.drawable.shape_gameitem_default);
                view.setText(tag.text);
            } else {
                tag.state = 1;
                view.setText("");
                view.setBackgroundResource(R.drawable.shape_gameitem_select);

                // Every 12th empty slot opens a new answer row, so 15 slots give one row of 12 and
                // one of 3.
                if (answerRowCount % 12 == 0) {
                    currentAnswerRow = new LinearLayout(activity);        //创建12个答案的行容器
                    currentAnswerRow.setOrientation(LinearLayout.HORIZONTAL);
                    currentAnswerRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    answerLayout.addView(currentAnswerRow);
                }
                if (null != currentAnswerRow) {
                    // Ends equal to the number of answer tiles, which is the fill target checked
                    // after each drop.
                    answerRowCount++;
                    int margin = getResources().getDimensionPixelSize(R.dimen.App_size_dp1);
                    // Each tile sits in a weight-1 wrapper so that all twelve positions in a row
                    // share its width equally.
                    LinearLayout para1 = new LinearLayout(activity);
                    para1.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                    params.setMargins(margin, margin, margin, margin);
                    params.gravity = Gravity.CENTER;
                    para1.setGravity(Gravity.CENTER);
                    para1.setPadding(margin, margin, margin, margin);
                    para1.setLayoutParams(params);
                    currentAnswerRow.addView(para1);
                    //答案格
                    TextView text1 = new TextView(activity);
                    params = new LinearLayout.LayoutParams(cellSize, cellSize);
                    params.gravity = Gravity.CENTER;
                    text1.setGravity(Gravity.CENTER);
                    text1.setLayoutParams(params);
                    text1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    text1.setTextColor(0xFFFFFFFF);
                    text1.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    text1.setText(tag.text);
                    text1.setBackgroundResource(R.drawable.shape_gameitem_default);
                    para1.addView(text1);
                    //答案可拖移框
                    TextView text2 = new TextView(activity);
                    // The twin reuses the tile's layout params, so both are cellSize square; it
                    // waits invisible in dragLayout and appears only while dragged.
                    params.gravity = Gravity.CENTER;
                    text2.setGravity(Gravity.CENTER);
                    text2.setLayoutParams(params);
                    text2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    text2.setTextColor(0xFFFFFFFF);
                    text2.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    text2.setText(tag.text);
                    text2.setBackgroundResource(R.drawable.shape_gameitem_press);
                    text2.setVisibility(View.INVISIBLE);
                    dragLayout.addView(text2);
                    // Tile and twin point at each other through pairView, both in state 6. Only
                    // the tile joins answerCells, because the twin is always reached through it.
                    CellTag tag1 = new CellTag();
                    tag1.pairView = text2;
                    tag1.state = 6;
                    tag1.text = tag.text;
                    text1.setTag(tag1);
                    CellTag tag2 = new CellTag();
                    tag2.pairView = text1;
                    tag2.state = 6;
                    tag2.text = tag.text;
                    text2.setTag(tag2);
                    answerCells.add(text1);

                }
            }
        }
        // Pads the last row with Space views up to 12 children so its tiles keep the width of a
        // full row: 3 tiles get 9 spaces, and a full last row gets none.
        if (null != currentAnswerRow) {
            int margin = getResources().getDimensionPixelSize(R.dimen.App_size_dp1);
            int leftCount = 12 - currentAnswerRow.getChildCount();
            Space tempSpace;
            for (int i = 0; i < leftCount; i++) {
                tempSpace = new Space(activity);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                params.setMargins(margin, margin, margin, margin);
                tempSpace.setPadding(margin, margin, margin, margin);
                tempSpace.setLayoutParams(params);
                currentAnswerRow.addView(tempSpace);
            }
        }
    }

    /**
     * Linear scan over the drawn indices; the array is only as long as the shown-letter count.
     */
    public final boolean containsIndex(int[] array, int index) {
        for (int j : array) {
            if (j == index) {
                return true;
            }
        }
        return false;
    }

    /**
     * Empties every filled slot, returns its tile to the answer row and resets the clock. In the
     * -100 mode the counts are kept, so the running rate is not rewound.
     */
    public class RetryListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (null != timer) {
                timer.cancel();
                timer = null;
            }
            elapsedMillis = 0;
            if (GameState.mode != -100) {
                answeredCount = 0;
                correctCount = 0;
            }
            updateStats();
            CellTag tag;
            for (TextView view1 : gridCells) {
                tag = (CellTag) view1.getTag();
                if (tag == null) continue;
                if (tag.state < 2) continue;                //不是已填充的就略过
                tag.state = 1;
                view1.setText("");
                view1.setBackgroundResource(R.drawable.shape_gameitem_select);
                // tag.pairView is the twin dropped here, and its own pairView is the answer tile;
                // the tile is shown again and the twin hidden.
                TextView pair = tag.pairView;
                CellTag pairTag = (CellTag) pair.getTag();
                pairTag.pairView.setVisibility(View.VISIBLE);
                pair.setVisibility(View.INVISIBLE);
                tag.pairView = null;
                draggedView = null;
            }
        }
    }

    /**
     * Drives dragging on dragLayout using raw screen coordinates. DOWN picks up an answer tile or
     * lifts a tile back out of a filled slot, MOVE drags the twin, UP drops it on a slot or sends
     * it back, and CANCEL sends it back.
     */
    public class DragTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    float x = event.getRawX();
                    float y = event.getRawY();
                    int[] viewLocation = new int[2];
                    TextView touchedView = null;
                    // Hit tests compare screen rectangles with strict bounds and check answer
                    // tiles first; a point exactly on an edge hits nothing.
                    for (int i = 0, size = answerCells.size(); i < size; i++) {
                        TextView view = answerCells.get(i);
                        view.getLocationOnScreen(viewLocation);
                        float left = viewLocation[0];
                        float top = viewLocation[1];
                        float right = view.getWidth() + left;
                        float bottom = view.getHeight() + top;
                        if ((x > left) && (x < right) && (y > top) && (y < bottom)) {
                            touchedView = view;
                            break;
                        }
                    }
                    if (null == touchedView) {
                        // No tile was hit, so look for a grid slot with state above 0; shown
                        // letters in state -1 can't be picked up.
                        for (int i = 0, size = gridCells.size(); i < size; i++) {
                            TextView view = gridCells.get(i);
                            if (!(view.getTag() instanceof CellTag)) {
                                continue;
                            }
                            CellTag tag = (CellTag) view.getTag();
                            if (tag == null) continue;
                            if (tag.state <= 0) continue;
                            view.getLocationOnScreen(viewLocation);
                            float left = viewLocation[0];
                            float top = viewLocation[1];
                            float right = view.getWidth() + left;
                            float bottom = view.getHeight() + top;
                            if (!(x > left)) continue;
                            if (!(x < right)) continue;
                            if (!(y > top)) continue;
                            if (!(y < bottom)) continue;
                            touchedView = view;
                            break;
                        }
                        // Only a filled slot can be lifted: it needs a twin (pair1) whose tile
                        // link (pair2) is set, and an empty slot ends the event here.
                        if (null == touchedView) return true;
                        if (touchedView.getVisibility() == View.INVISIBLE) return true;
                        CellTag tag = (CellTag) touchedView.getTag();
                        if (tag == null) return true;
                        TextView pair1 = tag.pairView;
                        if (pair1 == null) return true;
                        tag = (CellTag) pair1.getTag();
                        if (tag == null) return true;
                        TextView pair2 = tag.pairView;
                        if (pair2 == null) return true;
                        tag = (CellTag) touchedView.getTag();
                        // The slot becomes empty again. Lifting changes no counter; the next drop
                        // counts as a new answer.
                        tag.state = 1;
                        tag.pairView = null;
                        touchedView.setText("");
                        touchedView.setBackgroundResource(R.drawable.shape_gameitem_select);

                        // Adding the offsets of the cell, its wrapper, its row and gridLayout
                        // gives the cell's position in gridLayout's parent. That value becomes the
                        // twin's position in dragLayout, so the twin appears over the cell.
                        ViewGroup al = (ViewGroup) touchedView.getParent();
                        ViewGroup ll = (ViewGroup) al.getParent();
                        float layoutX = gridLayout.getX() + ll.getX() + al.getX();
                        pair1.setX(touchedView.getX() + layoutX);
                        float layoutY = gridLayout.getY() + ll.getY() + al.getY();
                        pair1.setY(touchedView.getY() + layoutY);

                        pair1.setVisibility(View.VISIBLE);
                        pair2.setVisibility(View.INVISIBLE);
                        draggedView = pair1;
                        lastTouchX = event.getRawX();
                    } else {
                        if (touchedView.getVisibility() == View.INVISIBLE) return true;
                        if (!(touchedView.getTag() instanceof CellTag)) return true;
                        // The clock starts on the first tile pick-up of a round, not when the grid
                        // appears; RetryListener and finishRound set timer back to null.
                        if (timer == null) {
                            // In the -100 mode it counts down from gameParam3 seconds, scaled by
                            // gameParam4 percent per level index: gameParam3 60, gameParam4 90 and
                            // index 1 give 54000 ms. Ticks every 77 ms show the time left, and
                            // running out ends the round as a fail.
                            if (GameState.mode == -100) {
                                double base = 1000 * MainApp.currentBook.gameParam3;
                                int millis = (int) (Math.pow(MainApp.currentBook.gameParam4 / 100.0, GameState.index) * base);
                                timer = new CountDownTimer(millis, 77) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                        // Ticks that arrive after the activity starts finishing
                                        // are ignored, and out-of-range values show as --.
                                        if (activity.isFinishing()) return;
                                        elapsedMillis = millisUntilFinished;
                                        if (elapsedMillis <= 0 || elapsedMillis > millis) {
                                            elapsedMillis = 0;
                                        }
                                        updateStats();
                                    }

                                    @Override
                                    public void onFinish() {
                                        elapsedMillis = 0;
                                        updateStats();
                                        finishRound(true);
                                    }
                                };
                            } else {
                                // Otherwise it counts up: the time used is 86400000 minus what a
                                // 24-hour countdown has left, and reaching its end does nothing.
                                timer = new CountDownTimer(86400000, 77) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                        if (activity.isFinishing()) return;
                                        elapsedMillis = 86400000 - millisUntilFinished;
                                        if (elapsedMillis <= 0 || elapsedMillis > 86400000) {
                                            elapsedMillis = 0;
                                        }
                                        updateStats();
                                    }

                                    @Override
                                    public void onFinish() {
                                    }
                                };
                            }
                            timer.start();
                        }
                        CellTag tag = (CellTag) touchedView.getTag();

                        // The tile hides, and its twin is placed over it using the same offset sum
                        // built from answerLayout, the row and the wrapper, then shown to follow
                        // the finger.
                        TextView pair = tag.pairView;
                        touchedView.setVisibility(View.INVISIBLE);

                        ViewGroup al = (ViewGroup) touchedView.getParent();
                        ViewGroup ll = (ViewGroup) al.getParent();
                        float layoutX = answerLayout.getX() + ll.getX() + al.getX();
                        pair.setX(touchedView.getX() + layoutX);
                        float layoutY = answerLayout.getY() + ll.getY() + al.getY();
                        pair.setY(touchedView.getY() + layoutY);

                        pair.setVisibility(View.VISIBLE);
                        draggedView = pair;
                        lastTouchX = event.getRawX();
                    }
                    lastTouchY = event.getRawY();
                    return true;
                }
                // Moves the twin by the finger's delta since the last event and clamps it inside
                // the board: a 77 px twin on a 600 px high board stays between 0 and 523
                // vertically.
                case MotionEvent.ACTION_MOVE: {
                    if (draggedView == null) return false;
                    float dx = lastTouchX - event.getRawX();
                    float dy = lastTouchY - event.getRawY();
                    float newY = draggedView.getY() - dy;
                    float newX = draggedView.getX() - dx;
                    if (newY < 0) {
                        newY = 0;
                    } else if (newY > boardHeight - draggedView.getHeight()) {
                        newY = boardHeight - draggedView.getHeight();
                    }
                    if (newX < 0) {
                        newX = 0;
                    } else if (newX > boardWidth - draggedView.getWidth()) {
                        newX = boardWidth - draggedView.getWidth();
                    }
                    draggedView.setX(newX);
                    draggedView.setY(newY);
                    lastTouchX = event.getRawX();
                    lastTouchY = event.getRawY();
                    return true;
                }
                // Looks for a slot in state above 0 under the finger. If none is found, the twin
                // is hidden and its answer tile shown again, so a tile lifted from a slot goes
                // back to the answer row.
                case MotionEvent.ACTION_UP: {
                    if (draggedView == null) return false;
                    float x1 = event.getRawX();
                    float y1 = event.getRawY();
                    int[] location = new int[2];
                    TextView targetView = null;
                    for (int i = 0, size = gridCells.size(); i < size; i++) {
                        TextView view = gridCells.get(i);

                        if (!(view.getTag() instanceof CellTag)) continue;
                        CellTag tag = (CellTag) view.getTag();
                        if (tag == null) continue;
                        if (tag.state <= 0) continue;
                        view.getLocationOnScreen(location);
                        float left = location[0];
                        float top = location[1];
                        float right = view.getWidth() + left;
                        float bottom = view.getHeight() + top;
                        if ((x1 > left) && (x1 < right) && (y1 > top) && (y1 < bottom)) {
                            targetView = view;
                            break;
                        }
                    }
                    if (null == targetView) {
                        TextView pair = draggedView;
                        if (pair == null) return true;
                        CellTag tag = (CellTag) pair.getTag();
                        tag.pairView.setVisibility(View.VISIBLE);
                        draggedView.setVisibility(View.INVISIBLE);
                        draggedView = null;
                        return true;
                    }
                    CellTag tag = (CellTag) targetView.getTag();
                    if (tag == null) return true;
                    TextView pair = tag.pairView;
                    // Dropping onto a filled slot first returns that slot's previous tile to the
                    // answer row.
                    if (pair != null) {
                        CellTag oldTag = (CellTag) pair.getTag();
                        oldTag.pairView.setVisibility(View.VISIBLE);
                        pair.setVisibility(View.INVISIBLE);
                    }
                    pair = draggedView;
                    tag.pairView = pair;
                    // The slot takes the twin's letter; twin and tile both stay hidden while the
                    // slot holds it.
                    tag.state = 2;
                    targetView.setText(pair.getText());
                    targetView.setBackgroundResource(R.drawable.shape_gameitem_select);

                    CellTag tag1 = (CellTag) draggedView.getTag();
                    tag1.pairView.setVisibility(View.INVISIBLE);
                    draggedView.setVisibility(View.INVISIBLE);
                    draggedView = null;

                    tag = (CellTag) targetView.getTag();
                    if (tag != null) {
                        // Every drop counts as an answer, including re-drops after lifting, so the
                        // rate can fall below the share of right cells.
                        answeredCount++;
                        if (GameState.mode == -100) {
                            GameState.totalCount++;
                        }
                        // Grading compares text, so any tile carrying the expected letter counts
                        // as right, whichever slot it was made for.
                        if (targetView.getText().toString().equals(tag.text)) {
                            activity.playRightSound();
                            tag.state = 3;
                            targetView.setBackgroundResource(R.drawable.shape_gameitem_right);
                        } else {
                            activity.playWrongSound();
                            tag.state = 4;
                            targetView.setBackgroundResource(R.drawable.shape_gameitem_wrong);
                        }
                        // correctCount is recounted over all slots, so replacing a right tile with
                        // a wrong one lowers it; filledCount counts slots in state 2 and above.
                        correctCount = 0;
                        int filledCount = 0;
                        for (TextView view : gridCells) {
                            tag = (CellTag) view.getTag();
                            if (tag == null) continue;
                            if (tag.state < 2) continue;            //空白和对应答案框
                            filledCount++;
                            if (tag.state == 3)                     //正确的区域
                                correctCount++;
                        }
                        // GameState.correctCount becomes the round-start value plus this round's
                        // right cells.
                        if (GameState.mode == -100) {
                            GameState.correctCount = baseScore + correctCount;
                        }
                        // Stats are updated before the end check because the result dialog reads
                        // rateText. The round ends once every slot is filled, and it fails unless
                        // all of them are right.
                        updateStats();
                        //是否已填充完全
                        if (filledCount >= answerRowCount) {
                            finishRound(!(correctCount >= answerRowCount));    // 统计成绩
                        }
                    }
                    return true;
                }
                // A cancelled gesture sends the twin back the same way a drop onto no slot does.
                case MotionEvent.ACTION_CANCEL: {
                    TextView dragged = draggedView;
                    if (dragged == null) return false;
                    CellTag tag = (CellTag) dragged.getTag();
                    tag.pairView.setVisibility(View.VISIBLE);
                    draggedView.setVisibility(View.INVISIBLE);
                    draggedView = null;
                    return true;
                }
                default:
                    return false;
            }
        }
    }

    /**
     * Lists each non-empty word with its meaning in a dialog that can't be cancelled; the callback
     * passed in is empty.
     */
    public class TipsListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String str1 = "";
            if (!word1.equals("")) str1 = word1 + "  " + meaning1;
            String str2 = "";
            if (!word2.equals("")) str2 = word2 + "  " + meaning2;
            String str3 = "";
            if (!word3.equals("")) str3 = word3 + "  " + meaning3;
            String str4 = "";
            if (!word4.equals("")) str4 = word4 + "  " + meaning4;
            String str5 = "";
            if (!word5.equals("")) str5 = word5 + "  " + meaning5;
            String str6 = "";
            if (!word6.equals("")) str6 = word6 + "  " + meaning6;
            ResultDialog dialog = new ResultDialog(activity,
            str1, str2, str3, str4, str5, str6, new ResultDialog.TipsListener() {});
            // The dialog is shown only when it and its window exist; the content view is set on
            // the window before the window is sized.
            if (null != dialog.dialog && null != dialog.dialog.getWindow()) {
                dialog.dialog.getWindow().setContentView(dialog.contentView);
                // The dialog is 88% as wide as screenWidth: 1080 gives 950.
                dialog.dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.dialog.setCancelable(false);
                dialog.dialog.show();
            }
        }
    }
}
