/*
 * Splash screen that shows either a logo or an advert, then loads the current book's details and
 * opens MainActivity. onCreate picks the branch from the hasadv extra: 0 calls loadBookInfo at
 * once. Any other value shows the first image or video ad and runs a one-second countdown on
 * countdownHandler, which calls loadBookInfo when the countdown expires or on the tick after
 * skipRequested is set. loadBookInfo either goes straight to startMainActivity or sends a funcid
 * 55 request; onServerResult copies that request's reply into MainApp.currentBook and may download
 * a cover image first. Tapping the ad sets adClicked, which stops the countdown from loading and
 * makes onResume do the loading on return.
 */
package com.nordetor.mjxgnyytbx;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;
import com.nordetor.mjxgnyytbx.utilitis.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import util.ExerciseUtils;

import org.json.JSONArray;

import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import auth.model.AdvData;
import app.agreement.dialog.policy.BitmapLoadTask;
import app.agreement.dialog.policy.ui.ServerRequest;

public class Advert extends BaseActivity
{
	public static final int defaultCode = 0;

	/**
	 * First settings item with mediaType 1 or 2, or null when there is none; clicks are ignored
	 * while it is null.
	 */
	public AdvData.Item adInfo;

	public class AdClickListener implements View.OnClickListener
	{
		/**
		 * linkType 0 opens content as a URI, and linkType 2 opens the market page for content as a
		 * package id. Only the market branch catches a failure to start, showing a toast.
		 */
		@Override
		public void onClick(View v)
		{
			if (MainApp.autoNextPaused || adInfo == null)
				return;

			Uri uri;
			Intent intent;
			// Set once another screen is started, so the countdown runnable does not load again
			// and onResume does the loading on return. Other linkType values leave it unset.
			if (adInfo.linkType == 0)
			{
				uri = Uri.parse(adInfo.content);
				intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				adClicked = true;
			}
			else if (adInfo.linkType == 2)
			{
				try
				{
					uri = Uri.parse("market://details?id=" + adInfo.content);
					intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					adClicked = true;
				}
				catch (Exception e)
				{
					Toast.makeText(Advert.this, "您的手机没有安装Android应用市场。", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		}
	}

	public ImageView adImageView;
	public VideoView videoView;

	/**
	 * isVideoAd is true only when a mediaType 2 ad file exists, and only then do onPause and
	 * onResume touch the video.
	 */
	public boolean isVideoAd, adClicked;

	public Button skipButton;
	public String advDirPath;
	/**
	 * Seconds left on the skip label; it comes from the AdvTime extra, defaults to 5 and is
	 * decremented on each tick.
	 */
	public int countdownSeconds;
	public int videoPosition;

	public Handler countdownHandler;
	public Runnable skipRunnable;
	/**
	 * Set by the skip button, by countdown expiry or by onResume after an ad click; it also makes
	 * startMainActivity use no delay.
	 */
	public boolean skipRequested;


	/**
	 * Cancels any pending countdown tick and drops the handler, so no later tick can call
	 * loadBookInfo a second time. CurBook defaults to 0 when never saved.
	 */
	public final void loadBookInfo() {
		MainApp.currentBook = new BookInfo();
		SharedPreferences sp = getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
		MainApp.currentBook.curBook = sp.getInt("CurBook", 0);
		if (null != countdownHandler)
		{
			countdownHandler.removeCallbacks(skipRunnable);
			countdownHandler = null;
		}

		// A positive book number triggers the funcid 55 request, which the funcid 55 case of
		// onServerResult handles. Otherwise MainActivity starts directly.
		if (MainApp.currentBook.curBook > 0) {
			ServerRequest request = new ServerRequest(this);
			HashMap params = ExerciseUtils.singleEntryMap("funcid", String.valueOf(55));
			ExerciseUtils.putIntAndPair(MainApp.currentBook.curBook, params, "bookid", "marketid", "C");
			request.signParams(params);
			request.mode = 1;
			request.url = "https://app.textbook.example/v3/bookdata/bookinfo2";
			request.executeOnExecutor(ServerRequest.cachedExecutor);

		}
		else
		{
			startMainActivity();
		}
	}

	public final void startMainActivity()
	{
		// Example: pressing skip gives a 0 ms delay, while the logo path leaves skipRequested
		// false and waits 1000 ms.
		int delay = skipRequested ? 0 : 1000;
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				// Finishing all activities and using NEW_TASK with CLEAR_TASK leaves MainActivity
				// as the only screen, so back cannot return here.
				MainApp.instance.finishAllActivities();
				Intent mainIntent = new Intent(Advert.this, MainActivity.class)
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(mainIntent);
			}
		}, delay);
	}

	@Override
	public void onServerResult(int funcid, String param1, JSONArray parray, String param2, byte[] pStream)
	{
		switch (funcid)
		{
		case 55:
			// The reply is positional. Index 0 is wordindex, 3 exerindex, 5 dialogindex, 6
			// lessontotal, 8 to 14 readindex to patternindex, 18 textindex, 20 bookmainconfig, 21
			// newbookmaxno, 22 to 25 the four strings, and 33 isload. Missing entries read as 0 or
			// "".
			if (null != parray)
			{
				int idx = 0;
				int wordindex = parray.optInt(idx++, 0);
				parray.optInt(idx++, 0);
				parray.optInt(idx++, 0);
				int exerindex = parray.optInt(idx++, 0);
				parray.optInt(idx++, 0);
				int dialogindex = parray.optInt(idx++, 0);
				int lessontotal = parray.optInt(idx++, 0);
				parray.optInt(idx++, 0);

				int readindex = parray.optInt(idx++, 0);
				int writeindex = parray.optInt(idx++, 0);
				int useindex = parray.optInt(idx++, 0);
				int songindex = parray.optInt(idx++, 0);
				int videoindex = parray.optInt(idx++, 0);
				int noteindex = parray.optInt(idx++, 0);
				int patternindex = parray.optInt(idx++, 0);
				parray.optInt(idx++, 0);
				parray.optInt(idx++, 0);
				parray.optInt(idx++, 0);

				int textindex = parray.optInt(idx++, 0);
				parray.optInt(idx++, 0);
				int bookmainconfig = parray.optInt(idx++, 0);
				int newbookmaxno = parray.optInt(idx++, 0);
				String bookname = parray.optString(idx++, "");
				String nobookhint = parray.optString(idx++, "");
				String bookdesc = parray.optString(idx++, "");
				String bookpic = parray.optString(idx, "");

				int isload = parray.optInt(33, 0);

				MainApp.currentBook.wordIndex = wordindex;
				MainApp.currentBook.exerIndex = exerindex;

				MainApp.currentBook.dialogIndex = dialogindex;
				MainApp.currentBook.lessonTotal = lessontotal;

				MainApp.currentBook.readIndex = readindex;
				MainApp.currentBook.writeIndex = writeindex;
				MainApp.currentBook.useIndex = useindex;
				MainApp.currentBook.songIndex = songindex;
				MainApp.currentBook.videoIndex = videoindex;
				MainApp.currentBook.noteIndex = noteindex;
				MainApp.currentBook.patternIndex = patternindex;

				MainApp.currentBook.textIndex = textindex;
				MainApp.currentBook.bookDesc = bookdesc;

				MainApp.currentBook.hintSelectBook = bookname;
				MainApp.currentBook.noBookHint = nobookhint;
				MainApp.currentBook.bookMainConfig = bookmainconfig;
				MainApp.currentBook.isLoaded = isload > 0;

				MainApp.currentBook.maxPage = newbookmaxno;


				// bookdesc doubles as the cover file name under advDirPath. The empty branch skips
				// the download when the path falls outside advDirPath or a non-empty file already
				// exists. Example: bookdesc "" gives advDirPath itself, which isInsideDir rejects.
				String path = advDirPath + bookdesc;
				File dir = new File(path);
				if (!isInsideDir(new File(advDirPath), dir) || (dir.exists() && dir.isFile() && dir.length() > 0));
				else
				{
					BitmapLoadTask task = new BitmapLoadTask(new BitmapLoadTask.BitmapLoadCallback() {

						@Override
						public void onBitmapLoaded(Bitmap bitmap) {
							startMainActivity();
						}
					}, true);
					task.executeOnExecutor(ServerRequest.cachedExecutor, bookpic, path);

					// Leaves the switch so that startMainActivity runs only once, from the
					// download callback.
					break;
				}
			}
			else
				Toast.makeText(this, "未能获取书本信息，请您重新选书或稍后再试。", Toast.LENGTH_LONG).show();

			// Reached after the toast for a null reply or when no download is needed.
			startMainActivity();

			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		int hasadv = getIntent().getIntExtra("hasadv", 0);
		AppUtils.saveAdvertFlag(this, 0);
		setContentView(R.layout.activity_advert);

		videoView = (VideoView)findViewById(R.id.videoView);
		adImageView = (ImageView)findViewById(R.id.image_view);
		Button btGoAdv = (Button)findViewById(R.id.btGoAdv);
		skipButton = (Button)findViewById(R.id.btJump);
		ImageView logoImage = (ImageView)findViewById(R.id.ivLogo);
		// If the folder cannot be created, onCreate returns before either branch, so neither
		// loadBookInfo nor the countdown starts.
		advDirPath = MainApp.filesDirPath + "/app/";
		File dir = new File(advDirPath);
		if (!dir.exists())
		{
			if (!dir.mkdirs())
			{
				return;
			}
		}

		if (hasadv == 0)
		{
			btGoAdv.setVisibility(View.GONE);
			skipButton.setVisibility(View.GONE);
			adImageView.setVisibility(View.GONE);
			videoView.setVisibility(View.GONE);
			logoImage.setVisibility(View.VISIBLE);

			logoImage.setImageResource(R.drawable.ic_launcher_playstore);

			skipRequested = false;
			loadBookInfo();
		}
		else
		{
			btGoAdv.setVisibility(View.VISIBLE);
			skipButton.setVisibility(View.VISIBLE);
			adImageView.setVisibility(View.VISIBLE);
			videoView.setVisibility(View.VISIBLE);
			logoImage.setVisibility(View.GONE);

			// A non-numeric AdvTime makes Integer.parseInt throw out of onCreate.
			String advTimes = MainApp.settings.extras.get("AdvTime");
			if (advTimes == null || advTimes.length() == 0)
				countdownSeconds = 5;
			else
				countdownSeconds = Integer.parseInt(advTimes);
			AdClickListener adListener = new AdClickListener();
			btGoAdv.setVisibility(View.GONE);
			// With btGoAdv hidden, the ad image is the only click target for the ad.
			adImageView.setOnClickListener(adListener);

			if (null != MainApp.settings.items && MainApp.settings.items.size() > 0)
			{
				for (AdvData.Item adv : MainApp.settings.items)
				{
					if (adv.mediaType == 1 || adv.mediaType == 2)
					{
						adInfo = adv;
						break;
					}
				}
			}

			isVideoAd = false;
			if (null != adInfo)
			{
				// A missing ad file leaves the image view empty and isVideoAd false, but the
				// countdown still runs.
				String path = MainApp.filesDirPath + "/advs/" + adInfo.name;
				File advImageFile = new File(path);
				boolean isAdExistent = advImageFile.exists();
				if (adInfo.mediaType == 2)
				{
					if (isAdExistent)
					{
						isVideoAd = true;
						MediaMetadataRetriever media = new MediaMetadataRetriever();
						media.setDataSource(path);
						// The frame near 1 µs stands in for the video until rendering starts, when
						// onInfo hides the image.
						Bitmap bitmap = media.getFrameAtTime(1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);//获取第一帧图片的bitmap对象
						adImageView.setImageBitmap(bitmap);//imageView设置图片
						try
						{
							media.release();
						}
						catch (IOException e1)
						{
							e1.printStackTrace();
						}

						videoView.setVideoPath(path);
						videoView.start();
						videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer arg0) {
								// Looping keeps the video playing for the whole countdown.
								arg0.setLooping(true);
								arg0.setOnInfoListener(new MediaPlayer.OnInfoListener() {

									@Override
									public boolean onInfo(MediaPlayer arg0, int arg1, int arg2) {
										if (arg1 == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START)
										{
											adImageView.setVisibility(View.GONE);
											return true;
										}
										else
											return false;
									}
								});
							}

						});

					}
				}
				else
				{
					if (isAdExistent)
						adImageView.setImageURI(Uri.fromFile(advImageFile));
				}
			}

			skipButton.setText(countdownSeconds + "  " + "跳过广告");
			skipButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Only sets the flag; the next tick, up to a second later, acts on it.
					skipRequested = true;
				}
			});
			adClicked = false;
			skipRequested = false;
			countdownHandler = new Handler();
			// With countdownSeconds 5, ticks at 1 to 5 seconds show 4 down to 0. The tick at 6
			// seconds reaches -1, sets skipRequested and reposts at 0 ms, which then calls
			// loadBookInfo.
			countdownHandler.postDelayed(skipRunnable = new Runnable()
			{
				public void run() {
					if (skipRequested)
					{
						// After an ad click the runnable stops here and leaves loading to
						// onResume.
						if (!adClicked)
							loadBookInfo();
						return;
					}

					if (--countdownSeconds >= 0)
					{
						skipButton.setText(countdownSeconds + "  " + "跳过广告");
						countdownHandler.postDelayed(this, 1000);
					}
					else
					{
						skipRequested = true;
						countdownHandler.postDelayed(this, 0);
					}
				}
			}, 1000);

		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. Appending the separator requires the file
	 * to be strictly below base, so base itself and a sibling such as "appX" are rejected. An
	 * IOException counts as outside.
	 */
	private static boolean isInsideDir(File base, File file)
	{
		try
		{
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(basePath + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (isVideoAd)
		{
			videoView.pause();
			// The position is saved so onResume can continue the video from here.
			videoPosition = videoView.getCurrentPosition();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// onResume also runs at first start, but adClicked is false then. After a click,
		// skipRequested makes startMainActivity use no delay.
		if (adClicked)
		{
			skipRequested = true;
			loadBookInfo();
		}
		else if (isVideoAd)
		{
			// A position of 0 means nothing was saved, so the video is left as onCreate started
			// it.
			if (videoPosition == 0)
				;
			else
			{
				videoView.seekTo(videoPosition);
				videoView.start();
			}
		}
	}

}
