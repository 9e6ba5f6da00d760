package ui;

import android.media.MediaPlayer;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.columns.abdc.AbdcMain;
import com.nordetor.mjxgnyytbx.columns.letter.LetterInduction;
import com.nordetor.mjxgnyytbx.columns.wordvideo.FilmPlayPortrait;

/**
 * A clip ended. Kind 26, a letter video: its controls show while the page is up. Kind 5, a
 * flash card's clip: the word waiting behind its spelling plays.
 * Otherwise the portrait player's video: the controls are reset and the player closes.
 */
public class CompletionListener implements MediaPlayer.OnCompletionListener {
    public final int kind;
    public final Object owner;

    public CompletionListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (kind == 26) {
            LetterInduction letters = (LetterInduction) owner;
            if (letters.resumed) letters.mediaController.show();
            return;
        }
        if (kind == 5) {
            AbdcMain main = (AbdcMain) owner;
            if (!main.destroyed && main.pendingIndex >= 0) com.nordetor.mjxgnyytbx.columns.abdc.AudioClickListener.playPending(main);
            return;
        }
        FilmPlayPortrait player = (FilmPlayPortrait) owner;
        player.playButton.setImageResource(R.drawable.video_btn_down);
        player.playTimeView.setText("00:00");
        player.progressBar.setProgress(0);
        player.finish();
    }
}
