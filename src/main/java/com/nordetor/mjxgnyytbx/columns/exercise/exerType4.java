/*
 * Shows one listening or text multiple-choice exercise: the entry of the current unit's m_exerlist
 * at unit.StudyingIndex. onViewCreated builds the page. It redirects away when that index has no
 * entry, autoplays the entry's audio file if one exists, renders the question and one tappable row
 * per option, and repaints any answer already recorded. Option touches and tip taps update
 * attemptCount, wrongCount and selectedIndex. NavClickListener turns those into a star value,
 * records it once on the entry, may submit it, and moves on through navigateToExercise, which
 * picks the page by the target entry's pageNumber. The add/remove button sends a request whose id
 * onResult matches before showing a toast.
 */
package com.nordetor.mjxgnyytbx.columns.exercise;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;

import auth.model.QueryState;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.ServerRequest;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;

/**
 * exerType4
 *
 * 应用场景：用于展示听力选择题。
 * 主要功能：
 * - 根据 `exerInfo.pageNumber` 导航到不同的 exertype 页面
 * - 播放题目音频（若存在）并在完成时切换按钮状态
 * - 展示题干与选项，处理用户点击、显示反馈（正确/错误）并统计结果
 * - 管理提示计时、菜单（题目快速跳转）与错题本操作
 */
public class exerType4 extends BaseFragment {

    // 数据与控件引用
    public final BookInfo.UnitInfo unit= MainApp.currentBook.currentUnit;
    /**
     * Entry of unit.m_exerlist at unit.StudyingIndex, assigned in onViewCreated; unit itself is
     * read from MainApp.currentBook.currentUnit once, when the fragment object is constructed.
     */
    public QueryState exerInfo;
    /**
     * Created in onViewCreated, then released and set to null in onDestroyView; the play button
     * handler checks for null because of that.
     */
    public MediaPlayer mediaPlayer;// 用于播放题目音频的 MediaPlayer
    public Button prevButton;// 上一题/下一题按钮
    /**
     * Its text doubles as state: NavClickListener compares it with "继续" or "结束" to decide whether
     * to advance or finish.
     */
    public Button nextButton;
    public LinearLayout optionsLayout;// 选项容器布局
    /**
     * Shows either the explanation from exerInfo.locale or the "点击提示" prompt that HintTimer writes
     * back.
     */
    public TextView tipsView;
    /**
     * Image levels used here: 1 after a correct answer, 0 after a wrong one, 2 when nothing has
     * been answered.
     */
    public ImageView resultImage;// 结果图标（正确/错误/无）
    /**
     * Created only when the entry has explanation text, so it stays null otherwise.
     */
    public HintTimer hintTimer;

    // 状态变量
    public int attemptCount;
    /**
     * Reset with attemptCount in onViewCreated. Each option release and each tip reveal adds one
     * attempt; wrong releases and tip reveals add to wrongCount. The two feed the 40-point part of
     * the score.
     */
    public int wrongCount;
    /**
     * Zero-based tag of the last released option, or -1 when none; for an answered entry it is
     * restored from exerInfo.lastValue.
     */
    public int selectedIndex;
    /**
     * Id returned by addExercise; onResult ignores tag-132 responses carrying any other id.
     */
    public String requestId;

    /**
     * 根据内部页码导航到对应的 exertype 页面.
     * @param self  当前页面引用
     */
    public static void navigateToExercise(exerType4 self, int idx) {
        // Precondition: idx must be a valid index of m_exerlist, since get throws otherwise. The
        // switch maps pageNumber to a destination; 11 and 13 share id_exertype11, and any other
        // value, such as 10 or 12, leaves the current page shown.
        int pagenumber=self.unit.m_exerlist.get(idx).pageNumber;
        switch (pagenumber) {
            case 1:
                self.activity.navController.navigate(R.id.id_exertype1, null, null);
                break;
            case 2:
                self.activity.navController.navigate(R.id.id_exertype2, null, null);
                break;
            case 3:
                self.activity.navController.navigate(R.id.id_exertype3, null, null);
                break;
            case 4:
                self.activity.navController.navigate(R.id.id_exertype4, null, null);
                break;
            case 5:
                self.activity.navController.navigate(R.id.id_exertype5, null, null);
                break;
            case 6:
                self.activity.navController.navigate(R.id.id_exertype6, null, null);
                break;
            case 7:
                self.activity.navController.navigate(R.id.id_exertype7, null, null);
                break;
            case 8:
                self.activity.navController.navigate(R.id.id_exertype8, null, null);
                break;
            case 9:
                self.activity.navController.navigate(R.id.id_exertype9, null, null);
                break;
            case 11:
            case 13:
                self.activity.navController.navigate(R.id.id_exertype11, null, null);
                break;
            case 14:
                self.activity.navController.navigate(R.id.id_exertype14, null, null);
                break;
            case 15:
                self.activity.navController.navigate(R.id.id_exertype15, null, null);
                break;
            case 16:
                self.activity.navController.navigate(R.id.id_exertype16, null, null);
                break;
            default:
                // 其它页或错误，不执行跳转
                break;
        }
    }

    /**
     * Cancels the hint countdown and stops and releases the player; nulling the field makes later
     * player calls from the play button return early.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (hintTimer!=null) {
            hintTimer.cancel();
        }

        if (mediaPlayer != null) {
            if(mediaPlayer.isPlaying()){
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer=null;
        }
    }

    /**
     * Sets the inherited text field to this page's label and inflates fragment_exertype4 without
     * attaching it to container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "ExerType4";
        return inflater.inflate(R.layout.fragment_exertype4, container, false);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A unit._id of -400 marks the wrong-answer-book unit. That value selects the titles, the
        // redirect targets, the add/remove button text, and whether results are submitted.
        super.onViewCreated(view, savedInstanceState);

        //设置活动标题显示
        if (unit._id==-400) {
            activity.setTitles("错题本", "听力选择题");
        } else {
            activity.setTitles("同步练习", "听力选择题");
        }

        // 从 UnitInfo 中获取当前练习信息；若越界则回到练习选择页面
        boolean bMissedExer=(unit.StudyingIndex>=unit.m_exerlist.size());
        // An index past the end and a null entry both count as missing. The page then navigates
        // back to the book or start page and returns before any view setup, so exerInfo stays
        // null.
        if(!bMissedExer){
            exerInfo= unit.m_exerlist.get(unit.StudyingIndex);
            bMissedExer=(null==exerInfo);
        }

        if(bMissedExer){
            if(unit._id==-400){
                activity.navController.navigate(R.id.id_exerbook, null, null);
            } else {
                activity.navController.navigate(R.id.id_exerstart, null, null);
            }
            return;
        }

        // 基础控件初始化
        TextView tvTitle=rootView.findViewById(R.id.tvTitle);
        prevButton=rootView.findViewById(R.id.btPre);
        nextButton=rootView.findViewById(R.id.btNxt);
        Button btGoback=rootView.findViewById(R.id.btGoback);

        resultImage=rootView.findViewById(R.id.ivIfdo);
        // Counters start fresh on every view creation, so a revisit to an answered entry begins
        // with zero attempts.
        attemptCount=0;
        wrongCount=0;
        selectedIndex=-1;

        // 返回按钮：根据状态导航到练习列表或练习完成页
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.playClickSound();
                // State 0 is also the mode in which the 完成 button is hidden below; in any other
                // state, back leads to the finish page.
                if(unit.m_Exerstate==0){
                    if(unit._id==-400){
                        activity.navController.navigate(R.id.id_exerbook, null, null);
                    } else {
                        activity.navController.navigate(R.id.id_exerstart, null, null);
                    }
                } else {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        });
        //初始化菜单按钮
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());

        //设置题目标题，并依据当前进度更新导航按钮文本/可见性
        int size= unit.m_exerlist.size();
        // Example: StudyingIndex 2 with 5 entries gives "3/5". The prev button hides on the first
        // entry, and the next button reads "结束" only on the last one.
        tvTitle.setText(String.format(Locale.CHINESE,
                "同步测验（听力选择题） %d/%d",
                unit.StudyingIndex +1,
                size));
        prevButton.setText("上一题");
        if(unit.StudyingIndex ==0) {
            prevButton.setVisibility(View.INVISIBLE);
        }else{
            prevButton.setVisibility(View.VISIBLE);
        }
        if (unit.StudyingIndex ==(size-1)){
            nextButton.setText("结束");
        } else{
            nextButton.setText("继续");
        }

        //根据练习模式显示或隐藏"返回"按钮
        Space spGoback = rootView.findViewById(R.id.spGoback);
        if(unit.m_Exerstate==0){
            //学习模式不显示<完成>按钮
            btGoback.setVisibility(View.GONE);
            spGoback.setVisibility(View.GONE);
        } else {
            btGoback.setVisibility(View.VISIBLE);
            spGoback.setVisibility(View.VISIBLE);
            btGoback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //导航到完成页
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            });
        }

        // 初始化播放按钮与媒体播放器；设置播放完成/错误回调以恢复 UI 状态
        ImageView playButton=rootView.findViewById(R.id.ivExercise);
        // Tag protocol of the play button: 0 idle, 1 playing, and null when the audio file is
        // missing, in which case no click listener is attached.
        playButton.setTag(0);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Completion can arrive after the view is gone; the destroyed flag keeps the UI
                // from being touched then.
                if(destroyed){
                    return;
                }
                //播放完成，恢复"播放"状态
                playButton.setTag(0);
                playButton.setImageResource(R.drawable.ic_playdd);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                //播放出错，恢复"播放"状态
                playButton.setTag(0);
                playButton.setImageResource(R.drawable.ic_playdd);
                // Returning false makes MediaPlayer also call the completion listener, per the
                // platform contract.
                return false;
            }
        });

        // 构造音频文件路径并准备播放；若文件存在则设置播放按钮为可用并绑定点击播放逻辑
        String strFile=exerInfo.sortOrder;
        TextView tvExside=rootView.findViewById(R.id.tvExerciseInfo);
        // Audio is used only when sortOrder is longer than two characters; otherwise the page
        // becomes a text question and the play button is removed.
        if(strFile!=null && strFile.length()>2) {
            tvExside.setText("听语音，选答案。");
            //语音播放
            final String strPoint = MainApp.filesDirPath + "/book" + MainApp.currentBook.curBook + "/audio/" + strFile;
            File jf = new File(strPoint);
            if(jf.exists() && jf.isFile() && (jf.length()>0)){
                boolean started = false;
                if (mediaPlayer != null) {
                    if(mediaPlayer.isPlaying()){
                        mediaPlayer.stop();
                    }
                    // reset returns the player to idle so setDataSource is allowed. prepare is
                    // synchronous, so start runs only after a successful load.
                    mediaPlayer.reset();
                    try {
                        mediaPlayer.setDataSource(strPoint);
                        mediaPlayer.prepare();
                        // Audio starts as soon as the page is shown, so the button starts in the
                        // pause state when it has been prepared.
                        mediaPlayer.start();
                        started = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // If loading failed, the button shows play, and a tap retries the full load.
                playButton.setTag(started ? 1 : 0);
                playButton.setImageResource(started ? R.drawable.ic_pausedd : R.drawable.ic_playdd);
                playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Pausing uses stop, so each play resets and reloads the file, and audio
                        // restarts from the beginning.
                        int status = (int) view.getTag();
                        if(status==0){
                            if (mediaPlayer == null) {
                                return;
                            }
                            if(mediaPlayer.isPlaying()){
                                mediaPlayer.stop();
                            }
                            mediaPlayer.reset();
                            try {
                                mediaPlayer.setDataSource(strPoint);
                                mediaPlayer.prepare();
                            } catch (IOException e) {
                                e.printStackTrace();
                                return;
                            }
                            mediaPlayer.start();
                            //播放状态，"播放"->"暂停"
                            playButton.setTag(1);
                            playButton.setImageResource(R.drawable.ic_pausedd);
                        }else{
                            if (mediaPlayer == null) {
                                return;
                            }
                            if(mediaPlayer.isPlaying()){
                                mediaPlayer.stop();
                            }
                            //暂停状态，"暂停"->"播放"
                            playButton.setTag(0);
                            playButton.setImageResource(R.drawable.ic_playdd);
                        }
                    }
                });
            } else {
                //播放按钮不可用
                playButton.setTag(null);
                playButton.setImageResource(R.drawable.ic_playdd);
            }
        } else {
            tvExside.setText("请根据题干，选出正确的选项。");
            playButton.setVisibility(View.GONE);
        }

        // 显示题干（支持 Html 格式）
        TextView tvQst = rootView.findViewById(R.id.tvQuestion);
        String qst=exerInfo.token;
        // token holds the question as HTML; null or empty clears the text.
        if(!TextUtils.isEmpty(qst)){
            tvQst.setText(Html.fromHtml(qst));
        } else {
            tvQst.setText("");
        }

        // 提示初始化：有提示内容时显示提示并创建提示计时器
        tipsView=rootView.findViewById(R.id.tvTips);
        // The explanation lives in exerInfo.locale. The timer is only created here and is started
        // by TipClickListener; with 3000 ms total and a 3000 ms interval, onFinish fires about
        // three seconds after start.
        if(!TextUtils.isEmpty(exerInfo.locale)){
            tipsView.setVisibility(View.VISIBLE);
            tipsView.setOnClickListener(new TipClickListener());
            hintTimer=new HintTimer(3000, 3000);
        }else{
            tipsView.setVisibility(View.GONE);
        }

        //处理操作项目
        OptionTouchListener optionTouchListener=new OptionTouchListener();
        optionsLayout=rootView.findViewById(R.id.llItems);
        String strValue=exerInfo.filter;
        // Options come from filter split on CRLF. Each becomes a TextView labelled A., B., … and
        // tagged with its zero-based index, which is compared with exerInfo.query as a string.
        // Example: "cat\r\ndog" gives "A. cat" with tag 0 and "B. dog" with tag 1.
        if(strValue!=null && strValue.trim().length()>0){
            String[] values=strValue.split("\r\n");
            for(int index=0; index<values.length; index++){
                strValue= (char)('A'+index) + ". " + values[index];
                TextView btItem=new TextView(activity);
                btItem.setGravity(Gravity.START);
                btItem.setPadding(
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0,
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity= Gravity.START;
                layoutParams.setMargins(
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                btItem.setLayoutParams(layoutParams);
                btItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                // This call replaces the values of the earlier setPadding, leaving 0 horizontal
                // and dp4 vertical padding.
                btItem.setPadding(
                        0,
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                        0,
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4)
                );
                btItem.setText(strValue);
                btItem.setTextColor(getResources().getColor(R.color.colorAndroidText));
                btItem.setBackgroundResource(R.drawable.gradual_blue);
                // shape_none serves as a blank 24dp left icon, so unmarked rows keep the same text
                // offset as rows later given a key icon.
                Drawable drawable=activity.getDrawable(R.drawable.shape_none);
                if (drawable != null) {
                    drawable.setBounds(0, 0,
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                }
                btItem.setCompoundDrawablePadding(0);
                btItem.setCompoundDrawables(drawable, null, null, null);
                btItem.setOnTouchListener(optionTouchListener);
                btItem.setTag(index);
                optionsLayout.addView(btItem);
            }
        }

        // 恢复之前的答案状态（若 lastIndex >= 0 则从历史记录恢复选择）
        int idx = exerInfo.lastIndex;
        // lastIndex holds the star value NavClickListener stored, and is negative when nothing is
        // recorded. Three or more stars show the right image; anything lower shows the wrong
        // image.
        if(idx>=0){
            //根据得分显示结果（勾/叉）图片
            if(idx>=3){
                resultImage.setImageLevel(1);
            }else{
                resultImage.setImageLevel(0);
            }

            // lastValue must hold an integer string: the option index chosen when the result was
            // recorded.
            selectedIndex=Integer.parseInt(exerInfo.lastValue);
            for(int i=0; i<optionsLayout.getChildCount(); i++){
                String answers;
                //正确答案
                if(null!=exerInfo.query) {
                    answers=exerInfo.query.trim();
                } else {
                    answers="-1";
                }
                //显示实际做题结果
                if(i==selectedIndex){
                    TextView btItem=(TextView) optionsLayout.getChildAt(i);
                    Drawable drawable;
                    if(answers.equals(String.valueOf(selectedIndex))){
                        drawable=activity.getDrawable(R.drawable.ic_right);
                    }else{
                        drawable=activity.getDrawable(R.drawable.ic_wrong);
                    }
                    if (drawable != null) {
                        int a=getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                        int b=getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                        // Bounds run from dp4 to dp4 plus dp16, so the smaller right/wrong icon
                        // sits inset by dp4.
                        drawable.setBounds(
                                a,
                                0,
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp16) + b,
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp16)
                        );
                    }
                    btItem.setCompoundDrawables(drawable, null, null, null);
                    btItem.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                    btItem.setBackgroundResource(R.drawable.gradual_lblue);
                }
                //正确答案显示钥匙
                else if(answers.equals(String.valueOf(i))){
                    TextView btItem=(TextView) optionsLayout.getChildAt(i);
                    Drawable drawable=activity.getDrawable(R.drawable.ic_key_answer);
                    if (drawable != null) {
                        drawable.setBounds(0, 0,
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp24)
                        );
                    }
                    btItem.setCompoundDrawablePadding(0);
                    btItem.setCompoundDrawables(drawable, null, null, null);
                }
            }
        }else{
            //不显示结果（勾/叉）图片
            resultImage.setImageLevel(2);
        }
        // total is the value the add/remove button sends; at 0 or less, a tap sends nothing.
        final int size1 = exerInfo.total;

        //初始化“加入错题本”
        Button btAddExer=rootView.findViewById(R.id.btAddexercise);
        Drawable d;
        if(unit._id==-400){
            btAddExer.setText("移出错题本");
            d=getResources().getDrawable(R.drawable.ic_remove_word);
        }else{
            btAddExer.setText("加入错题本");
            d=getResources().getDrawable(R.drawable.ic_add_word);
        }
        d.setBounds(
                0,
                0,
                getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                getResources().getDimensionPixelSize(R.dimen.App_size_dp24)
        );
        btAddExer.setCompoundDrawables(null, d, null, null);
        btAddExer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(size1>0) {
                    String strServerValue;
                    // The request goes out with tag 132, which onResult matches, along with the
                    // entry's total and the unit id; the returned id is kept in requestId.
                    MainApp.currentBook.isFree=true;
                    strServerValue = String.valueOf(size1);
                    requestId = (new ServerRequest(activity)).addExercise(String.valueOf(132),
                            strServerValue,
                            String.valueOf(unit._id));
                }
            }
        });

        //上一项页，下一页按钮的事件处理
        NavClickListener navClickListener =new NavClickListener();
        prevButton.setOnClickListener(navClickListener);
        nextButton.setOnClickListener(navClickListener);
    }


    @SuppressLint("ClickableViewAccessibility")
    public class OptionTouchListener implements View.OnTouchListener{
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // DOWN only shows the pressed background. The answer is judged on UP or CANCEL, so a
            // cancelled gesture also counts as an attempt. Returning true consumes every event on
            // the row.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if((motionEvent.getAction() == MotionEvent.ACTION_UP) ||
                      (motionEvent.getAction() == MotionEvent.ACTION_CANCEL)) {
                attemptCount++;
                Drawable drawable;
                TextView btView=(TextView) view;
                selectedIndex=(Integer) view.getTag();
                //正确答案
                String answers = exerInfo.query;
                // Every other row gets the plain background again. Among them, the correct one
                // gets the key icon and the rest get the blank icon, which clears marks left by an
                // earlier tap.
                for(int ix=0; ix<optionsLayout.getChildCount(); ix++){
                    if(ix!=selectedIndex) {
                        TextView rb = (TextView) optionsLayout.getChildAt(ix);
                        rb.setBackgroundResource(R.drawable.gradual_blue);
                        if ((!TextUtils.isEmpty(answers)) && answers.equals(String.valueOf(ix))) {
                            //正确答案显示钥匙
                            drawable = activity.getDrawable(R.drawable.ic_key_answer);
                        } else {
                            drawable = activity.getDrawable(R.drawable.shape_none);
                        }
                        if (drawable != null) {
                            drawable.setBounds(0, 0,
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                        }
                        rb.setCompoundDrawables(drawable, null, null, null);
                        rb.setCompoundDrawablePadding(0);
                    }
                }
                // Comparison is by string: query "1" matches only the row tagged 1, option B. Each
                // wrong tap adds to wrongCount, so repeated tries lower the later score.
                if ((!TextUtils.isEmpty(answers)) && answers.equals(String.valueOf(selectedIndex))) {
                    resultImage.setImageLevel(1);
                    activity.playRightSound();
                    drawable = activity.getDrawable(R.drawable.ic_right);
                } else {
                    resultImage.setImageLevel(0);
                    activity.playWrongSound();
                    drawable = activity.getDrawable(R.drawable.ic_wrong);
                    wrongCount++;
                }
                //选中状态显示
                if (drawable != null) {
                    int a=getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                    int b=getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                    drawable.setBounds(
                            a,
                            0,
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp16)+b,
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp16)
                    );
                }
                btView.setCompoundDrawables(drawable, null, null, null);
                btView.setCompoundDrawablePadding(
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                btView.setBackgroundResource(R.drawable.gradual_lblue);
                //答案解释
                answers = exerInfo.locale;
                if(!TextUtils.isEmpty(answers)){
                    tipsView.setText(answers);
                }
            }
            return true;
        }
    }

    /**
     * MenuClickListener - 当用户点击页面上的“菜单”按钮时，显示一个 PopupMenu，
     * 列出当前单元的所有练习项（使用 QueryState.cursor 作为显示标题）。用户
     * 选择某个菜单项后，会更新 unit.StudyingIndex 并导航到对应页面（通过 navigateToExercise）。
     *
     * 调用场景：由 `View.setOnClickListener` 在页面创建后绑定，响应菜单按钮点击。
     */
    public class MenuClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            //没有数据，则直接退出
            if(unit.m_exerlist==null){
                return;
            }
            //显示菜单
            activity.playClickSound();
            PopupMenu popupMenu = new PopupMenu(activity, view);
            Menu menu = popupMenu.getMenu();
            int size= unit.m_exerlist.size();
            QueryState obj;
            for(int idx=0; idx<size; idx++){
                obj= unit.m_exerlist.get(idx);
                // Item ids are index plus one, and items are ordered by index; the handler
                // subtracts one to get the index back.
                menu.add(0, idx+1, idx, obj.cursor);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    activity.playClickSound();
                    int id=item.getItemId();
                    unit.StudyingIndex=id-1;
                    navigateToExercise(exerType4.this, unit.StudyingIndex);
                    return true;
                }
            });
            popupMenu.show();
        }
    }

    public class TipClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            // Acts only while the tip shows the prompt that HintTimer.onFinish writes, so a tap
            // during the three-second reveal does nothing. Each reveal counts as one attempt and
            // one wrong answer. hintTimer is non-null here because this listener is attached only
            // where the timer is created.
            if(tipsView.getText().equals("点击提示")) {
                attemptCount++;
                wrongCount++;
                String answers=exerInfo.locale;
                if(!TextUtils.isEmpty(answers)){
                    tipsView.setText(answers);
                }
                // Cancelling before start restarts the countdown from the full three seconds.
                hintTimer.cancel();
                hintTimer.start();
            }
        }
    }

    /**
     * Single-shot countdown whose only effect is restoring the prompt text; onTick does nothing.
     */
    public class HintTimer extends CountDownTimer {
        public HintTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // destroyed and getView guard against a finish that arrives after the view is gone.
            if(destroyed){
                return;
            }
            if(getView()!=null && tipsView!=null){
                tipsView.setText("点击提示");
            }
        }
    }

    public class NavClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            int value;
            if (view == prevButton) {
                activity.playClickSound();
                // At index 0 the index stays, and the current entry is navigated to again; the
                // button is invisible there.
                if(unit.StudyingIndex>0){
                    unit.StudyingIndex--;
                }
                navigateToExercise(exerType4.this, unit.StudyingIndex);
            } else if (view == nextButton) {
                // Score out of 100: 60 when the last chosen option is correct, plus 40 times the
                // share of attempts that were not wrong. Example: a tip reveal, a wrong tap, then
                // a right tap gives 3 attempts and 2 wrong, so 40*1/3 + 60 ≈ 73.3 before
                // scoreToStars. With no choice the value is -1.
                if (selectedIndex >= 0) {
                    String answers=exerInfo.query;
                    double score;
                    if ((!TextUtils.isEmpty(answers)) && answers.equals(String.valueOf(selectedIndex))) {
                        score=60;
                    }else {
                        score = 0;
                    }
                    value=AppUtils.scoreToStars((attemptCount-wrongCount)*40.0/attemptCount + score);
                }else{
                    value=-1;
                }
                activity.playClickSound();
                //标记做答指针
                if(exerInfo.lastIndex<0) {
                    exerInfo.lastIndex = value;
                    exerInfo.lastValue = String.valueOf(selectedIndex);
                    // Positive unit ids submit with tag 130; the wrong-answer book (-400) only
                    // changes the in-memory entry.
                    if (unit._id > 0) {
                        unit.dataupdated =true;
                        //提交更改
                        String sizeval = String.valueOf(exerInfo.pageSize);
                        String totalval = String.valueOf(exerInfo.total);
                        String indexval = String.valueOf(exerInfo.lastIndex);
                        (new ServerRequest(activity)).submitExercise(String.valueOf(130),
                                sizeval,
                                totalval,
                                indexval,
                                "0",
                                exerInfo.lastValue );
                    }
                    // Set whenever this first-record branch runs, including when the value is -1.
                    exerInfo.hasMore=true;
                }
                // Relies on the labels set in onViewCreated; with any other text, the tap records
                // the result but does not navigate.
                if(nextButton.getText().equals("继续")) {
                    unit.StudyingIndex++;
                    navigateToExercise(exerType4.this, unit.StudyingIndex);
                }
                else if(nextButton.getText().equals("结束")){
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        }
    }

    /**
     * 服务器请求回调（onServerResponse）
     *
     */
    @Override
    public void onResult(int serTag, String serId, JSONArray obj, String info, byte[] datas) {
        // Only tag 132, the add/remove request, is handled, and only for the id kept in requestId.
        // The toast uses 添加 or 移出 by mode, and reports success only when info is exactly "OK".
        if(serTag==132){
            //加入错题本
            if(!serId.equals(requestId)){
                return;
            }
            String strError;
            if(unit._id==-400){
                strError="移出";
            }else{
                strError="添加";
            }
            if(info.equals("OK")){
                strError= strError + "错题本成功。";
            } else {
                strError= "未能正确" + strError + "错题本，请稍后再试。";
            }
            Toast.makeText(activity, strError, Toast.LENGTH_SHORT).show();
        }

    }
}
