package app.ui.dialog.role.listener;

import android.content.DialogInterface;

import com.nordetor.mjxgnyytbx.columns.diandu.DianduMain;

/**
 * Runs on dismissal of the exercise dialog, releasing its players, recorder and timers and saving
 * the scored result onto the list item.
 */
public class NetworkTask implements DialogInterface.OnDismissListener {
    public final ExerInfo exerInfo;

    public NetworkTask(ExerInfo exerInfo) {
        this.exerInfo = exerInfo;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Clearing exerInfo.dialog makes this body run once; a second dismiss finds it null and
        // does nothing.
        if (exerInfo.dialog != null && exerInfo.dialog.getWindow() != null) {
            exerInfo.dialog = null;
            if (exerInfo.mediaPlayer != null) {
                if (exerInfo.mediaPlayer.isPlaying()) {
                    exerInfo.mediaPlayer.stop();
                }
                exerInfo.mediaPlayer.release();
                exerInfo.mediaPlayer = null;
            }
            if (exerInfo.player != null) {
                if (exerInfo.player.isPlaying()) {
                    exerInfo.player.stop();
                }
                exerInfo.player.stop();
                exerInfo.player.release();
                exerInfo.player = null;
            }
            if (exerInfo.recorder != null) {
                exerInfo.recorder.stopRecording();
                exerInfo.recorder = null;
            }
            if (exerInfo.timer != null) {
                exerInfo.timer.cancel();
                exerInfo.timer = null;
            }
            if (exerInfo.secondTimer != null) {
                exerInfo.secondTimer.cancel();
            }
            // The callback must be a RecordItemAction or this cast throws.
            DianduMain.RecordItemClickListener.RecordItemAction itemAction = ((DianduMain.RecordItemClickListener.RecordItemAction) exerInfo.callback);
            // map the score to a rating level
            if (exerInfo.score > 80) {
                // For example, 81 gives 3, 80 gives 2, 60 gives 1, 30 gives 0; a negative score
                // leaves state as it was.
                itemAction.item.state = 3;
            } else if (exerInfo.score > 60) {
                itemAction.item.state = 2;
            } else if (exerInfo.score > 30) {
                itemAction.item.state = 1;
            } else if (exerInfo.score >= 0) {
                itemAction.item.state = 0;
            }
            // A negative score skips the list update, so the item keeps its old mode and status.
            if (exerInfo.score >= 0) {
                itemAction.item.mode = 0;
                itemAction.item.status = 2;
                itemAction.recordListener.main.adapter.notifyDataSetChanged();
                // Posted so the selection runs after the list has handled the data change.
                itemAction.recordListener.main.listView.post(new GameFinishListener(itemAction));
            }
        }
    }
}
