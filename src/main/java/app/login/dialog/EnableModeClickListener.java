/*
 * Builds a modal dialog that lists paid-book records parsed from a JSON array and lets the user
 * pick one to log in with. The constructor inflates the layout, wires the login and cancel
 * buttons, and turns each qualifying row into a record. When at least one record exists, it also
 * attaches the list adapter and the row click handler. Clicking a row updates the shared items
 * list, the adapter's highlighted position and the selected field. The login button reads selected
 * and hasItems to store the user and book, finish all activities and start Advert with hasadv 0.
 * show must be called after construction to size and display the dialog.
 */
package app.login.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyytbx.Advert;
import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;

public class EnableModeClickListener {
    public final Dialog dialog;
    public final View dialogView;
    public final LayoutInflater inflater;
    public final Context context;
    /**
     * The same list instance is handed to the adapter, so checked flags set by the click handler
     * are what getView renders.
     */
    public ArrayList<GameFinishListener> items;
    /**
     * Assigned exactly once, at the end of the constructor, and true only when at least one row
     * passed the filter.
     */
    public final boolean hasItems;
    /**
     * Stays null until the user clicks a row that passes the device check, so pressing login
     * without such a click shows the failure toast.
     */
    public GameFinishListener selected;
    /**
     * Left null when there are no records; it is only used by the click handler, which is attached
     * only when this adapter exists.
     */
    public FollowCompletionListener adapter;

    @SuppressLint("InflateParams")
    public EnableModeClickListener(Context context, JSONArray paybook) {
        this.context = context;
        this.dialog = new Dialog(context, R.style.DialogTools);
        this.inflater = LayoutInflater.from(context);
        dialogView = this.inflater.inflate(R.layout.dialog_selectuser, null);
        this.selected = null;
        Button bt=(Button)this.dialogView.findViewById(R.id.btLogin);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the success path and the failure path fall through to dismissing the dialog
                // below.
                if (hasItems&&selected!=null) {
                    // From MainActivity or from the start (SplashActivity) alike.
                    // The user and book are stored before all activities are finished, so the
                    // Advert screen starts with them already set.
                    MainApp.settings.saveUserId(EnableModeClickListener.this.context,selected.userId);
                    BookInfo.saveCurBook(EnableModeClickListener.this.context,selected.bookId);
                    MainApp.instance.finishAllActivities();
                    Intent intent=new Intent(MainApp.instance ,Advert.class);
                    intent.putExtra("hasadv",0);
                    EnableModeClickListener.this.context.startActivity(intent);
                }else{
                    Toast.makeText(EnableModeClickListener.this.context,"您没有选择付费记录，登录失败。",Toast.LENGTH_LONG).show();
                }
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        bt=(Button)this.dialogView.findViewById(R.id.btCancel);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        this.items = new ArrayList<>();

        // A null array leaves items empty, which leads to the no-records title further down.
        if (paybook != null) {
            String s1, s2, s3, s4,s5;
            int d=0;
            int i, i2, i3;
            for (int i1 = 0; i1 < paybook.length(); i1++) {
                // Each row is an inner array read by position: a flag, user id, book id, book
                // name, grade, date text, token and device level; missing values default to 0 or
                // an empty string.
                JSONArray item = paybook.optJSONArray(i1);
                i = item.optInt(0, 0);
                i2 = item.optInt(1, 0);
                i3 = item.optInt(2, 0);
                s1 = item.optString(3, "");
                s2 = item.optString(4, "");
                s3 = item.optString(5, "");
                s4 = item.optString(6, "");
                d=item.optInt(7, 0);
                s5="";
                // Rows whose first or second value is zero, negative or missing are skipped, so a
                // row such as [1, 0, ...] never appears in the list.
                if (i > 0&&i2>0) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    Date date;
                    try {
                        // A "yyyy-MM-dd HH:mm:ss" timestamp is reduced to its date part for
                        // display; on a parse failure s5 stays empty and the raw text is used.
                        date = sdf.parse(s3);
                        if (date != null) {
                            sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                            s5 = sdf.format(date);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    GameFinishListener record = new GameFinishListener();
                    record.userId = i2;
                    record.bookId = i3;
                    record.bookName = s1;
                    record.grade = s2;
                    // fall back to the raw date text if it could not be parsed
                    if (TextUtils.isEmpty(s5)) {
                        record.day = s3;
                    } else {
                        record.day = s5;
                    }
                    record.deviceLevel= d;
                    record.token = s4;
                    items.add(record);
                }
            }
        }
        // When no records remain, only the title text changes and no adapter is set, so the list
        // stays empty.
        if (items.size() <= 0) {
            TextView title = (TextView) this.dialogView.findViewById(R.id.tvTitle);
            title.setText("您没有付费记录，无需重新登录。");
            this.hasItems = false;
        } else {
            this.hasItems = true;
        }
        if (this.hasItems) {
            ListView listView = (ListView) this.dialogView.findViewById(R.id.lvPayBook);
            // The header is added as non-selectable, but it still occupies list position 0, which
            // is why the click handler subtracts one.
            listView.addHeaderView(LayoutInflater.from(this.context).inflate(R.layout.item_paydata_head, null), null, false);
            this.adapter = new FollowCompletionListener(this.items);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new ItemClickListener());
        }
    }

    /**
     * Does nothing if there is no window. Otherwise it sizes the dialog to 90% of the screen width
     * and 60% of the height, e.g. 1080x1920 gives 972x1152. The dialog is not cancelable, so only
     * the two buttons close it.
     */
    public void show() {
        if (this.dialog != null) {
            if (this.dialog.getWindow() != null) {
                this.dialog.getWindow().setContentView(this.dialogView);
                this.dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.9), (int) (MainApp.screenHeight * 0.6));
                this.dialog.setCancelable(false);
                this.dialog.getWindow().setDimAmount(0.7f);
                this.dialog.show();
            }
        }
    }

    public class FollowCompletionListener extends BaseAdapter {
        public final ArrayList<GameFinishListener> items;
        /**
         * -1 means no row is highlighted; the click handler sets it even for rows blocked by the
         * device check.
         */
        public int selectedPosition = -1;

        public FollowCompletionListener(ArrayList<GameFinishListener> plans) {
            this.items = plans;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            View itemView;
            ExercisePreparedListener viewHolder;
            // New views get a holder cached in their tag, so recycled rows skip the findViewById
            // lookups.
            if (convertView == null) {
                itemView = EnableModeClickListener.this.inflater.inflate(R.layout.item_paydata, viewGroup, false);
                viewHolder = new ExercisePreparedListener();
                viewHolder.radioButton = itemView.findViewById(R.id.rbSelect);
                viewHolder.bookName = itemView.findViewById(R.id.tvBookName);
                viewHolder.day = itemView.findViewById(R.id.tvDay);
                viewHolder.grade = itemView.findViewById(R.id.tvGrade);
                viewHolder.userId = itemView.findViewById(R.id.tvUserID);
                itemView.setTag(viewHolder);
            } else {
                itemView = convertView;
                viewHolder = (ExercisePreparedListener) itemView.getTag();
            }
            if (this.selectedPosition == i) {
                itemView.setBackgroundResource(R.drawable.shape_wordquestion);
            } else {
                // This reset is needed because a recycled view keeps the background of the row it
                // showed before.
                itemView.setBackgroundResource(0);
            }
            GameFinishListener activityItem = items.get(i);
            // The radio only mirrors the record's checked flag; selection itself happens through
            // the list's item click.
            viewHolder.radioButton.setChecked(activityItem.checked);
            // records already bound to another device cannot be selected
            if(activityItem.deviceLevel>=2 &&
                    !MainApp.deviceId.equals(activityItem.token) ){
                // A device level of 0 or 1 always leaves the radio enabled; from level 2 on, it is
                // enabled only when the token equals MainApp.deviceId.
                viewHolder.radioButton.setEnabled(false);
            } else {
                viewHolder.radioButton.setEnabled(true);
            }
            viewHolder.userId.setText(String.valueOf(activityItem.userId));
            viewHolder.grade.setText(activityItem.grade);
            viewHolder.day.setText(activityItem.day);
            viewHolder.bookName.setText(activityItem.bookName);
            return itemView;
        }

        public class ExercisePreparedListener {
            public RadioButton radioButton;
            public TextView day;
            public TextView grade;
            public TextView userId;
            public TextView bookName;
        }
    }

    /**
     * Holds one parsed row plus the UI-only checked flag.
     */
    public static class GameFinishListener {
        public boolean checked = false;
        public int userId = 0;
        public int bookId = 0;
        public String bookName = "";
        public String grade = "";
        public String day = "";
        public String token = "";
        /**
         * Compared against 2, together with token, to decide whether the record is bound to
         * another device.
         */
        public int deviceLevel = 0;
    }

    public class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            // position 0 is the list header
            int index = position - 1;
            // Clicking the header gives index -1 and is ignored by this range check.
            if (index < items.size() && index >= 0) {
                // The highlight is stored before the device check, but a redraw is only requested
                // in the allowed branch, so a blocked row's highlight shows on the next redraw.
                adapter.selectedPosition = index;
                GameFinishListener activityItem = items.get(index);
                if(activityItem.deviceLevel>=2 &&
                        !MainApp.deviceId.equals(activityItem.token) ){
                    Toast.makeText(EnableModeClickListener.this.context,
                            "本应用按设备授权，您已经在太多设备上重新登录此账号，请使用您购买本应用的设备登录。", Toast.LENGTH_LONG).show();
                } else {
                    // Clearing every flag first keeps at most one record checked at a time.
                    for (int i = 0; i < items.size(); i++) {
                        items.get(i).checked = false;
                    }
                    activityItem.checked = true;
                    selected = activityItem;
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
