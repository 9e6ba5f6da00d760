/*
 * Reacts to the end-of-game choice: true moves on to the next game or offers a purchase, while
 * false closes open windows and returns to the game unit screen.
 */
package app.ui.game.dialog.tips;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.columns.games.gameLink;

import app.agreement.dialog.policy.PurchaseDialog;
import auth.model.GameState;
import auth.model.WordItem;

public class GameFinishListener implements ExercisePreparedListener.FinishChoiceListener {

	public final gameLink game;

	public GameFinishListener(gameLink game) {this.game = game;}

	@Override
	public void onChoice(boolean choice) {
		if (choice) {
			game.activity.closeOpenWindows();
			// Mode -100 advances the index in place when the book is loaded or auto-next is
			// paused; otherwise a purchase dialog is shown.
			if (GameState.mode == -100) {
				if(MainApp.currentBook.isLoaded || MainApp.autoNextPaused) {
					GameState.index += 1;
					game.loadGame();
					return;
				}
				PurchaseDialog finish = new PurchaseDialog(game.activity);
				finish.show();
			}
			else {
				// Looks up the following level, for example mode 2 reads entry 3; a null entry
				// returns to the game unit.
				WordItem selectedIdx = GameState.levels.get(GameState.mode + 1);
				if(selectedIdx == null) {
					game.activity.navController.navigate(R.id.id_gameunit, null, null);
					return;
				}
				// Status 0 or below sends the user back and offers a purchase; otherwise the
				// entry's type and index set the next game.
				if (selectedIdx.status <= 0) {
					game.activity.navController.navigate(R.id.id_gameunit, null, null);
					PurchaseDialog finish = new PurchaseDialog(game.activity);
					finish.show();
				} else {
					GameState.gameId = String.valueOf(selectedIdx.type);
					GameState.mode = selectedIdx.index;
					game.loadGame();
				}
			}
		}
		else {
			game.activity.closeOpenWindows();
			game.activity.navController.navigate(R.id.id_gameunit, null, null);
		}
	}

}
