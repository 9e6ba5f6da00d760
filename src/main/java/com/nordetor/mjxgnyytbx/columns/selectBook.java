/*
 * Shows a two-level book picker. First it requests the book categories and turns the reply into
 * one tab per category. Selecting a tab lays out that category's book names as rows of three
 * buttons and clicks one of them automatically. Each click requests the list of books under that
 * name and fills a grid with covers, titles and prices. Tapping a book opens a confirmation
 * dialog; confirming saves the book id and restarts the app through Advert. The network replies
 * for both requests come back through onResult.
 */
package com.nordetor.mjxgnyytbx.columns;

import android.annotation.SuppressLint;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.tabs.TabLayout;
import com.nordetor.mjxgnyytbx.Advert;
import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.BitmapLoadTask;
import appcore.widgets.common.base.ConfirmDialog;
import app.agreement.dialog.policy.ui.ServerRequest;
import app.agreement.dialog.ui.LayoutPostTask;
import util.ExerciseUtils;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;

public class selectBook extends BaseFragment {
	/**
	 * Holds the nonce of the latest book-list request. It is set only by
	 * CategoryClickListener.onClick and read by the command 62 branch of onResult.
	 */
	public String pendingRequest;

	@Override
	public void onResult(int command, String orderNO, JSONArray jsonArray, String timestamp, byte[] stat) {
		// Rows are read as [subject, book name] pairs. Consecutive rows with the same subject go
		// into one category, so a subject that comes back after a different one starts a second
		// category. Rows with an empty subject are skipped.
		if (command == 61) {
			categories.clear();
			if (jsonArray != null) {
				String name = "";
				BookCategory category = null;
				for (int r = 0; r < jsonArray.length(); r++) {
					JSONArray row = jsonArray.optJSONArray(r);
					String subject = row.optString(0, "");
					String book = row.optString(1, "");

					if (subject.length()>0) {
						if (!subject.equals(name)) {
							name = subject;
							category = new BookCategory(name);
							categories.add(category);
						}
						category.bookNames.add(book);
					}
				}
			}
			if (categories != null) {
				TabLayout.Tab activeTab = null;
				for (BookCategory category : categories) {
					TabLayout.Tab tab = tabLayout.newTab();
					tab.setText(category.categoryName);
					tab.setTag(category);
					// The first tab added is selected at once, which fires onTabSelected. A later
					// select() on a "新概念" tab moves the selection and rebuilds the rows again.
					// When several categories match, the last one wins.
					tabLayout.addTab(tab, tabLayout.getTabCount() == 0);
					if (category.categoryName.contains("新概念")) {
						activeTab = tab;
					}
				}
				if (activeTab != null) {
					activeTab.select();
				}
			}
		} else if (command == 62) {
			// A reply for request 62 is dropped unless its order number matches the one stored by
			// the last tap, so a late reply for an earlier tap cannot overwrite the grid.
			if (!pendingRequest.equals(orderNO)) {
				return;
			}
			// The grid is rebuilt wholesale from the reply. Missing columns fall back to 0, "" or
			// -1, so the price line is hidden for them.
			books.clear();
			books.trimToSize();
			if (jsonArray != null) {
				for (int r = 0; r < jsonArray.length(); r++) {
					BookItem book = new BookItem();
					JSONArray row = jsonArray.optJSONArray(r);
					book.id = row.optInt(0, 0);
					book.subject = row.optString(1, "");
					book.grade = row.optString(2, "");
					book.coverFileName = row.optString(3, "");
					book.coverUrl = row.optString(4, "");
					book.title = row.optString(5, "");
					book.priceFen = row.optInt(6, -1);
					books.add(book);
				}
			}
			// getView reads books directly, so the grid only redraws after this notify call.
			bookAdapter.notifyDataSetChanged();
		}
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Kept because BookAdapter.getView inflates its item layout through this inflater.
		this.inflater = inflater;
		text = "SelectBook";
		return inflater.inflate(R.layout.fragment_selectbook, container, false);
	}

	public LayoutInflater inflater;
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		activity.setTitles(MainApp.currentBook.hintSelectBook, "选择课本");

		contentLayout = (LinearLayout) rootView.findViewById(R.id.llBase);
		tabLayout = (TabLayout) rootView.findViewById(R.id.tlTitle);
		GridView booksView = (GridView) rootView.findViewById(R.id.gvBooks);
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(@NonNull TabLayout.Tab tab) {
				BookCategory category = (BookCategory) tab.getTag();
				if ((category == null) || (categories == null)) {
					return;
				} else {
					contentLayout.removeAllViews();
					// The rows are rebuilt from scratch on every selection, and the old ones are
					// removed first.
					int bookCount = category.bookNames.size();
					LinearLayout currentRow = null;
					TextView activeItem = null;
					TextView firstItem = null;
					CategoryClickListener clickListener = new CategoryClickListener();
					for (int i = 0; i < bookCount; i++) {
						String text = category.bookNames.get(i);
						// Only the displayed label is shortened. The tag set below keeps the full
						// name, which is what gets sent as "bookname".
						text = text.replace("初中英语","").replace("小学英语","").replace("高中英语","");
						// three book names per row
						if ((i % 3) == 0) {
							currentRow = new LinearLayout(activity);
							currentRow.setOrientation(LinearLayout.HORIZONTAL);
							currentRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
							contentLayout.addView(currentRow);
						}
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
						layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp2), getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
						TextView textView = new TextView(activity);
						textView.setBackgroundColor(Color.WHITE);
						textView.setGravity(Gravity.CENTER);
						textView.setLayoutParams(layoutParams);
						textView.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
						textView.setText(text);
						textView.setTextColor(getResources().getColor(R.color.colorAndroidText));
						textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
						textView.setTag(category.bookNames.get(i));
						textView.setOnClickListener(clickListener);
						currentRow.addView(textView);
						if (firstItem == null) {
							firstItem = textView;
						}
						// In a "新概念" category, the first button whose label also contains "新概念" is
						// preferred. In any other category, the first button is preferred. If
						// nothing matches, the first button is used.
						if ((activeItem == null) && (!category.categoryName.contains("新概念") || text.contains("新概念"))) {
							activeItem = textView;
						}
					}
					// fill the last row with spaces
					int extraCount = bookCount % 3;
					if (extraCount > 0) {
						for (int i = 0; i < (3 - extraCount); i++) {
							Space space = new Space(activity);
							LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
							layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
							space.setLayoutParams(layoutParams);
							currentRow.addView(space);
						}
					}
					{
						if (activeItem != null) {
							firstItem = activeItem;
						}
						if (firstItem != null) {
							// A synthetic click highlights the chosen button and sends the
							// book-list request, so the grid fills without any user tap.
							clickListener.onClick(firstItem);
						}
						contentLayout.post(new LayoutPostTask(selectBook.this));
					}
				}
				return;
			}

			@Override
			public void onTabUnselected(@NonNull TabLayout.Tab tab) {
			}

			@Override
			public void onTabReselected(@NonNull TabLayout.Tab tab) {
			}
		});

		Paint paint = new Paint();
		paint.setTextSize(activity.getResources().getDisplayMetrics().scaledDensity * 14.0F + 0.5F);
		paint.getFontMetrics();

		StringBuilder builder = new StringBuilder();
		builder.append(MainApp.filesDirPath);
		builder.append("/app/");
		// Covers are cached in this directory. getView joins it directly with the file name, which
		// is why it ends in a slash.
		coverCacheDir = builder.toString();
		File coverCacheDirFile = new File(coverCacheDir);
		if (!coverCacheDirFile.exists()) {
			// If the directory cannot be created, setup stops here. No category request is sent
			// and the grid never gets an adapter.
			if (!coverCacheDirFile.mkdirs()) {
				return;
			}
		}
		// This is created before the request is sent because onResult clears and fills it.
		categories = new ArrayList<>();
		ServerRequest request = new ServerRequest(activity);
		// funcid 61 pairs with the command 61 branch of onResult, which builds the tabs.
		ExerciseUtils.putTwoAndSend("funcid", String.valueOf(61), "marketid", "C", request);
		request.mode = 1;
		request.url = "https://api.bookapp.example/v3/bookdata/getbooktype";
		request.executeOnExecutor(ServerRequest.cachedExecutor, new String[0]);
		books = new ArrayList<>();
		bookAdapter = new BookAdapter();
		booksView.setAdapter(bookAdapter);
		booksView.setOnItemClickListener(new BookClickListener());

		// large screen, TV or watch mode, sw600dp or a diagonal of at least 7 inches counts as a tablet
		Configuration config = MainApp.instance.getResources().getConfiguration();
		boolean isTablet = true;
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE) {
			UiModeManager uiModeManager = (UiModeManager) MainApp.instance.getSystemService(Context.UI_MODE_SERVICE);
			if (uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION
					&& uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_WATCH
					&& config.smallestScreenWidthDp < 600) {
				// 获取屏幕物理尺寸
				DisplayMetrics dm = MainApp.instance.getResources().getDisplayMetrics();
				// The physical size in inches is pixels over dpi on each axis. For example,
				// 1080x1920 at 440 dpi gives about 2.45 x 4.36 inches, a diagonal near 5.0, so
				// that screen counts as a phone.
				float x = (float) dm.widthPixels / dm.xdpi;
				float y = (float) dm.heightPixels / dm.ydpi;
				isTablet = Math.sqrt(y * y + x * x) >= 7.0;
			}
		}
		int numColumns;
		if (isTablet) {
			// maxLines is applied as both the minimum and the maximum line count of every title,
			// so each cell has the same height.
			maxLines = 2;
			numColumns = 4;
		} else {
			maxLines = 3;
			numColumns = 3;
		}
		// Each cell gets the screen width minus 16dp, divided by the column count, minus 4dp. The
		// cover height is that width times 1.414, a portrait ratio. For example, a width of 1080
		// with conversions of 48 and 12 gives (1080 - 48) / 3 - 12 = 332, and 332 x 1.414 is about
		// 469.
		coverHeight = (int)(((MainApp.screenWidth - AppUtils.dpToPx(MainApp.instance, 16.0f)) / numColumns - AppUtils.dpToPx(MainApp.instance, 4.0f)) * 1.414);
		booksView.setNumColumns(numColumns);
	}

	public LinearLayout contentLayout;
	public String coverCacheDir;
	public int maxLines;
	public int coverHeight;

	public TabLayout tabLayout;
	public BookAdapter bookAdapter;
	public List<BookCategory> categories;

	public ArrayList<BookItem> books;

	/**
	 * This is one tab: a subject name and the book names that were grouped under it, in reply
	 * order.
	 */
	public static class BookCategory {
		public BookCategory(String categoryName) {
			this.categoryName = categoryName;
		}

		public String categoryName;
		public List<String> bookNames = new ArrayList<>();
	}

	public static class BookItem {
		public BookItem() {
		}

		public int id = 0;
		public String subject = "";
		public String grade = "";
		public String coverFileName = "";
		public String coverUrl = "";
		public String title = "";
		/**
		 * A price of 0 or less is treated as no price and hides the price line.
		 */
		public int priceFen = -1; //单价，分
	}

	/**
	 * This adapter reads the outer books list and uses coverHeight, maxLines and coverCacheDir, so
	 * it must be bound after onViewCreated has set them.
	 */
	public class BookAdapter extends BaseAdapter {

		public class BookViewHolder {
			public ImageView coverView;
			public TextView titleView;
			public TextView priceView;
		}

		@Override
		public int getCount() {
			return books.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("SetTextI18n")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView;

			final BookViewHolder holder;
			if (convertView == null) {
				itemView = inflater.inflate(R.layout.item_bookinfo, parent, false);
				holder = new BookViewHolder();
				holder.coverView = itemView.findViewById(R.id.ivBook);
				holder.titleView = itemView.findViewById(R.id.tvBook);
				holder.priceView = itemView.findViewById(R.id.tvPrice);
				itemView.setTag(holder);
			} else {
				itemView = convertView;
				holder = (BookViewHolder) itemView.getTag();
			}
			// The size and line settings are reapplied on every bind, so recycled and new views
			// look the same.
			ViewGroup.LayoutParams params = holder.coverView.getLayoutParams();
			params.height = coverHeight;
			holder.coverView.setLayoutParams(params);
			holder.titleView.setMaxLines(maxLines);
			holder.titleView.setMinLines(maxLines);

			final BookItem book = books.get(position);
			final String filenameString = coverCacheDir + book.coverFileName;
			File file = new File(filenameString);
			// The cover view is tagged with the path it is bound to. A load that finishes after
			// the view has been recycled for another book sees a different tag and leaves the
			// image alone.
			holder.coverView.setTag(filenameString);
			// This is true when the cached file is missing or empty. In that case the task below
			// is given the URL and the target path; otherwise the existing file is decoded
			// directly.
			boolean isDownloaded = !(file.exists() && file.isFile() && (file.length() > 0));
			// A file name that resolves outside the cache directory, for example through "..",
			// gets a blank cover, and nothing is read or fetched for it.
			if (!isInCoverCacheDir(file)) {
				holder.coverView.setImageBitmap(null);
			} else if (isDownloaded) {
				final ImageView imageView = holder.coverView;
				BitmapLoadTask task = new BitmapLoadTask(new BitmapLoadTask.BitmapLoadCallback() {
					@Override
					public void onBitmapLoaded(Bitmap bitmap) {
						if (filenameString.equals(imageView.getTag()))
							imageView.setImageBitmap(bitmap);
					}
				}, true);
				task.executeOnExecutor(ServerRequest.cachedExecutor, book.coverUrl, filenameString);
			} else {
				holder.coverView.setImageBitmap(BitmapFactory.decodeFile(filenameString));
			}
			holder.titleView.setText(book.title);
			if (book.priceFen > 0) {
				holder.priceView.setVisibility(View.VISIBLE);
				// The price is stored in fen and shown in yuan with two decimals. For example,
				// 1990 becomes "￥19.90元".
				holder.priceView.setText(String.format(Locale.CHINESE, "￥%.2f元", ((double) book.priceFen) / 100));
			} else {
				holder.priceView.setVisibility(View.GONE);
				holder.priceView.setText("");
			}
			return itemView;
		}

		private boolean isInCoverCacheDir(File file) {
			try {
				// Adding the separator keeps a sibling directory whose name merely starts with the
				// same text from passing the check.
				String base = new File(coverCacheDir).getCanonicalPath() + File.separator;
				return file.getCanonicalPath().startsWith(base);
			} catch (IOException e) {
				return false;
			}
		}
	}

	public class BookClickListener implements AdapterView.OnItemClickListener {
		public BookClickListener() {
		}

		/**
		 * The tapped book is stored here because ConfirmCallback reads it later, when the dialog
		 * answers.
		 */
		public BookItem selectedBook;
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectedBook = books.get(position);
			new ConfirmDialog(activity, "您选择的是：" + selectedBook.subject + "，" + selectedBook.grade, "确认课本", null, 8, new ConfirmCallback()).show();
		}
		public class ConfirmCallback implements ConfirmDialog.ResultListener {
			@Override
			public void onDialogResult(int index, int id, String token) {
				// The callback acts only on dialog id 8, which is the id passed in onItemClick,
				// and button index 1. Every other result leaves the current book unchanged.
				if ((id != 8) || (index != 1)) {
					return;
				}
				BookInfo.saveCurBook(MainApp.instance, selectedBook.id);
				// All activities are closed before Advert starts, so the app comes back up with
				// the newly saved book.
				MainApp.instance.finishAllActivities();

				Intent intent = new Intent(MainApp.instance, Advert.class);
				intent.putExtra("hasadv", 0);
				startActivity(intent);
			}
		}
	}

	public class CategoryClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// This resets every button in every row to the unselected colours. Space cells are
			// skipped by the instanceof test. Only the clicked button is then highlighted.
			for (int row = 0; row < contentLayout.getChildCount(); row++) {
				LinearLayout rowView = (LinearLayout) contentLayout.getChildAt(row);
				for (int col = 0; col < rowView.getChildCount(); col++) {
					if (rowView.getChildAt(col) instanceof TextView) {
						TextView colView = (TextView) rowView.getChildAt(col);
						colView.setBackgroundColor(Color.WHITE);
						colView.setTextColor(getResources().getColor(R.color.colorAndroidText));
					}
				}
			}
			TextView currenttv = (TextView) v;
			currenttv.setTextColor(Color.WHITE);
			currenttv.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

			String name = (String) v.getTag();
			ServerRequest request = new ServerRequest(activity);
			HashMap params = ExerciseUtils.pairMap("funcid", String.valueOf(62), "marketid", "C");
			params.put("bookname", name);
			request.signParams(params);
			request.mode = 1;
			request.url = "https://api.bookapp.example/v3/bookdata/getbooklist";
			request.executeOnExecutor(ServerRequest.cachedExecutor, new String[0]);
			// The nonce is stored only after the request has started. onResult drops any book-list
			// reply whose order number does not equal this value.
			pendingRequest = request.nonce;
		}
	}

}
