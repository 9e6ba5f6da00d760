package ui;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.columns.abdc.AbdcUnit;
import com.nordetor.mjxgnyytbx.columns.letter.LetterInduction;
import com.nordetor.mjxgnyytbx.columns.wordvideo.WordvideoUnit;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;

import java.io.File;
import java.util.ArrayList;

import app.agreement.dialog.policy.BitmapLoadTask;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.ServerRequest;
import models.LetterItem;

/**
 * Units or letters of a page. Word-video units: cover (fetched when missing; a lock over a
 * locked unit), full name, Chinese name. Flash-card units: the name, marked when chosen, a lock
 * when locked. Letters: the title, marked when playing, a lock from the fourth on unless bought.
 */
public class UnitAdapter extends BaseAdapter {
    public final BaseFragment fragment;
    public final Activity activity;
    public final ArrayList<BookInfo.UnitInfo> dataList;
    public final ArrayList<LetterItem> letters;

    public UnitAdapter(BaseFragment fragment, Activity activity, ArrayList<BookInfo.UnitInfo> dataList) {
        this.fragment = fragment;
        this.activity = activity;
        this.dataList = dataList;
        this.letters = null;
    }

    public UnitAdapter(LetterInduction fragment, Activity activity, ArrayList<LetterItem> letters) {
        this.fragment = fragment;
        this.activity = activity;
        this.dataList = null;
        this.letters = letters;
    }

    @Override
    public int getCount() {
        return letters != null ? letters.size() : dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return letters != null ? letters.get(position) : dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (letters != null) {
            View cell = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.item_letters, parent, false);
            TextView title = cell.findViewById(R.id.tv);
            title.setText(letters.get(position).title);
            title.setBackgroundColor(position == ((LetterInduction) fragment).currentIndex ? activity.getResources().getColor(R.color.colorAccent) : Color.WHITE);
            cell.findViewById(R.id.ll).setVisibility(position >= 3 && !MainApp.currentBook.isLoaded && !MainApp.autoNextPaused ? View.VISIBLE : View.GONE);
            return cell;
        }
        BookInfo.UnitInfo unit = dataList.get(position);
        if (fragment instanceof AbdcUnit) {
            View row = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.item_simpleunit, parent, false);
            ((TextView) row.findViewById(R.id.tvUnitName)).setText(unit.fullName);
            row.setBackgroundColor(unit.ischecked ? activity.getResources().getColor(R.color.colorAccent) : Color.WHITE);
            row.findViewById(R.id.llLock).setVisibility(unit.userType <= 0 ? View.VISIBLE : View.GONE);
            return row;
        }
        WordvideoUnit words = (WordvideoUnit) fragment;
        LinearLayout row = (LinearLayout) (convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.item_dianduunit, parent, false));
        ((TextView) row.findViewById(R.id.tven)).setText(unit.fullName);
        ((TextView) row.findViewById(R.id.tvcn)).setText(unit.namecn);
        ImageView cover = row.findViewById(R.id.ivUnitface);
        cover.setTag(R.id.ivUnitface, unit);
        File file = new File(words.unitDir + unit.photo);
        if (file.length() > 0) WordvideoUnit.bindUnitItem(words, BitmapFactory.decodeFile(file.getPath()), unit.userType, cover, row);
        else new BitmapLoadTask(bitmap -> {
            if (bitmap != null && cover.getTag(R.id.ivUnitface) == unit) WordvideoUnit.bindUnitItem(words, bitmap, unit.userType, cover, row);
        }, true).executeOnExecutor(ServerRequest.cachedExecutor, unit.photourl, file.getPath());
        return row;
    }
}
