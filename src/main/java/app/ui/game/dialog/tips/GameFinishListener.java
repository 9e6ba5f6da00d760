package app.ui.game.dialog.tips;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.columns.games.gameLink;

import app.ui.game.PromptDialog;
import auth.model.GameState;
import auth.model.WordItem;

/**
 * Handles the finish dialog's choice: true means advance, false means return to the unit screen.
 */
public class GameFinishListener implements ExercisePreparedListener.FinishChoiceListener {

	public final gameLink game;

	public GameFinishListener(gameLink game) {this.game = game;}

	@Override
	public void onChoice(boolean choice) {
		if (choice) {
			// The timer is stopped on every path before moving on.
			game.activity.stopTimer();
			// Index -100 takes its own path. A locked book or paused auto-next counts an extra
			// attempt and replays through nextLevel instead of prompting.
			if (GameState.index == -100) {
				if(MainApp.currentBook.locked || MainApp.autoNextPaused) {
					GameState.attempts += 1;
					game.nextLevel();
					return;
				}
				PromptDialog finish = new PromptDialog(game.activity);
				finish.show();
			}
			else {
				WordItem selectedIdx = GameState.levels.get(GameState.index + 1);
				// With no next item, the game falls back to the unit screen.
				if(selectedIdx == null) {
					game.activity.navigator.navigate(R.id.id_gameunit, null, null);
					return;
				}
				// A remaining count of zero or less ends the run: navigate first, then show the
				// prompt.
				if (selectedIdx.remaining <= 0) {
					game.activity.navigator.navigate(R.id.id_gameunit, null, null);
					PromptDialog finish = new PromptDialog(game.activity);
					finish.show();
				} else {
					GameState.currentWord = String.valueOf(selectedIdx.id);
					// The next lookup follows the item's nextIndex, not a plain increment.
					GameState.index = selectedIdx.nextIndex;
					game.nextLevel();
				}
			}
		}
		else {
			game.activity.stopTimer();
			game.activity.navigator.navigate(R.id.id_gameunit, null, null);
		}
	}

}
