/*
 * Runs when an exercise dialog is dismissed. It stops and releases both players, stops recording
 * and cancels the timers. A non-negative score then becomes a star count, the item is marked as
 * recorded, and the list is refreshed and scrolled back to it.
 */
package app.ui.dialog.role.listener;

import android.content.DialogInterface;

import com.nordetor.mjxgnyytbx.columns.diandu.DianduMain;

import app.ui.dialog.role.record.ExerInfo;

public class NetworkTask implements DialogInterface.OnDismissListener {
    public final ExerInfo exerInfo;

    public NetworkTask(ExerInfo exerInfo) {
        this.exerInfo = exerInfo;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Clearing exerInfo.dialog first means a repeated dismiss callback finds it null and skips
        // the cleanup.
        if (exerInfo.dialog != null && exerInfo.dialog.getWindow() != null) {
            exerInfo.dialog = null;
            if (exerInfo.referencePlayer != null) {
                if (exerInfo.referencePlayer.isPlaying()) {
                    exerInfo.referencePlayer.stop();
                }
                exerInfo.referencePlayer.release();
                exerInfo.referencePlayer = null;
            }
            if (exerInfo.recordPlayer != null) {
                if (exerInfo.recordPlayer.isPlaying()) {
                    exerInfo.recordPlayer.stop();
                }
                exerInfo.recordPlayer.stop();
                exerInfo.recordPlayer.release();
                exerInfo.recordPlayer = null;
            }
            if (exerInfo.audioHelper != null) {
                exerInfo.audioHelper.stopRecording();
                exerInfo.audioHelper = null;
            }
            if (exerInfo.recordTimer != null) {
                exerInfo.recordTimer.cancel();
                exerInfo.recordTimer = null;
            }
            if (exerInfo.playbackTimer != null) {
                exerInfo.playbackTimer.cancel();
            }
            // finishListener must be a RecordItemAction, or this cast throws.
            DianduMain.DetailClickListener.RecordItemAction itemAction = ((DianduMain.DetailClickListener.RecordItemAction) exerInfo.finishListener);
            // map the score to a rating level
            if (exerInfo.score > 80) {
                // Scores above 80 give three stars, 61 to 80 two, 31 to 60 one and 0 to 30 none; a
                // score of 75 gives 2.
                itemAction.item.starCount = 3;
            } else if (exerInfo.score > 60) {
                itemAction.item.starCount = 2;
            } else if (exerInfo.score > 30) {
                itemAction.item.starCount = 1;
            } else if (exerInfo.score >= 0) {
                itemAction.item.starCount = 0;
            }
            // A negative score leaves the item untouched; otherwise the row is reset to side 0,
            // given record state 2 and redrawn.
            if (exerInfo.score >= 0) {
                itemAction.item.side = 0;
                itemAction.item.recordState = 2;
                itemAction.recordListener.main.adapter.notifyDataSetChanged();
                // Posting queues the selection to run later on the UI thread, after the adapter
                // refresh is handled, so the list scrolls to the refreshed row.
                itemAction.recordListener.main.listView.post(new GameFinishListener(itemAction));
            }
        }
    }
}
