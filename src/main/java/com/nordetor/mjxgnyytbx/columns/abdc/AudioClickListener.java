package com.nordetor.mjxgnyytbx.columns.abdc;

import android.view.View;
import android.widget.ImageView;

import java.io.IOException;

import tasks.Task;

/**
 * A flash card's audio icon: with letter sounds on, the word is spelt first (the second icon in
 * the British voice, as the word card does), else the clip (a local file or an address) plays.
 */
public class AudioClickListener implements View.OnClickListener {
    public final AbdcMain main;

    public AudioClickListener(AbdcMain main) {
        this.main = main;
    }

    @Override
    public void onClick(View v) {
        if (main.letterSoundEnabled) {
            spell(main, (ImageView) v);
        } else {
            main.pendingIndex = -1;
            play(main, (String) v.getTag());
        }
    }

    /** The letters, then (by the completion listener) the icon's clip. */
    public static void spell(AbdcMain main, ImageView icon) {
        main.pendingIndex = icon == main.audio0Icon ? 0 : 1;
        main.task = new Task(main, icon == main.audio1Icon ? 0 : 1);
        icon.post(main.task);
    }

    /** The clip of the icon whose spelling has just been played. */
    public static void playPending(AbdcMain main) {
        ImageView icon = main.pendingIndex == 0 ? main.audio0Icon : main.audio1Icon;
        main.pendingIndex = -1;
        play(main, (String) icon.getTag());
    }

    public static void play(AbdcMain main, String path) {
        if (main.mediaPlayer == null || path == null) return;
        try {
            main.mediaPlayer.reset();
            main.mediaPlayer.setDataSource(path);
            main.mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
