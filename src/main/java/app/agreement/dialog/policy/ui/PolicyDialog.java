package app.agreement.dialog.policy.ui;

import android.content.Context;
import android.widget.TextView;

import com.nordetor.mjxgnyytbx.R;

/**
 * 隐私政策窗口: the licence window with the privacy policy's title.
 */
public class PolicyDialog extends LicenseDialog {
    public PolicyDialog(Context context, String policy) {
        super(context, policy);
        ((TextView) contentView.findViewById(R.id.tvTitle)).setText("隐私政策");
    }
}
