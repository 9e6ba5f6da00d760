/*
 * Runs one picture-choice exercise of the current unit. It reads the question text and hint from
 * the exercise's token, the correct picture index from the start of its query, and the picture
 * file names from its filter, then lays the pictures out two per row. Touching a picture marks it
 * right or wrong, stars the correct one and updates counters that the next-button handler turns
 * into a star score; that score is stored once on the exercise and sent to the server. The
 * previous, next, menu and back controls move between exercises by setting the unit's
 * StudyingIndex and calling navigateToExercise. The player, hint timer and counters are fragment
 * fields shared by the inner listeners, so onViewCreated must set them before any listener runs.
 */
package com.nordetor.mjxgnyytbx.columns.exercise;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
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

import androidx.navigation.NavController;

import auth.model.QueryState;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.ServerRequest;
import util.ExerciseUtils;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;

/**
 * 同步练习 - 图片选择题
 */
public class exerType2 extends BaseFragment {

    /**
     * Captured once when the fragment is constructed, so a later change of MainApp's current unit
     * does not reach this instance.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;

    /**
     * The exercise shown here. Its token holds the question and hint split by '^', and its query
     * starts with the correct picture index before '^'. Its filter lists picture file names, its
     * sortOrder names the audio file, and lastIndex and lastValue keep the saved score and choice.
     */
    public QueryState currentExer;
    public LinearLayout questionContainer;
    public ImageView audioButton, resultIcon;
    public TextView tipsView;
    public Button prevButton, nextButton;
    public MediaPlayer mediaPlayer;

    /**
     * Picture file names in display order; a picture's index here equals its view tag and its grid
     * position li*2+i.
     */
    public String[] imageNames;
    /**
     * pendingToken lets onResult match the reply to the last add or remove request; imageDir is
     * prefixed to each picture name to form its path.
     */
    public String pendingToken, imageDir;
    /**
     * clickCount counts picks and hint uses, wrongCount counts wrong picks and hint uses, and
     * selectedIndex is the last picked picture or -1; all are reset in onViewCreated and feed the
     * score in NavClickListener.
     */
    public int clickCount, wrongCount, selectedIndex;

    /**
     * Puts the hint prompt back after a hint is shown; it is only created at the end of
     * onViewCreated.
     */
    public HintTimer hintTimer;

    /*
     * 根据题目类型跳转到对应的练习页面
     * */
    public static void navigateToExercise(exerType2 ex, int index) {
        // Maps the page number of the exercise at index to a navigation destination. Numbers 11
        // and 13 share one page, and any unlisted number, such as 10 or 12, returns without
        // navigating. The index must lie inside m_exerlist or get throws.
        NavController nav;
        int dest;
        switch (ex.unitInfo.m_exerlist.get(index).pageNumber) {
            case 1:
                nav = ex.activity.navController;
                dest = R.id.id_exertype1;
                break;
            case 2:
                nav = ex.activity.navController;
                dest = R.id.id_exertype2;
                break;
            case 3:
                nav = ex.activity.navController;
                dest = R.id.id_exertype3;
                break;
            case 4:
                nav = ex.activity.navController;
                dest = R.id.id_exertype4;
                break;
            case 5:
                nav = ex.activity.navController;
                dest = R.id.id_exertype5;
                break;
            case 6:
                nav = ex.activity.navController;
                dest = R.id.id_exertype6;
                break;
            case 7:
                nav = ex.activity.navController;
                dest = R.id.id_exertype7;
                break;
            case 8:
                nav = ex.activity.navController;
                dest = R.id.id_exertype8;
                break;
            case 9:
                nav = ex.activity.navController;
                dest = R.id.id_exertype9;
                break;
            case 11:
            case 13:
                nav = ex.activity.navController;
                dest = R.id.id_exertype11;
                break;
            case 14:
                nav = ex.activity.navController;
                dest = R.id.id_exertype14;
                break;
            case 15:
                nav = ex.activity.navController;
                dest = R.id.id_exertype15;
                break;
            case 16:
                nav = ex.activity.navController;
                dest = R.id.id_exertype16;
                break;
            default:
                return;
        }
        // No arguments are passed; callers update StudyingIndex first, since that is how this
        // page's onViewCreated picks its exercise.
        nav.navigate(dest, null, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops and frees the player and cancels the timer so no callback touches the view once it
        // is gone; nulling the player makes AudioClickListener ignore later clicks.
        if (null != mediaPlayer) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (hintTimer != null)
            hintTimer.cancel();
    }

    /**
     * One instance serves both the previous and next buttons and tells them apart by identity.
     */
    public class NavClickListener implements View.OnClickListener {

        @Override
        public void onClick(final View v) {
            if (v == prevButton) {
                activity.playClickSound();
                BookInfo.UnitInfo unit = unitInfo;
                // The index never goes below 0; at 0 the first exercise is simply opened again.
                if (unit.StudyingIndex > 0)
                    unit.StudyingIndex--;
                navigateToExercise(exerType2.this, unit.StudyingIndex);
            } else if (v == nextButton) {
                // percent stays -1 when no picture was picked, so storing it below leaves the
                // exercise counted as unanswered on later visits.
                int percent = -1;
                if (selectedIndex >= 0) {
                    String queryStr = currentExer.query;
                    // The correct index is the text before the first '^' of query, e.g. "2^..."
                    // gives 2; a null query gives -1, which matches no picture.
                    int answerIndex =
                            Integer.parseInt(null != queryStr ? queryStr.substring(0, queryStr.indexOf("^")) : "-1");
                    // 60 of the 100 points go to a correct final pick.
                    double rightScore = answerIndex == selectedIndex ? 60 : 0;
                    // The other 40 are scaled by the share of clicks that were not wrong. One
                    // correct pick gives 1*40/1+60 = 100; a wrong pick and then a right one gives
                    // (2-1)*40/2+60 = 80; a hint and then a right pick also gives 80.
                    percent = AppUtils.scoreToStars((clickCount - wrongCount) * 40.0 / clickCount + rightScore);
                }
                activity.playClickSound();
                // Only the first leave stores a result: once lastIndex is 0 or more, later visits
                // keep the saved score and choice and send nothing.
                if (currentExer.lastIndex < 0) {
                    currentExer.lastIndex = percent;
                    currentExer.lastValue = String.valueOf(selectedIndex);
                    // Results go to the server only for units with a positive id, so the
                    // wrong-answer book unit (-400) keeps them locally. Command 130 sends
                    // pageSize, total, the star score, 0 and the chosen index.
                    if (unitInfo._id > 0) {
                        unitInfo.dataupdated = true;
                        // 更新题目执行结果
                        new ServerRequest(activity).submitExercise(
                                String.valueOf(130),
                                String.valueOf(currentExer.pageSize),
                                String.valueOf(currentExer.total),
                                String.valueOf(currentExer.lastIndex),
                                String.valueOf(0),
                                currentExer.lastValue);
                    }
                    currentExer.hasMore = true;
                }
                // The button label doubles as state. onViewCreated sets the finish label on the
                // last exercise and the continue label otherwise, so changing either text there
                // must be matched here; the pre-increment stores the new position before
                // navigating.
                if (nextButton.getText().equals("继续"))
                    // 跳转到下一个练习
                    navigateToExercise(exerType2.this, ++unitInfo.StudyingIndex);
                else if (nextButton.getText().equals("结束"))
                    // 结束同步练习
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
            }
        }
    }

    /**
     * Plays the audio whose path is in the clicked view's tag. onViewCreated sets that tag on the
     * audio button only when the file exists and is not empty, so a view without it does nothing.
     */
    public class AudioClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            String audioPath = (String) v.getTag();
            if (audioPath == null || !ExerciseUtils.fileExists(audioPath))
                return;
            if (null != mediaPlayer) {
                // A click during playback is ignored rather than restarting the clip.
                if (mediaPlayer.isPlaying())
                    return;// 正在播放
                // reset returns the player to idle so a new data source can be set each time;
                // prepare is synchronous, so start can follow directly.
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(audioPath);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (IOException e) {
                    // A failed load is only logged and nothing plays.
                    e.printStackTrace();
                }
            }
        }
    }

    public class HintClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Acts only while the prompt text is showing, so tapping the shown hint does nothing.
            // Each use counts as one click and one wrong answer, lowering the score the same way a
            // wrong pick does.
            if (tipsView.getText().equals("点击提示")) {
                clickCount++;
                wrongCount++;
                String token = currentExer.token;
                if (!TextUtils.isEmpty(token))
                    tipsView.setText(token.substring(token.indexOf("^") + 1));// 显示提示内容
                // Cancel and start restart the countdown from its full length.
                hintTimer.cancel();
                hintTimer.start();// 重新开始倒计时
            }
        }
    }

    /**
     * One-shot countdown whose only work is in onFinish, which puts the prompt text back.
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
            // Skips the update when the view is destroyed or the fragment is detached, since a
            // timer callback can arrive around that time.
            if (destroyed)
                return;
            if (getContext() == null)
                return;
            tipsView.setText("点击提示");
        }
    }

    /**
     * Turns a touch on a picture into a pick. A press shows the pressed background, and a release
     * or cancel restores it and grades the picture. Returning true for every event means the views
     * receive no click events.
     */
    public class ImageTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // 按下
                v.setBackgroundResource(R.drawable.gradual_bluefull_d);
            } else if (event.getAction() == MotionEvent.ACTION_UP ||
                    event.getAction() == MotionEvent.ACTION_CANCEL) {
                // 抬起或取消
                int index;
                Bitmap b = null;
                // A cancelled touch counts as a pick too; clickCount and selectedIndex change
                // before the bitmap check, so a picture that fails to decode still counts.
                clickCount++;
                selectedIndex = (int) v.getTag(); // index
                v.setBackgroundResource(R.drawable.gradual_bluefull);

                // 获取选中的图片和其所在布局的index
                ImageView imgSel = (ImageView) v;
                // The tag is the picture's index in imageNames, set in onViewCreated.
                index = (int) imgSel.getTag();
                if (index >= 0 && index < imageNames.length)
                    b = BitmapFactory.decodeFile(imageDir + imageNames[index]);
                if (null == b)
                    return true;
                int w = b.getWidth(), h = b.getHeight();
                int DP120 = getResources().getDimensionPixelSize(R.dimen.App_size_dp120);
                int DP88 = getResources().getDimensionPixelSize(R.dimen.App_size_dp88);
                // The right/wrong mark is a sixth of the bitmap, with the height scaled by the
                // 120:88 frame ratio. With DP120 = 120 and DP88 = 88 pixels, a 240x176 bitmap
                // gives gap 20, w = 240/120*20 = 40 and h = 176/88*20 = 40.
                double gap = DP120 / 6.0;
                w = (int) (w * 1.0 / DP120 * gap);
                h = (int) (h * 1.0 / DP88 * gap);

                String queryStr = currentExer.query;
                int correctIndex =
                        Integer.parseInt(null != queryStr ? queryStr.substring(0, queryStr.indexOf("^")) : "-1");
                Bitmap mark;
                // A match sets the result icon to level 1 and plays the right sound; otherwise it
                // sets level 0, plays the wrong sound and adds one to wrongCount.
                if (correctIndex == selectedIndex) {
                    // 选对时
                    resultIcon.setImageLevel(1);
                    activity.playRightSound();
                    mark = AppUtils.drawableToBitmap(
                            exerType2.this.activity,
                            R.drawable.ic_right, w, h, false);
                } else {
                    // 选错时
                    resultIcon.setImageLevel(0);
                    activity.playWrongSound();
                    mark = AppUtils.drawableToBitmap(
                            exerType2.this.activity,
                            R.drawable.ic_wrong, w, h, false);
                    wrongCount++;
                }
                // 标记选中
                if (mark != null) {
                    // A decoded bitmap can be immutable and Canvas needs a mutable one, so the
                    // mark is drawn on an ARGB_8888 copy.
                    if (!b.isMutable())
                        b = b.copy(Bitmap.Config.ARGB_8888, true);
                    Canvas canvas = new Canvas(b);
                    canvas.save();
                    // The mark sits 4 pixels in from the top-left corner.
                    canvas.drawBitmap(mark,
                            4, 4, new Paint());
                }
                imgSel.setImageBitmap(b);

                // 标记正确答案并更新其他未选的图片
                int line = questionContainer.getChildCount();
                for (int li = 0; li < line; li++) {
                    LinearLayout layout = (LinearLayout) questionContainer.getChildAt(li);
                    for (int i = 0; i < layout.getChildCount(); i++) {
                        // Rows hold two pictures, so cell i of row li is picture li*2+i; the third
                        // picture sits in row 1 at position 0, giving 1*2+0 = 2.
                        int curIndex = li * 2 + i;
                        if (curIndex != selectedIndex) {
                            ImageView img = (ImageView) layout.getChildAt(i);
                            if (curIndex == correctIndex) {
                                // 标记正解
                                int oldIndex = (int) img.getTag();
                                Bitmap answerBitmap = null;
                                if (oldIndex >= 0 && oldIndex < imageNames.length)
                                    answerBitmap = BitmapFactory.decodeFile(imageDir + imageNames[oldIndex]);
                                if (answerBitmap != null) {
                                    w = answerBitmap.getWidth();
                                    h = answerBitmap.getHeight();
                                    DP120 = getResources().getDimensionPixelSize(R.dimen.App_size_dp120);
                                    DP88 = getResources().getDimensionPixelSize(R.dimen.App_size_dp88);
                                    // The key mark uses a quarter rather than a sixth: 240 pixels
                                    // wide at DP120 = 120 gives 240/120*30 = 60.
                                    gap = DP120 / 4.0;
                                    Bitmap answerMark = AppUtils.drawableToBitmap(
                                            exerType2.this.activity,
                                            R.drawable.ic_key_answer, (int) (w * 1.0 / DP120 * gap),
                                            (int) (h * 1.0 / DP88 * gap), false);
                                    if (answerMark != null) {
                                        if (!answerBitmap.isMutable())
                                            answerBitmap = answerBitmap.copy(Bitmap.Config.ARGB_8888, true);
                                        Canvas canvas = new Canvas(answerBitmap);
                                        canvas.save();
                                        canvas.drawBitmap(answerMark,
                                                0, 0, new Paint());
                                    }
                                    img.setImageBitmap(answerBitmap);
                                }
                            } else {
                                // 重新加载未选图片
                                File f = new File(imageDir + imageNames[curIndex]);
                                // A missing file shows the load-failure image at 120 by 88 dp.
                                if (f.exists())
                                    img.setImageURI(Uri.fromFile(f));
                                else {
                                    img.setImageBitmap(AppUtils.drawableToBitmap(
                                            exerType2.this.activity,
                                            R.drawable.img_load_failure,
                                            getResources().getDimensionPixelSize(R.dimen.App_size_dp120),
                                            getResources().getDimensionPixelSize(R.dimen.App_size_dp88), false));
                                }
                            }
                        }
                    }
                }
            }

            return true;
        }
    }

    /**
     * Builds a popup that lists every exercise of the unit by its cursor text and jumps to the one
     * chosen.
     */
    public class MenuClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (null == unitInfo.m_exerlist)
                return;
            activity.playClickSound();
            // 实例化PopupMenu对象，第二个参数是要依附的View
            PopupMenu popupMenu = new PopupMenu(activity, v);
            // 获取菜单对象
            Menu menu = popupMenu.getMenu();
            int len = unitInfo.m_exerlist.size();
            for (int i = 0; i < len; i++) {
                QueryState query = unitInfo.m_exerlist.get(i);
                // Each item id is its position plus one and its order is its position, so the list
                // keeps exercise order; the handler subtracts one to get the index back.
                menu.add(Menu.NONE, i + 1, i, query.cursor);
            }
            // 设置PopupMenu的点击事件
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    activity.playClickSound();
                    int i = menuItem.getItemId() - 1; // 取题目序号
                    // StudyingIndex is set before navigating so the opened page shows the chosen
                    // exercise.
                    unitInfo.StudyingIndex = i;
                    // 跳转到对应的exercise页面
                    navigateToExercise(exerType2.this, i);
                    return true;
                }
            });
            // 显示PopupMenu
            popupMenu.show();
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        text = "ExerType2";
        return inflater.inflate(R.layout.fragment_exertype2, container, false);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A unit id of -400 marks the wrong-answer book. It changes this title, the pages that
        // back and the empty state lead to, and the add or remove button below.
        activity.setTitles(unitInfo._id == -400 ? "错题本" : "同步练习", "选图题");
        // 获取当前要显示的题目
        currentExer = unitInfo.StudyingIndex < unitInfo.m_exerlist.size() ?
                unitInfo.m_exerlist.get(unitInfo.StudyingIndex) : null;
        // An index past the end of the list leaves currentExer null, so the page leaves for the
        // book or start page without drawing anything.
        if (null == currentExer) {
            activity.navController.navigate(unitInfo._id == -400 ? R.id.id_exerbook : R.id.id_exerstart, null, null);
            return;
        }
        // One player per view, released in onDestroyView; AudioClickListener reuses it for every
        // clip.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                audioButton.setImageLevel(0);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The completion callback can arrive after the view is destroyed, hence the check.
                if (destroyed)
                    return;
                if (null != audioButton)
                    updateImageLevel(audioButton);
            }
        });

        TextView tvTitle = view.findViewById(R.id.tvTitle);
        prevButton = view.findViewById(R.id.btPre);// 上一个练习
        nextButton = view.findViewById(R.id.btNxt);// 下一个练习
        Button btGoback = view.findViewById(R.id.btGoback);// 返回结果页面
        resultIcon = view.findViewById(R.id.ivIfdo);
        // The counters and selection start fresh on every view creation; a saved choice is
        // restored further down.
        clickCount = wrongCount = 0;
        selectedIndex = -1;
        // Built from the files directory with "/book", the current book number and "/img/";
        // picture names are appended to it directly.
        imageDir = ExerciseUtils.appendIntAndString(
                new StringBuilder().append(MainApp.filesDirPath).append("/book"),
                MainApp.currentBook.curBook, "/img/");

        // 点击左上角返回按钮时的处理
        view.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                // With m_Exerstate 0 the back arrow leads to the start or book page, otherwise to
                // the results page; the go-back button below uses the same test.
                if (unitInfo.m_Exerstate == 0) {
                    // 返回到练习起始页面
                    activity.navController.navigate(
                            unitInfo._id == -400 ? R.id.id_exerbook : R.id.id_exerstart, null, null);
                } else {
                    // 返回到练习结果页面
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        });
        // 点击标题菜单时的处理
        view.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());
        // 刷新当前进度信息
        int size = unitInfo.m_exerlist.size();
        // Shows a 1-based position, e.g. index 2 of 10 reads 3/10.
        tvTitle.setText(String.format(
                Locale.CHINESE, "同步测验（图片选择题） %d/%d",
                unitInfo.StudyingIndex + 1, size));
        prevButton.setText("上一题");
        // 根据当前位置决定是否显示[上一题]和[继续]/[结束]按键
        if (unitInfo.StudyingIndex == 0)
            prevButton.setVisibility(View.INVISIBLE);
        else
            prevButton.setVisibility(View.VISIBLE);
        // NavClickListener tests this label to choose between the next exercise and the finish
        // page.
        nextButton.setText(unitInfo.StudyingIndex == size - 1 ? "结束" : "继续");
        Space spGoback = view.findViewById(R.id.spGoback);
        if (unitInfo.m_Exerstate == 0) {
            btGoback.setVisibility(View.GONE);
            spGoback.setVisibility(View.GONE);
        } else {
            btGoback.setVisibility(View.VISIBLE);
            spGoback.setVisibility(View.VISIBLE);
            btGoback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            });
        }

        // 显示播放按钮，点击听题调用播放处理
        String urlStr = currentExer.sortOrder;
        AudioClickListener audioClickListener = new AudioClickListener();
        audioButton = view.findViewById(R.id.ivAudio);
        String audioPath = ExerciseUtils.appendIntAndTwo(
                new StringBuilder().append(MainApp.filesDirPath).append("/book"),
                MainApp.currentBook.curBook, "/audio/", urlStr
        );
        File f = new File(audioPath);
        // Only an existing, non-empty regular file gets the path tag and the listener, with level
        // 1; otherwise the button gets level 0 and no listener.
        if (f.exists() && f.isFile() && f.length() > 0) {
            audioButton.setTag(audioPath);
            audioButton.setImageLevel(1);
            audioButton.setOnClickListener(audioClickListener);
        } else
            audioButton.setImageLevel(0);
        // 显示题干，点击听题调用播放处理
        TextView tvQuestion = view.findViewById(R.id.tvQuestion);
        StringBuilder detail = new StringBuilder();
        String token = currentExer.token;
        if (!TextUtils.isEmpty(token)) {
            // The question is the token text before the first '^', or the whole token when it has
            // none.
            int tipIndex = token.indexOf("^");
            detail.append(tipIndex >= 0 ? token.substring(0, tipIndex) : token);
            tvQuestion.setText(detail);
            // The question text shares the audio listener, which plays only when the clicked view
            // carries a path tag.
            tvQuestion.setOnClickListener(audioClickListener);
        }
        // 显示题型说明
        TextView tvExerciseInfo = view.findViewById(R.id.tvExerciseInfo);
        detail = new StringBuilder();
        detail.append("    请根据题干，选出正确的图片。");
        tvExerciseInfo.setText(detail);
        // 为提示按钮添加回调函数
        (tipsView = view.findViewById(R.id.tvTips)).setOnClickListener(new HintClickListener());
        // 显示题目
        questionContainer = view.findViewById(R.id.llQuestions);// 题目问题容器
        String filter = currentExer.filter;
        if (null != filter && filter.trim().length() > 0) {
            // Each CRLF-separated line of filter is one picture file name; text with bare line
            // feeds yields a single name.
            imageNames = filter.split("\r\n");
            ImageTouchListener imageTouchListener = new ImageTouchListener();
            LinearLayout layout = null;
            for (int i = 0; i < imageNames.length; i++) {
                // A new row starts at each even index, so pictures fill two per row and an odd
                // count leaves one alone in the last row.
                if (i % 2 == 0) {
                    layout = new LinearLayout(activity);
                    LinearLayout.LayoutParams params = ExerciseUtils.configureLayout(layout, 0, Gravity.CENTER, -1, -2);
                    params.gravity = Gravity.CENTER;
                    layout.setLayoutParams(params);
                    questionContainer.addView(layout);
                }
                ImageView imageView = new ImageView(activity);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp128),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp96));
                params.gravity = Gravity.CENTER;
                params.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp8),// top
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                imageView.setLayoutParams(params);
                imageView.setBackgroundResource(R.drawable.gradual_bluefull);
                File f1 = new File(imageDir + imageNames[i]);
                // A missing file shows the failure image at the 128 by 96 dp view size.
                if (f1.exists())
                    imageView.setImageURI(Uri.fromFile(f1));
                else {
                    imageView.setImageBitmap(AppUtils.drawableToBitmap(
                            activity, R.drawable.img_load_failure,
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp128),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp96), false));
                }
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setOnTouchListener(imageTouchListener);
                // This index is what ImageTouchListener reads back as the pick.
                imageView.setTag(i);
                layout.addView(imageView);
            }
        }
        // 已作答时显示对错标志并标记正确答案
        if (currentExer.lastIndex >= 0) {
            // A saved result redraws the earlier state: a stored score of 3 or more shows the
            // right icon, and a lower one shows the wrong icon.
            if (currentExer.lastIndex >= 3)
                resultIcon.setImageLevel(1);
            else
                resultIcon.setImageLevel(0);
            // lastValue holds the picked index as text, written by NavClickListener.
            selectedIndex = Integer.parseInt(currentExer.lastValue);
            int line = questionContainer.getChildCount();
            for (int li = 0; li < line; li++) {
                LinearLayout layout = (LinearLayout) questionContainer.getChildAt(li);
                for (int i = 0; i < layout.getChildCount(); i++) {
                    String queryStr = currentExer.query;
                    int correctIndex = Integer.parseInt(null != queryStr ? queryStr.substring(0, queryStr.indexOf("^")) : "-1");
                    int curIndex = li * 2 + i;
                    if (curIndex == selectedIndex) {
                        // 标记选中
                        ImageView img = (ImageView) layout.getChildAt(i);
                        // The mark goes on the bitmap already shown, loaded from file above; sizes
                        // follow the same sixth and quarter rules as a live pick.
                        Bitmap b = ((BitmapDrawable) img.getDrawable()).getBitmap();
                        int w = b.getWidth(), h = b.getHeight();
                        int DP120 = getResources().getDimensionPixelSize(R.dimen.App_size_dp120);
                        int DP88 = getResources().getDimensionPixelSize(R.dimen.App_size_dp88);
                        double gap = DP120 / 6.0;
                        w = (int) (w * 1.0 / DP120 * gap);
                        h = (int) (h * 1.0 / DP88 * gap);

                        Bitmap mark = AppUtils.drawableToBitmap(
                                exerType2.this.activity,
                                correctIndex == selectedIndex ?
                                        R.drawable.ic_right : R.drawable.ic_wrong,
                                w, h, false);
                        if (mark != null) {
                            if (!b.isMutable())
                                b = b.copy(Bitmap.Config.ARGB_8888, true);
                            Canvas canvas = new Canvas(b);
                            canvas.save();
                            canvas.drawBitmap(mark, 4, 4, new Paint());
                        }
                        img.setImageBitmap(b);
                    } else if (curIndex == Integer.parseInt(correctIndex + "")) {
                        // 标记正解
                        ImageView img = (ImageView) layout.getChildAt(i);
                        Bitmap b = ((BitmapDrawable) img.getDrawable()).getBitmap();
                        int w = b.getWidth(), h = b.getHeight();
                        int DP120 = getResources().getDimensionPixelSize(R.dimen.App_size_dp120);
                        int DP88 = getResources().getDimensionPixelSize(R.dimen.App_size_dp88);
                        double gap = DP120 / 4.0;
                        Bitmap mark = AppUtils.drawableToBitmap(activity, R.drawable.ic_key_answer,
                                (int) (w * 1.0 / DP120 * gap), (int) (h * 1.0 / DP88 * gap), false);
                        if (mark != null) {
                            if (!b.isMutable())
                                b = b.copy(Bitmap.Config.ARGB_8888, true);
                            Canvas canvas = new Canvas(b);
                            canvas.save();
                            canvas.drawBitmap(mark, 0, 0, new Paint());
                        }
                        img.setImageBitmap(b);
                    }
                }
            }
        } else {
            // 未作答时标记为未做，并自动播放题目音频
            resultIcon.setImageLevel(2);
            audioClickListener.onClick(audioButton);
        }
        // Captured for the add/remove handler, which sends nothing when it is 0 or less.
        int total = currentExer.total;
        // 为错题本添加按钮点击函数
        Button btAddexercise = view.findViewById(R.id.btAddexercise);
        Drawable drawable_exercise;
        // The -400 unit offers removal and other units offer adding; the icon gets 24 dp bounds
        // because setCompoundDrawables draws nothing without them.
        if (unitInfo._id == -400) {
            btAddexercise.setText("移出错题本");
            drawable_exercise = getResources().getDrawable(R.drawable.ic_remove_word);
        } else {
            btAddexercise.setText("加入错题本");
            drawable_exercise = getResources().getDrawable(R.drawable.ic_add_word);
        }
        drawable_exercise.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
        btAddexercise.setCompoundDrawables(null, drawable_exercise, null, null);
        btAddexercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Command 132 asks to add or remove the exercise, and the returned token is kept
                // so onResult can match the reply.
                if (total > 0) {
                    // 请求加入或移出错题本
                    MainApp.currentBook.isFree = true;
                    pendingToken = new ServerRequest(activity).addExercise(String.valueOf(132), String.valueOf(total),
                            String.valueOf(unitInfo._id));
                }
            }
        });
        // 为前后按键添加回调函数
        NavClickListener onClickListener = new NavClickListener();
        prevButton.setOnClickListener(onClickListener);
        nextButton.setOnClickListener(onClickListener);
        // 初始化提示计时器，3秒后恢复提示文字
        hintTimer = new HintTimer(3000, 3000);
    }

    @Override
    public void onResult(int command, String token, JSONArray resultData, String message, byte[] appendData) {
        // Only replies to command 132 are handled; a token other than pendingToken belongs to
        // another request and is ignored.
        switch (command) {
            case 132:
                if (!token.equals(pendingToken))
                    return;
                String tip = unitInfo._id == -400 ? "移出" : "添加";
                StringBuilder msg;
                // A message of exactly OK means success; anything else shows a try-again toast,
                // with the verb chosen by the same -400 test as the button.
                if (message.equals("OK"))
                    msg = ExerciseUtils.newBuilder(tip).append("错题本成功。");
                else
                    msg = ExerciseUtils.concatToBuilder("未能正确", tip).append("错题本，请稍后再试。");
                Toast.makeText(activity, msg.toString(), Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
