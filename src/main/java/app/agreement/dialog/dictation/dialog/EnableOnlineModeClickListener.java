/*
 * Counts finished downloads for a DtTextOnline page in that page's shared loadedCount and mirrors
 * the count in its progress bar. It closes the page's loading popup once the count reaches
 * totalCount.
 */
package app.agreement.dialog.dictation.dialog;

import com.nordetor.mjxgnyytbx.columns.tingxie.DtTextOnline;

import app.agreement.dialog.policy.ui.DownloadTask;

public class EnableOnlineModeClickListener implements DownloadTask.ProgressListener {

    public final DtTextOnline online;

    public EnableOnlineModeClickListener(DtTextOnline dtTextOnline) {
        this.online = dtTextOnline;
    }

    @Override
    public void onProgressUpdate(Integer... values) {
    }

    @Override
    public void onPostExecute(String result) {
        DtTextOnline dtTextOnline = this.online;
        dtTextOnline.loadedCount++;
        dtTextOnline.loadProgress.setProgress(this.online.loadedCount);
        DtTextOnline dtTextOnline2 = this.online;
        // With totalCount 2, the second completion dismisses the popup. Setting it to null makes
        // any later completion skip the dismissal.
        if (dtTextOnline2.loadedCount >= dtTextOnline2.totalCount && this.online.popupWindow != null) {
            this.online.popupWindow.dismiss();
            this.online.popupWindow = null;
        }
    }
}
