/*
 * Shows a game menu fragment with two game entries and makes them clickable only once six game
 * parameters are stored in MainApp.currentBook. On the first visit, onViewCreated sends a signed
 * request with funcid 121 and leaves the entries without listeners. onResult handles request code
 * 121 by storing the six values and setting isInitialized. After that, later visits attach the
 * listeners directly. The shared currentBook state connects these two paths.
 */
package com.nordetor.mjxgnyytbx.columns.games;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;

import java.util.HashMap;

import org.json.JSONArray;

import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.ServerRequest;
import app.ui.game.dialog.tips.DisableModeClickListener;
import app.ui.game.dialog.tips.EnableModeClickListener;

public class gameHome extends BaseFragment {

    /**
     * Kept as fields so onResult, which runs after onViewCreated, can attach listeners to the same
     * views.
     */
    public LinearLayout linkGameLayout, crossWordLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "GameHome";
        // Inflated without attaching; container only supplies layout parameters.
        return inflater.inflate(R.layout.fragment_gamehome, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String book_id = MainApp.currentBook.hintSelectBook;
        activity.setTitles(book_id, "单词游戏");
        linkGameLayout = (LinearLayout) rootView.findViewById(R.id.llLinkLink);
        crossWordLayout = (LinearLayout) rootView.findViewById(R.id.llCrossWord);

        ImageView linkImageView = (ImageView) rootView.findViewById(R.id.ivLinkLink);
        ImageView crossImageView = (ImageView) rootView.findViewById(R.id.ivCrossword);

        // Game parameters are fetched once; the game entries become clickable after they arrive
        if (!MainApp.currentBook.isInitialized) {
            ServerRequest serverRequest = new ServerRequest(activity);
            // The same number, 121, is the case onResult handles.
            String mode = String.valueOf(121);
            HashMap<String, String> params = new HashMap<>();
            params.put("funcid", mode);
            serverRequest.signParams(params);
            serverRequest.mode = 1;
            serverRequest.url = "https://app.example/v3/game/gamepara";
            serverRequest.executeOnExecutor(ServerRequest.cachedExecutor, new String[0]);
        } else {
            // Parameters are already cached, so no request is sent and listeners attach at once.
            linkGameLayout.setOnClickListener(new DisableModeClickListener(this));
            crossWordLayout.setOnClickListener(new EnableModeClickListener(this));

        }
        // Images are set on both branches, whether or not parameters are loaded yet.
        linkImageView.setImageResource(R.drawable.pic_link);
        crossImageView.setImageResource(R.drawable.pic_cross);
    }

    @Override
    public void onResult(int requestCode, String err, JSONArray data, String url, byte[] content) {
        switch (requestCode) {
            case 121:
                // Null or empty data leaves isInitialized false, so the next onViewCreated
                // requests again.
                if (data == null || data.length() <= 0) return;
                JSONArray jsonArray = data.optJSONArray(0);
                // optInt falls back when an index is missing or not numeric; for example,
                // [[50,90]] gives 50 and 90, then defaults 120, 95, 70, 98.
                MainApp.currentBook.gameParam1 = jsonArray.optInt(0, 60);
                MainApp.currentBook.gameParam2 = jsonArray.optInt(1, 95);
                MainApp.currentBook.gameParam3 = jsonArray.optInt(2, 120);
                MainApp.currentBook.gameParam4 = jsonArray.optInt(3, 95);
                MainApp.currentBook.gameParam5 = jsonArray.optInt(4, 70);
                MainApp.currentBook.gameParam6 = jsonArray.optInt(5, 98);
                // Set only after all six values are stored.
                MainApp.currentBook.isInitialized = true;

                // Same listeners as the cached branch in onViewCreated.
                linkGameLayout.setOnClickListener(new DisableModeClickListener(this));
                crossWordLayout.setOnClickListener(new EnableModeClickListener(this));
        }
    }


}
