/*
 * Builds the home screen for the currently selected book: a grid of study functions, a rotating
 * banner of locally stored ad images and a toolbar of shortcuts, all driven by the shared state in
 * MainApp.currentBook and MainApp.settings. onViewCreated wires the views, asks the server for the
 * book's units when none are loaded, fills the banner from image files on disk and calls
 * buildFunctionItems to fill the grid list. onResult receives the unit list, stores it on the
 * current book and rebuilds the grid. FunctionAdapter renders the items list, and
 * FunctionClickListener navigates to the destination stored in the clicked item. A Handler turns
 * the banner page every five seconds until onPause removes the pending runnable.
 */
package com.nordetor.mjxgnyytbx.columns;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;
import com.nordetor.mjxgnyytbx.utilitis.AutoRowHeightGridView;
import com.nordetor.mjxgnyytbx.utilitis.PagerIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import auth.model.AdvData;
import app.agreement.dialog.policy.PurchaseDialog;
import app.agreement.dialog.policy.ui.ServerRequest;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import app.agreement.dialog.policy.ui.BaseFragment;

public class HomeFragment extends BaseFragment {

    public LinearLayout toolbarLayout;
    public LinearLayout exerBookLayout;
    public LinearLayout gamesLayout;
    public LinearLayout wordBookLayout;
    public LinearLayout dictionaryLayout;
    public RelativeLayout advsLayout;
    /**
     * Adapter over the items list; it must exist before buildFunctionItems runs, because that
     * method calls notifyDataSetChanged on it.
     */
    public FunctionAdapter functionAdapter;

    /**
     * Grid entries in display order; buildFunctionItems clears and refills it, so an item's
     * position can change when the book changes.
     */
    public ArrayList<FunctionItem> items;
    public LayoutInflater inflater;
    /**
     * Title backgrounds picked by grid position, wrapping around after the last entry.
     */
    public static final int[] itemBackgrounds = {
            R.drawable.img_bg_item01,
            R.drawable.img_bg_item02,
            R.drawable.img_bg_item03,
            R.drawable.img_bg_item04,
            R.drawable.img_bg_item05,
            R.drawable.img_bg_item06,
            R.drawable.img_bg_item07,
            R.drawable.img_bg_item08,
            R.drawable.img_bg_item09,
            R.drawable.img_bg_item10,
            R.drawable.img_bg_item11
    };
    /**
     * Pages of the banner, built once in onViewCreated and handed to the pager adapter as they
     * are.
     */
    public List<ImageView> bannerViews;
    public PagerIndicator bannerIndicator;
    public ViewPager bannerPager;
    public Handler bannerHandler;
    /**
     * Self-reposting task that advances the banner; kept in a field so onPause can remove it from
     * bannerHandler.
     */
    public Runnable bannerRunnable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for FunctionAdapter, which inflates its grid cells with this inflater.
        this.inflater = inflater;
        text = "HOME";
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(MainApp.currentBook.hintSelectBook, MainApp.currentBook.noBookHint);

        // View lookups and the grid adapter are set up only when the base class has provided
        // rootView.
        if (rootView != null) {
            toolbarLayout = rootView.findViewById(R.id.llToolbar);
            exerBookLayout = rootView.findViewById(R.id.llExerBook);
            gamesLayout = rootView.findViewById(R.id.llGames);
            wordBookLayout = rootView.findViewById(R.id.llWordBook);
            dictionaryLayout = rootView.findViewById(R.id.llDictionary);
            advsLayout = rootView.findViewById(R.id.rladvs);

            // The grid starts with an empty list; buildFunctionItems fills it later in this
            // method.
            GridView gvFunctions = (AutoRowHeightGridView) rootView.findViewById(R.id.gvFunctions);
            items = new ArrayList<>();
            functionAdapter = new FunctionAdapter();
            gvFunctions.setAdapter(functionAdapter);
            gvFunctions.setOnItemClickListener(new FunctionClickListener());
        }

        // units of the current book are not loaded yet: request them
        if (MainApp.currentBook.units == null || MainApp.currentBook.units.size() <= 0) {
            // The reply arrives through onResult, which stores the units and rebuilds the grid.
            final ServerRequest apiRequest = new ServerRequest(activity);
            apiRequest.requestAllUnits(String.valueOf(100));
        }

        // A banner page is created only for entries with level above 100 whose image file already
        // exists under the app's advs directory; other entries are skipped.
        bannerViews = new ArrayList<>();
        if (MainApp.settings.items != null) {
            for (final AdvData.Item item : MainApp.settings.items) {
                if (item.level > 100) {
                    String path = MainApp.filesDirPath + "/advs/" + item.name;
                    File file = new File(path);
                    if (file.exists()) {
                        ImageView imageView = new ImageView(activity);
                        imageView.setLayoutParams(new ConstraintLayout.LayoutParams(
                                ConstraintLayout.LayoutParams.MATCH_PARENT,
                                ConstraintLayout.LayoutParams.MATCH_PARENT
                        ));
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        imageView.setImageURI(Uri.fromFile(file));
                        // A tap acts only when MainApp.autoNextPaused is false and either no
                        // "LogTimes" extra is set or the launch count has reached it; for example,
                        // with "LogTimes" set to "3" and launchCount 2 the tap does nothing.
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String value = MainApp.settings.extras.get("LogTimes");
                                if (!MainApp.autoNextPaused && (value == null || MainApp.settings.launchCount >= Integer.parseInt(value))) {
                                    // Link type 0 opens item.content as a URI in an external
                                    // viewer; link type 1 opens the in-app market destination with
                                    // item.content as the package name. Other types, and content
                                    // of three characters or fewer, are ignored.
                                    if (item.linkType == 0) {
                                        if (item.content.length() > 3) {
                                            Uri uri = Uri.parse(item.content);
                                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                            startActivity(intent);
                                        }
                                    } else if (item.linkType == 1) {
                                        // open application market.
                                        if (item.content.length() > 3) {
                                            Bundle bundle = new Bundle();
                                            bundle.putString("packagename", item.content);
                                            activity.navController.navigate(R.id.id_AppMarket, bundle, null);
                                        }
                                    }
                                }
                            }
                        });
                        bannerViews.add(imageView);
                    }
                }
            }
        }
        // Captured as final so the rotation runnable can wrap around without re-reading the list.
        final int size = bannerViews.size();
        if (size > 0) {
            bannerPager = rootView.findViewById(R.id.vpBanner);
            bannerPager.setAdapter(new BannerPagerAdapter());
            bannerPager.addOnPageChangeListener(new BannerPageListener());
            bannerPager.setCurrentItem(0);

            // The indicator needs the page count before it draws its dots, so invalidate is called
            // after setting it.
            bannerIndicator = view.findViewById(R.id.piBanner);
            bannerIndicator.pageCount = size;
            bannerIndicator.dotSpacing = 30;
            bannerIndicator.invalidate();

            // switch to the next banner every 5 seconds
            bannerHandler = new Handler();
            // The first switch happens five seconds after setup, and each run schedules the next
            // one five seconds later.
            bannerHandler.postDelayed(bannerRunnable = new Runnable() {
                @Override
                public void run() {
                    int currentItem = bannerPager.getCurrentItem();
                    currentItem++;
                    // Wraps the last page back to the first: with three pages the order is 0, 1,
                    // 2, 0.
                    if (currentItem >= size) {
                        currentItem = 0;
                    }
                    bannerPager.setCurrentItem(currentItem);
                    bannerHandler.postDelayed(this, 5000);
                }
            }, 5000);
        } else {
            // With no usable banner images the whole ad area is hidden and no handler is started.
            advsLayout.setVisibility(View.GONE);
        }

        // Runs after the adapter exists; it fills the grid from whatever book data is already
        // loaded.
        buildFunctionItems();

        // The toolbar shortcuts exist only once a book is chosen; with curBook 0 the whole toolbar
        // is hidden.
        if (MainApp.currentBook.curBook > 0) {
            if (MainApp.currentBook.songIndex > 0) {
                exerBookLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.playClickSound();
                        // Sets the shared current unit before navigating, so the exercise book
                        // screen opens on that unit.
                        MainApp.currentBook.currentUnit = MainApp.currentBook.exerciseBookUnit;
                        activity.navController.navigate(R.id.id_exerbook, null, null);
                    }
                });
            } else {
                exerBookLayout.setVisibility(View.GONE);
            }
            // The games and word book shortcuts share the same condition, wordIndex above zero.
            if (MainApp.currentBook.wordIndex > 0) {
                gamesLayout.setVisibility(View.VISIBLE);
                gamesLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.playClickSound();
                        activity.navController.navigate(R.id.id_gamehome, null, null);
                    }
                });
            } else {
                gamesLayout.setVisibility(View.GONE);
            }
            if (MainApp.currentBook.wordIndex > 0) {
                wordBookLayout.setVisibility(View.VISIBLE);
                wordBookLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.playClickSound();
                        MainApp.currentBook.currentUnit = MainApp.currentBook.wordBookUnit;
                        activity.navController.navigate(R.id.id_wordbook, null, null);
                    }
                });
            } else {
                wordBookLayout.setVisibility(View.GONE);
            }
            dictionaryLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.navController.navigate(R.id.id_dictionary, null, null);
                }
            });
            toolbarLayout.setVisibility(View.VISIBLE);
        } else {
            toolbarLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the grid list from the current book's index fields; it is called from onViewCreated
     * and again from onResult, so it clears the list first so entries do not repeat. It also
     * controls the "select book" button.
     */
    public final void buildFunctionItems() {
        Button btGoSelectBook = rootView.findViewById(R.id.btGoSelectBook);
        // The button shows only when no book is chosen and a user id exists; the click checks the
        // user id again, and if it is gone it shows a message and exits the app.
        if (MainApp.currentBook.curBook == 0 && MainApp.settings.userId > 0) {
            btGoSelectBook.setVisibility(View.VISIBLE);
            btGoSelectBook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MainApp.settings.userId > 0) {
                        activity.navController.navigate(R.id.id_selectBook, null, null);
                    } else {
                        Toast.makeText(activity, "用户信息丢失，请重新打开App。", Toast.LENGTH_LONG).show();
                        MainApp.exitApp();
                    }
                }
            });
        } else {
            btGoSelectBook.setVisibility(View.GONE);
        }
        items.clear();
        items.trimToSize();

        // Study progress texts come from this preferences file, with a default message when no key
        // is stored.
        SharedPreferences settings = activity.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        if (MainApp.currentBook.lessonTotal != 0) {
            FunctionItem item = new FunctionItem();
            item.title = "干货课堂";
            item.subtitle = "提炼单元知识，稳固提高";
            // The progress key uses the item's position at the moment it is added, not its
            // feature. For example, if lessonTotal is 0, the textbook entry reads "ItemStudied0"
            // rather than "ItemStudied1".
            item.progress = settings.getString("ItemStudied" + items.size(), "您还没开始学习。");
            item.actionId = R.id.id_classunit;
            items.add(item);
        }

        if (MainApp.currentBook.exerIndex > 0) {
            FunctionItem item = new FunctionItem();
            item.title = "课文详解";
            item.subtitle = "课文读音跟读，口语测评";
            item.progress = settings.getString("ItemStudied" + items.size(), "您还没开始学习。");
            item.actionId = R.id.id_textbookunit;
            items.add(item);
        }

        if (MainApp.currentBook.dialogIndex != 0) {
            FunctionItem item = new FunctionItem();
            item.title = "学霸笔记";
            item.subtitle = "详细重点难点，学霸记录";
            item.progress = settings.getString("ItemStudied" + items.size(), "您还没开始学习。");
            item.actionId = R.id.id_notesunit;
            items.add(item);
        }

        // This entry appears when either writeIndex or useIndex is non-zero.
        if (MainApp.currentBook.writeIndex != 0 || MainApp.currentBook.useIndex != 0) {
            FunctionItem item = new FunctionItem();
            item.title = "视频学习";
            item.subtitle = "课文歌曲视频，边看边学";
            item.progress = settings.getString("ItemStudied" + items.size(), "您还没开始学习。");
            item.actionId = R.id.id_songunit;
            items.add(item);
        }

        if (MainApp.currentBook.readIndex != 0) {
            FunctionItem item = new FunctionItem();
            item.title = "重点句型";
            item.subtitle = "常用经典句型，举一反三";
            item.progress = settings.getString("ItemStudied" + items.size(), "您还没开始学习。");
            item.actionId = R.id.id_patternunit;
            items.add(item);
        }

        if (MainApp.currentBook.wordIndex > 0) {
            FunctionItem item = new FunctionItem();
            item.title = "单词学习";
            item.subtitle = "读音释义例句，趣背单词";
            item.progress = settings.getString("ItemStudied" + items.size(), "您还没开始学习。");
            item.actionId = R.id.id_wordunit;
            items.add(item);
        }

        if (MainApp.currentBook.videoIndex > 0) {
            FunctionItem item = new FunctionItem();
            item.title = "课文点读";
            item.subtitle = "场景对话，逐句点读学习";
            item.progress = settings.getString("ItemStudied" + items.size(), "您还没开始学习。");
            item.actionId = R.id.id_dianduunit;
            items.add(item);
        }

        // This entry appears when either the word or the video content is present.
        if (MainApp.currentBook.wordIndex > 0 || MainApp.currentBook.videoIndex > 0) {
            FunctionItem item = new FunctionItem();
            item.title = "听写助手";
            item.subtitle = "自动诵读录音，纸质练习";
            item.progress = settings.getString("ItemStudied" + items.size(), "您还没开始学习。");
            item.actionId = R.id.id_dictationunit;
            items.add(item);
        }

        if (MainApp.currentBook.songIndex > 0) {
            FunctionItem item = new FunctionItem();
            item.title = "同步练习";
            item.subtitle = "单元同步习题，海量题库";
            item.progress = settings.getString("ItemStudied" + items.size(), "您还没开始学习。");
            item.actionId = R.id.id_exerciseunit;
            items.add(item);
        }

        if (MainApp.currentBook.patternIndex > 0) {
            FunctionItem item = new FunctionItem();
            item.title = "自然拼读";
            item.subtitle = "字母联系发音，看就能读";
            item.progress = settings.getString("ItemStudied" + items.size(), "您还没开始学习。");
            item.actionId = R.id.id_pinduhome;
            items.add(item);
        }

        if (MainApp.currentBook.noteIndex > 0) {
            FunctionItem item = new FunctionItem();
            item.title = "国际音标";
            item.subtitle = "标准音标，掌握发音基础";
            item.progress = settings.getString("ItemStudied" + items.size(), "您还没开始学习。");
            item.actionId = R.id.id_phonetichome;
            items.add(item);
        }

        if (MainApp.currentBook.textIndex > 0) {
            FunctionItem item = new FunctionItem();
            item.title = "经典童谣";
            item.subtitle = "经典儿歌童谣，边学边唱";
            item.progress = settings.getString("ItemStudied" + items.size(), "您还没开始学习。");
            item.actionId = R.id.id_rhymehome;
            items.add(item);
        }

        // The grid is notified only when at least one entry was added.
        if (items.size() > 0) {
            functionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only a reply with code 100 and a non-null array is handled; other replies leave the book's
     * units and the grid unchanged.
     */
    @Override
    public void onResult(int serverCode, String info, JSONArray jsonArray, String extra, byte[] obj) {
        if (serverCode == 100 && jsonArray != null) {
            // Gson parses the JSON array text into a list of UnitInfo, and the result replaces the
            // units on the shared current book.
            MainApp.currentBook.units = new Gson().fromJson(jsonArray.toString(),
                    new TypeToken<ArrayList<BookInfo.UnitInfo>>() {}.getType());
            buildFunctionItems();
        }
    }

    /**
     * Removes the pending banner task so the pager stops switching pages while the fragment is
     * paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (bannerHandler != null) {
            bannerHandler.removeCallbacks(bannerRunnable);
        }
    }

    /**
     * One grid entry: display texts plus the navigation destination id used when it is tapped.
     */
    public static class FunctionItem {
        public String title;
        public String subtitle;
        public String progress;
        public int actionId;
    }

    public class FunctionAdapter extends BaseAdapter {
        @Override
        public int getCount() { return items.size(); }

        @Override
        public Object getItem(int position) { return null; }

        @Override
        public long getItemId(int position) { return position; }

        /**
         * Reuses recycled cells through the ViewHolder stored in the view's tag, so findViewById
         * runs only when a cell is first inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_function, parent, false);
                holder = new ViewHolder();
                holder.titleView = convertView.findViewById(R.id.tvTitle);
                holder.subtitleView = convertView.findViewById(R.id.tvSubtitle);
                holder.studyView = convertView.findViewById(R.id.tvStudy);

                ImageView imageView = convertView.findViewById(R.id.ivIcon);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            FunctionItem item = items.get(position);
            holder.titleView.setText(item.title);
            holder.subtitleView.setText(item.subtitle);
            holder.studyView.setText(item.progress);

            // For example, position 12 with 11 backgrounds uses index 1, the second drawable.
            int index = position % itemBackgrounds.length;
            holder.titleView.setBackgroundResource(itemBackgrounds[index]);

            return convertView;
        }

        public class ViewHolder {
            public TextView titleView;
            public TextView subtitleView;
            public TextView studyView;
        }
    }

    public class FunctionClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            FunctionItem item = items.get(position);
            if (item == null) return;

            // Without a chosen book a tap opens the purchase dialog instead of navigating.
            if (MainApp.currentBook.curBook == 0) {
                (new PurchaseDialog(activity)).show();
            } else {
                // Records the tapped grid position on the activity before navigating to the item's
                // destination.
                activity.stateCounter = position;
                activity.playClickSound();
                activity.navController.navigate(item.actionId, null, null);
            }
        }
    }

    /**
     * Serves the prebuilt banner views; each view is its own page key, which lets isViewFromObject
     * compare by identity.
     */
    public class BannerPagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(bannerViews.get(position));
            return bannerViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; it stays in bannerViews and is added again when the page
            // comes back.
            container.removeView(bannerViews.get(position));
        }

        @Override
        public int getCount() {
            return bannerViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Keeps the page indicator in step with the pager while the user swipes and when the timer
     * changes the page.
     */
    public class BannerPageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            bannerIndicator.currentPage = position;
            bannerIndicator.pageOffset = positionOffset;
            bannerIndicator.invalidate();
        }

        @Override
        public void onPageSelected(int position) {
            bannerIndicator.currentPage = position;
            bannerIndicator.pageOffset = 0;
            bannerIndicator.invalidate();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }
}
