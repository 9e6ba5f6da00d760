package com.nordetor.mjxgnyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.columns.games.gameCross;
import com.nordetor.mjxgnyytbx.columns.games.gameLink;

import auth.model.GameState;

/** The word games (游戏), from the home shortcut. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest extends OnBookTest {
    /** The game's unit grid, the first unit's game open. */
    void play(int game, String page) throws Exception {
        main.findViewById(R.id.llGames).performClick();
        page("GameHome");
        AppHost.runUntil(() -> MainApp.currentBook.isInitialized);
        main.findViewById(game).performClick();
        page("GameUnit");
        GridView units = main.findViewById(R.id.gvGameUnit);
        AppHost.runUntil(() -> units.getCount() == 2);
        units.performItemClick(null, 0, 0);
        page(page);
    }

    /** The tile of the board showing that text. */
    static gameLink.Tile tile(gameLink link, String word, boolean showWord) {
        for (gameLink.Tile tile : link.tiles)
            if (tile.word.equals(word) && tile.showWord == showWord) return tile;
        throw new AssertionError("no " + word);
    }

    static void tap(gameLink.Tile tile) {
        WordTest.touch(tile.view);
    }

    @Test
    public void aGameAndAFreeUnitOpenAndALockedUnitAsksToBuy() throws Exception {
        main.findViewById(R.id.llGames).performClick();
        page("GameHome");
        AppHost.runUntil(() -> MainApp.currentBook.isInitialized);
        assertEquals(120, MainApp.currentBook.gameParam3);
        main.findViewById(R.id.llCrossWord).performClick();
        page("GameUnit");
        GridView units = main.findViewById(R.id.gvGameUnit);
        AppHost.runUntil(() -> units.getCount() == 2);
        assertEquals("已连过0关", text(R.id.tvContinueCount));
        // the challenge is for a bought book
        main.findViewById(R.id.llContinue).performClick();
        asksToBuy();
        units.performItemClick(null, 1, 1);
        asksToBuy();
        units.performItemClick(null, 0, 0);
        page("GameCross");
        assertEquals("101", GameState.gameId);
    }

    @Test
    public void wordLinkIsPlayedToItsEndAndTheNextLevelIsTheNextUnit() throws Exception {
        play(R.id.llLinkLink, "GameLink");
        gameLink link = (gameLink) main.fragmentState;
        // a word and another word's meaning do not match
        tap(tile(link, "apple", true));
        tap(tile(link, "bag", false));
        assertEquals(4, tile(link, "apple", true).state);
        AppHost.runUntil(() -> tile(link, "apple", true).state == 0);
        for (String word : new String[] {"apple", "bag", "cat"}) {
            tap(tile(link, word, true));
            tap(tile(link, word, false));
            assertEquals(3, tile(link, word, false).state);
        }
        // three right of four tries
        assertEquals("正确率  75.00%", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvRate)).getText().toString());
        AppHost.runUntil(() -> backend.gameResults.containsKey("0:101"));
        assertEquals(7500, backend.gameResults.get("0:101").get(1).getAsInt());
        // 下一关: the next unit, which is locked
        ShadowDialog.getLatestDialog().findViewById(R.id.btNext).performClick();
        page("GameUnit");
        asksToBuy();
        GridView units = main.findViewById(R.id.gvGameUnit);
        AppHost.runUntil(() -> units.getCount() == 2);
        assertEquals("75%", ((TextView) units.getAdapter().getView(0, null, units).findViewById(R.id.tvRate)).getText().toString());
    }

    /** A finger drags a tray tile onto a board slot. */
    void drag(gameCross cross, View from, View to) {
        View area = main.findViewById(R.id.rlDrag);
        area.dispatchTouchEvent(ExerciseTest.event(android.view.MotionEvent.ACTION_DOWN, ExerciseTest.centre(from)));
        area.dispatchTouchEvent(ExerciseTest.event(android.view.MotionEvent.ACTION_MOVE, ExerciseTest.centre(to)));
        area.dispatchTouchEvent(ExerciseTest.event(android.view.MotionEvent.ACTION_UP, ExerciseTest.centre(to)));
    }

    /** The board's empty slots. */
    static java.util.List<TextView> slots(gameCross cross) {
        java.util.List<TextView> slots = new java.util.ArrayList<>();
        for (TextView cell : cross.gridCells)
            if (((gameCross.CellTag) cell.getTag()).state == 1) slots.add(cell);
        return slots;
    }

    /** The tray tile with that letter that is still there. */
    static TextView tray(gameCross cross, String letter) {
        for (TextView tile : cross.answerCells)
            if (tile.getVisibility() == View.VISIBLE && tile.getText().toString().equals(letter)) return tile;
        throw new AssertionError("no " + letter);
    }

    @Test
    public void theCrosswordIsFilledByDraggingLettersAndTheResultIsKept() throws Exception {
        play(R.id.llCrossWord, "GameCross");
        gameCross cross = (gameCross) main.fragmentState;
        AppHost.runUntil(() -> cross.gridCells != null && cross.gridCells.size() == 5);
        // 70 % of the five letters of "cat" and "bag" shown, two to place
        java.util.List<TextView> slots = slots(cross);
        assertEquals(2, slots.size());
        for (TextView slot : slots) drag(cross, tray(cross, ((gameCross.CellTag) slot.getTag()).text), slot);
        for (TextView slot : slots) assertEquals(3, ((gameCross.CellTag) slot.getTag()).state);
        assertEquals("正确率  100.00%", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvRate)).getText().toString());
        AppHost.runUntil(() -> backend.gameResults.containsKey("1:101"));
        assertEquals(10000, backend.gameResults.get("1:101").get(1).getAsInt());
    }

    @Test
    public void aWrongLetterIsMarkedAndRetryEmptiesTheBoard() throws Exception {
        play(R.id.llCrossWord, "GameCross");
        gameCross cross = (gameCross) main.fragmentState;
        AppHost.runUntil(() -> cross.gridCells != null && cross.gridCells.size() == 5);
        java.util.List<TextView> slots = slots(cross);
        String first = ((gameCross.CellTag) slots.get(0).getTag()).text, second = ((gameCross.CellTag) slots.get(1).getTag()).text;
        if (!first.equals(second)) {
            drag(cross, tray(cross, second), slots.get(0));
            assertEquals(4, ((gameCross.CellTag) slots.get(0).getTag()).state);
            assertEquals(R.drawable.shape_gameitem_wrong, shadowOf(slots.get(0).getBackground()).getCreatedFromResId());
        }
        main.findViewById(R.id.btRetry).performClick();
        assertEquals(1, ((gameCross.CellTag) slots.get(0).getTag()).state);
        assertEquals("", slots.get(0).getText().toString());
        // the tips name the words and their meanings
        main.findViewById(R.id.btTips).performClick();
        assertEquals("cat  猫", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvwWord1)).getText().toString());
    }

    @Test
    public void aTileTappedTwiceIsLetGoAndAWrongPairTurnsBack() throws Exception {
        play(R.id.llLinkLink, "GameLink");
        gameLink link = (gameLink) main.fragmentState;
        tap(tile(link, "cat", true));
        tap(tile(link, "cat", true));
        assertEquals(0, tile(link, "cat", true).state);
        assertEquals(0, link.attemptCount);
        // the clock runs from the first press: a stopwatch outside a challenge
        AppHost.runUntil(() -> link.elapsedMillis >= 1000);
        tap(tile(link, "cat", true));
        tap(tile(link, "apple", false));
        assertEquals(4, tile(link, "apple", false).state);
        assertEquals("正确率  0.00%", text(R.id.tvRate));
        // the wrong pair turns back after half a second
        AppHost.runUntil(() -> tile(link, "apple", false).state == 0 && tile(link, "cat", true).state == 0);
    }
}
