/*
 * A dialog button handler that opens the system screen where the user lets this package install
 * unknown apps, then closes the splash activity's dialog. The settings intent carries a package:
 * URI built from the activity's own package name.
 */
package app.agreement.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.nordetor.mjxgnyytbx.SplashActivity;

import util.ExerciseUtils;

public  class GameFinishListener implements DialogInterface.OnClickListener {
    public final SplashActivity activity;
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse(ExerciseUtils.newBuilder("package:")
                .append(activity.getPackageName()).toString()));
        // It starts for a result with request code 3, so the outcome comes back to the activity's
        // onActivityResult under that code.
        activity.startActivityForResult(intent,3);
        // The activity's dialog is dismissed, not the dialog passed in, so that field must be set.
        activity.dialog.dismiss();
    }
    public   GameFinishListener(SplashActivity context){
        this.activity=context;
    }
}
