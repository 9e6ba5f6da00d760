/*
 * Download progress listener for the read screen whose callbacks do nothing, so progress and
 * completion are ignored.
 */
package app.ui.practice.player.phonetic;

import app.agreement.dialog.policy.ui.DownloadTask;

import com.nordetor.mjxgnyytbx.columns.phonetic.PhoneticRead;

public class PhoneticReadCallback implements DownloadTask.ProgressListener {
    public PhoneticReadCallback(PhoneticRead phoneticRead) {

    }

    @Override
    public void onPostExecute(String message) {
    }

    @Override
    public void onProgressUpdate(Integer... values) {
    }
}
