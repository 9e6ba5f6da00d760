/*
 * Builds a contact screen with three collapsible sections: WeChat contact details with a QR image,
 * a six-digit service code, and a report text. onViewCreated looks up the views into fields and
 * starts request 98 at once, while the service and report rows start requests 68 and 109 when
 * tapped. Replies come back through onResult, which branches on the same ids that were sent as
 * funcid. The click listeners and onResult share the view fields and the tag on serviceText. The
 * QR bitmap is cached as a JPEG under the app files directory and reused on later visits.
 */
package com.nordetor.mjxgnyytbx.login;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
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
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;

import util.ExerciseUtils;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.ServerRequest;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;

public class ContactUs extends BaseFragment
{
    /**
     * Assigned in onViewCreated before request 98 is started, so onResult can rely on them being
     * set.
     */
    public TextView wxCodeText,serviceText,emailText,reportText;
    public ImageView wxCodeImage,contactArrow,serviceArrow,reportArrow;
    public LinearLayout wxLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        // Sets the inherited text field before inflating, and passes false so the inflated view is
        // not attached to the container here.
        text = "ContactUs";
        return inflater.inflate(R.layout.fragment_contactus, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) 
    {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(MainApp.currentBook.hintSelectBook, "联系我们");

        LinearLayout llContact = rootView.findViewById(R.id.llContactus);
        contactArrow = rootView.findViewById(R.id.ivContactArrow);

        wxLayout = rootView.findViewById(R.id.llWX);
        wxCodeImage = rootView.findViewById(R.id.ivWXCode);
        wxCodeText = rootView.findViewById(R.id.tvWXCode);

        LinearLayout llService = rootView.findViewById(R.id.llService);
        serviceArrow = rootView.findViewById(R.id.ivServiceArrow);
        serviceText = rootView.findViewById(R.id.tvService);

        LinearLayout llReport = rootView.findViewById(R.id.llReport);
        reportArrow = rootView.findViewById(R.id.ivReportArrow);
        reportText = rootView.findViewById(R.id.tvReport);

        emailText = rootView.findViewById(R.id.tvEmail);
        // While autoNextPaused is set, the whole WeChat/service block is removed from the layout,
        // although its requests still run.
        if (MainApp.autoNextPaused)
        {
            LinearLayout llWXService = rootView.findViewById(R.id.llWXService);
            llWXService.setVisibility(View.GONE);
        }
        // Lets long report text scroll inside its own bounds; it stays hidden until the 109 reply
        // fills it.
        reportText.setMovementMethod(ScrollingMovementMethod.getInstance());
        reportText.setVisibility(View.GONE);
        wxLayout.setVisibility(View.GONE);
        // Tag 0 means no service code is shown, and 1 means one is shown. It must stay an Integer,
        // because the click handler unboxes it with an (int) cast.
        serviceText.setTag(Integer.valueOf(0));
        ServerRequest request = new ServerRequest(activity);
        // Request 98 fetches the WeChat name, QR file name and QR content; its reply also expands
        // wxLayout.
        ExerciseUtils.putTwoAndSend("funcid", String.valueOf(98), "servtype", "1", request);
        request.mode = 1;
        request.url = "https://api.vendor.example/v3/Ufiles/getqcode";
        request.executeOnExecutor(ServerRequest.cachedExecutor);
        // Only toggles the section and its arrow; the content comes from the 98 reply.
        llContact.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View view) 
            {
                if (wxLayout.getVisibility() == View.VISIBLE) 
                {
                    wxLayout.setVisibility(View.GONE);
                    contactArrow.setImageResource(R.drawable.ic_arrow_down);
                }
                else
                {
                    wxLayout.setVisibility(View.VISIBLE);
                    contactArrow.setImageResource(R.drawable.ic_arrow_up);
                }
            }
        });
        llService.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View view) 
            {
                // tag 0: code hidden, request a new one; otherwise hide the shown code
                if ((int) serviceText.getTag() == 0) 
                {
                    ServerRequest request1 = new ServerRequest(activity);
                    HashMap<String, String> params1 = ExerciseUtils.pairMap("funcid",String.valueOf(68), "marketid", "C");
                    params1.put("bookid",String.valueOf(MainApp.currentBook.curBook));
                    params1.put("versdk",String.valueOf(Build.VERSION.SDK_INT));
                    params1.put("mobileinfo",AppUtils.getSystemInfo());
                    params1.put("deviceid",MainApp.deviceId);
                    // nextInt(899999) yields 0 to 899998, so adding 100000 always gives six
                    // digits, from 100000 to 999998.
                    params1.put("servcode",String.valueOf(new Random().nextInt(899999) + 100000));
                    params1.put("innerversion", "10000400");
                    request1.signParams(params1);
                    request1.mode = 1;
                    request1.url = "https://api.vendor.example/v3/Serve/servicecode";
                    request1.executeOnExecutor(ServerRequest.cachedExecutor);
                } 
                else 
                {
                    // Masks the code and resets the tag to 0, so the next tap asks the server for
                    // a fresh code instead of re-showing the old one.
                    serviceText.setText("******");
                    serviceText.setTag(Integer.valueOf(0));
                    serviceArrow.setImageResource(R.drawable.ic_arrow_down);
                }
            }
        });
        llReport.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View view) 
            {
                // Expanding always fetches the report again through request 109; collapsing only
                // hides it.
                if (reportText.getVisibility() == View.VISIBLE) 
                {
                    reportText.setVisibility(View.GONE);
                    reportArrow.setImageResource(R.drawable.ic_arrow_down);
                }
                else
                {
                    ServerRequest request = new ServerRequest(activity);
                    request.requestHtml(String.valueOf(109), getString(R.string.report_file));
                }
            }
        });
    }

    @Override
    public void onResult(int requestId, String data, JSONArray obj, String responseText, byte[] rawBytes) 
    {
        // The code is element 0. A missing, non-numeric or non-positive value (optInt falls back
        // to -1) leaves the text, the tag of 0 and the arrow unchanged.
        if (requestId == 68) 
        {
            int code = obj.optInt(0,-1);
            if (code <= 0) 
            {
                return;
            }
            serviceText.setText(String.valueOf(code));
            serviceText.setTag(Integer.valueOf(1));
            serviceArrow.setImageResource(R.drawable.ic_arrow_up);
        } 
        else if (requestId == 98) 
        {
            // Reply fields are positional: element 0 is the label text, 1 is the cache file name,
            // 2 is the QR payload, and 5 goes into emailText.
            String fname = obj.optString(0, "");
            String downloadUrl = obj.optString(1, "");
            String qrcontent = obj.optString(2, "");
            obj.optString(3, "");
            obj.optString(4, "");
            String wxCode = obj.optString(5, "");

            wxCodeText.setText(fname);
            emailText.setText(wxCode);
            Bitmap qrcode = null;
            // The QR code image is cached in a file; it is generated and saved on first use
            String filepath = MainApp.filesDirPath + "/" + downloadUrl;
            File file = new File(filepath);
            // downloadUrl comes from the reply, so a name like "../x" could resolve outside
            // filesDirPath. In that case the method returns before setting the image, and the
            // section stays collapsed.
            if (!isInsideFolder(MainApp.filesDirPath, file))
            {
                return;
            }
            // If createNewFile returns false or createQrBitmap returns null, qrcode stays null and
            // nothing is written.
            if (!file.exists()) 
            {
                try 
                {
                    boolean ret = file.createNewFile();
                    if (ret) 
                    {
                        Bitmap logoBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.logo_bar);
                        // Encodes qrcontent as a 240x240 black-on-white code with logo_bar passed
                        // in; it is then saved as a JPEG at quality 100.
                        qrcode = AppUtils.createQrBitmap(qrcontent, 240, 240, "1", Color.BLACK, Color.WHITE, logoBitmap);
                        if (qrcode != null) 
                        {
                            FileOutputStream fos = new FileOutputStream(file);
                            qrcode.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            fos.flush();
                            fos.close();
                        }
                    }
                } 
                catch (IOException e) 
                {
                    e.printStackTrace();
                }
            } 
            else 
            {
                // A cached file is decoded directly, so the QR is generated only on the first
                // reply for a given file name.
                qrcode = BitmapFactory.decodeFile(filepath);
            }
            BitmapDrawable drawable = new BitmapDrawable(this.getResources(), qrcode);
            wxCodeImage.setImageDrawable(drawable);
            // The share action is attached only when autoNextPaused is false or the current book
            // is loaded; otherwise tapping the QR does nothing.
            if (!MainApp.autoNextPaused || MainApp.currentBook.isLoaded)
            {
                wxCodeImage.setOnClickListener(new ShareListener());
            }
            contactArrow.setImageResource(R.drawable.ic_arrow_up);
            wxLayout.setVisibility(View.VISIBLE);
        }
        else if (requestId == 109) 
        {
            // Only this branch checks obj for null; a null reply leaves the report collapsed.
            if (obj != null)
            {
                String note = obj.optString(0, "");
                reportText.setText(Html.fromHtml(note));
                reportText.setVisibility(View.VISIBLE);
                reportArrow.setImageResource(R.drawable.ic_arrow_up);
            }
        }
    }

    /**
     * Returns true only when the canonical path of file lies strictly below the canonical folder.
     * For example, with folder "/data/files", base becomes "/data/files/", so "/data/filesX/a" and
     * "/data/files" itself both fail. An empty file name therefore gives false. An IOException
     * also counts as outside.
     */
    private static boolean isInsideFolder(String folder, File file)
    {
        try
        {
            String base = new File(folder + "/").getCanonicalPath();
            // Ensures the prefix ends with a separator, so a sibling directory that merely shares
            // the name prefix cannot match.
            if (!base.endsWith(File.separator))
            {
                base += File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * An inner class, so it uses the enclosing fragment's activity, getResources and getString.
     */
    public class ShareListener implements View.OnClickListener 
    {
        public ShareListener() 
        {
        }

        @Override
        public void onClick(View view) 
        {
            // The API object is created and the app id registered on every tap before the request
            // is sent.
            IWXAPI api = WXAPIFactory.createWXAPI(activity, MainApp.wxAppId, true);
            api.registerApp(MainApp.wxAppId);
            WXWebpageObject webpageObject = new WXWebpageObject();
            webpageObject.webpageUrl = "https://mp.weixin.qq.com/s/EXAMPLE_ARTICLE_ID";
            WXMediaMessage mediaMessage = new WXMediaMessage(webpageObject);
            mediaMessage.title = "App推荐";
            mediaMessage.description = ExerciseUtils.newBuilder("推荐使用").append(getString(R.string.app_name)).toString();
            Bitmap shareBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_playstore);
            // The launcher icon is scaled to 96x96 and sent as PNG bytes for the message
            // thumbnail.
            shareBitmap = Bitmap.createScaledBitmap(shareBitmap, 96, 96, true);
            byte[] thumb = AppUtils.bitmapToPngBytes(shareBitmap);
            mediaMessage.thumbData = thumb;
            // Stores "Share" followed by eight random characters in settings.loginState each time
            // a share is sent.
            MainApp.settings.loginState = ExerciseUtils.newBuilder("Share").append(AppUtils.randomString(8)).toString();
            
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The transaction string gets a timestamp suffix, so each request carries its own
            // value. WXSceneSession sends the link to a chat rather than to the timeline.
            req.transaction = AppUtils.appendTimestamp("webpage");
            req.scene = SendMessageToWX.Req.WXSceneSession;
	        req.message = mediaMessage;
            api.sendReq(req);
        }
    }
}
