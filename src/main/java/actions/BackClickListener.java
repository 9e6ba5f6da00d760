package actions;

import android.content.Intent;
import android.view.View;

import com.nordetor.mjxgnyytbx.columns.letter.LetterInduction;
import com.nordetor.mjxgnyytbx.columns.video.FilmPlayOnActivity;

/** The letter video's full-screen button: the film player takes over and hands back the position (request 11). */
public class BackClickListener implements View.OnClickListener {
    public final LetterInduction letters;

    public BackClickListener(LetterInduction letters) {
        this.letters = letters;
    }

    @Override
    public void onClick(View v) {
        letters.videoView.pause();
        Intent intent = new Intent(letters.activity, FilmPlayOnActivity.class);
        intent.putExtra("title", letters.currentLetter);
        intent.putExtra("url", letters.videoPath);
        intent.putExtra("time", letters.videoView.getCurrentPosition());
        letters.startActivityForResult(intent, 11);
    }
}
