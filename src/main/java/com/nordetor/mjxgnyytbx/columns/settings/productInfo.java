/*
 * Builds the product information screen: app version, current book image and name, a user line, a
 * share row and a cached download QR code, with taps sent through one shared click handler.
 * onCreateView inflates the layout, and onViewCreated fills the views from MainApp state and
 * attaches ClickHandler to the rows that are enabled. Tapping the license row or either policy
 * link calls requestHtml tagged 102, 101 or 108. onResult then opens the dialog matching that same
 * number, passing the first string of the returned JSON array. The share row sends a webpage
 * message with a 96 by 96 PNG thumbnail through the chat SDK.
 */
package com.nordetor.mjxgnyytbx.columns.settings;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;

import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.KidsPolicyDialog;
import app.agreement.dialog.policy.ui.LicenseDialog;
import app.agreement.dialog.policy.ui.PolicyDialog;
import app.agreement.dialog.policy.ui.ServerRequest;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;

public class productInfo extends BaseFragment {
    /**
     * Assigned in onViewCreated; ClickHandler shows or hides both links and swaps the arrow icon
     * together when the policy row is tapped.
     */
    public TextView policyLink1 , policyLink2;
    public ImageView policyArrow;
    /**
     * Ends in a slash, so file names such as the book image and the QR cache file are appended
     * directly.
     */
    public String cacheDir;
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        text = "ProductInfo";

        return inflater.inflate(R.layout.fragment_productinfo, container, false);
    }


    @Override
    public void onResult(int failureCode, String failureMsg, JSONArray jsonData, String downloadPath, byte[] responseData) {
        // The first argument only selects a dialog here: 102, 101 and 108 are the values
        // ClickHandler passes to requestHtml. Any other value, or a null array, does nothing;
        // optString(0, "") falls back to its default when the array has no first entry.
        if(failureCode == 102){
            if(jsonData != null){
                String fileName = jsonData.optString(0,"");
                LicenseDialog dialog = new LicenseDialog(activity , fileName);
                dialog.show();
            }
        }else if(failureCode == 101){
            if(jsonData != null){
                String fileName = jsonData.optString(0,"");
                PolicyDialog dialog = new PolicyDialog(activity ,fileName);
                dialog.show();
            }
        }else if(failureCode == 108){
            if(jsonData != null){
                String fileName = jsonData.optString(0,"");
                KidsPolicyDialog dialog = new KidsPolicyDialog(activity ,fileName);
                dialog.show();
            }
        }
    }

    /**
     * A single instance serves every clickable view and dispatches on the view id;
     * closeOpenWindows runs first on every click, even for ids with no branch.
     */
    public class ClickHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            activity.closeOpenWindows();
            int id = v.getId();
            if (id == R.id.llPolicy){
                // When the links are shown, a tap hides both and shows the down arrow; otherwise
                // it shows both with the up arrow.
                if(policyLink1.getVisibility() == View.VISIBLE && policyLink1.getVisibility() == View.VISIBLE){
                    policyLink1.setVisibility(View.GONE);
                    policyLink2.setVisibility(View.GONE);
                    policyArrow.setImageResource(R.drawable.ic_arrow_down);
                }else{
                    policyArrow.setImageResource(R.drawable.ic_arrow_up);
                    policyLink1.setVisibility(View.VISIBLE);
                    policyLink2.setVisibility(View.VISIBLE);
                }
            }else if(id == R.id.llLicense){
                new ServerRequest(activity).requestHtml(String.valueOf(102) , getString(R.string.license_file));
            }
            else if (id == R.id.llProduct) {
                // book 137 offers no product selection
                if (MainApp.currentBook.curBook != 137) {
                    // onViewCreated also leaves llProduct without a listener for book 137, so this
                    // check is a second guard.
                    activity.navController.navigate(R.id.id_selectBook, null, null);
                }
            } else if (id == R.id.llRecommend) {
                // The same MainApp.wxAppId is both the app id for createWXAPI and the id
                // registered before sendReq.
                IWXAPI api = WXAPIFactory.createWXAPI(activity, MainApp.wxAppId, true);
                api.registerApp(MainApp.wxAppId);

                WXWebpageObject webPage = new WXWebpageObject();
                webPage.webpageUrl = "https://mp.weixin.qq.com/s/GKvHCwYm8xBxRHtT5jM_Jw";
                WXMediaMessage msg = new WXMediaMessage(webPage);
                msg.title = getString(R.string.app_name) + "App下载链接";
                msg.description = msg.title;
                Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_playstore);
                // The thumbnail is the launcher icon scaled to 96 by 96 with filtering, then
                // encoded as PNG bytes for thumbData.
                Bitmap thumbBmp = Bitmap.createScaledBitmap(icon, 96, 96, true);
                msg.thumbData = AppUtils.bitmapToPngBytes(thumbBmp);

                // Stores a fresh tag in the shared settings before sending: "Share" followed by
                // eight random characters.
                MainApp.settings.loginState = "Share" + AppUtils.randomString(8);

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = AppUtils.appendTimestamp("webpage");
                // WXSceneSession targets a chat session as the share destination.
                req.scene = SendMessageToWX.Req.WXSceneSession;
                req.message = msg;
                api.sendReq(req);
            } else if (id == R.id.tvPolicy_1) {
                new ServerRequest(activity).requestHtml(String.valueOf(101) , getString(R.string.policy_file));
            }else if(id == R.id.tvPolicy_2){
                new ServerRequest(activity).requestHtml(String.valueOf(108) , getString(R.string.kids_file));
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        activity.setTitles(MainApp.currentBook.hintSelectBook, "产品信息");

        LinearLayout llPolicy = rootView.findViewById(R.id.llPolicy);
        LinearLayout llLicense = rootView.findViewById(R.id.llLicense);
        LinearLayout llProduct = rootView.findViewById(R.id.llProduct);
        LinearLayout llRecommend = rootView.findViewById(R.id.llRecommend);
        TextView tvVersion = rootView.findViewById(R.id.tvVersion);
        policyLink1 = rootView.findViewById(R.id.tvPolicy_1);
        policyLink2 = rootView.findViewById(R.id.tvPolicy_2);
        policyArrow = rootView.findViewById(R.id.ivPolicyArrow);



        // Images live under filesDirPath/app/. If that folder is missing and can't be created,
        // setup stops here: the version, book and user fields stay unset and no click listener is
        // attached.
        cacheDir = MainApp.filesDirPath + "/app/";
        File dir = new File(cacheDir);
        if (!dir.exists() && !dir.mkdirs()) return;

        String info = "版本：1.0.4(10000400)";
        tvVersion.setText(info);

        // decodeFile returns null when the file is missing or can't be decoded, which leaves
        // ivBook without an image.
        Bitmap bitmap = BitmapFactory.decodeFile(cacheDir + MainApp.currentBook.bookDesc);
        ImageView ivBook = rootView.findViewById(R.id.ivBook);
        ivBook.setImageBitmap(bitmap);

        String strBookInfo = "当前课本：" + MainApp.currentBook.hintSelectBook + " " + MainApp.currentBook.noBookHint;
        TextView tvBook = rootView.findViewById(R.id.tvBook);
        tvBook.setText(strBookInfo);

        // Combines the user id and the current book number, e.g. user 42 on book 137 shows
        // "C42-B137".
        String strUserInfo = "用户ID：C" + MainApp.settings.userId + "-B" + MainApp.currentBook.curBook;
        TextView tvUser = rootView.findViewById(R.id.tvUser);
        tvUser.setText(strUserInfo);

        ClickHandler handler = new ClickHandler();
        llPolicy.setOnClickListener(handler);
        llLicense.setOnClickListener(handler);
        policyLink1.setOnClickListener(handler);
        policyLink2.setOnClickListener(handler);
        // setFlags replaces every paint flag with underline alone, so anti-aliasing has to be
        // turned back on right after.
        policyLink1.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        policyLink1.getPaint().setAntiAlias(true);
        policyLink2.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        policyLink2.getPaint().setAntiAlias(true);
        ImageView ivProduct = rootView.findViewById(R.id.ivProduct);
        // For book 137 the product icon is hidden but keeps its space, and llProduct gets no
        // listener.
        if (MainApp.currentBook.curBook == 137) {
            ivProduct.setVisibility(View.INVISIBLE);
        } else {
            ivProduct.setVisibility(View.VISIBLE);
            llProduct.setOnClickListener(handler);
        }
        // The share row is removed only when auto-next is paused and the current book isn't
        // loaded; in every other case it gets the handler.
        if (MainApp.autoNextPaused && !MainApp.currentBook.isLoaded) {
            llRecommend.setVisibility(View.GONE);
        }
        else {
            llRecommend.setOnClickListener(handler);
        }
        TextView tvAppname = rootView.findViewById(R.id.tvAppname);
        tvAppname.setText(getString(R.string.app_name));
        final ImageView ivQRCode = rootView.findViewById(R.id.ivQRCode);
        ivQRCode.setVisibility(View.INVISIBLE);
        // The QR image is cached in the same folder. If the file exists it is shown at once;
        // otherwise a background thread creates it, and the view stays invisible until then.
        String path = cacheDir + "img_appqcode.jpg";
        final File cacheFile = new File(path);
        if (!cacheFile.exists()) {
            // generate the download QR code once in the background and cache it
            new Thread() {
                @Override
                public void run() {
                    try {
                        // createNewFile succeeds only for the caller that creates the file, so a
                        // second run that finds it already there skips drawing and writing.
                        if (cacheFile.createNewFile()) {
                            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.logo_bar);
                            String content = "https://app.example/v3/Ufiles/wxlink?appid=com.example.textbook&source=com.example.textbook";
                            // Draws a 200 by 200 code in the dark primary color on a transparent
                            // background, with the bar logo passed in as the icon.
                            final Bitmap bitmap = AppUtils.createQrBitmap(content, 200, 200,
                                    "0", getResources().getColor(R.color.colorPrimaryDark), Color.TRANSPARENT, icon);
                            if (bitmap == null) return;
                            FileOutputStream fos = new FileOutputStream(cacheFile);
                            // PNG keeps the transparent background; the quality argument has no
                            // effect for PNG.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            fos.flush();
                            fos.close();
                            // The bitmap is made on a worker thread, but view changes must run on
                            // the UI thread, so it is handed over with post.
                            ivQRCode.post(new Runnable() {
                                @Override
                                public void run() {
                                    ivQRCode.setImageBitmap(bitmap);
                                    ivQRCode.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        } else {
            // When the cache file exists, it is loaded straight from its file URI on the UI thread
            // without regenerating.
            ivQRCode.setImageURI(Uri.fromFile(cacheFile));
            ivQRCode.setVisibility(View.VISIBLE);
        }

    }
}
