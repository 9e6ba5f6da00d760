/*
 * Runs one picture-choice usage question for the current word of the current unit: it picks the
 * word at the unit's StudyingIndex, plays the query's audio, shows the query text before '^' as
 * the question and lays out the option images two per row. Touching an option marks it right or
 * wrong, reveals the key answer, and scores the attempt. A better star level is stored on the
 * word, reported to the server, and used to recompute the unit statistics. The tip label spends an
 * attempt to reveal the text after '^'. The navigation buttons move StudyingIndex or queryIndex
 * and open the page chosen from the next button's label.
 */
package com.nordetor.mjxgnyytbx.columns.word;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

import util.ExerciseUtils;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.ServerRequest;
import auth.model.QueryState;
import auth.model.WordItem2;

public class WordExercise2 extends BaseFragment
{
	/**
	 * Read once when the fragment object is built, so the unit stays fixed for this fragment's
	 * life even if the current book changes later.
	 */
	public final BookInfo.UnitInfo unitInfo=MainApp.currentBook.currentUnit;
	/**
	 * The same list object as unitInfo.m_wordlist, so level changes made to currentWord are seen
	 * when updateScoresAndStars walks m_wordlist.
	 */
	public final ArrayList<WordItem2> wordList=unitInfo.m_wordlist;
	public WordItem2 currentWord;

	public Button prevButton, nextButton;
	public ImageView starView1,starView2,starView3;
	public MediaPlayer mediaPlayer;
	public ImageView audioView;
	public TextView tipsView;
	public LinearLayout questionContainer;

	/**
	 * attemptCount counts option touches and tip reveals; wrongCount counts wrong touches and tip
	 * reveals; the score gives 40 points times the share of attempts that were not wrong.
	 */
	public int attemptCount,wrongCount;
	public String requestTag,imageDir;
	public TipCountdownTimer tipTimer;
	public QueryState queryState;
	/**
	 * Image file names split from queryState.filter; each position matches the Integer tag on its
	 * option view.
	 */
	public String[] optionNames;
	public int selectedIndex; // -1 表示无选项
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// Stops and releases the player when the view goes; nulling it makes AudioClickListener
		// skip playback afterwards.
		if(mediaPlayer!=null)
		{
			if(mediaPlayer.isPlaying())
			{
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer=null;
		}

        // Cancelled so a pending onFinish does not run after teardown.
        if(tipTimer!=null) tipTimer.cancel();
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		text = "WordExercise2";
		return inflater.inflate(R.layout.fragment_wordexercise2,container,false);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view,savedInstanceState);

		activity.setTitles(MainApp.currentBook.hintSelectBook,MainApp.currentBook.noBookHint);

		// Stays true when StudyingIndex is past the list or the word has no queries; the early
		// return below then skips all view setup, so later code can rely on currentWord and its
		// queries being non-null.
		boolean needGoBack=true;

		if(unitInfo.StudyingIndex<wordList.size())
		{
			currentWord=wordList.get(unitInfo.StudyingIndex);
			if(currentWord!=null&&currentWord.queries!=null)
			{
				needGoBack=false;
			}
		}

		if(needGoBack)
		{
			activity.navController.navigate(R.id.id_wordmain,null,null);
			return;
		}

		activity.setTitles(unitInfo.unitname,currentWord.word);

		mediaPlayer=new MediaPlayer();
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				audioView.setImageLevel(0);
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				// Completion can arrive after the view is gone, so the icon is only updated while
				// the fragment is alive.
				if(destroyed) return;
				if(audioView!=null) updateImageLevel(audioView);
			}
		});

		TextView tvTitle=rootView.findViewById(R.id.tvTitle);
		prevButton=rootView.findViewById(R.id.btPre);
		nextButton=rootView.findViewById(R.id.btNxt);
		starView1=rootView.findViewById(R.id.ivStar1);
		starView2=rootView.findViewById(R.id.ivStar2);
		starView3=rootView.findViewById(R.id.ivStar3);

		attemptCount=0;
		wrongCount=0;
		selectedIndex=-1; // 默认没有选中！

		// Built by ExerciseUtils from the files path, "/book", the current book id and "/img/";
		// option names are appended directly to this string when images are loaded.
		imageDir=ExerciseUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDirPath).append("/book"),
				MainApp.currentBook.curBook,"/img/");

		/* 返回上一页 */
		rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				activity.playClickSound();
				activity.navController.navigate(R.id.id_wordexercise1,null,null);
			}
		});
		rootView.findViewById(R.id.ivMenu).setVisibility(View.INVISIBLE); // 隐藏菜单按钮

		int wordCount=wordList.size();

		// Shows a 1-based position, e.g. StudyingIndex 2 in a 10-word unit gives "3/10".
		tvTitle.setText(String.format(Locale.CHINESE,"运用练习 %d/%d",unitInfo.StudyingIndex+1,wordCount));

		// 当前页内容准备
		if(unitInfo.StudyingIndex==0)
		{
			prevButton.setVisibility(View.INVISIBLE);
		}
		else
		{
			prevButton.setVisibility(View.VISIBLE);
		}

		// The label picks the next step: more queries left gives "继续", the last query of the last
		// word gives "结束", otherwise "下一个"; e.g. 2 queries with queryIndex 0 gives "继续".
		// NavClickListener compares these exact strings.
		if(currentWord.queryIndex<currentWord.queries.size()-1)
		{
			nextButton.setText("继续");
		}
		else
		{
			if(unitInfo.StudyingIndex==(wordCount-1))
			{
				nextButton.setText("结束");
			}
			else
			{
				nextButton.setText("下一个");
			}
		}
        // Also stores the active query in queryState, which the tip, the scoring and the touch
        // handler read later; its sortOrder names the audio file.
        String audioName=(queryState=currentWord.queries.get(currentWord.queryIndex)).sortOrder;

		// 音频
		AudioClickListener audioClick=new AudioClickListener();

		audioView=rootView.findViewById(R.id.ivAudio);

		String audioFile=ExerciseUtils.appendIntAndTwo(new StringBuilder().append(MainApp.filesDirPath).append("/book")
				,MainApp.currentBook.curBook,"/audio/",audioName);

		File file=new File(audioFile);
		// Only a non-empty existing file gets a tag and a click listener; without the tag
		// AudioClickListener returns at once.
		if(file.exists()&&file.isFile()&&file.length()>0)
		{
			audioView.setTag(audioFile);
			audioView.setImageLevel(1);
			audioView.setOnClickListener(audioClick);
		}
		else
		{
			audioView.setImageLevel(0);
		}

		TextView question=rootView.findViewById(R.id.tvQuestion);

        String token=queryState.token;
        if(token==null) token="";

        // The token holds the question before '^' and the tip after it; with no '^' the whole
        // token is shown.
        int sep=token.indexOf("^");
        question.setText(sep>=0?token.substring(0,sep):token);
		question.setOnClickListener(audioClick);

		TextView infoView=rootView.findViewById(R.id.tvExerciseInfo);
		infoView.setText("请根据题干，选出正确的图片。");

		tipsView=rootView.findViewById(R.id.tvTips);
		tipsView.setOnClickListener(new TipClickListener());

		// 选项
		questionContainer=rootView.findViewById(R.id.llQuestions);

        token=queryState.filter;
        if(token==null) token="";

        // Options are separated by CRLF; a null or empty filter still yields one empty name,
        // giving one option.
        optionNames=token.split("\r\n");

		LinearLayout.LayoutParams lp=null;
        ImageTouchListener touchListener=new ImageTouchListener(); // 选项点击事件监听
        
		// Even indices start a new row, odd ones join the last row, so 5 options make rows of 2, 2
		// and 1; the touch handler relies on this by computing index = row*2 + column.
		for(int i=0;i<optionNames.length;i++)
		{
			LinearLayout row;
			if(i%2==0)
			{
				row=new LinearLayout(activity);
				lp=ExerciseUtils.configureLayout(row,0,17,-1,-2);
				lp.gravity=Gravity.CENTER;
				row.setLayoutParams(lp);

				questionContainer.addView(row);
			}
			else
			{
				row=(LinearLayout)questionContainer.getChildAt(questionContainer.getChildCount()-1);
			}

			ImageView iv=new ImageView(activity);
			lp=new LinearLayout.LayoutParams(
					getResources().getDimensionPixelSize(R.dimen.App_size_dp128),
					getResources().getDimensionPixelSize(R.dimen.App_size_dp96)
			);
			lp.gravity=Gravity.CENTER;
			lp.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
					getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
					getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
					getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
			iv.setLayoutParams(lp);

			iv.setBackgroundResource(R.drawable.gradual_bluefull);

			File optionImageFile=new File(imageDir+optionNames[i]);
			if(optionImageFile.exists())
			{
				iv.setImageURI(Uri.fromFile(optionImageFile));
			}
			else
			{
				iv.setImageBitmap(AppUtils.drawableToBitmap(activity,R.drawable.img_load_failure,
						getResources().getDimensionPixelSize(R.dimen.App_size_dp128),
						getResources().getDimensionPixelSize(R.dimen.App_size_dp96),
						false));
			}
			iv.setScaleType(ImageView.ScaleType.FIT_XY);

			iv.setOnTouchListener(touchListener);
			iv.setTag(Integer.valueOf(i)); // 设定索引，方便判定选项对错

			row.addView(iv);
		}

		Button btnAddword=rootView.findViewById(R.id.btAddword);
		btnAddword.setText("加入单词本");
		Drawable drawable=getResources().getDrawable(R.drawable.ic_add_word);

		int d24=getResources().getDimensionPixelSize(R.dimen.App_size_dp24);

		drawable.setBounds(0,0,d24,d24);

		btnAddword.setCompoundDrawables(null,drawable,null,null);
		btnAddword.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
            	// 将 currentWord.wordId 加到自定义生词表！

            	if(currentWord.wordId>0)
				{
					requestTag=(new ServerRequest(activity).addWord(String.valueOf(72),
							"0",String.valueOf(currentWord.wordId),
							String.valueOf(unitInfo._id),String.valueOf(MainApp.currentBook.curBook)));
				}
			}
		});

		// Draws the current word's stars before any answer is given.
		updateScoresAndStars();

		NavClickListener ncl=new NavClickListener();

		prevButton.setOnClickListener(ncl);
		nextButton.setOnClickListener(ncl);

		// Interval equals duration, so the timer does nothing until it finishes 3 seconds after a
		// tip click starts it.
		tipTimer=new TipCountdownTimer(3000,3000);

		// Plays the question audio on entry; this does nothing when no valid audio file was
		// tagged.
		audioClick.onClick(audioView);
	}
  
@Override
public void onResult(int code, String tag, JSONArray data, String token, byte[] response)
{
	// Code 72 matches the request code passed to addWord; a token of "OK" also sets canStudy on
	// the current book.
	switch(code)
	{
		case 72:
		{
			if(!tag.equals(requestTag)) break;

			String word=currentWord.word;
			String hint;

			if(token.equals("OK"))
			{
				MainApp.currentBook.canStudy=true;
				hint="添加"+"单词“"+word+"”成功。";
			}
			else
			{
				hint="未能正确"+"添加"+"单词“"+word+"，请稍后再试。";
			}

			Toast.makeText(activity,hint,Toast.LENGTH_SHORT).show();

			break;
		}
	}
}
	
	// 上报进度
	public void reportProgress()
	{
		// Units with a negative id are not reported; updateScoresAndStars uses the same guard.
		if(unitInfo._id<0) return;

		String allCount=String.valueOf(unitInfo.m_questionCount);
		String wordid=String.valueOf(currentWord.wordId);
		// Sends the number of usage queries plus two as the query count.
		String queryCount=String.valueOf(currentWord.queries.size()+2);

		String readLevel=String.valueOf(currentWord.readScore);
		String writeLevel=String.valueOf(currentWord.writeScore);
		String useLevel=String.valueOf(currentWord.useScore1);
		String useLevel2=String.valueOf(currentWord.useScore2);
		(new ServerRequest(activity)).submitWordResult(String.valueOf(111),allCount,wordid,
				queryCount,readLevel,writeLevel,useLevel,useLevel2);
	}

	// 更新分数和星级
	public void updateScoresAndStars()
	{
		// Recomputes unit totals from every word's scores and levels, then redraws the three stars
		// for the current word; skipped for negative unit ids.
		if(unitInfo._id<0) return;

		double sumScore1=0;
		double sumScore2=0;
		double sumScore3=0;
		int doneCount=0;
		int wrongCount=0;
		int rightCount=0;

		for(int i=0;i<unitInfo.m_wordlist.size();i++)
		{
			WordItem2 word=unitInfo.m_wordlist.get(i);

			// 是否已合格
			if(word.readScore>2&&word.writeScore>2&&
					(word.useScore1==-1||word.useScore1>2)&&
					(word.useScore2==-1||word.useScore2>2))
			{
				doneCount++;
			}

			// Only positive scores add to the sums, so -1 placeholders for missing questions do
			// not pull averages down.
			if(word.readScore>0) sumScore1+=word.readScore;
			if(word.writeScore>0) sumScore2+=word.writeScore;
			if(word.useScore1>0) sumScore3+=word.useScore1;
			if(word.useScore2>0) sumScore3+=word.useScore2;

			// 星星个数
			if(word.readLevel>2) rightCount++;
			if(word.writeLevel>2) rightCount++;
			if(word.useLevel1>2) rightCount++;
			if(word.useLevel2>2) rightCount++;

			// 错题本
			if(word.readScore>=0&&word.readLevel<3) wrongCount++;
			if(word.writeScore>=0&&word.writeLevel<3) wrongCount++;
			if(word.useScore1>=0&&word.useLevel1<3) wrongCount++;
			if(word.useScore2>=0&&word.useLevel2<3) wrongCount++;
		}

		unitInfo.donecount=doneCount;

		int wordCount=unitInfo.wordcount;
		if(wordCount>0)
		{
			// Stored scores are ten times the points, hence the extra /10: read scores summing to
			// 1700 over 2 words give 1700/2/10 = 85.
			unitInfo.readscore=(int)(sumScore1/wordCount/10);
			unitInfo.writescore=(int)(sumScore2/wordCount/10);
		}
		else
		{
			unitInfo.readscore=0;
			unitInfo.writescore=0;
		}

		// Usage questions are taken as the total question count minus two per word: 25 questions
		// and 10 words leave 5, and a usage sum of 3000 gives 3000/5/10 = 60.
		if(unitInfo.m_questionCount-wordCount*2>0)
		{
			unitInfo.usescore=(int)(sumScore3/(unitInfo.m_questionCount-wordCount*2)/10);
		}
		else
		{
			unitInfo.usescore=0;
		}

		unitInfo.wordwrongcount=wrongCount;
		// Right rate as a one-decimal percent of all questions, e.g. 18 right of 25 gives "72.0%".
		unitInfo.wordrightrate=new DecimalFormat("0.0").format(rightCount*100.0/unitInfo.m_questionCount)+"%";

		// Star
		if(currentWord.readLevel>=3)
		{
			starView1.setImageResource(R.drawable.ic_star_on);
		}
		else
		{
			starView1.setImageResource(R.drawable.ic_star_off);
		}

		if(currentWord.writeLevel>=3)
		{
			starView2.setImageResource(R.drawable.ic_star_on);
		}
		else
		{
			starView2.setImageResource(R.drawable.ic_star_off);
		}

		boolean show3Star=false;
		// With no usage questions (both levels -1) the third star needs read and write at level 3;
		// otherwise it is on unless an attempted usage level (0 or more) is below 3.
		if(currentWord.useLevel1==-1&&currentWord.useLevel2==-1)
		{
			if(currentWord.readLevel>=3&&currentWord.writeLevel>=3)
			{
				show3Star=true;
			}
		}
		else
		{
			show3Star=!((currentWord.useLevel1>=0&&currentWord.useLevel1<3)||
					(currentWord.useLevel2>=0&&currentWord.useLevel2<3));
		}

		if(show3Star)
		{
			starView3.setImageResource(R.drawable.ic_star_on);
		}
		else
		{
			starView3.setImageResource(R.drawable.ic_star_off);
		}
	}

	public class AudioClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// The tag is the audio path set only for a valid file.
			String audioFile=(String)v.getTag();
			if(audioFile==null) return;

			if(mediaPlayer!=null)
			{
				// Clicks during playback are ignored; reset is needed before a reused player can
				// take a new data source, and prepare() blocks until ready.
				if(mediaPlayer.isPlaying()) return;

				mediaPlayer.reset();
				try
				{
					mediaPlayer.setDataSource(audioFile);
					mediaPlayer.prepare();
				}
				catch(IOException e)
				{
					// On a load failure playback is skipped.
					e.printStackTrace();
					return;
				}

				mediaPlayer.start();
			}
		}
	}

	public class TipCountdownTimer extends CountDownTimer
	{
		public TipCountdownTimer(long millisInFuture,long countDownInterval)
		{
			super(millisInFuture,countDownInterval);
		}

		/**
		 * Empty because only the finish event matters.
		 */
		@Override
		public void onTick(long millisUntilFinished)
		{

		}

		@Override
		public void onFinish()
		{
			if(destroyed) return;

			// Guards against firing after the view has gone.
			if(getView()==null) return;

			tipsView.setText("点击提示");
		}
	}

	public class TipClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Acts only while the label reads "点击提示"; once the tip is shown, further clicks do
			// nothing until the timer puts the label back. Each reveal counts as an attempt and a
			// wrong answer, lowering the 40-point share.
			if(tipsView.getText().equals("点击提示"))
			{
				attemptCount++;
				wrongCount++;

				String token=queryState.token;
				if(token==null) token="";

				// Shows the text after '^'; with no '^', indexOf gives -1 and the whole token is
				// shown.
				tipsView.setText(token.substring(token.indexOf("^")+1));

				tipTimer.cancel();
				tipTimer.start();
			}
		}
	}
	
	public class NavClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			// -1 means stay on this page.
			int targetId=-1;

			if(view==prevButton)
			{
				activity.playClickSound();

				// Steps back one word without going below 0.
				if(unitInfo.StudyingIndex>0) unitInfo.StudyingIndex--;

				targetId=R.id.id_wordmain;
			}
			else if(view==nextButton)
			{
				// selectedIndex is set only by an option touch, so past this check attemptCount is
				// at least 1 and the division below is safe.
				if(selectedIndex==-1)
				{
					// 没有选择选项
					activity.playWrongSound();
					Toast.makeText(activity,"请选择正确选项。",Toast.LENGTH_LONG).show();
					return;
				}

				activity.playClickSound();

				String token=queryState.query;

				// 计算得分
				int note=Integer.parseInt(token!=null?token.substring(0,token.indexOf("^")):"-1");
				double rightNote=note==selectedIndex?60:0;

				// Scores the last selection: 2 attempts with 1 wrong and a correct final pick give
				// 60 + 1*40/2 = 80.
				rightNote=(attemptCount-wrongCount)*40.0/attemptCount+rightNote;

				int ir=AppUtils.scoreToStars(rightNote);
				// Query 0 feeds the first usage level and query 1 the second; only a higher star
				// level is stored, with the score kept at ten times its value and rounded.
				if(currentWord.queryIndex==0)
				{
					if(ir>currentWord.useLevel1)
					{
						currentWord.useLevel1=ir;
						currentWord.useScore1=(int)(Math.round(rightNote*10));
						reportProgress();
						updateScoresAndStars();
					}
				}
				else if(currentWord.queryIndex==1)
				{
					if(ir>currentWord.useLevel2)
					{
						currentWord.useLevel2=ir;
						currentWord.useScore2=(int)(Math.round(rightNote*10));
						reportProgress();
						updateScoresAndStars();
					}
				}
				
				if(nextButton.getText().equals("下一个"))
				{
					unitInfo.StudyingIndex++;

					targetId=R.id.id_wordmain;
				}
                else if(nextButton.getText().equals("继续"))
                {
                    currentWord.queryIndex++;

                    // The next query's pageNumber picks exercise page 1 or 2; any other value
                    // leaves targetId at -1 after queryIndex has already moved on.
                    int pageNumber=currentWord.queries.get(currentWord.queryIndex).pageNumber;
					switch(pageNumber)
					{
						case 1:
							targetId=R.id.id_wordexercise1;
							break;
						case 2:
							targetId=R.id.id_wordexercise2;
							break;
					}
                }
                else if(nextButton.getText().equals("结束"))
				{
					targetId=R.id.id_wordfinish;
				}
			}

			if(targetId!=-1) activity.navController.navigate(targetId,null,null);
		}
	}

	public class ImageTouchListener implements View.OnTouchListener
	{
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v,MotionEvent event)
		{
			// Pressing darkens the option; both release and cancel count as a selection.
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				v.setBackgroundResource(R.drawable.gradual_bluefull_d);
			}
			else if(event.getAction()== MotionEvent.ACTION_UP||event.getAction()==MotionEvent.ACTION_CANCEL)
			{
				attemptCount++; // 答题次数加1

				selectedIndex=(Integer)v.getTag();

				v.setBackgroundResource(R.drawable.gradual_bluefull);

				ImageView iv=(ImageView)v;

				// The chosen image is decoded again so a mark can be painted on it; if it cannot
				// be read, the failure image is used.
				Bitmap bitmap=BitmapFactory.decodeFile(imageDir+optionNames[selectedIndex]);
				if(bitmap==null)
				{
					bitmap=AppUtils.drawableToBitmap(activity,R.drawable.img_load_failure,
							getResources().getDimensionPixelSize(R.dimen.App_size_dp128),
							getResources().getDimensionPixelSize(R.dimen.App_size_dp96),
							false);
				}

				int origW=bitmap.getWidth();
				int origH=bitmap.getHeight();

				int dw=getResources().getDimensionPixelSize(R.dimen.App_size_dp120);
				int dh=getResources().getDimensionPixelSize(R.dimen.App_size_dp88);
				// The mark scales with the picture: with 120dp at 240 px and 88dp at 176 px, v2 is
				// 40, so a 480x352 bitmap gets an 80x80 mark.
				double v2=dw/6.0;

				int scaledW=(int)((origW*1.0/dw)*v2);
				int scaledH=(int)((origH*1.0/dh)*v2);

				Bitmap canvas=null;
				double rightNote;

            	String token=queryState.query;
                if(token==null) token="";
                // Index of the correct option, the part of the query before '^'.
                token=token.substring(0,token.indexOf("^"));

				if(Integer.parseInt(token)==selectedIndex)
				{
					activity.playRightSound();
					canvas=AppUtils.drawableToBitmap(activity,R.drawable.ic_right,scaledW,scaledH,false);
					rightNote=60;
				}
				else
				{
					activity.playWrongSound();
					canvas=AppUtils.drawableToBitmap(activity,R.drawable.ic_wrong,scaledW,scaledH,false);

					wrongCount++;
					rightNote=0;
				}

				// Same formula as the next button: 3 attempts with 2 wrong and a correct last pick
				// give 60 + 40/3, about 73.3.
				rightNote=(attemptCount-wrongCount)*40.0/attemptCount+rightNote;

				int ir=AppUtils.scoreToStars(rightNote);
				if(currentWord.queryIndex==0)
				{
					if(ir>currentWord.useLevel1)
					{
						currentWord.useLevel1=ir;
						currentWord.useScore1=(int)(Math.round(rightNote*10));
						reportProgress();
						updateScoresAndStars();
					}
				}
				else if(currentWord.queryIndex==1)
				{
					if(ir>currentWord.useLevel2)
					{
						currentWord.useLevel2=ir;
						currentWord.useScore2=(int)(Math.round(rightNote*10));
						reportProgress();
						updateScoresAndStars();
					}
				}

				if(canvas!=null)
				{
					// Decoded bitmaps may be immutable and Canvas needs a mutable one, so an
					// ARGB_8888 copy is drawn on instead.
					if(!bitmap.isMutable())
					{
						bitmap=bitmap.copy(Bitmap.Config.ARGB_8888,true);
					}

					Canvas canvas2=new Canvas(bitmap);

					Paint paint=new Paint();
					canvas2.drawBitmap(canvas,4,4,paint);
				}

				iv.setImageBitmap(bitmap);

				// 显示正确答案，不管用户选择是对是错

				int rc=questionContainer.getChildCount();
				// Every other option is rebuilt: the correct one gets the key-answer mark, sized
				// with a quarter of 120dp, and the rest go back to plain images, clearing marks
				// from earlier touches. n = k*2 + p mirrors the two-per-row layout.
				for(int k=0;k<rc;k++)
				{
					LinearLayout ll=(LinearLayout)questionContainer.getChildAt(k);

					int cc=ll.getChildCount();
					for(int p=0;p<cc;p++)
					{
						int n=k*2+p;
						if(n==selectedIndex) continue;

						ImageView iv2=(ImageView)ll.getChildAt(p);

						if(n==Integer.parseInt(token))
						{
							Bitmap bitmap2=BitmapFactory.decodeFile(imageDir+optionNames[n]);

							origW=bitmap2.getWidth();
							origH=bitmap2.getHeight();

							dw=getResources().getDimensionPixelSize(R.dimen.App_size_dp120);
							dh=getResources().getDimensionPixelSize(R.dimen.App_size_dp88);
							v2=dw/4.0;

							bitmap=AppUtils.drawableToBitmap(activity,R.drawable.ic_key_answer,
									(int)((origW*1.0/dw)*v2),(int)((origH*1.0/dh)*v2),
									false);

							if(bitmap!=null)
							{
								if(!bitmap2.isMutable())
								{
									bitmap2=bitmap2.copy(Bitmap.Config.ARGB_8888,true);
								}

								Canvas canvas2=new Canvas(bitmap2);

								Paint paint=new Paint();
								canvas2.drawBitmap(bitmap,0,0,paint);
							}

							iv2.setImageBitmap(bitmap2);
						}
						else
						{
							File file=new File(imageDir+optionNames[n]);
							if(file.exists())
							{
								iv2.setImageURI(Uri.fromFile(file));
							}
							else
							{
								iv2.setImageBitmap(AppUtils.drawableToBitmap(activity,R.drawable.img_load_failure,
										getResources().getDimensionPixelSize(R.dimen.App_size_dp120),
										getResources().getDimensionPixelSize(R.dimen.App_size_dp88),
										false));
							}
						}
					}
				}
			}

			// Returning true consumes the gesture, so the release event still reaches this
			// listener after the press.
			return true;
		}
	}
}
