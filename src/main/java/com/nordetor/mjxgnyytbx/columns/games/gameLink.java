/*
 * Runs a word-matching board: loadGame shows a waiting popup, resets the counters and asks the
 * server for level data, and onResult turns each returned entry into two tiles, one showing the
 * word and one the phonetic, shuffles them and lays them out four per row. TileTouchListener moves
 * tiles through the states 0 normal, 1 pressed, 2 selected, 3 matched, 4 wrong and 5 disappear,
 * and updateTileView draws each state. The first touch starts a timer that either counts up
 * elapsed time or, when GameState.mode is -100, counts down a per-level budget. The fields
 * selectedTile, attemptCount, correctCount and elapsedMillis are shared by the listener, the timer
 * and updateStats. finishGame runs when all pairs are matched or the countdown runs out; it
 * reports the result and opens the result dialog.
 */
package com.nordetor.mjxgnyytbx.columns.games;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Space;
import android.widget.TextView;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.utilitis.BaseActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;

import app.agreement.dialog.policy.ui.BaseFragment;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import app.agreement.dialog.policy.ui.ServerRequest;
import auth.model.GameState;
import app.ui.game.dialog.tips.GameFinishListener;
import app.ui.game.dialog.tips.ExercisePreparedListener;
import util.ExerciseUtils;

public class gameLink extends BaseFragment {
	public LinearLayout linkContainer;
	public TextView timesView;
	public TextView rateView;
	public LinearLayout gameLayout;
	public ArrayList<Tile> tiles;
	
	/**
	 * Filled in onViewCreated with six drawables; every matched tile plays these frames in order.
	 */
	public ArrayList<Drawable> bombFrames;
	
	public static final int ZERO=0;
	
	public Tile selectedTile;
	public long elapsedMillis; // 用时或剩余时间（毫秒）
	public int attemptCount; // 已答个数
	public int correctCount; // 答对个数
	/**
	 * Counts the entries received in onResult; a game ends once correctCount reaches it.
	 */
	public int pairCount; // 总配对数
	
	/**
	 * Stays null until the first touch, so a null timer means the clock has not started yet.
	 */
	public CountDownTimer timer;
	
	public static class Tile
	{
		public String word;
		public String phonetic;
		/**
		 * Holds one of 0 to 5, with the meanings listed in updateTileView.
		 */
		public int state;
		public boolean showWord; // true:显示word, false:显示phonetic
		public LinearLayout view;
		/**
		 * Keeps a wrong tile from posting more than one delayed revert back to normal.
		 */
		public boolean pendingReset = false;       // 是否已发起 state 重置
		public FrameAnimation animation = null;
	}
	
	/**
	 * 达到条件后结束游戏
	 * @param isTimeout 是否超时
     */
	public static void finishGame(gameLink itGame, boolean isTimeout)
	{
		// The timer is cancelled here so it cannot tick or fire onFinish after the dialog is
		// shown.
		String times;
		String rate;
		BaseActivity act = itGame.activity;
		if(isTimeout)
		{
			if(act.failPlayer!=null && MainApp.settings.soundEnabled) {
				act.failPlayer.seekTo(0);
				act.failPlayer.start();
			}
		}
		else {
			act.playSuccessSound();
		}
		
		if(itGame.timer!=null)
		{
			itGame.timer.cancel();
			itGame.timer = null;
		}
		
		String value;
		// In normal mode the rate goes in hundredths of a percent, so 3 right out of 4 tries gives
		// 7500. Elapsed time goes in whole seconds, so 61500 ms gives 62. The third argument then
		// holds seconds and the fourth holds the rate.
		if(GameState.mode!=-100) {
			String duration = itGame.attemptCount == 0 ? "0" : String.valueOf(Math.round(itGame.correctCount * 10000.0 / itGame.attemptCount));
			value = itGame.elapsedMillis==0 ? "0":String.valueOf(Math.round(itGame.elapsedMillis/1000d));
			new ServerRequest(itGame.activity).finishGameLink(String.valueOf(124), GameState.gameId, value, duration, String.valueOf(MainApp.currentBook.sectionIndex));
		}
		else {
			// In challenge mode the third argument is instead the number of levels reached
			// (index+1), and the fourth is the rate over all levels, kept in GameState.
			value = GameState.totalCount!=0 ? String.valueOf(Math.round(GameState.correctCount*10000.0/GameState.totalCount)) : "0";
			times = String.valueOf(GameState.index+1);
			new ServerRequest(itGame.activity).finishGameLink(String.valueOf(124), GameState.gameId, times, value, String.valueOf(MainApp.currentBook.sectionIndex));
		}
		
		int resultType;
		// A challenge gives -1 on timeout and 1 otherwise. Normal mode gives 1 while levels remain
		// after GameState.mode and 0 on the last level.
		if(GameState.mode==-100) {
			resultType = isTimeout ? -1 : 1;
			times = ExerciseUtils.newBuilder("您一共连过了").append(GameState.index+1).append("关!").toString();
		}
		else {
			resultType = GameState.mode<GameState.levels.size()-1 ? 1 : 0;
			times=itGame.timesView.getText().toString();
		}
		rate=itGame.rateView.getText().toString();
		new ExercisePreparedListener(itGame.activity, times, rate, resultType, new GameFinishListener(itGame)).show();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		text = "GameLink";
		return inflater.inflate(R.layout.fragment_gamelink, container, false);
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		
		// Dismissing the popup and cancelling the timer here stops them from outliving the
		// fragment's views, which onTick and the popup would otherwise keep touching.
		if(popupWindow!=null) {
			popupWindow.dismiss();
			popupWindow = null;
		}
		if(timer!=null) {
			timer.cancel();
			timer = null;
		}
		System.gc();
	}
	
	public class TileTouchListener implements View.OnTouchListener
	{
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View view, MotionEvent event)
		{
			Tile tile = (Tile)view.getTag();
			TextView text = (TextView)((LinearLayout)view).getChildAt(0);
			if(event.getAction()==MotionEvent.ACTION_DOWN)
			{
				// Only normal or selected tiles can be pressed, so matched or wrong tiles ignore
				// presses. ACTION_DOWN still returns true so the later UP or CANCEL event arrives.
				if(tile.state==0 || tile.state==2)
				{
					if(timer==null) // 第一次开始计时
					{
						if(GameState.mode!=-100)
						{
							// Normal mode counts up: a 24-hour countdown is used, and the elapsed
							// time is the total minus what remains. Ticks come every 77 ms.
							timer = new CountDownTimer(24*3600*1000, 77) {
								@Override
								public void onTick(long l) {
									if(activity.isFinishing())
										return;
									elapsedMillis = 24*3600*1000-l;
									if(elapsedMillis<=0 || elapsedMillis>24*3600*1000) // 越界时归零
										elapsedMillis = 0;
									updateStats();
								}
								
								@Override
								public void onFinish() {
								}
							};
						}
						else
						{
							// The challenge budget shrinks by gameParam2 percent per level. With
							// gameParam1 = 60, gameParam2 = 90 and index 2, it is 60*1000*0.9^2 =
							// 48600 ms.
							int milli = (int)(MainApp.currentBook.gameParam1*1000*Math.pow(MainApp.currentBook.gameParam2/100.0, GameState.index));
							timer = new CountDownTimer(milli, 77) {
								
								@Override
								public void onTick(long l) {
									if(activity.isFinishing())
										return;
									elapsedMillis = l;
									if(elapsedMillis<=0 || elapsedMillis>milli) // 越界时归零
										elapsedMillis = 0;
									updateStats();
								}
								
								@Override
								public void onFinish() {
									// The stats are set to zero before finishing, so the display
									// reads "--" rather than the last tick's value.
									elapsedMillis = 0;
									updateStats();
									finishGame(gameLink.this, true);
								}
							};
						}
						timer.start();
					}
					
					tile.pendingReset = false;
					tile.state = 1;
					text.setBackgroundResource(R.drawable.shape_gameitem_press);
				}
				return true;
			}
			else if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL)
			{
				// CANCEL is handled the same as UP, so a cancelled press still selects or matches
				// the tile.
				if(tile.state!=1)
					return false;
				if(selectedTile!=null)
				{
					// Releasing the tile that is already selected deselects it, back to state 0.
					if(selectedTile==tile)
					{
						tile.state = 0;
						selectedTile = null;
						updateTileView(view);
						return true;
					}
					// Both texts are compared, so the word tile and the phonetic tile of one entry
					// match each other. Tiles from two entries with the same texts would match
					// too.
					if(selectedTile.word.equals(tile.word) && selectedTile.phonetic.equals(tile.phonetic))
					{
						attemptCount++;
						correctCount++;
						if(GameState.mode==-100) {
							GameState.totalCount++;
							GameState.correctCount++;
						}
						selectedTile.state = 3;
						updateTileView(selectedTile.view);
						// Removing the listeners keeps matched tiles from being pressed again.
						selectedTile.view.setOnTouchListener(null);
						tile.state = 3;
						updateTileView(view);
						view.setOnTouchListener(null);
						selectedTile = null;
						updateStats();
						
						if(correctCount>=pairCount) // 所有匹配完了
						{
							finishGame(gameLink.this, false);
						}
						else
						{
							activity.playRightSound();
						}
					}
					else
					{
						attemptCount ++;
						if(GameState.mode==-100) {
							GameState.totalCount++;
						}
						// Both tiles turn red. updateTileView then schedules each of them back to
						// state 0 after 500 ms, and the selection is cleared right away.
						selectedTile.state = 4;
						updateTileView(selectedTile.view);
						tile.state = 4;
						updateTileView(view);
						selectedTile = null;
						updateStats();
						activity.playWrongSound();
					}
				}
				else
				{
					// With nothing selected, the released tile becomes the selection and waits for
					// a second tile.
					tile.state = 2;
					selectedTile = tile;
					updateTileView(view);
				}
				return true;
			}
			return false;
		}
	}
	
	public final void updateTileView(View view)
	{
		Tile tile = (Tile)view.getTag();
		LinearLayout container = (LinearLayout) view;
		TextView text = (TextView)container.getChildAt(0);
		// showWord picks which side of the entry the tile displays.
		text.setText(tile.showWord?tile.word:tile.phonetic);
		if(tile.state==0) // normal
		{
			text.setBackgroundResource(R.drawable.shape_gameitem_default);
		}
		else if(tile.state==1) // pressed
		{
			text.setBackgroundResource(R.drawable.shape_gameitem_press);
		}
		else if(tile.state==2) // selected
		{
			text.setBackgroundResource(R.drawable.shape_gameitem_select);
		}
		else if(tile.state==3) { // matched
			text.setText("");
			// The animation is built only once per tile, so redrawing a matched tile does not
			// restart it. Each frame lasts 80 ms, so six frames give 480 ms.
			if(tile.animation==null) {
				tile.animation = new FrameAnimation(new FrameAnimation.FrameCallback() {
				});
				for(Drawable frame:bombFrames) {
					tile.animation.addFrame(frame, 80);
				}
				FrameAnimation animation = tile.animation;
				int duration = (int) (80 * bombFrames.size());
				if (duration > ZERO) {
					animation.totalDuration = duration;
				} else {
					animation.totalDuration = ZERO;
					for (int i = ZERO; i < animation.getNumberOfFrames(); i++) {
						animation.totalDuration += animation.getDuration(i);
					}
				}
				text.setBackground(tile.animation);
				tile.animation.start();
			}
			return;
		}
		else if(tile.state==4) // wrong choice, turn back
		{
			text.setBackgroundResource(R.drawable.shape_gameitem_wrong);
			if (!tile.pendingReset) {
				tile.pendingReset = true;
				// The Runnable captures tile and container, so the revert redraws the same view
				// even if the selection has changed since.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						tile.state = 0;
						tile.pendingReset = false;
						updateTileView(container);
					}
				}, 500);
			}
			return;
		}
		else if(tile.state==5) // disappear
		{
			text.setText("");
			text.setBackground(null);
			text.setBackgroundResource(R.drawable.shape_gameitem_disapear);
			// Clearing the tag and tile.view unlinks the tile from its view. Any later redraw of
			// this view would find no Tile.
			view.setTag(null);
			tile.view = null;
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		activity.setTitles("单词游戏", "单词连连看");
		
		rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.playClickSound();
				activity.navController.navigate(R.id.id_gameunit, null, null);
			}
		});
		
		linkContainer = (LinearLayout)rootView.findViewById(R.id.llLinkItem);
		timesView = (TextView)rootView.findViewById(R.id.tvTimes);
		rateView = (TextView)rootView.findViewById(R.id.tvRate);
		gameLayout = (LinearLayout)rootView.findViewById(R.id.llGameLink);
		bombFrames = new ArrayList();
		bombFrames.add(this.getResources().getDrawable(R.drawable.animate_bomb_1));
		bombFrames.add(this.getResources().getDrawable(R.drawable.animate_bomb_2));
		bombFrames.add(this.getResources().getDrawable(R.drawable.animate_bomb_3));
		bombFrames.add(this.getResources().getDrawable(R.drawable.animate_bomb_4));
		bombFrames.add(this.getResources().getDrawable(R.drawable.animate_bomb_5));
		bombFrames.add(this.getResources().getDrawable(R.drawable.animate_bomb_6));
		// bombFrames must be filled before loadGame, because onResult may draw matched tiles only
		// after this point.
		loadGame();
	}
	
	public final void loadGame()
	{
		// Reloading releases the previous popupWindow and timer before the board is cleared and
		// refilled.
		if(popupWindow!=null) {
			popupWindow.dismiss();
			popupWindow = null;
		}
		if(timer!=null) {
			timer.cancel();
			timer = null;
		}
		System.gc();
		linkContainer.removeAllViews();
		popupWindow = new PopupWindow();
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		View contentView = View.inflate(this.getContext(), R.layout.popwindow_waiting, null);
		popupWindow.setContentView(contentView);
		// The waiting popupWindow stays up until the level data arrives in onResponse.
		popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		// The previous selection and tile list are dropped, so tiles from an earlier load cannot
		// match the new ones.
		timer = null;
		selectedTile = null;
		tiles = new ArrayList<Tile>();
		ServerRequest task = new ServerRequest(activity);
		// funcid 123 is the code that onResult checks, which ties the reply to this request.
		HashMap map = ExerciseUtils.singleEntryMap("funcid", String.valueOf(123));
		ExerciseUtils.putIntAndPair(MainApp.currentBook.curBook, map, "bookid", "unitid", GameState.gameId);
		map.put("index", String.valueOf(GameState.index));
		task.signParams(map);
		task.mode = 1;
		task.url = "https://api.service.example/v3/game/gamelink";
		task.executeOnExecutor(ServerRequest.cachedExecutor, new String[0]);
		int index = new Random().nextInt(AppUtils.GAME_BACKGROUNDS.length);
		gameLayout.setBackgroundResource(AppUtils.GAME_BACKGROUNDS[index]);
		// Zeroed counters make updateStats show "--" for both rate and time until the first touch.
		elapsedMillis = 0;
		attemptCount = 0;
		correctCount = 0;
		pairCount = 0;
		updateStats();
	}
	
	public final void updateStats()
	{
		String points = "正确率  --";
		// mode 为 -100 时是闯关模式
		if(GameState.mode==-100) {
			if(GameState.totalCount!=0) {
				DecimalFormat df = new DecimalFormat("0.00%");
				points = ExerciseUtils.newBuilder("正确率  ").append(df.format(GameState.correctCount*1.0/GameState.totalCount)).toString();
			}
		}
		else {
			if(attemptCount!=0)
			{
				DecimalFormat df = new DecimalFormat("0.00%");
				points = ExerciseUtils.newBuilder("正确率  ").append(df.format(correctCount*1.0/attemptCount)).toString();
			}
		}
		rateView.setText(points);
		
		// The challenge label shows the level number and the time left; normal mode shows time
		// used.
		points = GameState.mode==-100 ? ExerciseUtils.newBuilder("第").append(GameState.index+1).append("关  剩下").toString() : "用时";
		if(elapsedMillis!=0)
		{
			// The first figure is whole minutes and the rest is seconds with milliseconds. For
			// example, 75250 ms shows as 1:15.250.
			long sec = elapsedMillis / 60000;
			long milli = elapsedMillis % 60000;
			DecimalFormat df = new DecimalFormat("00.000");
			points += "  " + sec + ":" + df.format(milli*1.0/1000);
		}
		else
		{
			points = ExerciseUtils.concat(points, "  --");
		}
		timesView.setText(points);
	}
	
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public void onResult(int isampleinfo, String msg, JSONArray jlist, String hash, byte[] data)
	{
		if(isampleinfo==123)
		{
			// A null list adds no tiles and leaves pairCount at 0. The board is then empty and
			// only the popup is dismissed.
			if(jlist!=null) {
				for (int idx = 0; idx < jlist.length(); idx++) {
					JSONArray jinfo = jlist.optJSONArray(idx);
					String word = jinfo.optString(0, "");
					String phonetic = jinfo.optString(1, "");
					Tile tile = new Tile();
					tile.word = word;
					tile.phonetic = phonetic;
					tile.state = 0;
					tile.showWord = true;
					tiles.add(tile);
					tile = new Tile();
					tile.word = word;
					tile.phonetic = phonetic;
					tile.state = 0;
					tile.showWord = false;
					tiles.add(tile);
					pairCount++;
				}
			}
			// Shuffling mixes word and phonetic tiles, so a pair's two sides are not placed next
			// to each other.
			Collections.shuffle(tiles);
			int cnt = ZERO;
			LinearLayout row = null;
			TileTouchListener listener = new TileTouchListener();
			int margin = this.getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
			while(cnt<tiles.size())
			{
				Tile tile = tiles.get(cnt);
				// A new row begins every fourth tile; for example, 5 entries make 10 tiles in rows
				// of 4, 4 and 2.
				if(cnt%4==0) {
					row = new LinearLayout(activity);
					row.setOrientation(LinearLayout.HORIZONTAL);
					row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					linkContainer.addView(row);
				}
				
				LinearLayout container = new LinearLayout(activity);
				container.setOrientation(LinearLayout.HORIZONTAL);
				// The zero width with weight 1 splits each row into equal columns.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
				lp.setMargins(margin, margin, margin, margin);
				lp.gravity = Gravity.CENTER;
				container.setGravity(Gravity.CENTER);
				container.setPadding(margin, margin, margin, margin);
				container.setLayoutParams(lp);
				TextView text = new TextView(activity);
				int width = this.getResources().getDimensionPixelSize(R.dimen.App_size_dp80);
				int height = this.getResources().getDimensionPixelSize(R.dimen.App_size_dp80);
				lp = new LinearLayout.LayoutParams(width, height);
				lp.gravity = Gravity.CENTER;
				text.setGravity(Gravity.CENTER);
				text.setBackgroundResource(R.drawable.shape_gameitem_default);
				text.setTextColor(0xFFFFFFFF);
				text.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
				text.setLayoutParams(lp);
				container.addView(text);
				row.addView(container);
				// The tag links the view back to its Tile, and tile.view links the Tile to its
				// view. The touch listener and updateTileView rely on both links.
				container.setTag(tile);
				tile.view = container;
				container.setOnTouchListener(listener);
				updateTileView(container);
				cnt++;
			}
			// The last row is padded with weighted Space views, so its tiles keep the same width
			// as those in full rows. A row of 2 gets 2 spaces.
			if(row!=null && row.getChildCount()<4)
			{
				int missing = 4-row.getChildCount();
				for(int idx=0;idx<missing;idx++)
				{
					Space space = new Space(activity);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
					lp.setMargins(margin, margin, margin, margin);
					space.setLayoutParams(lp);
					row.addView(space);
				}
			}
			
			// The waiting popup is dismissed only after the board has been built.
			if(popupWindow!=null) {
				popupWindow.dismiss();
				popupWindow = null;
			}
		}
	}
}
