package player;

import android.media.AudioManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.nordetor.mjxgnyytbx.columns.wordvideo.FilmPlayPortrait;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;

/**
 * Gestures on the portrait player's video: a tap shows or hides the bars; a vertical slide sets
 * the brightness on the left half and the volume on the right half; a horizontal slide seeks.
 */
public class VideoTouchListener implements View.OnTouchListener {
    public final int kind;
    public final FilmPlayPortrait player;
    private int downVolume;

    public VideoTouchListener(int kind, FilmPlayPortrait player) {
        this.kind = kind;
        this.player = player;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        float x = event.getX(), y = event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            player.touchDownX = x;
            player.touchDownY = y;
            player.gestureType = 0;
            player.lastSeekPos = player.videoView.getCurrentPosition();
            downVolume = player.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float dx = x - player.touchDownX, dy = y - player.touchDownY;
            if (player.gestureType == 0 && Math.max(Math.abs(dx), Math.abs(dy)) > player.marginPx)
                player.gestureType = Math.abs(dx) > Math.abs(dy) ? 1 : (player.touchDownX < player.portraitWidth / 2 ? 2 : 3);
            if (player.gestureType == 1) {
                player.videoView.seekTo(Math.max(0, player.lastSeekPos + (int) (dx / player.portraitWidth * player.videoView.getDuration())));
            } else if (player.gestureType == 2) {
                int bright = Settings.System.getInt(player.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
                AppUtils.setScreenBrightness(player, bright - (int) (dy / player.landscapeWidth * 255 * 3));
            } else if (player.gestureType == 3) {
                int max = player.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int volume = Math.max(0, Math.min(max, downVolume - (int) (dy / player.landscapeWidth * max * 3)));
                player.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                player.controller.showVolume(volume * 100f / max);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP && player.gestureType == 0) {
            FilmPlayPortrait.toggleControls(player);
        }
        return true;
    }
}
