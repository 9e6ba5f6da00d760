package com.nordetor.mjxgnyytbx.columns.abdc;

import android.view.View;
import android.widget.ImageView;

import com.nordetor.mjxgnyytbx.R;

import timers.WordTimer;

/**
 * The card's buttons: 读 plays the word, 拼 spells it first, and a level button (tag 1, 3 or 5)
 * marks the word with that level and moves on to the next card a second later.
 */
public class MainClickListener implements View.OnClickListener {
    public final AbdcMain main;

    public MainClickListener(AbdcMain main) {
        this.main = main;
    }

    @Override
    public void onClick(View v) {
        if (!main.hasCurrentItem) return;
        ImageView icon = main.audio0Icon.isEnabled() ? main.audio0Icon : main.audio1Icon;
        if (v.getId() == R.id.btRead || v.getId() == R.id.btSpell) {
            if (!icon.isEnabled()) return;
            if (v.getId() == R.id.btSpell) {
                AudioClickListener.spell(main, icon);
            } else {
                main.pendingIndex = -1;
                AudioClickListener.play(main, (String) icon.getTag());
            }
            return;
        }
        int level = (Integer) v.getTag();
        main.currentItem.level = level;
        main.level1Icon.setVisibility(level == 1 ? View.VISIBLE : View.INVISIBLE);
        main.level2Icon.setVisibility(level == 3 ? View.VISIBLE : View.INVISIBLE);
        main.level3Icon.setVisibility(level == 5 ? View.VISIBLE : View.INVISIBLE);
        if (main.countDownTimer != null) main.countDownTimer.cancel();
        main.countDownTimer = new WordTimer(main, 1000L);
        main.countDownTimer.start();
    }
}
