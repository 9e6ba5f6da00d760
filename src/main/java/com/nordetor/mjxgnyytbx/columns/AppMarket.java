/*
 * Shows a server-supplied list of apps, each row with a swipeable screenshot gallery, three action
 * buttons and a signed QR code that can be enlarged. onViewCreated shows a waiting popup, sends
 * request function 34, and binds a MarketAdapter to the shared apps list; onResult rebuilds that
 * list from the returned rows and starts a download for each screenshot not yet requested. The
 * popup is dismissed and the list refreshed once completedCount reaches pendingCount. getView
 * decodes screenshots from localDir, so rows show images only after their files exist.
 * onViewCreated must set localDir, requestedFiles, apps and adapter before onResult runs, because
 * onResult uses all four.
 */
package com.nordetor.mjxgnyytbx.columns;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.utilitis.PagerIndicator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.DownloadTask;
import app.agreement.dialog.policy.ui.ServerRequest;
import util.ExerciseUtils;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;

public class AppMarket extends BaseFragment {
	/**
	 * The same list instance is handed to MarketAdapter, so onResult clears and refills it in
	 * place and a notifyDataSetChanged call is enough for the list to pick up the new rows.
	 */
	public ArrayList<AppInfo> apps;
	/**
	 * Screenshot file names already present or already queued for download; checking it in
	 * onResult keeps a file from being fetched twice, both within one result and across repeated
	 * results.
	 */
	public ArrayList<String> requestedFiles;
	/**
	 * localDir ends with a separator because file names are appended to it directly; packageName,
	 * when longer than three characters, restricts the list to the row with that appId.
	 */
	public String localDir, packageName;
	/**
	 * Counters shared by all download listeners of the current result; the waiting popup closes
	 * when completedCount catches up with pendingCount.
	 */
	public int completedCount,pendingCount;
	public MarketAdapter adapter;
	public LayoutInflater inflater;

	/**
	 * Resolves both paths canonically and accepts the name only if it lands strictly below
	 * localDir, so a name such as "../x" is rejected; an IOException from resolving also counts as
	 * outside.
	 */
	private boolean isInsideLocalDir(String name) {
		try {
			String base = new File(localDir).getCanonicalPath();
			String target = new File(localDir + name).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void onResult(int funcId, final String errMsg, final org.json.JSONArray data, String text, byte[] bytes) {
		// Only the market list reply, function 34, is handled; other function ids are ignored.
		if ((funcId==34)){
			pendingCount = 0;
			completedCount = 0;
			apps.clear();
			apps.trimToSize();
			// With null data the loop does nothing, pendingCount stays 0, and the check after the
			// loop dismisses the popup and refreshes an empty list.
			for (int i=0;data!=null && i<data.length();i++){
				JSONArray jdata = data.optJSONArray(i);
				String appId = jdata.optString(0, "");
				// packageName from the arguments defaults to "", which is at most three characters
				// and so shows every row; a longer value keeps only the row whose column 0 equals
				// it.
				if (packageName==null || packageName.length()<=3 || packageName.equals(appId)){
					AppInfo app = new AppInfo();
					app.appId = appId;
					app.title = jdata.optString(1, "");
					app.linkUrl = "https://app.vendor.example/v3/Ufiles/wxlink?appid=" + app.appId + "&source=com.example.appmarket";
					app.fileName = jdata.optString(4, "");
					app.browserUrl = jdata.optString(5, "");
					// Column 6 holds screenshot file names joined by "##", and column 7 holds the
					// download URLs in the same order, so urls[j] is saved as imageFiles[j].
					app.imageFiles = jdata.optString(6, "").split("##");
					String urlList = jdata.optString(7, "");
					if (urlList.trim().length()>0){
						String[] urls = urlList.split("##");
						for (int j=0;j<urls.length;j++){
							// A URL of two characters or fewer is treated as absent; the file must
							// also not be queued already and must resolve inside localDir.
							if (urls[j].length()>2 && !requestedFiles.contains(app.imageFiles[j]) && isInsideLocalDir(app.imageFiles[j])){
								String url = urls[j];
								String path = localDir + app.imageFiles[j];
								// pendingCount is raised before the task starts, so a download
								// that finishes early cannot make completedCount reach
								// pendingCount while other rows are still being queued.
								pendingCount += 1;
								/* 把尚未下载的截图下载到本地目录 */
								DownloadTask.ProgressListener listener = new DownloadTask.ProgressListener() {
									public void onProgressUpdate(Integer... values) {
									}

									public void onPostExecute(String result) {
										/* 全部下载完成后关闭等待框并刷新列表 */
										if (++completedCount >= pendingCount && popupWindow != null) {
											popupWindow.dismiss();
											popupWindow = null;
											adapter.notifyDataSetChanged();
										}
									}
								};
								DownloadTask downloadTask = new DownloadTask(listener);
								String[] urlAndPath = new String[]{url,path};
								downloadTask.executeOnExecutor(ServerRequest.cachedExecutor, urlAndPath);
								// Recording the name right after queuing keeps a later row or
								// result that names the same file from starting a second download.
								requestedFiles.add(app.imageFiles[j]);
							}
						}
					}
					apps.add(app);
				}
			}
			/* 没有未完成的下载时关闭等待框并刷新列表 */
			if (completedCount>=pendingCount){
				if (popupWindow != null) {
					popupWindow.dismiss();
					popupWindow = null;
				}
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismisses a waiting popup that is still open, so it does not stay on screen after the
		// fragment is gone.
		if (popupWindow != null) {
			popupWindow.dismiss();
			popupWindow = null;
		}
	}
		

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept for MarketAdapter.getView, which inflates its row layouts with it.
		this.inflater = inflater;
		text = "AppMarket";
		return inflater.inflate(R.layout.fragment_market, container, false);
	}

	@Override
	public void onViewCreated(View rootView, Bundle savedInstanceState) {
		super.onViewCreated(rootView, savedInstanceState);
		activity.setTitles(MainApp.currentBook.hintSelectBook, "应用市场");

		Bundle data = getArguments();
		if (data != null) {
			packageName = data.getString("packagename", "");
		}
		// The waiting popup is shown before the request is sent and stays open until onResult
		// finds no downloads pending.
		popupWindow = new PopupWindow();
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		View view = View.inflate(getContext(), R.layout.popwindow_waiting, null);
		popupWindow.setContentView(view);
		popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		//获取app市场列表
		ServerRequest request = new ServerRequest(activity);
		String functionId = String.valueOf(34);
		HashMap<String, String> params = new HashMap<>();
		params.put("funcid", functionId);
		// Parameters are signed before mode and url are set and before the task is executed.
		request.signParams(params);
		request.mode = 1;
		request.url = "https://app.vendor.example/v3/Ufiles/marketapp";
		request.executeOnExecutor(ServerRequest.cachedExecutor);

		TextView textView = rootView.findViewById(R.id.tvTitle);
		ListView listView = rootView.findViewById(R.id.lvApps);
		textView.setText("示例应用市场");
		localDir = ExerciseUtils.appendTwoAndString(new StringBuilder(), MainApp.filesDirPath, "/app/");
		// Seeds requestedFiles with the names returned by AppUtils.listFileNames for localDir, so
		// screenshots saved earlier are not downloaded again.
		requestedFiles = AppUtils.listFileNames(localDir);
		apps = new ArrayList<>();
		listView.setAdapter(adapter = new MarketAdapter(apps));
		listView.setOnItemClickListener(new AppItemClickListener());
	}

	public class MarketAdapter extends BaseAdapter {
		public final ArrayList<AppInfo> items;

		public MarketAdapter(ArrayList<AppInfo> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder viewHolder;
			// Holder pattern: the child views are looked up once per inflated row and reused
			// through the tag when the row is recycled.
			if (convertView==null){
				view = inflater.inflate(R.layout.item_marketapp, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.titleView = view.findViewById(R.id.tvAppTitle);
				viewHolder.viewPager = view.findViewById(R.id.vpAppImg);
				viewHolder.indicator = view.findViewById(R.id.piAppImg);
				viewHolder.browserButton = view.findViewById(R.id.btBrowser);
				viewHolder.localButton = view.findViewById(R.id.btLocal);
				viewHolder.marketButton = view.findViewById(R.id.btMarket);
				viewHolder.qrView = view.findViewById(R.id.tvQcode);
				view.setTag(viewHolder);
			}else{
				view = convertView;
				viewHolder = (ViewHolder)view.getTag();
			}
			AppInfo appInfo= items.get(position);
			// New ImageViews are built on every bind; a screenshot that has not been downloaded
			// yet, or that resolves outside localDir, gets a null bitmap and shows blank.
			ArrayList<ImageView> images= new ArrayList<>();
			for (String imageFile : appInfo.imageFiles) {
				ImageView imageView = new ImageView(activity);
				imageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				Bitmap bitmap = isInsideLocalDir(imageFile) ? BitmapFactory.decodeFile(localDir + imageFile) : null;
				imageView.setImageBitmap(bitmap);
				images.add(imageView);
			}
			ImagePagerAdapter imagePagerAdapter = new ImagePagerAdapter(images);
			viewHolder.viewPager.setAdapter(imagePagerAdapter);
			viewHolder.viewPager.addOnPageChangeListener(new PagerIndicatorListener(viewHolder.indicator));
			viewHolder.viewPager.setCurrentItem(0);
			// The dot count equals the number of file names, which matches the page count of the
			// pager adapter built from the same array.
			viewHolder.indicator.pageCount = appInfo.imageFiles.length;
			viewHolder.indicator.dotSpacing = 30;
			viewHolder.indicator.invalidate();
			viewHolder.titleView.setText(appInfo.title);
			/* 注册按钮事件处理函数 */
			EnableModeClickListener enableModeClickListener = new EnableModeClickListener();
			// Each button carries its target in its tag, which is how one EnableModeClickListener
			// can serve both the local and the browser button.
			viewHolder.localButton.setTag(appInfo.browserUrl);
			viewHolder.localButton.setOnClickListener(enableModeClickListener);
			viewHolder.marketButton.setTag(appInfo.appId);
			viewHolder.marketButton.setOnClickListener(new InstallClickListener());
			viewHolder.browserButton.setTag(appInfo.linkUrl);
			viewHolder.browserButton.setOnClickListener(enableModeClickListener);
			/* 显示二维码 */
			viewHolder.qrView.setText("扫码下载（点击放大）");
			// The download query carries a 6-character nonce, the time in whole seconds and
			// function 97, and AppUtils.buildSignedQuery signs it; if signing throws, the QR code
			// encodes the bare download address.
			String randomText = AppUtils.randomString(6);
			HashMap<String, String> map = ExerciseUtils.singleEntryMap("appid", "com.example.appmarket");
			map.put("userid", String.valueOf(MainApp.settings.userId));
			map.put("filename", appInfo.fileName);
			map.put("nonce", randomText);
			map.put("appversion", MainApp.appVersion);
			map.put("api", "3");
			long timestamp = System.currentTimeMillis() / 1000;
			map.put("time", String.valueOf((int) timestamp));
			map.put("funcid", String.valueOf(97));
			String text;
			try {
				text = AppUtils.buildSignedQuery(map, 1);
			} catch (Exception e) {
				e.printStackTrace();
				text = "";
			}
			Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.ic_app_boy);
			String url = ExerciseUtils.concat("https://app.vendor.example/v3/Ufiles/download", text);
			int color = getResources().getColor(R.color.colorPrimaryDark);
			int transparent = getResources().getColor(android.R.color.transparent);
			// The QR bitmap is 400 by 400 pixels, drawn in colorPrimaryDark on a transparent
			// background with the app icon as logo.
			Bitmap bmQrCode = AppUtils.createQrBitmap(url, 400, 400, "1", color, transparent, logo);
			Drawable drawable = new BitmapDrawable(getResources(), bmQrCode);
			// setCompoundDrawables uses the bounds as given, so a square of the App_size_dp72
			// dimension must be set before the drawable is attached below the text.
			drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp72), getResources().getDimensionPixelSize(R.dimen.App_size_dp72));
			viewHolder.qrView.setCompoundDrawables(null, null, null, drawable);
			viewHolder.qrView.setOnClickListener(new BigImageClickListener(drawable));
			return view;
		}

		public class PagerIndicatorListener implements ViewPager.OnPageChangeListener {
			public final PagerIndicator indicator;

			public PagerIndicatorListener(PagerIndicator indicator) {
				this.indicator = indicator;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Passing both page and fractional offset lets the indicator move its dot smoothly
				// during a swipe, not only when a page settles.
				indicator.currentPage = position;
				indicator.pageOffset = positionOffset;
				indicator.invalidate();
			}

			@Override
			public void onPageSelected(int position) {
				indicator.currentPage = position;
				indicator.pageOffset = 0;
				indicator.invalidate();
			}

			@Override
			public void onPageScrollStateChanged(int state) {}
		}

		public class InstallClickListener implements View.OnClickListener {

			@Override
			public void onClick(View v) {
				String id = (String) v.getTag();
				try {
					// Opens the store's details page for the appId stored in the button tag; any
					// failure, including no app to handle the URI, shows a toast.
					Uri uri = Uri.parse("market://details?id=" + id);
					Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
					goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(goToMarket);
				} catch (Exception exception) {
					Toast.makeText(activity,"您的手机没有安装Android应用市场", Toast.LENGTH_SHORT).show();
					exception.printStackTrace();
				}
			}
		}

		public class BigImageClickListener implements View.OnClickListener {
			private final Drawable drawable;

			public BigImageClickListener(Drawable drawable) {
				this.drawable = drawable;
			}

			@Override
			public void onClick(View v) {
				// Other open windows are closed first, so only the enlarged code is shown.
				activity.closeOpenWindows();
				/* 弹窗显示放大的二维码 */
				final PopupWindow popupWindow=new PopupWindow();
				// A square of 70% of the shorter screen side; on a 1080 by 1920 screen the window
				// is 756 by 756 pixels.
				int squareSize = (int) (0.7*Math.min(MainApp.screenWidth, MainApp.screenHeight));
				popupWindow.setHeight(squareSize);
				popupWindow.setWidth(squareSize);
				popupWindow.setBackgroundDrawable(new ColorDrawable(AppMarket.this.getResources().getColor(R.color.colorWhite)));
				popupWindow.setFocusable(true);
				View view = View.inflate(activity, R.layout.popwindow_bigimg, null);
				ImageView imageView = view.findViewById(R.id.ivBigimg);
				// The enlarged view shares the row's drawable, which may change its bounds while
				// shown; the dismiss listener restores them.
				imageView.setImageDrawable(drawable);
				popupWindow.setContentView(view);
				popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
				popupWindow.setOnDismissListener(new BigImageDismissListener(this));
			}
		}

		public class BigImageDismissListener implements PopupWindow.OnDismissListener {
			private final BigImageClickListener clickListener;

			public BigImageDismissListener(BigImageClickListener clickListener) {
				this.clickListener = clickListener;
			}

			@Override
			public void onDismiss() {
				// Restores the small square bounds so the row's QR drawable is drawn at its list
				// size again after the enlarged window closes.
				clickListener.drawable.setBounds(0, 0, AppMarket.this.getResources().getDimensionPixelSize(R.dimen.App_size_dp72), AppMarket.this.getResources().getDimensionPixelSize(R.dimen.App_size_dp72));
			}
		}

		public class EnableModeClickListener implements View.OnClickListener {

			@Override
			public void onClick(View v) {
				// The tag holds either the browser URL or the built link URL; if no activity can
				// open it, the failure is only logged.
				String url = (String) v.getTag();
				Uri uri = Uri.parse(url);
				Intent readBox = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(readBox);
				} catch (ActivityNotFoundException exception) {
					exception.printStackTrace();
				}
			}
		}

		public class ImagePagerAdapter extends PagerAdapter {
			public final List<ImageView> images;

			public ImagePagerAdapter(ArrayList<ImageView> images) {
				this.images = images;
			}

			@Override
			public int getCount() {
				return images.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page's key object is its ImageView, as returned by instantiateItem.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(images.get(position));
				return images.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView(images.get(position));
			}
		}

		public class ViewHolder {
			public ViewPager viewPager;
			public PagerIndicator indicator;
			public TextView titleView;
			public Button marketButton;
			public Button browserButton;
			public Button localButton;
			public TextView qrView;
		}
	}

	public static class AppInfo {
		public String appId;
		public String title;
		public String linkUrl;
		public String fileName;
		public String browserUrl;
		public String[]imageFiles;

		/**
		 * imageFiles stays null until onResult assigns it, and getView iterates it, so every
		 * AppInfo placed in the list must have it set.
		 */
		public AppInfo(){
			appId = "";
			title = "";
			linkUrl = "";
			fileName = "";
			browserUrl = "";
		}
	}

	/**
	 * Registered on the list in onViewCreated but does nothing; all row actions go through the
	 * buttons and the QR view.
	 */
	public static class AppItemClickListener implements android.widget.AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {

		}
	}
}
