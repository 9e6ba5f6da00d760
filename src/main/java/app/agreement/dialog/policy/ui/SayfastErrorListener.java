/*
 * Builds a consent dialog from the dialog_tips layout: a welcome line, a caller-supplied info
 * text, and two texts whose clickable spans fetch a document from a server and open it in its own
 * dialog. The constructor wires everything up. agreeResult is set to 1 only by the agree button,
 * and the dismiss listener reads it to choose between handing control to the SplashActivity
 * handler and exiting the app. Each span is a FollowCompletionListener that sends a ServerRequest
 * with a numeric type and a resource string. It then reads the reply as a positional JSON array: a
 * status, a message, a type that must echo the requested one, and an array whose first string is
 * the URL given to LicenseDialog, PolicyDialog or KidsPolicyDialog.
 */
package app.agreement.dialog.policy.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.SplashActivity;
import com.nordetor.mjxgnyytbx.application.MainApp;

import org.json.JSONArray;
import org.json.JSONException;

public class SayfastErrorListener {
    public final Context context;
    public final Dialog dialog;
    public final View dialogView;
    /**
     * When non-null it must be a SplashActivity.SplashDismissHandler, because onDismiss casts it
     * to call nextStepInOnDismiss; when null, dismissing does nothing at all.
     */
    public final GameFinishListener dismissListener;
    /**
     * Stays 0 until the agree button sets it to 1; the dismiss listener treats any other value as
     * a rejection.
     */
    public int agreeResult;
    /**
     * Declares no methods, so the dismiss listener reaches the caller only through the cast.
     */
    public interface GameFinishListener {
    }
    @SuppressLint("InflateParams")
    public SayfastErrorListener(Context context, String info, GameFinishListener listener) {
        this.context = context;
        dismissListener = listener;
        agreeResult = 0;
        dialog = new Dialog(context, R.style.DialogTools);
        // Inflated with no parent, which is why the InflateParams lint warning is suppressed.
        dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_tips, null);
        TextView tvWelcome = dialogView.findViewById(R.id.tvWelcome);
        // The welcome text is the app name placed between two fixed strings.
        tvWelcome.setText(new StringBuilder().append("\u6b22\u8fce\u4f7f\u7528").append(context.getString(R.string.app_name)).append("\u3002").toString());
        TextView tvPolicy = dialogView.findViewById(R.id.tvPolicy);
        tvPolicy.getPaint().setAntiAlias(true);
        SpannableString spannableString = new SpannableString("\u60a8\u53ef\u4ee5\u9605\u8bfb\u5b8c\u6574\u7248\u7528\u6237\u534f\u8bae\u548c\u9690\u79c1\u653f\u7b56\u3002");
        // Offsets are char indices into the fixed text with an exclusive end: 8 to 12 covers
        // characters 8 through 11, and 13 to 17 covers 13 through 16. The bold style and the click
        // span share each range, so changing the text means moving these numbers in both places.
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 8, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 13, 17, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new FollowCompletionListener(1), 8, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new FollowCompletionListener(2), 13, 17, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvPolicy.setText(spannableString);
        // LinkMovementMethod is what lets taps on a ClickableSpan reach onClick; the transparent
        // highlight hides the pressed-link background.
        tvPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        tvPolicy.setHighlightColor(context.getResources().getColor(android.R.color.transparent));
        TextView tvKids = dialogView.findViewById(R.id.tvKids);
        tvKids.getPaint().setAntiAlias(true);
        SpannableString spannableString2 = new SpannableString("\u66f4\u591a\u513f\u7ae5\u4fe1\u606f\u4fdd\u62a4\u7684\u5185\u5bb9\uff0c\u8be6\u89c1\u513f\u7ae5\u9690\u79c1\u4fdd\u62a4\u6307\u5f15\u3002");
        // The range 14 to 22 covers eight characters, made bold and linked to type 3.
        spannableString2.setSpan(new StyleSpan(Typeface.BOLD), 14, 22, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString2.setSpan(new FollowCompletionListener(3), 14, 22, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvKids.setText(spannableString2);
        tvKids.setMovementMethod(LinkMovementMethod.getInstance());
        tvKids.setHighlightColor(context.getResources().getColor(android.R.color.transparent));
        ((Button) dialogView.findViewById(R.id.btAgree)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before dismiss because dismissing runs the OnDismissListener, and that
                // listener decides by this flag.
                agreeResult=1;
                if(dialog.isShowing())
                    dialog.dismiss();
            }
        });
        ((Button) dialogView.findViewById(R.id.btReject)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(dialog.isShowing())
                    dialog.dismiss();
                // Rejecting exits the app even when no dismiss listener was given.
                MainApp.exitApp();
            }
        });
        ((TextView) dialogView.findViewById(R.id.tvInfo)).setText(info);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // With no listener, dismissal neither moves on nor exits.
                if(dismissListener!=null){
                    int i=agreeResult;
                    // Only a dismissal that came through the agree button continues the flow; any
                    // other dismissal exits the app.
                    if (i==1){
                        ((SplashActivity.SplashDismissHandler) dismissListener).nextStepInOnDismiss();
                    } else {
                        MainApp.exitApp();
                    }

                }
            }
        });
    }

    // Link span: 1 = user agreement, 2 = privacy policy, 3 = children's privacy guide
    public class FollowCompletionListener extends ClickableSpan {
        /**
         * Fixed at construction; a value other than 1, 2 or 3 makes onClick do nothing.
         */
        public final int linkType;

        public FollowCompletionListener(int linkType) {
            this.linkType = linkType;
        }

        // Fetches the linked document from the server and shows it in a dialog
        @Override
        public void onClick(View view) {
            ServerRequest networkTasknewFileInfo;
            if (linkType == 1) {
                networkTasknewFileInfo = new ServerRequest(new ServerRequest.EnableModeClickListener() {

                    @Override
                    public void onComplete(ServerRequest task, ServerRequest.DisableModeClickListener result) {
                        // A null or empty body ends the click with a toast, and no dialog opens.
                        if (TextUtils.isEmpty(result.body)) {
                            Toast.makeText(context, "\u670d\u52a1\u5668\u6570\u636e\u4e3a\u7a7a\u3002", Toast.LENGTH_LONG).show();
                            return;
                        }
                        JSONArray dataArray = null;
                        try {
                            // A body that is not a JSON array is reported with a toast and ends
                            // the click.
                            dataArray = new JSONArray(result.body);
                        } catch (JSONException e) {
                            Toast.makeText(context, "\u89e3\u6790\u6570\u636e\u9519\u8bef\u3002", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                            return;
                        }
                        // Reads the array by position: index 0 is the status (-1 when missing) and
                        // index 1 is the message. Any status other than 0 shows that message as a
                        // toast.
                        int statusInt = dataArray.optInt(0, -1);
                        String agreeString = dataArray.optString(1, "");
                        if (statusInt!=0){
                            Toast.makeText(context, agreeString, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // A missing type defaults to 0, which matches none of the requested types,
                        // so nothing opens.
                        int vType = dataArray.optInt(2, 0);
                        // Copies the server message into result.message only when that field is
                        // empty; the field must be non-null for equals to run.
                        result.message = (result.message.equals("") ? agreeString : result.message);
                        JSONArray dataArray3 = dataArray.optJSONArray(4);
                        // For example, the reply [0, "ok", 102, x, ["u"]] opens LicenseDialog with
                        // "u". A type other than 102, or no array at index 4, returns without any
                        // feedback.
                        if (vType == 102 && dataArray3!=null) {
                            // A missing first entry still opens the dialog, with an empty URL.
                            String licenseFileUrl = dataArray3.optString(0, "");
                            new LicenseDialog(context, licenseFileUrl).show();
                        }
                    }

                    // The start, progress and cancel callbacks are empty, so a cancelled request
                    // gives the user no feedback.
                    @Override
                    public void onStart(String error) {
                    }

                    @Override
                    public void onProgress(String message, int current, int total) {
                    }

                    @Override
                    public void onCancelled(String message) {
                    }
                });
                // The type is sent as a string and must come back at index 2 of the reply; the
                // resource string is passed as the second argument.
                networkTasknewFileInfo.requestHtml(String.valueOf(102), context.getString(R.string.license_file));
            } else if (linkType == 2) {
                // Same flow as type 1, but it requests and expects type 101 and opens
                // PolicyDialog.
                networkTasknewFileInfo = new ServerRequest(new ServerRequest.EnableModeClickListener() {

                    @Override
                    public void onComplete(ServerRequest task, ServerRequest.DisableModeClickListener result) {
                        if (TextUtils.isEmpty(result.body)) {
                            Toast.makeText(context, "\u670d\u52a1\u5668\u6570\u636e\u4e3a\u7a7a\u3002", Toast.LENGTH_LONG).show();
                            return;
                        }
                        JSONArray dataArray = null;
                        try {
                            dataArray = new JSONArray(result.body);
                        } catch (JSONException e) {
                            Toast.makeText(context, "\u89e3\u6790\u6570\u636e\u9519\u8bef\u3002", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                            return;
                        }
                        int statusInt = dataArray.optInt(0, -1);
                        String agreeString = dataArray.optString(1, "");
                        if (statusInt!=0){
                            Toast.makeText(context, agreeString, Toast.LENGTH_LONG).show();
                            return;
                        }
                        int vType = dataArray.optInt(2, 0);
                        result.message = (result.message.equals("") ? agreeString : result.message);
                        JSONArray dataArray3 = dataArray.optJSONArray(4);
                        // Only a reply typed 101 that carries an array at index 4 opens the
                        // dialog.
                        if (vType == 101 && dataArray3!=null) {
                            String policyFileUrl = dataArray3.optString(0, "");
                            new PolicyDialog(context, policyFileUrl).show();
                        }
                    }

                    @Override
                    public void onStart(String error) {
                    }

                    @Override
                    public void onProgress(String message, int current, int total) {}

                    @Override
                    public void onCancelled(String message) {}
                });
                networkTasknewFileInfo.requestHtml(String.valueOf(101), context.getString(R.string.policy_file));
            } else if (linkType == 3) {
                // Same flow again, with type 108 and KidsPolicyDialog.
                networkTasknewFileInfo = new ServerRequest(new ServerRequest.EnableModeClickListener() {

                    @Override
                    public void onComplete(ServerRequest task, ServerRequest.DisableModeClickListener result) {
                        if (TextUtils.isEmpty(result.body)) {
                            Toast.makeText(context, "\u670d\u52a1\u5668\u6570\u636e\u4e3a\u7a7a\u3002", Toast.LENGTH_LONG).show();
                            return;
                        }
                        JSONArray dataArray = null;
                        try {
                            dataArray = new JSONArray(result.body);
                        } catch (JSONException e) {
                            Toast.makeText(context, "\u89e3\u6790\u6570\u636e\u9519\u8bef\u3002", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                            return;
                        }
                        int statusInt = dataArray.optInt(0, -1);
                        String agreeString = dataArray.optString(1, "");
                        if (statusInt!=0){
                            Toast.makeText(context, agreeString, Toast.LENGTH_LONG).show();
                            return;
                        }
                        int vType = dataArray.optInt(2, 0);
                        result.message = (result.message.equals("") ? agreeString : result.message);
                        JSONArray dataArray3 = dataArray.optJSONArray(4);
                        // Only a reply typed 108 that carries an array at index 4 opens the
                        // dialog.
                        if (vType == 108 && dataArray3!=null) {
                            String policyFileUrl = dataArray3.optString(0, "");
                            new KidsPolicyDialog(context, policyFileUrl).show();
                        }
                    }

                    @Override
                    public void onStart(String error) {
                    }

                    @Override
                    public void onProgress(String message, int current, int total) {
                    }

                    @Override
                    public void onCancelled(String message) {
                    }
                });
                // Each click sends a new request, so repeated taps can open several dialogs.
                networkTasknewFileInfo.requestHtml(String.valueOf(108), context.getString(R.string.kids_file));
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // super applies the paint's default link colour and underline; the lines below replace
            // the colour with colorLink and keep the underline.
            super.updateDrawState(ds);
            ds.setColor(context.getResources().getColor(R.color.colorLink));
            ds.setUnderlineText(true);
        }
    }
}
