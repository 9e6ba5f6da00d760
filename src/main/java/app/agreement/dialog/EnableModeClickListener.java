/*
 * A dialog button handler: any press shows a short toast saying the permission request was refused
 * and the app cannot be used, dismisses the splash activity's dialog and exits through
 * MainApp.exitApp.
 */
package app.agreement.dialog;

import android.content.DialogInterface;
import android.widget.Toast;

import com.nordetor.mjxgnyytbx.SplashActivity;
import com.nordetor.mjxgnyytbx.application.MainApp;

public class EnableModeClickListener implements DialogInterface.OnClickListener { public final SplashActivity activity;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Toast.makeText(activity,"您拒绝了权限申请，无法使用应用。",Toast.LENGTH_SHORT).show();
        // The dialog argument is ignored; the activity's own dialog field must be non-null here or
        // this throws.
        activity.dialog.dismiss();
        MainApp.exitApp();
     }
    public   EnableModeClickListener(SplashActivity context){
         this.activity=context;
    }
}
