/*
 * Builds a dialog listing up to three words and three hints under a randomly chosen good
 * animation. Each text view is filled from its own argument or hidden when that argument is empty,
 * so the layout shrinks to just the entries supplied. The back button only dismisses the dialog.
 */
package app.ui.game.dialog.tips;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.utilitis.GifView;

import java.util.Random;

import com.nordetor.mjxgnyytbx.utilitis.AppUtils;

public class ResultDialog {

	public final Dialog dialog;
	public final View contentView;
	public final TipsListener listener;

	/**
	 * All six strings must be non-null, since equals is called on each; passing an empty string
	 * hides that view with GONE so it takes no space.
	 */
	@SuppressLint("InflateParams")
	public ResultDialog(Context context, String word1, String word2,String word3,String hint1,String hint2,String hint3, TipsListener listener) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		contentView = inflater.inflate(R.layout.dialog_gametips, null);
		dialog = new Dialog(context, R.style.DialogTools);
		if(word1.equals(""))
			contentView.findViewById(R.id.tvwWord1).setVisibility(View.GONE);
		else
			((TextView)contentView.findViewById(R.id.tvwWord1)).setText(word1);
		if(word2.equals(""))
			contentView.findViewById(R.id.tvwWord2).setVisibility(View.GONE);
		else
			((TextView)contentView.findViewById(R.id.tvwWord2)).setText(word2);
		if(word3.equals(""))
			contentView.findViewById(R.id.tvwWord3).setVisibility(View.GONE);
		else
			((TextView)contentView.findViewById(R.id.tvwWord3)).setText(word3);
		if(hint1.equals(""))
			contentView.findViewById(R.id.tvhWord1).setVisibility(View.GONE);
		else
			((TextView)contentView.findViewById(R.id.tvhWord1)).setText(hint1);
		if(hint2.equals(""))
			contentView.findViewById(R.id.tvhWord2).setVisibility(View.GONE);
		else
			((TextView)contentView.findViewById(R.id.tvhWord2)).setText(hint2);
		if(hint3.equals(""))
			contentView.findViewById(R.id.tvhWord3).setVisibility(View.GONE);
		else
			((TextView)contentView.findViewById(R.id.tvhWord3)).setText(hint3);
		// A good animation is always used here, picked uniformly from AppUtils.GOOD_ANIMATIONS; an
		// empty array would make nextInt throw.
		GifView titleGif = contentView.findViewById(R.id.ivTitle);
		Random random = new Random();
		int[] gifs = AppUtils.GOOD_ANIMATIONS;
		titleGif.setMovieResource(gifs[random.nextInt(gifs.length)]);
		final Button back = contentView.findViewById(R.id.btBack);
		this.listener = listener;
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The isShowing guard makes extra taps after dismissal do nothing.
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
	}

	public interface TipsListener {
	}

}
