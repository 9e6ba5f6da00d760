package com.nordetor.mjxgnyytbx.columns.abdc;

import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

/** The cards' menu: letter sounds and the picture's turn, on or off (prefs AbdcLetterSound, AbdcWordAnimate; read again at the next card). */
public class MenuClickListener implements View.OnClickListener {
    public final AbdcMain main;

    public MenuClickListener(AbdcMain main) {
        this.main = main;
    }

    @Override
    public void onClick(View v) {
        PopupMenu menu = new PopupMenu(main.activity, v);
        menu.getMenu().add(Menu.NONE, 0, 0, "字母发音").setCheckable(true).setChecked(main.letterSoundEnabled);
        menu.getMenu().add(Menu.NONE, 1, 1, "图片翻转").setCheckable(true).setChecked(main.wordAnimateEnabled);
        menu.setOnMenuItemClickListener(item -> {
            main.activity.getApplicationContext().getSharedPreferences("YSMJFiles", 0).edit()
                    .putBoolean(item.getItemId() == 0 ? "AbdcLetterSound" : "AbdcWordAnimate", !item.isChecked()).apply();
            return true;
        });
        menu.show();
    }
}
