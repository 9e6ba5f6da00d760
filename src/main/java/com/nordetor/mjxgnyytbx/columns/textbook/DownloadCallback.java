package com.nordetor.mjxgnyytbx.columns.textbook;

import app.agreement.dialog.policy.ui.DownloadTask;

/** One of the unit's audio files is in: the loading bar moves, and once all are in, the loading window goes. */
public class DownloadCallback implements DownloadTask.ProgressListener {
    public final TextbookMain main;

    public DownloadCallback(TextbookMain main) {
        this.main = main;
    }

    @Override
    public void onProgressUpdate(Integer... values) {
    }

    @Override
    public void onPostExecute(String result) {
        if (main.destroyed) return;
        main.finishedDownloads++;
        main.loadingBar.setProgress(main.finishedDownloads);
        if (main.finishedDownloads >= main.pendingDownloads) main.sentenceList.postDelayed(new DelayedTask(main, 2), 200);
    }
}
