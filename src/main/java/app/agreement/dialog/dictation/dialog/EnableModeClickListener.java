/*
 * Counts finished downloads for a DtTextPaper page and moves its progress bar to match. When every
 * expected download is done, it closes the page's loading popup.
 */
package app.agreement.dialog.dictation.dialog;

import com.nordetor.mjxgnyytbx.columns.tingxie.DtTextPaper;

import app.agreement.dialog.policy.ui.DownloadTask;

public class EnableModeClickListener implements DownloadTask.ProgressListener {

    public final DtTextPaper paper;

    public EnableModeClickListener(DtTextPaper dtTextPaper) {
        this.paper = dtTextPaper;
    }

    @Override
    public void onProgressUpdate(Integer... values) {
    }

    @Override
    public void onPostExecute(String result) {
        DtTextPaper dtTextPaper = this.paper;
        dtTextPaper.loadedCount++;
        dtTextPaper.loadProgress.setProgress(this.paper.loadedCount);
        DtTextPaper dtTextPaper2 = this.paper;
        // With totalCount 3, the third completion closes the popup. Nulling it stops any extra
        // completion from dismissing it again.
        if (dtTextPaper2.loadedCount >= dtTextPaper2.totalCount && this.paper.popupWindow != null) {
            this.paper.popupWindow.dismiss();
            this.paper.popupWindow = null;
        }
    }
}
