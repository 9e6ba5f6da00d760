/*
 * Click handler that sets the current book's section index to 1, its only difference from the
 * disable handler, and then navigates to the game unit destination.
 */
package app.ui.game.dialog.tips;

import android.view.View;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.columns.games.gameHome;

public class EnableModeClickListener implements View.OnClickListener {

	public final gameHome home;
	public EnableModeClickListener(gameHome home) {this.home = home;}

	@Override
	public void onClick(View v) {
		MainApp.currentBook.sectionIndex = 1;
		home.activity.navController.navigate(R.id.id_gameunit, null, null);
	}

}
