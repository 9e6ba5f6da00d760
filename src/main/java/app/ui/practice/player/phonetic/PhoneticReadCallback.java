package app.ui.practice.player.phonetic;

import app.agreement.dialog.policy.ApiRequest.player.ProgressCallback;

import com.nordetor.mjxgnyytbx.columns.phonetic.PhoneticRead;

/**
 * Receives progress messages and values and takes no action on either.
 */
public class PhoneticReadCallback implements ProgressCallback {
    public PhoneticReadCallback(PhoneticRead phoneticRead) {

    }

    @Override
    public void onMessage(String message) {
    }

    @Override
    public void onValues(Integer... values) {
    }
}
