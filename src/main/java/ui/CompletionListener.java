package ui;

import android.media.MediaPlayer;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.columns.wordvideo.FilmPlayPortrait;

/** The portrait player's video ended: the controls are reset and the player closes. */
public class CompletionListener implements MediaPlayer.OnCompletionListener {
    public final int kind;
    public final FilmPlayPortrait player;

    public CompletionListener(int kind, FilmPlayPortrait player) {
        this.kind = kind;
        this.player = player;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        player.playButton.setImageResource(R.drawable.video_btn_down);
        player.playTimeView.setText("00:00");
        player.progressBar.setProgress(0);
        player.finish();
    }
}
