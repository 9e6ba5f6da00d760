package com.nordetor.mjxgnyytbx.columns.textbook;

/** Kinds 0 and 1: the section starts playing by itself (loop mode 2). Kind 2: the downloads are done and the loading window goes. */
public class DelayedTask implements Runnable {
    public final TextbookMain main;
    public final int kind;

    public DelayedTask(TextbookMain main, int kind) {
        this.main = main;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (main.destroyed) return;
        if (kind == 2) {
            if (main.popupWindow != null) {
                main.popupWindow.dismiss();
                main.popupWindow = null;
            }
        } else if (main.sectionSentences.size() > 0 && !main.mediaPlayer.isPlaying()) {
            TextbookMain.playSentenceAt(main, 0);
        }
    }
}
