package com.nordetor.mjxgnyytbx.columns.wordvideo;

import android.content.Intent;
import android.view.View;

/** Back from the portrait player: its position goes back as the result code and as "result". */
public class BackClickListener implements View.OnClickListener {
    public final FilmPlayPortrait player;

    public BackClickListener(FilmPlayPortrait player) {
        this.player = player;
    }

    @Override
    public void onClick(View v) {
        int position = player.videoView.getCurrentPosition();
        player.setResult(position, new Intent().putExtra("result", position));
        player.finish();
    }
}
