package com.nordetor.mjxgnyytbx.columns.abdc;

import android.graphics.Bitmap;

import java.io.File;

import app.agreement.dialog.policy.BitmapLoadTask;
import app.agreement.dialog.policy.ui.DownloadTask;

/** A card's download done: 0 and 1 its audios, which then play from the file; 2 its picture, shown and turned. */
public class DownloadCallback implements DownloadTask.ProgressListener, BitmapLoadTask.BitmapLoadCallback {
    public final AbdcMain main;
    public final int which;

    public DownloadCallback(AbdcMain main, int which) {
        this.main = main;
        this.which = which;
    }

    @Override
    public void onProgressUpdate(Integer... values) {
    }

    @Override
    public void onPostExecute(String result) {
        if (main.destroyed) return;
        String path = which == 0 ? main.audio0Path : main.secondAudioPath;
        if (new File(path).length() > 0) (which == 0 ? main.audio0Icon : main.audio1Icon).setTag(path);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        if (main.destroyed || bitmap == null) return;
        main.wordImage.setImageBitmap(bitmap);
        AbdcMain.animateWordImage(main);
    }
}
