package com.nordetor.mjxgnyytbx.columns.phonetic;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nordetor.mjxgnyytbx.R;

import java.io.IOException;

import app.agreement.dialog.policy.ui.BaseFragment;
import auth.model.GameState;

/**
 * 音标介绍: plays the introduction that PhoneticHome put in GameState.audioPath.
 */
public class PhoneticYulan extends BaseFragment {
    public MediaPlayer mediaPlayer;
    public ImageView playButton;
    private boolean prepared;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "PhoneticYulan";
        return inflater.inflate(R.layout.fragment_phoneticyulan, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("国际音标", "介绍");
        playButton = rootView.findViewById(R.id.play_iv);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                    try {
                        mediaPlayer.setDataSource(GameState.audioPath);
                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                if (destroyed) return;
                                prepared = true;
                                mp.start();
                                playButton.setImageResource(R.drawable.ic_pausedd);
                            }
                        });
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                if (!destroyed) playButton.setImageResource(R.drawable.ic_play_accent);
                            }
                        });
                        mediaPlayer.prepareAsync();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (!prepared) {
                    return;
                } else if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playButton.setImageResource(R.drawable.ic_play_accent);
                } else {
                    mediaPlayer.start();
                    playButton.setImageResource(R.drawable.ic_pausedd);
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            prepared = false;
        }
    }
}
