package ui;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.columns.wordvideo.WordvideoUnit;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;

import java.io.File;
import java.util.ArrayList;

import app.agreement.dialog.policy.BitmapLoadTask;
import app.agreement.dialog.policy.ui.ServerRequest;

/** The word-video units: cover (fetched when missing; a lock over a locked unit), full name, Chinese name. */
public class UnitAdapter extends BaseAdapter {
    public final WordvideoUnit fragment;
    public final Activity activity;
    public final ArrayList<BookInfo.UnitInfo> units;

    public UnitAdapter(WordvideoUnit fragment, Activity activity, ArrayList<BookInfo.UnitInfo> units) {
        this.fragment = fragment;
        this.activity = activity;
        this.units = units;
    }

    @Override
    public int getCount() {
        return units.size();
    }

    @Override
    public Object getItem(int position) {
        return units.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = (LinearLayout) (convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.item_dianduunit, parent, false));
        BookInfo.UnitInfo unit = units.get(position);
        ((TextView) row.findViewById(R.id.tven)).setText(unit.fullName);
        ((TextView) row.findViewById(R.id.tvcn)).setText(unit.namecn);
        ImageView cover = row.findViewById(R.id.ivUnitface);
        File file = new File(fragment.unitDir + unit.photo);
        if (file.length() > 0) WordvideoUnit.bindUnitItem(fragment, BitmapFactory.decodeFile(file.getPath()), unit.userType, cover, row);
        else new BitmapLoadTask(bitmap -> {
            if (bitmap != null) WordvideoUnit.bindUnitItem(fragment, bitmap, unit.userType, cover, row);
        }, true).executeOnExecutor(ServerRequest.cachedExecutor, unit.photourl, file.getPath());
        return row;
    }
}
