/*
 * Builds a non-cancelable end-of-game dialog from a layout, showing the given time and rate texts
 * under an animated title chosen at random. The mode argument picks the animation set and whether
 * a next button is offered. The stored FinishChoiceListener receives false from the back button
 * and true from the next button. The constructor only prepares the views; show() must be called to
 * attach them to the dialog window and display it.
 */
package app.ui.game.dialog.tips;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.utilitis.GifView;

import java.util.Random;

import com.nordetor.mjxgnyytbx.utilitis.AppUtils;

public class ExercisePreparedListener {

	public final Dialog dialog;
	public final View contentView;
	public final FinishChoiceListener listener;

	/**
	 * Mode 1 keeps the next button; mode -1 uses a bad animation and any other mode a good one,
	 * and both of those hide the next button and its spacer.
	 */
	@SuppressLint("InflateParams")
	public ExercisePreparedListener(Context context, String time, String rate,int mode, FinishChoiceListener listener) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		contentView = inflater.inflate(R.layout.dialog_gamefinish, null);
		dialog = new Dialog(context, R.style.DialogTools);
		((TextView)contentView.findViewById(R.id.tvTime)).setText(time);
		((TextView)contentView.findViewById(R.id.tvRate)).setText(rate);
		final Button back = contentView.findViewById(R.id.btBack);
		final Button next = contentView.findViewById(R.id.btNext);
		this.listener = listener;
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checking isShowing means a second tap after dismissal does not report the choice
				// again.
				if (dialog.isShowing()) {
					dialog.dismiss();
					ExercisePreparedListener.this.listener.onChoice(false);
				}
			}
		});
		if(mode == 1) {
			GifView titleGif = contentView.findViewById(R.id.ivTitle);
			Random random = new Random();
			int[] gifs = AppUtils.GOOD_ANIMATIONS;
			// nextInt(length) yields an index from 0 to length - 1, so a three-entry array gives
			// 0, 1 or 2.
			titleGif.setMovieResource(gifs[random.nextInt(gifs.length)]);
			next.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (dialog.isShowing()) {
						dialog.dismiss();
						ExercisePreparedListener.this.listener.onChoice(true);
					}
				}
			});
		}
		else {
			GifView titleGif = contentView.findViewById(R.id.ivTitle);
			if(mode == -1)
			{
				Random random = new Random();
				int[] gifs = AppUtils.BAD_ANIMATIONS;
				titleGif.setMovieResource(gifs[random.nextInt(gifs.length)]);
			}
			else {
				Random random = new Random();
				int[] gifs = AppUtils.GOOD_ANIMATIONS;
				titleGif.setMovieResource(gifs[random.nextInt(gifs.length)]);
			}
			View sp = contentView.findViewById(R.id.spMiddle);
			sp.setVisibility(View.GONE);
			next.setVisibility(View.GONE);
		}
	}

	public void show() {
		if (dialog != null && dialog.getWindow() != null) {
			dialog.getWindow().setContentView(contentView);
			// Width is 88% of MainApp.screenWidth, cast to int. For example, 1000 gives 880.
			// Height wraps the content.
			dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), WindowManager.LayoutParams.WRAP_CONTENT);
			// Not cancelable, so the back key and outside taps do not close it and the buttons are
			// the way to leave.
			dialog.setCancelable(false);
			dialog.show();
		}
	}

	public interface FinishChoiceListener {
		void onChoice(boolean choice);
	}

}
