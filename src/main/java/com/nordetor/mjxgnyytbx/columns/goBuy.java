/*
 * A purchase screen for the current book that shows its details and price, takes payment and lists
 * past orders. onViewCreated sends a book-detail request and wires up the tabs and the three pay
 * buttons, and every server reply comes back through onResult, which branches on the request id.
 * The ids checked there are the same numbers this fragment puts in funcid: 5 for detail, 7 for
 * history, 10 for Alipay and 6 for WeChat. Alipay runs PayTask on a worker thread and posts its
 * result to AlipayResultHandler, while WeChat hands a PayReq to the WeChat SDK. price, priceText,
 * the inherited popupWindow and MainApp.currentBook are shared between these callbacks, and
 * onResume redraws the buttons from currentBook.isLoaded.
 */
package com.nordetor.mjxgnyytbx.columns;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.google.android.material.tabs.TabLayout;
import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.aliapi.Alipayresult;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.qcode.Qcodepay;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.agreement.dialog.policy.PurchaseDialog;
import app.agreement.dialog.policy.ui.ServerRequest;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.BitmapLoadTask;

import com.nordetor.mjxgnyytbx.utilitis.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class goBuy extends BaseFragment
{
    public Button wxPayButton;
    public Button aliPayButton;
    public Button codePayButton;
    public TextView oldPrice;

    public TextView bookDetail;
    public TableLayout tableContent;
    /**
     * Sale price in hundredths of a yuan, set from the detail reply (index 2, default 9999). It
     * stays 0 until that reply arrives, and it is sent as saleprice by every pay path.
     */
    public int price;
    /**
     * Formatted original-price label built in onResult. It is empty until the detail reply is
     * parsed, so if onResume runs first it shows an empty label.
     */
    public String priceText;
    public ScrollView buyScroll;
    public ListView orderList;
    /**
     * Created anew for each Alipay order reply, and the pay thread posts its result here.
     */
    public Handler payHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        text = "GoBuy";
        View root = inflater.inflate(R.layout.fragment_gobuy, container, false);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The second argument is the literal subtitle for this screen, while the first is the
        // current book's prompt text.
        activity.setTitles(MainApp.currentBook.hintSelectBook, "激活使用");

        // funcid 5 asks for the detail of MainApp.currentBook.curBook, and the reply is handled by
        // the requestId == 5 branch of onResult.
        ServerRequest req = new ServerRequest(activity);
        HashMap<String, String> cmdParams = new HashMap<>();
        cmdParams.put("funcid", String.valueOf(5));
        cmdParams.put("bookid", String.valueOf(MainApp.currentBook.curBook));
        req.signParams(cmdParams);
        req.mode = 1;
        req.url = "https://app.textbook.example/v3/bookdata/bookdetail";
        req.executeOnExecutor(ServerRequest.cachedExecutor);

        tableContent = rootView.findViewById(R.id.tbContentlist);
        bookDetail = rootView.findViewById(R.id.tvBookDetail);
        buyScroll = rootView.findViewById(R.id.svBuy);
        orderList = rootView.findViewById(R.id.lvOrderlist);
        // Hides the order list up front, because the select() call below may not raise
        // onTabSelected for a tab that is already selected.
        orderList.setVisibility(View.GONE);

        // 获取已有的 TabLayout 和 Tabs
        TabLayout tabLayout = rootView.findViewById(R.id.tbLayout);

        TabLayout.Tab tab1 = tabLayout.getTabAt(0);
        TabLayout.Tab tab2 = tabLayout.getTabAt(1);

        // The listener decides what to show by matching these exact texts, so the labels and the
        // comparison in onTabSelected must stay in step.
        if (tab1 != null) tab1.setText("付费购买");
        if (tab2 != null) tab2.setText("历史订单");

        TabLayout.OnTabSelectedListener listener = new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                CharSequence title = tab.getText();
                String t = title != null ? title.toString() : "";
                // Any tab whose text is not the purchase label, including one with no text, is
                // treated as the history tab.
                if(t.equals("付费购买"))
                {
                    buyScroll.setVisibility(View.VISIBLE);
                    orderList.setVisibility(View.GONE);
                }
                else
                {
                    // Shows a centred waiting popup while the history request runs. onResult for
                    // id 7 dismisses it, and so does onPause if the fragment leaves first. Each
                    // visit to the tab creates a new popup and a new request.
                    popupWindow = new PopupWindow();
                    popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                    popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                    popupWindow.setFocusable(true);
                    View popView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
                    popupWindow.setContentView(popView);
                    popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

                    // 获取历史订单列表
                    ServerRequest hreq = new ServerRequest(activity);
                    HashMap<String, String> hParams = new HashMap<>();
                    // funcid 7 carries no book id, so it fetches the orders for every book, not
                    // just the current one.
                    hParams.put("funcid", String.valueOf(7));
                    hreq.signParams(hParams);
                    hreq.mode = 1;
                    hreq.url = "https://app.textbook.example/v3/userdata/getpays";
                    hreq.executeOnExecutor(ServerRequest.cachedExecutor);
                    buyScroll.setVisibility(View.GONE);
                    orderList.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {
            }
        };

        tabLayout.addOnTabSelectedListener(listener);

        // If tab 0 is already the selected tab, TabLayout reports a reselect, which this listener
        // ignores. In that case the visibility set above is what applies.
        TabLayout.Tab curTab = tabLayout.getTabAt(0);
        if(curTab != null)
            curTab.select();

        // bookDesc names a cover file under the app directory. BitmapFactory.decodeFile returns
        // null if that file cannot be read, which leaves the ImageView empty.
        if(MainApp.currentBook.bookDesc.length() > 0)
        {
            Bitmap bmp = BitmapFactory.decodeFile(MainApp.filesDirPath + "/app/" + MainApp.currentBook.bookDesc);
            ImageView iv = rootView.findViewById(R.id.ivBookface);
            iv.setImageBitmap(bmp);
        }

        TextView title = rootView.findViewById(R.id.tvBuybook);
        title.setText(MainApp.currentBook.hintSelectBook);

        TextView title2 = rootView.findViewById(R.id.tvBuybooksub);
        title2.setText(MainApp.currentBook.noBookHint);

        priceText = "";

        oldPrice = rootView.findViewById(R.id.tvOldprice);
        // Strikes through the original price by default, and onResult and onResume switch the
        // strike on or off again later.
        oldPrice.getPaint().setFlags(oldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        wxPayButton = rootView.findViewById(R.id.btWXBuy);
        aliPayButton = rootView.findViewById(R.id.btAliBuy);
        codePayButton = rootView.findViewById(R.id.btCodePay);

        wxPayButton.setText("微信支付");
        wxPayButton.setOnClickListener(new WxPayClickListener());
        aliPayButton.setText("支付宝支付");
        aliPayButton.setOnClickListener(new AliPayClickListener());
        codePayButton.setText("扫码支付");
        codePayButton.setOnClickListener(new QrPayClickListener());
    }

    @SuppressLint("RtlHardcoded")
    @Override
    public void onResult(int requestId, String reason, JSONArray responseData, String baseUrl, byte[] responseBytes)
    {
        // The reply for the detail request. A null reply sends the user home with an error toast.
        if(requestId == 5)
        {
            if(responseData == null)
            {
                Toast t = Toast.makeText(activity.getApplicationContext(), "获取书本信息出错。", Toast.LENGTH_LONG);
                t.show();
                activity.navController.navigate(R.id.id_home, null, null);
            }
            else
            {
                // A status of 0 in slot 0 means the book cannot be bought here, so a
                // PurchaseDialog is shown and the screen leaves for home without reading the other
                // fields.
                int rc = responseData.optInt(0, 0);
                if(rc == 0)
                {
                    PurchaseDialog dlg = new PurchaseDialog(activity);
                    dlg.show();
                    activity.navController.navigate(R.id.id_home, null, null);
                    return;
                }

                // Reply layout by index: 1 original price and 2 sale price (both hundredths,
                // default 9999), 3 detail HTML, 4 contents text, 5 the price actually paid (-1 if
                // absent), 6 pay date and 7 valid-until date.
                int oldValue = responseData.optInt(1, 9999);
                price = responseData.optInt(2, 9999);
                String bookDetailString = responseData.optString(3, "");
                String bookContent = responseData.optString(4, "");
                int buyPrice = responseData.optInt(5, -1);
                String payDate = responseData.optString(6, "");
                String validDate = responseData.optString(7, "");

                bookDetail.setText(Html.fromHtml(bookDetailString));

                StringBuilder builder;
                // Turns hundredths into a yuan label by splitting off the last two digits. For
                // example, 1999 becomes "1999", then "原价：19." plus "99", giving 原价：19.99.
                if(oldValue >= 100)
                {
                    priceText = String.valueOf(oldValue);
                    builder = new StringBuilder("原价：");
                    builder.append(priceText.substring(0, priceText.length() - 2));
                    builder.append(".");
                }
                else
                {
                    // Values below 100 get 100 added so that two digits are always left to take.
                    // For example, 5 becomes "105", and its last two digits "05" give 原价：0.05.
                    priceText = String.valueOf(oldValue + 100);
                    builder = new StringBuilder("原价：0.");
                }
                priceText = builder.append(priceText.substring(priceText.length() - 2)).toString();
                TextView tv = rootView.findViewById(R.id.tvNewprice);
                String strPrice;
                String[] lines;

                // For a book the user already owns, the strike-through label becomes a purchased
                // notice, the sale price is hidden and the table lists payment facts instead of
                // contents.
                if(MainApp.currentBook.isLoaded)
                {
                    oldPrice.setPaintFlags(oldPrice.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    oldPrice.setText("本书您已购买");

                    tv.setVisibility(View.INVISIBLE);

                    // Uses the same hundredths-to-yuan split as above. For example, 1250 gives
                    // ￥12.50 and 8 gives ￥0.08, while a missing amount (-1) shows ￥0.00.
                    if (buyPrice >= 100) {
                        String strValue = String.valueOf(buyPrice);
                        strPrice = new StringBuilder("￥")
                                .append(strValue, 0, strValue.length() - 2)
                                .append(".")
                                .append(strValue.substring(strValue.length() - 2))
                                .toString();
                    } else if (buyPrice >= 0) {
                        String strValue = String.valueOf(buyPrice + 100);
                        strPrice = new StringBuilder("￥0.")
                                .append(strValue.substring(strValue.length() - 2))
                                .toString();
                    } else {
                        strPrice = "￥0.00";
                    }

                    lines = new String[]{
                            "支付金额：" + strPrice,
                            "支付时间：" + payDate,
                            "有效日期：" + validDate};
                }
                else
                {
                    // Prices are in hundredths, so 50 means 0.50 yuan. For example, oldValue 3000
                    // against price 2900 gives 3000 > 2950, so the struck-through original price
                    // is shown, while 2920 would hide it.
                    if(oldValue > price + 50) // 价格差大于0.50元，显示原价
                    {
                        oldPrice.getPaint().setFlags(oldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        oldPrice.setText(priceText);
                        oldPrice.setVisibility(View.VISIBLE);
                    }
                    else
                        oldPrice.setVisibility(View.GONE);

                    tv.setVisibility(View.VISIBLE);
                    if(price >= 100)
                    {
                        String s = String.valueOf(price);
                        strPrice = new StringBuilder("￥").append(s, 0, s.length() - 2).append(".").append(s.substring(s.length() - 2)).toString();
                    }
                    else
                    {
                        String s = String.valueOf(price + 100);
                        strPrice = new StringBuilder("￥0.").append(s.substring(s.length() - 2)).toString();
                    }
                    tv.setText(strPrice);

                    // Contents come as a single string with one entry per CRLF-separated line.
                    lines = bookContent.split("\r\n");
                }
                for(String row: lines)
                {
                    // Empty lines, such as those from a trailing CRLF, are skipped so that no
                    // blank rows are added.
                    if(row.length() > 0)
                    {
                        // Each line becomes its own TableRow holding one TextView with a 28dp
                        // indicator icon at its start. Rows are appended to whatever the table
                        // already holds.
                        TableRow tableRow = new TableRow(activity);
                        TextView item = new TextView(activity);
                        item.setLineSpacing(0, 1.2f);
                        item.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                                0,
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                        item.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                        item.setText(row);
                        item.setTextColor(getResources().getColor(R.color.colorAndroidText));
                        Drawable drawable = getResources().getDrawable(R.drawable.ic_icon_indicator);
                        drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp28),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp28));
                        item.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                        item.setCompoundDrawables(drawable, null, null, null);
                        tableRow.addView(item);
                        tableContent.addView(tableRow);
                    }
                }
            }
        }
        else if(requestId == 10 || requestId == 11)
        {
            // The reply for an Alipay order request. Slot 0 is the trade number and slot 1 is the
            // signed order string, and a missing string reads as FAIL, in which case nothing
            // happens.
            payHandler = new AlipayResultHandler();
            String returnSign = responseData.optString(0, "");
            String payStrings = responseData.optString(1, "FAIL");

            if(!payStrings.equals("FAIL"))
            {
                // The trade number is stored in MainApp.settings, where other screens can read it
                // after payment.
                MainApp.settings.tradeNo = returnSign;
                // PayTask.payV2 blocks until the Alipay flow ends, so it runs on its own thread.
                // Its result map reaches the handler as message 1, and the handler is bound to the
                // looper of the thread that created it here.
                final Runnable payRunnable = () -> {
                    PayTask alipay = new PayTask(activity);
                    Map<String, String> result = alipay.payV2(payStrings, true);
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = result;
                    payHandler.sendMessage(msg);
                };

                Thread payThread = new Thread(payRunnable);
                payThread.start();
            }
        }
        else if(requestId == 6 || requestId == 8)
        {
            // The reply for a WeChat order request. It goes on only when slot 0 is 0 and slot 1 is
            // exactly "success", and otherwise it does nothing.
            int ret = responseData.optInt(0, -1);
            String retMsg = responseData.optString(1, "");
            if(ret == 0 && retMsg.equals("success"))
            {
                MainApp.settings.tradeNo = responseData.optString(2, "");
                // Slot 3 holds the WeChat order fields. A missing return_code or result_code
                // counts as SUCCESS, so only an explicit non-SUCCESS value shows the error toast.
                JSONObject json = responseData.optJSONObject(3);
                String wchatInfo;
                if(json != null)
                {
                    String returnCode = json.optString("return_code", "SUCCESS");
                    if (returnCode.equals("SUCCESS"))
                    {
                        returnCode = json.optString("result_code", "SUCCESS");
                        if (returnCode.equals("SUCCESS"))
                        {
                            String appId = json.optString("appid");
                            String nonceStr = json.optString("noncestr");
                            String pkg = json.optString("package");
                            String partnerId = json.optString("partnerid");
                            String prepayId = json.optString("prepayid");
                            String timeStamp = json.optString("timestamp");
                            String sign = json.optString("sign");

                            // The app id comes from the server reply, and the API is registered
                            // under that id before the request is sent.
                            IWXAPI api = WXAPIFactory.createWXAPI(activity, appId);
                            api.registerApp(appId);

                            // If WeChat is not ready, the method returns without a toast from this
                            // code. The trade number stored above is kept.
                            if (!AppUtils.isWeChatReady(api)) {
                                return;
                            }// 检查微信是否可用

                            // The PayReq fields are copied one for one from the JSON keys appid,
                            // noncestr, package, partnerid, prepayid, timestamp and sign. The sign
                            // is computed over them, so none of them may be changed here.
                            PayReq req = new PayReq();
                            req.appId = appId;
                            req.nonceStr = nonceStr;
                            req.packageValue = pkg;
                            req.partnerId = partnerId;
                            req.prepayId = prepayId;
                            req.timeStamp = timeStamp;
                            req.sign = sign;
                            api.sendReq(req);
                        } else {
                            wchatInfo = json.optString("err_code_des", "微信支付失败。");
                            Toast.makeText(activity, wchatInfo, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        wchatInfo = json.optString("return_msg", "微信支付调用返回错误。");
                        Toast.makeText(activity, wchatInfo, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        else if(requestId == 7)
        {
            // The reply for the history request: an array of orders, each itself an array of 11
            // fields. If any element is not an array, an exception is thrown and all parsing
            // stops, but the popup is still dismissed below.
            try
            {
                ArrayList<OrderItem> orders = new ArrayList<>();
                if (responseData != null)
                {
                    for (int i = 0; i < responseData.length(); i++)
                    {
                        JSONArray history = responseData.getJSONArray(i);

                        String bookTitle = history.optString(0, "");
                        String bookSubtitle = history.optString(1, "");
                        String faceFile = history.optString(2, "");
                        String tradeNo = history.optString(3, "");
                        String payDate = history.optString(4, "");
                        String validDate = history.optString(5, "");
                        int status = history.optInt(6, -1);
                        int buyPrice = history.optInt(7, 0);
                        int payType = history.optInt(8, 0);
                        int bookId = history.optInt(9, 0);
                        String imageUrl = history.optString(10, "");
                        OrderItem item = new OrderItem();
                        // A face folder is created for each order's book so that the adapter can
                        // cache the downloaded cover there. An order whose folder neither exists
                        // nor can be made is left out of the list.
                        String bookPath = MainApp.filesDirPath + "/book" + bookId + "/face/";
                        File f = new File(bookPath);
                        if (f.exists() || f.mkdirs()) {
                            item.title = bookTitle + " " + bookSubtitle;
                            item.faceFile = faceFile;
                            item.tradeNo = tradeNo;
                            item.payDate = payDate;
                            item.validDate = validDate;
                            // Maps the numeric pay type to a label. For example, 1 gives 支付宝支付,
                            // and any code not listed, including the default 0 when the field is
                            // absent, falls to 未知 or 微信支付.
                            item.payType = payType == 0 ? "微信支付" :
                                    payType == 1 ? "支付宝支付" :
                                    payType == 2 ? "微信扫码" :
                                    payType == 3 ? "支付宝扫码" :
                                    payType == 99 ? "客服手动生成" :
                                    payType == 101 ? "验证码" : "未知";
                            item.bookId = bookId;
                            item.imageUrl = imageUrl;
                            orders.add(item);
                        }
                    }
                }
                // An empty result, including a null reply, shows a toast and leaves any earlier
                // adapter in place.
                if (orders.size() > 0)
                    orderList.setAdapter(new BookOrderAdapter(getContext(), orders));
                else
                    Toast.makeText(activity, "您没有任何历史订单。", Toast.LENGTH_LONG).show();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            // Runs after both success and failure, so the waiting popup from the history tab never
            // stays on screen.
            if(popupWindow != null)
            {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    // 订单列表中的一项数据
    public static class OrderItem
    {
        public String title;       // 书名
        public String faceFile;    // 封面文件名称
        public String tradeNo;     // 订单单号
        public String validDate;   // 有效日期
        public String payType;     // 支付类型
        public String payDate;     // 支付日期
        public int bookId;         // 书本id
        public String imageUrl;    // 封面下载地址
    }

    // 显示购买订单历史的 Adapter 类
    public static class BookOrderAdapter extends BaseAdapter
    {
        public ArrayList<OrderItem> items;
        public LayoutInflater inflater;

        public BookOrderAdapter(Context context, ArrayList<OrderItem> list)
        {
            items = list;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() { return items.size(); }
        @Override
        public Object getItem(int i) { return null; }
        @Override
        public long getItemId(int i)
        {
            return i;
        }

        /**
         * Caches the row's child views in the row's tag so that a recycled row skips the
         * findViewById calls.
         */
        public static class OrderViewHolder
        {
            public ImageView bookImage;
            public TextView bookNameView;
            public TextView validDateView;
            public TextView payTypeView;
            public TextView payDateView;
            public TextView tradeNoView;
        }

        @Override
        public View getView(int i, View v, ViewGroup vg)
        {
            OrderViewHolder holder;
            OrderItem item;
            View view;
            // A null convertView means a new row is inflated and its holder is attached. Otherwise
            // the holder is taken back from the recycled row's tag.
            if (v == null)
            {
                view = inflater.inflate(R.layout.item_orderlist, vg, false);

                holder = new OrderViewHolder();
                holder.bookImage = view.findViewById(R.id.imgBook);
                holder.bookNameView = view.findViewById(R.id.tvBookname);
                holder.payDateView = view.findViewById(R.id.tvPaydate);
                holder.validDateView = view.findViewById(R.id.tvValiddate);
                holder.tradeNoView = view.findViewById(R.id.tvTradeno);
                holder.payTypeView = view.findViewById(R.id.tvUsertype);

                view.setTag(holder);
                // 缓存 ViewHolder 到 view 中
            }
            else
            {
                view = v;
                holder = (OrderViewHolder)v.getTag();
            }

            item = items.get(i);

            // The cover path matches the folder that onResult created for this book.
            String faceFilePath = MainApp.filesDirPath + "/book" + item.bookId + "/face/" + item.faceFile;
            File f = new File(faceFilePath);
            // A cover is loaded remotely unless a non-empty regular file already exists at the
            // path. For example, a zero-byte file left behind by a failed download triggers a new
            // download.
            boolean loadRemote = !(f.exists() && f.isFile() && f.length() > 0);

            if(loadRemote)
            {
                // The download runs on the shared executor with the URL and the target path as
                // parameters, and the callback sets the bitmap on the holder captured for this
                // call.
                BitmapLoadTask loader = new BitmapLoadTask((bitmap) -> {
                    holder.bookImage.setImageBitmap(bitmap);
                }, true);
                loader.executeOnExecutor(ServerRequest.cachedExecutor, item.imageUrl, faceFilePath);
            }
            else
            {
                Bitmap bmp = BitmapFactory.decodeFile(faceFilePath);
                holder.bookImage.setImageBitmap(bmp);
            }
            holder.bookNameView.setText(item.title);
            holder.payDateView.setText(new StringBuilder("付款时间：").append(item.payDate).toString());
            holder.validDateView.setText(new StringBuilder("有效期：").append(item.validDate).toString());
            holder.tradeNoView.setText(new StringBuilder("单号：").append(item.tradeNo).toString());
            holder.payTypeView.setText(new StringBuilder("支付方式：").append(item.payType).toString());

            return view;
        }
    }

    @SuppressLint("HandlerLeak")
    public class AlipayResultHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == 1)
            {
                @SuppressWarnings("unchecked")
                Map<String, String> map = (Map<String, String>) msg.obj;
                String resultStatus = null;
                String resultInfo = null;
                if(map != null)
                {
                    // Only resultStatus is passed on, under the extra key RESULT. If the map is
                    // null or has no such key, the extra is null.
                    for(String key: map.keySet())
                    {
                        if(TextUtils.equals(key, "resultStatus"))
                            resultStatus = map.get(key);
                        else if(TextUtils.equals(key, "result") || TextUtils.equals(key, "memo"))
                            resultInfo = map.get(key);
                    }
                }
                Intent it = new Intent(activity, Alipayresult.class);
                it.putExtra("RESULT", resultStatus);
                startActivity(it);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs after onViewCreated and again on every return to the fragment, for example back
        // from the pay screens, so the buttons follow the latest isLoaded value.
        if (MainApp.currentBook.isLoaded)
        {
            oldPrice.setPaintFlags(oldPrice.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            oldPrice.setText("本书您已购买");
            wxPayButton.setVisibility(View.INVISIBLE);
            aliPayButton.setVisibility(View.INVISIBLE);
            // For an owned book, the code-pay button is relabelled 打分支持, and QrPayClickListener
            // uses that label to open the app market instead.
            codePayButton.setVisibility(View.VISIBLE);
            codePayButton.setText("打分支持");
        }
        else
        {
            oldPrice.getPaint().setFlags(oldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            oldPrice.setText(priceText);
            wxPayButton.setVisibility(View.VISIBLE);
            aliPayButton.setVisibility(View.VISIBLE);
            codePayButton.setVisibility(View.VISIBLE);
            codePayButton.setText("扫码支付");
        }
        // The text fitting is posted so that it runs after layout, when each button has its final
        // size.
        wxPayButton.post(() -> AppUtils.fitButtonText(wxPayButton));
        aliPayButton.post(() -> AppUtils.fitButtonText(aliPayButton));
        codePayButton.post(() -> AppUtils.fitButtonText(codePayButton));
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Dismisses a waiting popup that is still open, so it does not outlive the fragment's
        // window if the history reply has not come back.
        if(popupWindow != null)
        {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    public class QrPayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // Chooses its action by the button text that onResume sets: 扫码支付 opens the QR payment
            // screen, and any other text opens this app's market page.
            if("扫码支付".equals(codePayButton.getText().toString()))
            {
                Intent it = new Intent(activity, Qcodepay.class);
                // The sale price is passed as a string in hundredths, the same value as the price
                // field.
                it.putExtra("saleprice", String.valueOf(price));
                startActivity(it);
            }
            else
            {
                try
                {
                    Uri uri = Uri.parse("market://details?id=com.nordetor.mjxgnyytbx");
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    // If no app can handle the market URI, startActivity throws, and the catch
                    // below shows a toast instead.
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(it);
                }
                catch(Exception ex)
                {
                    Toast.makeText(activity, "您的手机没有安装Android应用市场", Toast.LENGTH_SHORT).show();
                    ex.printStackTrace();
                }
            }
        }
    }

    public class AliPayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // The same guard as in the WeChat path: an owned book is never ordered again.
            if(MainApp.currentBook.isLoaded)
            {
                Toast.makeText(activity, "本用户已经购买此书，请勿重复购买。", Toast.LENGTH_SHORT).show();
                return;
            }

            ServerRequest req = new ServerRequest(activity);
            // funcid 10 makes the reply come back to the Alipay branch of onResult with id 10.
            String reason = String.valueOf(10);
            String price = String.valueOf(goBuy.this.price);

            HashMap<String, String> cmdParams = new HashMap<>();
            cmdParams.put("funcid", reason);
            cmdParams.put("marketid", "C");
            cmdParams.put("bookid", String.valueOf(MainApp.currentBook.curBook));
            cmdParams.put("saleprice", price);
            cmdParams.put("deviceid", MainApp.deviceId);
            cmdParams.put("mobileinfo", AppUtils.getSystemInfo());
            req.signParams(cmdParams);
            req.mode = 1;
            req.url = "https://app.textbook.example/v3/ALIpay/alireqpay";
            req.executeOnExecutor(ServerRequest.cachedExecutor);
        }
    }

    public class WxPayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // Stops here if the book is owned, so no second WeChat order is created.
            if(MainApp.currentBook.isLoaded)
            {
                Toast.makeText(activity, "本用户已经购买此书，请勿重复购买。", Toast.LENGTH_SHORT).show();
                return;
            }

            ServerRequest req = new ServerRequest(activity);
            // funcid 6 routes the reply to the WeChat branch of onResult. The other parameters
            // match the Alipay request except for funcid and URL.
            String reason = String.valueOf(6);
            String price = String.valueOf(goBuy.this.price);
            HashMap<String, String> cmdParams = new HashMap<>();
            cmdParams.put("funcid", reason);
            cmdParams.put("marketid", "C");
            cmdParams.put("bookid", String.valueOf(MainApp.currentBook.curBook));
            cmdParams.put("saleprice", price);
            cmdParams.put("deviceid", MainApp.deviceId);
            cmdParams.put("mobileinfo", AppUtils.getSystemInfo());
            req.signParams(cmdParams);
            req.mode = 1;
            req.url = "https://app.textbook.example/v3/WXpay/wxreqpay";
            req.executeOnExecutor(ServerRequest.cachedExecutor);
        }
    }
}
