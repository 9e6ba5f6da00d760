package com.nordetor.mjxgnyytbx.columns.wordvideo;

/** The portrait player's bars hide by themselves: this runs 5 s after they show. */
public class WordImageClickListener implements Runnable {
    public final int kind;
    public final FilmPlayPortrait player;

    public WordImageClickListener(int kind, FilmPlayPortrait player) {
        this.kind = kind;
        this.player = player;
    }

    @Override
    public void run() {
        FilmPlayPortrait.toggleControls(player);
    }
}
