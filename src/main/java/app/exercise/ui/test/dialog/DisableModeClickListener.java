/*
 * Builds and runs one exercise dialog whose layout, input handling and grading depend on
 * queryState.pageNumber. The constructor inflates the layout, resolves media names against a
 * per-book lesson folder and fills one of two scroll areas. Pages 1, 2 and 4 show a stem with text
 * or picture options, which AudioRecorder or ImageChoiceListener grade when released. Pages 3, 5
 * and 6 build blanks plus a shuffled pool of chips; DragTouchListener moves the chips into the
 * blanks, and markAnswers grades them when btOK is released. show() must be called after
 * construction to attach the view and size the window. Dismissing cancels the tip timer, releases
 * the MediaPlayer and notifies the PhoneticReadCallback.
 */
package app.exercise.ui.test.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.utilitis.BaseActivity;
import com.nordetor.mjxgnyytbx.utilitis.WordWrapView;

import util.ExerciseUtils;
import auth.model.QueryState;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DisableModeClickListener {
    /**
     * Created in the constructor with the DialogTools style; its window receives home only when
     * show() runs.
     */
    public final Dialog dialog;
    /**
     * Root view inflated from dialog_test with no parent; every findViewById lookup goes through
     * it, and show() installs it as the window content.
     */
    public final View home;
    /**
     * Size of relativeLayout, read in a posted runnable after layout and used by ACTION_MOVE to
     * clamp the dragged twin; both stay 0 until that runnable runs, and page 6 re-reads them after
     * grading because correction labels can change the layout.
     */
    public int dragAreaHeight;
    public int dragAreaWidth;
    public final int dialogWidth;
    public final int dialogHeight;
    public final QueryState queryState;
    public final BaseActivity baseActivity;
    public final Resources resources;
    public final Context context;
    public final String basePath;
    /**
     * The constructor argument i: 0 selects the full-width window in show() and the mode 0 sizing
     * rules for page 1 and page 6 pictures; any other value selects the full-height window.
     */
    public final int displayMode;
    /**
     * Receives onDismissed(0) from the dismiss listener and may be null.
     */
    public final PhoneticReadCallback TAG;

    /**
     * Created only for pages 2, 3 and 4, so it stays null elsewhere, which is why every use checks
     * it; the dismiss listener releases it and sets it back to null.
     */
    public MediaPlayer mediaPlayer;
    /**
     * Blank TextViews for pages 5 and 6 in question or picture order, so index i lines up with the
     * i-th '^'-separated answer in markAnswers; page 3 keeps its blanks as children of channelId
     * instead.
     */
    public ArrayList<TextView> list;
    /**
     * The tip label: tvTips_1_2_4 on pages 1, 2 and 4, tvTips_3 on pages 3, 5 and 6.
     * SayfastErrorListener and PolicyFileTask switch it between a tip and a placeholder string,
     * and markAnswers writes the full answer into it on page 3.
     */
    public TextView textView;
    /**
     * llItems: on pages 1 and 4 its direct children are the option TextViews in option order; on
     * page 2 its children are rows of two picture ImageViews. AudioRecorder and
     * ImageChoiceListener rely on these shapes to map a child back to its option index.
     */
    public LinearLayout layout;
    /**
     * Drag surface rlDrag; it receives every drag touch and holds one invisible twin per chip, and
     * the twin is the view that actually moves.
     */
    public RelativeLayout relativeLayout;
    /**
     * Created only together with a SayfastErrorListener, so it is non-null whenever that listener
     * can fire.
     */
    public PolicyFileTask timer;
    /**
     * Pool of chips on pages 3, 5 and 6; each chip's tag is its twin in relativeLayout, and the
     * twin's tag points back to the chip.
     */
    public WordWrapView PolicyFile;
    /**
     * Last raw Y of the drag pointer, paired with lastTouchX; ACTION_MOVE shifts the twin by the
     * change since the previous event and then stores the new value.
     */
    public float fury;
    /**
     * wwQuestion: on page 3 its children are the blanks in answer order, and they are used in
     * place of list.
     */
    public WordWrapView channelId;
    public float lastTouchX;
    /**
     * Twin currently being dragged; set on ACTION_DOWN and cleared on ACTION_UP and ACTION_CANCEL,
     * so MOVE, UP or CANCEL without a prior pick-up are ignored.
     */
    public TextView textView1;
    /**
     * Pixel text size of the first page 6 blank, captured by layoutBlanks before any shrinking;
     * shrinkTextToFit restarts from it each time, so a blank that shrank for a long word grows
     * back for a shorter one.
     */
    public float initialTextSize;
    /**
     * ivAudio; on page 2 its tag holds the audio path, set only when the file exists and is
     * non-empty.
     */
    public ImageView imageView;
    /**
     * llQuestions: holds the page 5 question rows or the page 6 picture grid; blank positions used
     * while dragging come from views inside it.
     */
    public LinearLayout layout2;
    /**
     * Page 2 picture file names taken from the options and indexed by option number;
     * ImageChoiceListener decodes them again when marking.
     */
    public String[] textView2;
    /**
     * Index of the option the user last released on pages 1, 2 and 4, read from that view's
     * integer tag.
     */
    public int printfd;

    // Shrinks the blank texts so they fit their rows.
    public static void layoutBlanks(DisableModeClickListener instance) {
        // Runs from a layout2.post runnable because, before layout, the parents report width 0 and
        // neither shrink helper has a real width to fit.
        int count = instance.list.size();
        // Page 6 sizes each blank on its own inside its picture column, starting from the first
        // blank's size. Page 5 shrinks the blank's whole row, because the number label, the text
        // around the blank and the blank share one line.
        if (instance.queryState.pageNumber == 6) {
            if (count > 0) {
                // With no blanks, initialTextSize keeps its previous value.
                instance.initialTextSize = instance.list.get(0).getTextSize();
            }
            for (int i = 0; i < count; i++) {
                instance.shrinkTextToFit(instance.list.get(i));
            }
        } else {
            for (int i = 0; i < count; i++) {
                // The cast holds because every page 5 blank is added directly to its question row
                // LinearLayout.
                instance.shrinkChildTexts((LinearLayout) (instance.list.get(i).getParent()));
            }
        }
    }

    // Marks each blank right or wrong against the expected answers.
    public static void markAnswers(DisableModeClickListener instance) {
        // Answers are matched to blanks by position: the i-th '^'-separated answer is checked
        // against blank i, so blanks must be created in answer order, which the constructor does
        // before shuffling the chips.
        String query = instance.queryState.query;
        // A null or blank query means nothing to grade, so no background changes.
        if (query == null || query.trim().length() <= 0) {
            return;
        }
        Resources resources = instance.resources;
        String[] answers = query.split("\\^");
        for (int i = 0, count = answers.length; i < count; i++) {
            String answer = answers[i].trim();
            // Page 3 blanks are the children of channelId; pages 5 and 6 keep them in list.
            TextView tv = instance.queryState.pageNumber == 3 ? ((TextView) instance.channelId.getChildAt(i)) : instance.list.get(i);
            String answerText = tv.getText().toString();
            // Both sides are trimmed. On page 3 a filled blank already carries the punctuation
            // copied from the answer, so a blank reading 'you?' matches the answer 'you?'. An
            // unfilled blank is marked wrong.
            if (answerText.trim().equals(answer)) {
                tv.setBackgroundResource(R.drawable.shape_wordquestionright);
            } else {
                tv.setBackgroundResource(R.drawable.shape_wordquestionwrong);
                // Pages 5 and 6 also show the expected answer next to a wrong blank.
                if (instance.queryState.pageNumber == 5 || instance.queryState.pageNumber == 6) {
                    LinearLayout parent = (LinearLayout) tv.getParent();
                    // The parent's tag records the correction label already added, so pressing OK
                    // again does not stack a second label in the same row or column.
                    if ((TextView) (parent.getTag()) == null) {
                        TextView errorTv = new TextView(instance.context);
                        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        // Page 5 appends the label at the end of the question row with a small
                        // left margin and 12sp text; page 6 places it centred under the blank in
                        // the picture column.
                        if (instance.queryState.pageNumber == 5) {
                            p.setMargins(resources.getDimensionPixelSize(R.dimen.App_size_dp8), 0, 0,
                                    resources.getDimensionPixelSize(R.dimen.App_size_dp4));
                            errorTv.setLayoutParams(p);
                            errorTv.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp4),
                                    resources.getDimensionPixelSize(R.dimen.App_size_dp1),
                                    resources.getDimensionPixelSize(R.dimen.App_size_dp4),
                                    resources.getDimensionPixelSize(R.dimen.App_size_dp1));
                            errorTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        } else {
                            p.setMargins(0, resources.getDimensionPixelSize(R.dimen.App_size_dp2), 0, 0);
                            errorTv.setLayoutParams(p);
                            errorTv.setGravity(Gravity.CENTER);
                            errorTv.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp2),
                                    resources.getDimensionPixelSize(R.dimen.App_size_dp1),
                                    resources.getDimensionPixelSize(R.dimen.App_size_dp2),
                                    resources.getDimensionPixelSize(R.dimen.App_size_dp1));
                        }
                        errorTv.setText(answer);
                        errorTv.setTextColor(resources.getColor(R.color.colorAndroidText));
                        errorTv.setBackgroundColor(resources.getColor(R.color.colorLightText));
                        parent.addView(errorTv);
                        parent.setTag(errorTv);
                    }
                    // The new label widens the page 5 row, so the row is shrunk again to keep it
                    // on one line.
                    if (instance.queryState.pageNumber == 5) {
                        instance.shrinkChildTexts(parent);
                    }
                }
            }
        }
        // Page 3 also writes the whole answer into the tip label after a fixed prefix, with each
        // '^' turned into a space.
        if (instance.queryState.pageNumber == 3) {
            String tipString = ExerciseUtils.newBuilder("正确答案：")
                    .append(query.replace("^", " ")).toString();
            instance.textView.setText(tipString);
        }
    }

    @SuppressLint({"InflateParams", "ClickableViewAccessibility", "SetTextI18n"})
    public DisableModeClickListener(Context context, QueryState queryState, PhoneticReadCallback callback, int i) {
        this.dialog = new Dialog(context, R.style.DialogTools);
        // The context must be a BaseActivity or this cast throws; baseActivity supplies the click,
        // right and wrong sounds.
        this.baseActivity = (BaseActivity) context;
        this.resources = context.getResources();
        // Inflated with a null parent, so the view stays unattached until show() makes it the
        // window content; this.context is then taken from it and used for every view created
        // below.
        this.home = LayoutInflater.from(context).inflate(R.layout.dialog_test, null);
        this.context = home.getContext();
        this.queryState = queryState;
        this.TAG = callback;
        displayMode = i;
        // Mode 0 uses screenWidth as width and 88 % of screenHeight as height; the other mode uses
        // 75 % of screenHeight as width. For example, screenHeight 1000 gives 880 or 750.
        if (i == 0) {
            this.dialogWidth = MainApp.screenWidth;
            this.dialogHeight = (int) (MainApp.screenHeight * 0.88);
        } else {
            this.dialogWidth = (int) (MainApp.screenHeight * 0.75);
            this.dialogHeight = MainApp.screenWidth;
        }

        // Runs for the back button and for any other dismissal, since show() makes the dialog
        // cancelable.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Stops a pending countdown, so onFinish does not rewrite the tip label after the
                // dialog is gone.
                if (timer != null) {
                    timer.cancel();
                }
                // Stops any audio still playing and frees the player once the dialog closes.
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }

                // The callback is optional; when one is given, it hears of every dismissal with
                // the argument 0.
                if (TAG != null) {
                    TAG.onDismissed(0);
                }
            }

        });
        // Folder that every media name from queryState is appended to, built by
        // ExerciseUtils.appendIntAndString from MainApp.filesDirPath plus "/book",
        // MainApp.currentBook.curBook and "/lesson/".
        basePath = ExerciseUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDirPath).append("/book"),
                MainApp.currentBook.curBook, "/lesson/");

        TextView tvExerciseInfo = home.findViewById(R.id.tvExerciseInfo);
        // sortOrder names the media file: a picture on page 1 and audio on pages 2, 3 and 4.
        // filter holds the options, separated by CRLF, or by '##' on page 5.
        String sortOrder = queryState.sortOrder;
        String options = queryState.filter;
        ScrollView svtype1_2_4 = home.findViewById(R.id.svtype1_2_4);
        ScrollView svttype3_5_6 = home.findViewById(R.id.svtype3_5_6);
        // Pages 1, 2 and 4 use the first scroll area, with a stem and a list of options; pages 3,
        // 5 and 6 use the drag-and-drop area.
        if (queryState.pageNumber == 1 || queryState.pageNumber == 2 || queryState.pageNumber == 4) {
            textView = home.findViewById(R.id.tvTips_1_2_4);
            imageView = home.findViewById(R.id.ivAudio);
            layout = home.findViewById(R.id.llItems);
            ImageView ivExercise = home.findViewById(R.id.ivExercise);
            TextView textView_2 = home.findViewById(R.id.tvQuestion);
            String token = queryState.token;
            svtype1_2_4.setVisibility(View.VISIBLE);
            svttype3_5_6.setVisibility(View.GONE);
            // Page 1 shows an optional picture named by sortOrder; a name of two characters or
            // fewer counts as no picture.
            if (queryState.pageNumber == 1) {
                imageView.setVisibility(View.GONE);
                if (sortOrder != null) {
                    if (sortOrder.length() > 2) {
                        int width;
                        int height;
                        tvExerciseInfo.setText("请根据题干和图片，选出正确的选项。");
                        // Mode 0 makes the picture dialogWidth minus 152 dp wide, with a 4:3
                        // height: dialogWidth 1080 at density 3 gives 1080 - 456 = 624 by 468.
                        // Other modes take a third of dialogHeight with a 16:9 width, so 1080
                        // gives 360 high by 640 wide.
                        if (i == 0) {
                            width = dialogWidth - (int) ((152f) * MainApp.density + 0.5f);
                            height = (int) (width * 0.75);
                        } else {
                            height = dialogHeight / 3;
                            width = height * 16 / 9;
                        }
                        ivExercise.setLayoutParams(new LinearLayout.LayoutParams(width, height));


                        String name = ExerciseUtils.concat(basePath, sortOrder);
                        File file = new File(name);

                        // A missing file falls back to the failure drawable rendered at the same
                        // size, so the layout stays the same.
                        if (file.exists()) {
                            ivExercise.setImageURI(Uri.fromFile(file));
                        } else {

                            ivExercise.setImageBitmap(AppUtils.drawableToBitmap(
                                    this.context, R.drawable.img_load_failure, width, height, false
                            ));
                        }
                    } else {
                        tvExerciseInfo.setText("请根据题干，选出正确的选项。");
                        ivExercise.setVisibility(View.GONE);
                    }
                } else {
                    tvExerciseInfo.setText("请根据题干，选出正确的选项。");
                    ivExercise.setVisibility(View.GONE);
                }
                boolean hasTip = false;
                String tip = "";
                // token holds the stem plus an optional tip after the first '^'. Html.fromHtml
                // shows each '___' in the stem as a highlighted five-underscore span. For 'a ___
                // b^c' the stem is 'a ___ b' and the tip is 'c'; with no '^' the tip is empty.
                if (!TextUtils.isEmpty(token)) {
                    int tipIndex = token.indexOf("^");
                    String stem = tipIndex < 0 ? token : token.substring(0, tipIndex);
                    textView_2.setText(Html.fromHtml(stem
                            .replace("___", "<span style=\"background-color: #BDFD60;\">_____</span>")));
                    tip = tipIndex < 0 ? "" : token.substring(tipIndex + 1).trim();
                    if (!TextUtils.isEmpty(tip)) {
                        hasTip = true;
                    }
                } else {
                    textView_2.setText("");
                }
                // The tip label and its timer are set up only when there is a tip to reveal;
                // SayfastErrorListener extracts the tip from token again on each click.
                if (hasTip) {
                    textView.setVisibility(View.VISIBLE);
                    textView.setOnClickListener(this.new SayfastErrorListener());
                    // With 3000 and 3000, onFinish comes 3 s after start() and onTick does
                    // nothing.
                    timer = this.new PolicyFileTask(3000, 3000);
                } else {
                    textView.setVisibility(View.GONE);
                }
                // One AudioRecorder serves every option and tells them apart by their integer
                // tags.
                AudioRecorder audioRecorder = new AudioRecorder();

                if (options != null && options.trim().length() > 0) {
                    // Options are CRLF-separated and labelled from 'A' upward by adding the index
                    // to char 65. The tag i2 is the zero-based index that AudioRecorder compares
                    // with queryState.query, so query '2' marks the third option, 'C.', as right.
                    String[] strings = options.split("\r\n");
                    for (int i2 = 0; i2 < strings.length; i2++) {
                        String string = (char) (i2 + 65) + ". " + strings[i2];
                        TextView textView3 = new TextView(this.context);
                        textView3.setGravity(Gravity.START);
                        textView3.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp4), 0,
                                resources.getDimensionPixelSize(R.dimen.App_size_dp4), 0);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.gravity = Gravity.START;
                        layoutParams.setMargins(resources.getDimensionPixelSize(R.dimen.App_size_dp1),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp4),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp1),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp4));
                        textView3.setLayoutParams(layoutParams);
                        textView3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                        textView3.setPadding(0, resources.getDimensionPixelSize(R.dimen.App_size_dp4),
                                0, resources.getDimensionPixelSize(R.dimen.App_size_dp4));
                        textView3.setText(string);
                        textView3.setTextColor(resources.getColor(R.color.colorAndroidText));
                        textView3.setBackgroundResource(R.drawable.gradual_blue);
                        // The empty shape_none drawable, bounded to 24 dp, takes the left compound
                        // slot that AudioRecorder later fills with right, wrong or key icons.
                        Drawable drawable = ContextCompat.getDrawable(this.context, R.drawable.shape_none);
                        if (drawable != null) {
                            drawable.setBounds(0, 0, resources.getDimensionPixelSize(R.dimen.App_size_dp24),
                                    resources.getDimensionPixelSize(R.dimen.App_size_dp24));
                        }
                        textView3.setCompoundDrawablePadding(0);
                        textView3.setCompoundDrawables(drawable, null, null, null);
                        textView3.setOnTouchListener(audioRecorder);
                        textView3.setTag(i2);
                        layout.addView(textView3);
                    }
                }
            } else if (queryState.pageNumber == 2) {
                ivExercise.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                mediaPlayer = new MediaPlayer();
                // The icon shows level 0 once a clip is prepared and while it plays; the
                // completion listener sets level 1 again only if the tagged audio file still
                // exists and is non-empty.
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        imageView.setImageLevel(0);
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Show the playable icon again when the audio file is still there
                        ImageView view = imageView;
                        if (view != null && view.isEnabled()) {
                            String tag = (String) view.getTag();
                            if (tag != null && tag.length() >= 3) {
                                File audioFile = new File(tag);
                                if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
                                    view.setImageLevel(1);
                                }
                            }
                        }
                    }
                });

                WordItem wordItem = this.new WordItem();
                String audioPath = ExerciseUtils.concat(basePath, sortOrder);
                File file = new File(audioPath);
                boolean hasTip = false;
                // Only a non-empty audio file gets its path as the tag, level 1 and the WordItem
                // listener; otherwise the icon stays at level 0 and tapping it does nothing.
                if (file.exists() && file.isFile() && file.length() > 0) {
                    imageView.setTag(audioPath);
                    imageView.setImageLevel(1);
                    imageView.setOnClickListener(wordItem);
                } else {
                    imageView.setImageLevel(0);
                }

                if (!TextUtils.isEmpty(token)) {
                    int tipIndex = token.indexOf("^");
                    String token2;
                    // Here only a '^' after the first character splits off a tip, so a token
                    // starting with '^' is shown whole; unlike page 1, the stem is set as plain
                    // text.
                    if (tipIndex > 0) {
                        textView_2.setText(token.substring(0, token.indexOf("^")));
                        token2 = token.substring(tipIndex + 1).trim();
                        if (!TextUtils.isEmpty(token2)) {
                            hasTip = true;
                        }
                    } else {
                        textView_2.setText(token);
                    }
                    // WordItem plays the path held in the clicked view's tag and returns at once
                    // when that tag is null.
                    textView_2.setOnClickListener(wordItem);
                } else {
                    textView_2.setText("");
                }

                tvExerciseInfo.setText("请根据题干，选出正确的图片。");
                if (options != null && options.trim().length() > 0) {
                    // The option file names are kept in textView2 so ImageChoiceListener can
                    // decode them again when marking.
                    textView2 = options.split("\r\n");
                    LinearLayout linearLayout = null;
                    ImageChoiceListener imageChoiceListener = this.new ImageChoiceListener();
                    for (int i2 = 0; i2 < textView2.length; i2++) {
                        // Each even index opens a new centred row, so pictures sit two per row;
                        // ImageChoiceListener relies on this to map row i, column j back to option
                        // i*2+j.
                        if (i2 % 2 == 0) {
                            linearLayout = new LinearLayout(this.context);
                            LinearLayout.LayoutParams layoutParams = ExerciseUtils.configureLayout(linearLayout,
                                    LinearLayout.HORIZONTAL, Gravity.CENTER, LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams.gravity = Gravity.CENTER;

                            linearLayout.setLayoutParams(layoutParams);
                            layout.addView(linearLayout);
                        }
                        ImageView imageView2 = new ImageView(this.context);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                resources.getDimensionPixelSize(R.dimen.App_size_dp128),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp96));
                        layoutParams.gravity = Gravity.CENTER;
                        layoutParams.setMargins(resources.getDimensionPixelSize(R.dimen.App_size_dp8),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp8),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp8),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp8));
                        imageView2.setLayoutParams(layoutParams);
                        imageView2.setBackgroundResource(R.drawable.gradual_bluefull);

                        // A missing picture falls back to the failure drawable at the 128 x 96 dp
                        // cell size.
                        File file1 = new File(basePath + textView2[i2]);
                        if (file1.exists()) {
                            imageView2.setImageURI(Uri.fromFile(file1));
                        } else {
                            imageView2.setImageBitmap(AppUtils.drawableToBitmap(this.context, R.drawable.img_load_failure,
                                    resources.getDimensionPixelSize(R.dimen.App_size_dp128),
                                    resources.getDimensionPixelSize(R.dimen.App_size_dp96), false));
                        }
                        imageView2.setScaleType(ImageView.ScaleType.FIT_XY);
                        imageView2.setOnTouchListener(imageChoiceListener);
                        imageView2.setTag(i2);
                        linearLayout.addView(imageView2);
                    }
                }
                if (hasTip) {
                    textView.setVisibility(View.VISIBLE);
                    textView.setOnClickListener(this.new SayfastErrorListener());
                    timer = this.new PolicyFileTask(3000, 3000);
                } else {
                    textView.setVisibility(View.GONE);
                }
            } else if (queryState.pageNumber == 4) {
                imageView.setVisibility(View.GONE);
                ivExercise.setLayoutParams(new LinearLayout.LayoutParams(resources.getDimensionPixelSize(R.dimen.App_size_dp32),
                        resources.getDimensionPixelSize(R.dimen.App_size_dp32)));

                ivExercise.setVisibility(View.VISIBLE);
                ivExercise.setTag(0);
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        ivExercise.setTag(0);
                        ivExercise.setImageResource(R.drawable.ic_playdd);
                    }

                });
                // Returning false makes MediaPlayer also call the completion listener, so both
                // paths reset the button to the stopped state.
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        ivExercise.setTag(0);
                        ivExercise.setImageResource(R.drawable.ic_playdd);
                        return false;
                    }

                });

                // With a usable audio file, the clip starts as soon as the dialog is built, and
                // the button starts in the playing state.
                if (sortOrder != null && sortOrder.length() > 2) {
                    tvExerciseInfo.setText("听语音，选答案。");
                    String path = basePath + sortOrder;

                    File file = new File(path);
                    if (file.exists() && file.isFile() && file.length() > 0) {
                        if (mediaPlayer != null) {
                            if (mediaPlayer.isPlaying()) {
                                mediaPlayer.stop();
                            }

                            // reset() returns the player to its idle state so setDataSource can be
                            // called again. prepare() is synchronous, so start() follows directly.
                            // An IOException only prints a stack trace, and the button is still
                            // set to the playing state.
                            mediaPlayer.reset();

                            try {
                                mediaPlayer.setDataSource(path);
                                mediaPlayer.prepare();
                                mediaPlayer.start();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        ivExercise.setTag(1);
                        ivExercise.setImageResource(R.drawable.ic_pausedd);

                        ivExercise.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Tag 0 plays the clip again from the start; tag 1 stops it.
                                // Stopping does not reset the player, so the next play resets it
                                // first.
                                if ((int) view.getTag() == 0) {
                                    if (mediaPlayer == null)
                                        return;
                                    if (mediaPlayer.isPlaying())
                                        mediaPlayer.stop();
                                    mediaPlayer.reset();
                                    try {
                                        mediaPlayer.setDataSource(path);
                                        mediaPlayer.prepare();
                                        mediaPlayer.start();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                    ivExercise.setTag(1);
                                    ivExercise.setImageResource(R.drawable.ic_pausedd);
                                } else {
                                    if (mediaPlayer == null)
                                        return;
                                    if (mediaPlayer.isPlaying())
                                        mediaPlayer.stop();
                                    ivExercise.setTag(0);
                                    ivExercise.setImageResource(R.drawable.ic_playdd);
                                }
                            }
                        });
                    } else {
                        // With a null tag no click listener is installed, and the icon shows the
                        // ic_playdd_u variant instead of the play icon.
                        ivExercise.setTag(null);
                        ivExercise.setImageResource(R.drawable.ic_playdd_u);
                    }
                } else {
                    tvExerciseInfo.setText("请根据题干，选出正确的选项。");
                    ivExercise.setVisibility(View.GONE);
                }
                // Page 4 renders the whole token as HTML and takes its tip from queryState.locale
                // instead of from token.
                textView_2.setText(!TextUtils.isEmpty(token) ? Html.fromHtml(token) : "");
                if (!TextUtils.isEmpty(queryState.locale)) {
                    textView.setVisibility(View.VISIBLE);
                    textView.setOnClickListener(this.new SayfastErrorListener());
                    timer = this.new PolicyFileTask(3000, 3000);
                } else {
                    textView.setVisibility(View.GONE);
                }

                AudioRecorder audioRecorder = new AudioRecorder();

                if (options != null && options.trim().length() > 0) {
                    String[] strings = options.split("\r\n");
                    for (int i2 = 0; i2 < strings.length; i2++) {
                        String string = (char) (i2 + 65) + ". " + strings[i2];
                        TextView textView3 = new TextView(this.context);
                        textView3.setGravity(Gravity.START);
                        textView3.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp4), 0,
                                resources.getDimensionPixelSize(R.dimen.App_size_dp4), 0);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.gravity = Gravity.START;
                        layoutParams.setMargins(resources.getDimensionPixelSize(R.dimen.App_size_dp1),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp4),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp1),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp4));
                        textView3.setLayoutParams(layoutParams);
                        textView3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                        textView3.setPadding(0, resources.getDimensionPixelSize(R.dimen.App_size_dp4),
                                0, resources.getDimensionPixelSize(R.dimen.App_size_dp4));
                        textView3.setText(string);
                        textView3.setTextColor(resources.getColor(R.color.colorAndroidText));
                        textView3.setBackgroundResource(R.drawable.gradual_blue);
                        Drawable drawable = ContextCompat.getDrawable(this.context, R.drawable.shape_none);
                        if (drawable != null) {
                            drawable.setBounds(0, 0, resources.getDimensionPixelSize(R.dimen.App_size_dp24),
                                    resources.getDimensionPixelSize(R.dimen.App_size_dp24));
                        }
                        textView3.setCompoundDrawablePadding(0);
                        textView3.setCompoundDrawables(drawable, null, null, null);
                        textView3.setOnTouchListener(audioRecorder);
                        textView3.setTag(i2);
                        layout.addView(textView3);
                    }
                }
            }

        } else if (queryState.pageNumber == 3 || queryState.pageNumber == 5 || queryState.pageNumber == 6) {
            svtype1_2_4.setVisibility(View.GONE);
            svttype3_5_6.setVisibility(View.VISIBLE);

            textView = home.findViewById(R.id.tvTips_3);
            View vsplit = home.findViewById(R.id.vsplit);
            channelId = home.findViewById(R.id.wwQuestion);
            layout2 = home.findViewById(R.id.llQuestions);
            PolicyFile = home.findViewById(R.id.wwAnswer_3_5_6);
            relativeLayout = home.findViewById(R.id.rlDrag);
            // Posted so it runs after layout, when relativeLayout has a real size; ACTION_MOVE
            // clamps against these values.
            relativeLayout.post(new Runnable() {
                @Override
                public void run() {
                    dragAreaHeight = relativeLayout.getHeight();
                    dragAreaWidth = relativeLayout.getWidth();
                }

            });
            // One DragTouchListener on the drag surface handles every chip and blank; the chips
            // themselves have no listeners.
            relativeLayout.setOnTouchListener(this.new DragTouchListener());

            // query holds the answers separated by '^'; their order defines the blanks, and
            // shuffled copies become the chips.
            String answers = queryState.query;
            Button btOK = home.findViewById(R.id.btOK);
            // Page 3 builds a sentence: one blank per answer word in channelId, with the tip label
            // visible from the start.
            if (queryState.pageNumber == 3) {
                layout2.setVisibility(View.GONE);
                vsplit.setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);
                channelId.setVisibility(View.VISIBLE);

                mediaPlayer = new MediaPlayer();
                tvExerciseInfo.setText("拖动单词到空格排序，放错重新拖放。");
                if (answers != null && answers.trim().length() > 0) {
                    String[] strings = answers.split("\\^");
                    for (String string2 : strings) {
                        string2 = string2.trim();
                        TextView textView2 = new TextView(this.context);
                        textView2.setGravity(Gravity.CENTER);
                        textView2.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp12),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp2),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp12),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp2));
                        textView2.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
                        textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        // A trailing ASCII or full-width . ? ! , stays on the blank after '_____',
                        // so the punctuation shows before any word is placed; any other ending
                        // gives a bare '_____'.
                        String c = string2.substring(string2.length() - 1);
                        if (c.equals(".") || c.equals("?") || c.equals("!") || c.equals(",")
                                || c.equals("。") || c.equals("？") || c.equals("！") || c.equals("，")) {
                            c = ExerciseUtils.concat("_____", c);
                        } else {
                            c = "_____";
                        }
                        textView2.setText(c);
                        textView2.setTextColor(resources.getColor(R.color.colorAndroidText));
                        textView2.setBackgroundResource(R.drawable.shape_wordquestion);
                        channelId.addView(textView2);
                    }
                    // SayfastErrorListener checks for this placeholder text before revealing
                    // queryState.token, and PolicyFileTask puts it back.
                    textView.setText("点击提示");
                    textView.setOnClickListener(this.new SayfastErrorListener());
                    timer = this.new PolicyFileTask(3000, 3000);

                    // The blanks were built above in answer order. Only now is the same array
                    // shuffled, through the list view that Arrays.asList returns, to order the
                    // chips.
                    List<String> list = Arrays.asList(strings);

                    Collections.shuffle(list);
                    for (int i2 = 0, length = list.size(); i2 < length; i2++) {
                        String string2 = list.get(i2).trim();
                        TextView textView2 = new TextView(this.context);
                        textView2.setGravity(Gravity.CENTER);
                        textView2.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp12),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp2), resources.getDimensionPixelSize(R.dimen.App_size_dp12),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp2));
                        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        textView2.setLayoutParams(layoutParams);
                        textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        // Chips drop the trailing punctuation because the blank already shows it;
                        // ACTION_UP adds it back from the blank when the chip lands.
                        String c = string2.substring(string2.length() - 1);
                        if (c.equals(".") || c.equals("?") || c.equals("!") || c.equals(",")
                                || c.equals("。") || c.equals("？") || c.equals("！") || c.equals("，")) {
                            string2 = string2.substring(0, string2.length() - 1);
                        }
                        textView2.setText(string2);
                        textView2.setTextColor(resources.getColor(R.color.colorAndroidText));
                        textView2.setBackgroundResource(R.drawable.shape_clicktext);
                        PolicyFile.addView(textView2);

                        // Each chip gets an invisible twin in relativeLayout with the same text
                        // and look. Dragging hides the chip and moves the twin, and the
                        // cross-linked tags let each one find the other.
                        TextView textView3 = new TextView(this.context);
                        textView3.setGravity(Gravity.CENTER);
                        textView3.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp12),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp2), resources.getDimensionPixelSize(R.dimen.App_size_dp12),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp2));
                        textView3.setLayoutParams(layoutParams);
                        textView3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        textView3.setText(string2);
                        textView3.setTextColor(resources.getColor(R.color.colorAndroidText));
                        textView3.setBackgroundResource(R.drawable.shape_clicktext);
                        textView3.setVisibility(View.INVISIBLE);
                        relativeLayout.addView(textView3);
                        textView2.setTag(textView3);
                        textView3.setTag(textView2);
                    }
                }
                // On release or cancel, the button gets its normal background back. It plays the
                // sortOrder audio when that name is longer than three characters, or the click
                // sound otherwise, and then grades. Returning false leaves the button's own touch
                // handling in place.
                btOK.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            v.setBackgroundResource(R.drawable.gradual_yellow_d);
                        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            v.setBackgroundResource(R.drawable.gradual_yellow);

                            if (sortOrder != null && sortOrder.length() > 3) {
                                if (mediaPlayer != null) {
                                    if (mediaPlayer.isPlaying()) {
                                        mediaPlayer.stop();
                                    }
                                    mediaPlayer.reset();

                                    try {
                                        mediaPlayer.setDataSource(basePath + sortOrder);
                                        mediaPlayer.prepare();
                                        mediaPlayer.start();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                baseActivity.playClickSound();
                            }

                            markAnswers(DisableModeClickListener.this);
                        }

                        return false;
                    }

                });
            } else if (queryState.pageNumber == 5) {
                layout2.setVisibility(View.VISIBLE);
                vsplit.setVisibility(View.VISIBLE);
                textView.setVisibility(View.GONE);
                channelId.setVisibility(View.GONE);
                tvExerciseInfo.setText("拖动选项到空格，放错重新拖放。");
                list = new ArrayList<>();
                if (options != null && options.trim().length() > 0) {
                    // Questions are '##'-separated, and each becomes a bordered row in layout2.
                    String[] strings = options.split("##");
                    for (int i6 = 0; i6 < strings.length; i6++) {
                        LinearLayout linearLayout = new LinearLayout(this.context);
                        LinearLayout.LayoutParams layoutParams = ExerciseUtils.configureLayout(linearLayout,
                                LinearLayout.HORIZONTAL, Gravity.START, LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.setMargins(resources.getDimensionPixelSize(R.dimen.App_size_dp2),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp2),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp2),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp2));
                        layoutParams.gravity = Gravity.START;

                        linearLayout.setLayoutParams(layoutParams);
                        linearLayout.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp4),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp4),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp4),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp4));
                        linearLayout.setBackgroundResource(R.drawable.shape_item_view);
                        layout2.addView(linearLayout);
                        // Each '^' inside a question becomes a space. A question without '___'
                        // gets a blank appended after two spaces; otherwise each '___' is widened
                        // to '_____'.
                        String question = strings[i6].trim().replace("^", " ");
                        if (!question.contains("___")) {
                            question = ExerciseUtils.concat(question, "  _____");
                        } else {
                            question = question.replace("___", "_____");
                        }
                        // The row is split at the first blank. questionA drops the character just
                        // before it, normally a space, and questionB is everything after its five
                        // underscores. 'I am ___ boy' becomes 'I am _____ boy', with blankIndex 5,
                        // questionA 'I am' and questionB ' boy'. Math.max keeps a blank at index 0
                        // from giving a negative end.
                        int blankIndex = question.indexOf("_____");
                        String questionA = question.substring(0, Math.max(0, blankIndex - 1));
                        String questionB = question.substring(blankIndex + 5);

                        TextView textView0 = new TextView(this.context);
                        textView0.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp4),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp2),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp2),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp2));
                        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        textView0.setLayoutParams(layoutParams1);
                        textView0.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        // Row order is number label, text before the blank, the blank, then any
                        // text after it; shrinkChildTexts treats the whole row as one line.
                        textView0.setText((i6 + 1) + ". ");
                        textView0.setTextColor(resources.getColor(R.color.colorAndroidText));
                        linearLayout.addView(textView0);

                        TextView textView2 = new TextView(this.context);
                        textView2.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp2),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp2),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp2),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp2));
                        textView2.setLayoutParams(layoutParams1);
                        textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        textView2.setText(questionA);
                        textView2.setTextColor(resources.getColor(R.color.colorAndroidText));
                        linearLayout.addView(textView2);

                        TextView textView3 = new TextView(this.context);
                        textView3.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp8),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp2),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp8),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp2));
                        textView3.setLayoutParams(layoutParams1);
                        textView3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        textView3.setText("_____");
                        textView3.setTextColor(resources.getColor(R.color.colorAndroidText));
                        textView3.setBackgroundResource(R.drawable.shape_wordquestion);
                        linearLayout.addView(textView3);
                        // Blanks enter list in question order, which matches the answer order that
                        // markAnswers expects.
                        list.add(textView3);

                        if (questionB.length() > 0) {
                            TextView questionBView = new TextView(this.context);
                            questionBView.setPadding(0, resources.getDimensionPixelSize(R.dimen.App_size_dp2),
                                    0, resources.getDimensionPixelSize(R.dimen.App_size_dp2));
                            questionBView.setLayoutParams(layoutParams1);
                            questionBView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            questionBView.setText(questionB);
                            questionBView.setTextColor(resources.getColor(R.color.colorAndroidText));
                            linearLayout.addView(questionBView);
                        }
                    }
                    // Page 5 chips keep their full text, punctuation included, and are shuffled as
                    // on page 3.
                    if (answers != null && answers.trim().length() > 0) {
                        List<String> list2 = Arrays.asList(answers.split("\\^"));
                        Collections.shuffle(list2);
                        for (int i7 = 0, size = list2.size(); i7 < size; i7++) {
                            String string2 = list2.get(i7).trim();
                            TextView textView2 = new TextView(this.context);
                            textView2.setGravity(Gravity.CENTER);
                            textView2.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp12),
                                    resources.getDimensionPixelSize(R.dimen.App_size_dp2), resources.getDimensionPixelSize(R.dimen.App_size_dp12),
                                    resources.getDimensionPixelSize(R.dimen.App_size_dp2));
                            ViewGroup.LayoutParams layoutParams2 = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            textView2.setLayoutParams(layoutParams2);
                            textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                            textView2.setText(string2);
                            textView2.setTextColor(resources.getColor(R.color.colorAndroidText));
                            textView2.setBackgroundResource(R.drawable.shape_clicktext);
                            PolicyFile.addView(textView2);


                            TextView textView3 = new TextView(this.context);
                            textView3.setGravity(Gravity.CENTER);
                            textView3.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp12),
                                    resources.getDimensionPixelSize(R.dimen.App_size_dp2),
                                    resources.getDimensionPixelSize(R.dimen.App_size_dp12),
                                    resources.getDimensionPixelSize(R.dimen.App_size_dp2));
                            textView3.setLayoutParams(layoutParams2);
                            textView3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                            textView3.setText(string2);
                            textView3.setTextColor(resources.getColor(R.color.colorAndroidText));
                            textView3.setBackgroundResource(R.drawable.shape_clicktext);
                            textView3.setVisibility(View.INVISIBLE);
                            relativeLayout.addView(textView3);
                            textView2.setTag(textView3);
                            textView3.setTag(textView2);
                        }
                    }
                }
                // Page 5 grading plays the click sound and then marks every blank.
                btOK.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            v.setBackgroundResource(R.drawable.gradual_yellow_d);
                        } else if (event.getAction() == MotionEvent.ACTION_UP
                                || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            v.setBackgroundResource(R.drawable.gradual_yellow);
                            baseActivity.playClickSound();
                            markAnswers(DisableModeClickListener.this);
                        }

                        return false;
                    }

                });

                // Shrinking has to wait for layout, so it is posted rather than run inline.
                layout2.post(new Runnable() {
                    @Override
                    public void run() {
                        layoutBlanks(DisableModeClickListener.this);
                    }
                });
            } else if (queryState.pageNumber == 6) {
                layout2.setVisibility(View.VISIBLE);
                vsplit.setVisibility(View.VISIBLE);
                textView.setVisibility(View.GONE);
                channelId.setVisibility(View.GONE);

                tvExerciseInfo.setText("请将选项拖拽到正确图片的下方空格处，放错可重新拖放，确认之后不能修改。");
                list = new ArrayList<>();
                if (options != null && options.trim().length() > 0) {
                    String[] strings = options.split("\r\n");
                    int width;
                    int height;
                    int column;
                    // In mode 0, up to four pictures use a fixed 128 x 88 dp in two columns. More
                    // pictures use three columns, each (dialogWidth - 32 dp) / 3 minus 16 dp of
                    // margins wide and two thirds as tall: dialogWidth 1080 at density 3 gives 984
                    // / 3 - 48 = 280 by 186.
                    if (i == 0) {
                        if (strings.length <= 4) {
                            width = resources.getDimensionPixelSize(R.dimen.App_size_dp128);
                            height = resources.getDimensionPixelSize(R.dimen.App_size_dp88);
                            column = 2;
                        } else {
                            width = (dialogWidth - resources.getDimensionPixelSize(R.dimen.App_size_dp16) * 2) / 3
                                    - resources.getDimensionPixelSize(R.dimen.App_size_dp8) * 2;
                            height = width * 2 / 3;
                            column = 3;
                        }
                    } else {
                        // Other modes keep 96 x 72 dp pictures and fit as many columns as the
                        // width allows, each needing 16 dp of margins, 96 dp and 2 more pixels:
                        // dialogWidth 1440 at density 3 gives (1440 - 96) / 338 = 3 columns.
                        column = (dialogWidth
                                - resources.getDimensionPixelSize(R.dimen.App_size_dp16) * 2)
                                / (resources.getDimensionPixelSize(R.dimen.App_size_dp8) * 2
                                + resources.getDimensionPixelSize(R.dimen.App_size_dp96) + 2);
                        width = resources.getDimensionPixelSize(R.dimen.App_size_dp96);
                        height = resources.getDimensionPixelSize(R.dimen.App_size_dp72);
                    }

                    LinearLayout linearLayout = null;
                    for (int i8 = 0; i8 < strings.length; i8++) {
                        // A new centred row starts at each multiple of column.
                        if (i8 % column == 0) {
                            linearLayout = new LinearLayout(this.context);
                            LinearLayout.LayoutParams layoutParams3 = ExerciseUtils.configureLayout(linearLayout,
                                    LinearLayout.HORIZONTAL, Gravity.CENTER, LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams3.gravity = Gravity.CENTER;
                            linearLayout.setLayoutParams(layoutParams3);
                            layout2.addView(linearLayout);
                        }

                        // Each cell is a weight-1 vertical column holding the picture and its
                        // blank, so cells share the row width evenly. DragTouchListener and
                        // markAnswers reach the blank's column through getParent().
                        LinearLayout linearLayout1 = new LinearLayout(this.context);
                        linearLayout1.setOrientation(LinearLayout.VERTICAL);
                        linearLayout1.setGravity(Gravity.CENTER);

                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0,
                                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                        layoutParams.gravity = Gravity.CENTER;

                        linearLayout1.setLayoutParams(layoutParams);

                        linearLayout.addView(linearLayout1);
                        ImageView imageView2 = new ImageView(this.context);
                        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(width, height);
                        layoutParams1.gravity = Gravity.CENTER;
                        layoutParams1.setMargins(resources.getDimensionPixelSize(R.dimen.App_size_dp8),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp4),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp8),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp1));
                        imageView2.setLayoutParams(layoutParams1);
                        imageView2.setBackgroundResource(R.drawable.gradual_bluefull);

                        File imageFile = new File(basePath + strings[i8]);
                        if (imageFile.exists()) {
                            imageView2.setImageURI(Uri.fromFile(imageFile));
                        } else {
                            imageView2.setImageBitmap(AppUtils.drawableToBitmap(this.context, R.drawable.img_load_failure, width, height, false));
                        }
                        imageView2.setScaleType(ImageView.ScaleType.FIT_XY);
                        linearLayout1.addView(imageView2);

                        TextView textView2 = new TextView(this.context);
                        textView2.setGravity(Gravity.CENTER);
                        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        textView2.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp12),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp2),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp12),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp2));
                        textView2.setLayoutParams(layoutParams2);
                        textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        textView2.setText("_____");
                        textView2.setTextColor(resources.getColor(R.color.colorAndroidText));
                        textView2.setBackgroundResource(R.drawable.shape_wordquestion);
                        linearLayout1.addView(textView2);
                        // Blanks go into list in picture order, so the i-th answer in query
                        // belongs to the i-th picture.
                        list.add(textView2);
                    }
                }
                if (answers != null && answers.trim().length() > 0) {
                    List<String> list2 = Arrays.asList(answers.split("\\^"));
                    Collections.shuffle(list2);
                    for (int i7 = 0, size = list2.size(); i7 < size; i7++) {
                        String string2 = list2.get(i7).trim();
                        TextView textView2 = new TextView(this.context);
                        textView2.setGravity(Gravity.CENTER);
                        textView2.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp12),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp2),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp12),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp2));
                        ViewGroup.LayoutParams layoutParams4 = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        textView2.setLayoutParams(layoutParams4);
                        textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        textView2.setText(string2);
                        textView2.setTextColor(resources.getColor(R.color.colorAndroidText));
                        textView2.setBackgroundResource(R.drawable.shape_clicktext);
                        PolicyFile.addView(textView2);

                        TextView textView3 = new TextView(this.context);
                        textView3.setGravity(Gravity.CENTER);
                        textView3.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp12),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp2),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp12),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp2));
                        textView3.setLayoutParams(layoutParams4);
                        textView3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        textView3.setText(string2);
                        textView3.setTextColor(resources.getColor(R.color.colorAndroidText));
                        textView3.setBackgroundResource(R.drawable.shape_clicktext);
                        textView3.setVisibility(View.INVISIBLE);
                        relativeLayout.addView(textView3);
                        textView2.setTag(textView3);
                        textView3.setTag(textView2);
                    }
                    // Page 6 gets its grading listener only when there are answers.
                    btOK.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                v.setBackgroundResource(R.drawable.gradual_yellow_d);
                            } else if (event.getAction() == MotionEvent.ACTION_UP
                                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                                v.setBackgroundResource(R.drawable.gradual_yellow);
                                baseActivity.playClickSound();
                                markAnswers(DisableModeClickListener.this);

                                // Correction labels added by markAnswers can change the layout, so
                                // the drag bounds are read again after the next layout pass.
                                relativeLayout.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dragAreaHeight = relativeLayout.getHeight();
                                        dragAreaWidth = relativeLayout.getWidth();
                                    }
                                });
                            }

                            return false;
                        }
                    });
                }
                layout2.post(new Runnable() {
                    @Override
                    public void run() {
                        layoutBlanks(DisableModeClickListener.this);
                    }
                });
            }
        } else {
            svtype1_2_4.setVisibility(View.GONE);
            svttype3_5_6.setVisibility(View.VISIBLE);
        }
        Button btBack = home.findViewById(R.id.btBack);
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }

        });
    }

    /**
     * Measures the row's content as the sum, over all children, of text width plus horizontal
     * padding and margins. While that sum exceeds the row's inner width, it lowers every child's
     * text by 2 px and measures again. Each child must be a TextView with margin layout params,
     * which holds for page 5 rows, correction labels included.
     */
    public final void shrinkChildTexts(LinearLayout linearLayout) {
        float totalWidth = 0;
        int count = linearLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            TextView tv = (TextView) linearLayout.getChildAt(i);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) tv.getLayoutParams();
            String text = tv.getText().toString();
            totalWidth += tv.getPaint().measureText(text) + tv.getPaddingLeft()
                    + tv.getPaddingRight() + lp.leftMargin + lp.rightMargin;
        }

        float maxWidth = linearLayout.getWidth() - linearLayout.getPaddingLeft() - linearLayout.getPaddingRight();
        // Both widths must exceed 1 px, so an unmeasured row of width 0 or an empty row is left
        // alone. With an inner width of 584 and content of 700 px, every child loses 2 px per pass
        // until the sum is at most 584.
        while (totalWidth > 1 && maxWidth > 1 && totalWidth > maxWidth) {
            totalWidth = 0;
            for (int i = 0; i < count; i++) {
                TextView tv = (TextView) linearLayout.getChildAt(i);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() - 2);
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) tv.getLayoutParams();
                String text = tv.getText().toString();
                totalWidth += tv.getPaint().measureText(text) + tv.getPaddingLeft()
                        + tv.getPaddingRight() + lp.leftMargin + lp.rightMargin;
            }
        }
    }

    /**
     * Must run after construction, because it attaches home to the window and sizes it. -1 is
     * MATCH_PARENT, so mode 0 fills the width at dialogHeight and other modes fill the height at
     * dialogWidth.
     */
    public void show() {
        if (dialog == null || dialog.getWindow() == null)
            return;
        dialog.getWindow().setContentView(home);
        if (displayMode == 0) {
            this.dialog.getWindow().setLayout(-1, this.dialogHeight);
        } else {
            this.dialog.getWindow().setLayout(this.dialogWidth, -1);
        }
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Fits one page 6 blank into its picture column, where the available width is the column width
     * minus the column's and the blank's horizontal padding. Each pass applies textSize, lowers
     * the candidate by 2 px, then measures the text at the size just applied. It stops when the
     * text fits or the next candidate would be 2 px or less. Starting at 54 px with 100 px
     * available, it applies 54, 52, and so on until one measures at most 100.
     */
    public final void shrinkTextToFit(TextView textView) {
        LinearLayout linearLayout = (LinearLayout) textView.getParent();
        float availableWidth =
                linearLayout.getWidth() - linearLayout.getPaddingLeft() - linearLayout.getPaddingRight()
                        - textView.getPaddingLeft() - textView.getPaddingRight();
        float textSize = initialTextSize;
        while (true) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            textSize -= 2;
            if (textSize <= 2 || textView.getPaint().measureText(textView.getText().toString()) <= availableWidth) {
                break;
            }
        }
    }

    /**
     * Moves words between the pool and the blanks. ACTION_DOWN picks up a chip, or empties a
     * filled blank, and shows the twin at that spot. ACTION_MOVE drags the twin inside
     * relativeLayout. ACTION_UP drops it onto the blank it overlaps most, or sends it back to the
     * pool.
     */
    public class DragTouchListener implements View.OnTouchListener {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    TextView tvItem = null;
                    float rawX1 = event.getRawX();
                    float rawY1 = event.getRawY();
                    int[] location1 = new int[2];

                    // Hit testing compares the raw touch point with getLocationOnScreen bounds
                    // using strict comparisons, so a touch exactly on an edge misses; the pool is
                    // checked before the blanks.
                    for (int i = 0, count = PolicyFile.getChildCount(); i < count; i++) {
                        TextView tv1 = (TextView) PolicyFile.getChildAt(i);
                        tv1.getLocationOnScreen(location1);
                        if (rawX1 > location1[0] && rawX1 < (location1[0] + tv1.getWidth()) && rawY1 > location1[1] && rawY1 < (location1[1] + tv1.getHeight())) {
                            tvItem = tv1;
                            break;
                        }
                    }
                    TextView tv3;
                    if (tvItem == null) {
                        // With no chip under the finger, the blanks are tested. Only a filled
                        // blank, whose tag is a twin, can be picked up; otherwise the touch is
                        // consumed and nothing is dragged.
                        int count = queryState.pageNumber == 3 ? channelId.getChildCount() : list.size();
                        for (int i = 0; i < count; i++) {
                            TextView tv1 = queryState.pageNumber == 3 ? ((TextView) channelId.getChildAt(i)) : list.get(i);
                            tv1.getLocationOnScreen(location1);
                            if (rawX1 > location1[0] && rawX1 < (location1[0] + tv1.getWidth()) && rawY1 > location1[1] && rawY1 < (location1[1] + tv1.getHeight())) {
                                tvItem = tv1;
                                break;
                            }
                        }
                        if (tvItem == null)
                            return true;

                        if (!(tvItem.getTag() instanceof TextView))
                            return true;
                        if (tvItem.getVisibility() == View.INVISIBLE)
                            return true;

                        // tv3 is the twin that filled this blank and tv4 is its chip in the pool,
                        // which stays hidden while the word is carried.
                        tv3 = (TextView) tvItem.getTag();
                        TextView tv4 = (TextView) tv3.getTag();
                        // The emptied blank goes back to '_____'; on page 3 it keeps the trailing
                        // punctuation taken from the word it showed.
                        String text1 = "_____";
                        float y;
                        if (queryState.pageNumber == 3) {
                            String c1 = tvItem.getText().toString();
                            c1 = c1.substring(c1.length() - 1);
                            if (c1.equals(".") || c1.equals("?") || c1.equals("!") || c1.equals(",")
                                    || c1.equals("。") || c1.equals("？") || c1.equals("！") || c1.equals("，")) {
                                text1 = ExerciseUtils.concat("_____", c1);
                            }

                            // The twin is placed over the blank by adding the blank's offsets
                            // within its containers: channelId on page 3, the question row on page
                            // 5, and the picture column plus its row on page 6. These sums are
                            // then used as positions inside relativeLayout.
                            tv3.setX(tvItem.getX() + channelId.getX());
                            y = channelId.getY();
                        } else if (queryState.pageNumber != 5) {
                            ViewGroup linearLayout1 = (ViewGroup) tvItem.getParent();
                            ViewGroup linearLayout2 = (ViewGroup) linearLayout1.getParent();
                            tv3.setX(tvItem.getX() + (linearLayout1.getX() + linearLayout2.getX()));
                            y = linearLayout1.getY() + linearLayout2.getY();
                        } else {
                            ViewGroup linearLayout1 = (ViewGroup) tvItem.getParent();
                            tv3.setX(tvItem.getX() + linearLayout1.getX());
                            y = linearLayout1.getY();
                        }

                        tv3.setY(tvItem.getY() + y);

                        tvItem.setText(text1);
                        // The emptied page 6 blank is fitted again, since '_____' may need a
                        // different size than the word it held.
                        if (queryState.pageNumber == 6) {
                            shrinkTextToFit(tvItem);
                        }

                        tvItem.setTag(null);
                        tv3.setVisibility(View.VISIBLE);
                        tv4.setVisibility(View.INVISIBLE);
                    } else {
                        if (!(tvItem.getTag() instanceof TextView))
                            return true;

                        if (tvItem.getVisibility() == View.INVISIBLE)
                            return true;

                        tv3 = (TextView) tvItem.getTag();
                        // Picking up from the pool hides the chip and shows its twin at the chip's
                        // position plus PolicyFile's offset.
                        tvItem.setVisibility(View.INVISIBLE);
                        tv3.setX(tvItem.getX() + PolicyFile.getX());
                        tv3.setY(tvItem.getY() + PolicyFile.getY());
                        tv3.setVisibility(View.VISIBLE);
                    }
                    // Both branches end with the twin as the dragged view and the raw touch point
                    // stored. Returning true on ACTION_DOWN is what lets the later MOVE and UP
                    // events arrive here.
                    textView1 = tv3;
                    lastTouchX = event.getRawX();
                    fury = event.getRawY();
                    return true;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (textView1 == null)
                        return false;

                    // The twin moves by the pointer's raw motion since the last event and is then
                    // clamped to 0 through the drag area size minus its own size. With
                    // dragAreaWidth 1000 and a 200 px twin, a computed x of 850 becomes 800 and
                    // -10 becomes 0.
                    float dx = lastTouchX - event.getRawX();
                    float dy = fury - event.getRawY();
                    float newY = textView1.getY() - dy;
                    float newX = textView1.getX() - dx;

                    if (newY < 0) {
                        newY = 0;
                    } else if (newY > (dragAreaHeight - textView1.getHeight())) {
                        newY = dragAreaHeight - textView1.getHeight();
                    }
                    if (newX < 0) {
                        newX = 0;
                    } else if (newX > (dragAreaWidth - textView1.getWidth())) {
                        newX = dragAreaWidth - textView1.getWidth();
                    }

                    textView1.setX(newX);
                    textView1.setY(newY);

                    lastTouchX = event.getRawX();
                    fury = event.getRawY();

                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    if (textView1 == null)
                        return false;

                    // The drop target is the blank whose visible screen rectangle overlaps the
                    // twin's the most. The loop keeps only a strictly larger overlap, so on a tie
                    // the earlier blank wins.
                    Rect childRect2 = new Rect();
                    textView1.getGlobalVisibleRect(childRect2);
                    double childArea1 = childRect2.width() * childRect2.height();

                    int counts;
                    if (queryState.pageNumber == 3) {
                        counts = channelId.getChildCount();
                    } else {
                        counts = list.size();
                    }

                    int printfd2 = 0;
                    TextView view2 = null;
                    double intersectionArea1 = 0;
                    double parentArea = 0;
                    double intersectionArea;

                    for (int i = 0; i < counts; i++) {
                        TextView childView1 = queryState.pageNumber == 3 ? ((TextView) channelId.getChildAt(i)) : list.get(i);
                        Rect childRect4 = new Rect();
                        childView1.getGlobalVisibleRect(childRect4);
                        intersectionArea = AppUtils.getIntersectionArea(childRect2, childRect4);
                        if (intersectionArea > intersectionArea1) {
                            parentArea = childRect4.width() * childRect4.height();
                            printfd2 = i;
                            intersectionArea1 = intersectionArea;
                        }
                    }
                    // The overlap must exceed 1 px² and cover more than half of the twin or more
                    // than half of that blank. A 200 x 60 twin (12000) over a 150 x 60 blank
                    // (9000) with 5000 px² of overlap is accepted, because 5000 > 4500.
                    if (intersectionArea1 > 1) {
                        if (intersectionArea1 > (0.5 * childArea1) || intersectionArea1 > (0.5 * parentArea)) {
                            view2 = queryState.pageNumber == 3 ? ((TextView) channelId.getChildAt(printfd2)) : list.get(printfd2);
                        }
                    }
                    if (view2 != null) {
                        // Dropping onto a filled blank swaps the words: the word already there
                        // returns to the pool, its chip showing again and its twin hiding, before
                        // the blank takes the new one.
                        if (view2.getTag() != null) {
                            TextView tv1 = (TextView) view2.getTag();
                            ((TextView) tv1.getTag()).setVisibility(View.VISIBLE);
                            tv1.setVisibility(View.INVISIBLE);
                        }
                        // The blank's tag now links to the twin, which ACTION_DOWN uses to pick
                        // the word up again.
                        view2.setTag(textView1);

                        String text = textView1.getText().toString();
                        // Page 3 re-attaches the punctuation the blank showed, so '_____?' plus
                        // the chip 'you' gives 'you?', the form markAnswers compares with the
                        // answer.
                        if (queryState.pageNumber == 3) {
                            String tmp = view2.getText().toString();
                            tmp = tmp.substring(tmp.length() - 1);
                            if (tmp.equals(".") || tmp.equals("?") || tmp.equals("!") || tmp.equals(",")
                                    || tmp.equals("。") || tmp.equals("？") || tmp.equals("！") || tmp.equals("，")) {
                                text = ExerciseUtils.concat(text, tmp);
                            }
                        }
                        view2.setText(text);
                        if (queryState.pageNumber == 6) {
                            shrinkTextToFit(view2);
                        }

                        ((TextView) textView1.getTag()).setVisibility(View.INVISIBLE);
                        // After a successful drop both chip and twin are hidden, and the word
                        // lives on only as the blank's text and tag.
                        textView1.setVisibility(View.INVISIBLE);
                        textView1 = null;
                        layout2.postInvalidate();
                    } else {
                        ((TextView) textView1.getTag()).setVisibility(View.VISIBLE);
                        // With no target, the chip reappears in the pool and the twin hides; this
                        // also returns a word that was taken out of a blank.
                        textView1.setVisibility(View.INVISIBLE);
                        textView1 = null;
                    }

                    return true;
                }
                case MotionEvent.ACTION_CANCEL: {
                    // ACTION_CANCEL ends the same way as a failed drop: the chip returns to the
                    // pool and the twin hides.
                    if (textView1 == null)
                        return false;

                    ((TextView) textView1.getTag()).setVisibility(View.VISIBLE);
                    textView1.setVisibility(View.INVISIBLE);
                    textView1 = null;

                    return true;
                }
                default:
                    // Other actions, such as extra pointers going down or up, are not handled.
                    return false;
            }
        }
    }

    /**
     * Grades a page 2 picture on release. It draws a right or wrong mark onto the chosen picture,
     * adds a key mark on the correct one when the choice is wrong, and reloads every other picture
     * to clear marks from earlier taps.
     */
    public class ImageChoiceListener implements View.OnTouchListener {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_bluefull_d);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                printfd = (int) v.getTag();
                v.setBackgroundResource(R.drawable.gradual_bluefull);

                ImageView iv = (ImageView) v;
                Bitmap bitmap = null;

                int tag = (int) iv.getTag();

                // The tag is bounds-checked against textView2 before decoding; if the file cannot
                // be decoded, the touch is consumed and nothing is marked.
                if (tag >= 0 && tag < textView2.length) {
                    bitmap = BitmapFactory.decodeFile(basePath + textView2[tag]);
                }
                if (bitmap == null)
                    return true;

                int bitmapWidth = bitmap.getWidth();
                int bitmapHeight = bitmap.getHeight();
                int bitmapWidth2 = resources.getDimensionPixelSize(R.dimen.App_size_dp120);
                int bitmapHeight2 = resources.getDimensionPixelSize(R.dimen.App_size_dp88);
                // The mark scales with the bitmap. Its width is bitmapWidth / dp120 * (dp120 / 6),
                // a sixth of the bitmap width, and its height is bitmapHeight * dp120 / (6 *
                // dp88). A 600 x 400 bitmap with dp120 = 360 and dp88 = 264 gives a 100 x 90 mark.
                double iconScale = bitmapWidth2 / 6.0;
                int iconWidth = (int) (bitmapWidth * 1.0 / bitmapWidth2 * iconScale);
                int iconHeight = (int) (bitmapHeight * 1.0 / bitmapHeight2 * iconScale);
                String c = queryState.query;

                // The correct index is the text before the first '^' in query, parsed as an
                // integer, so '1^...' makes the second picture right; a null query gives -1, which
                // matches no picture.
                String answer = c != null ? c.substring(0, c.indexOf("^")) : "-1";
                int icon;
                if (Integer.parseInt(answer) == printfd) {
                    baseActivity.playRightSound();
                    icon = R.drawable.ic_right;
                } else {
                    baseActivity.playWrongSound();
                    icon = R.drawable.ic_wrong;
                }
                Bitmap cur = AppUtils.drawableToBitmap(context, icon, iconWidth, iconHeight, false);
                if (cur != null) {
                    // A Canvas needs a mutable bitmap, so an immutable decoded bitmap is first
                    // copied to a mutable ARGB_8888 one; the mark is then drawn 4 px in from the
                    // top-left corner.
                    if (!bitmap.isMutable()) {
                        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    }
                    Canvas canvas = new Canvas(bitmap);
                    canvas.save();
                    canvas.drawBitmap(cur, 4, 4, new Paint());
                }
                iv.setImageBitmap(bitmap);

                // Rows hold two pictures each, so row i, column j is option i*2+j, matching the
                // two-per-row layout the constructor builds.
                for (int i = 0, count = layout.getChildCount(); i < count; i++) {
                    LinearLayout linearLayout2 = (LinearLayout) layout.getChildAt(i);
                    for (int j = 0, count2 = linearLayout2.getChildCount(); j < count2; j++) {
                        tag = i * 2 + j;
                        if (tag != printfd) {
                            ImageView imageView2 = (ImageView) linearLayout2.getChildAt(j);
                            // When the correct picture was not chosen, it gets a key mark a
                            // quarter of the bitmap width in size, drawn at its top-left corner.
                            if (tag == Integer.parseInt(answer)) {
                                int flag = (int) imageView2.getTag();
                                bitmap = null;
                                if (flag >= 0 && flag < textView2.length) {
                                    bitmap = BitmapFactory.decodeFile(basePath + textView2[flag]);
                                }
                                if (bitmap != null) {
                                    bitmapWidth = bitmap.getWidth();
                                    bitmapHeight = bitmap.getHeight();
                                    bitmapWidth2 = resources.getDimensionPixelSize(R.dimen.App_size_dp120);
                                    bitmapHeight2 = resources.getDimensionPixelSize(R.dimen.App_size_dp88);
                                    double keyScale = bitmapWidth2 / 4.0;
                                    iconWidth = (int) (bitmapWidth * 1.0 / bitmapWidth2 * keyScale);
                                    iconHeight = (int) (bitmapHeight * 1.0 / bitmapHeight2 * keyScale);

                                    cur = AppUtils.drawableToBitmap(context, R.drawable.ic_key_answer, iconWidth, iconHeight, false);
                                    if (cur != null) {
                                        if (!bitmap.isMutable()) {
                                            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                                        }
                                        Canvas canvas = new Canvas(bitmap);
                                        canvas.save();
                                        canvas.drawBitmap(cur, 0, 0, new Paint());
                                    }
                                    imageView2.setImageBitmap(bitmap);
                                }
                            } else {
                                // Every other picture is reloaded from its file, which drops marks
                                // left by an earlier tap; a missing file shows the failure
                                // drawable at 120 x 88 dp.
                                String path = basePath + textView2[tag];
                                File file = new File(path);
                                if (file.exists()) {
                                    imageView2.setImageURI(Uri.fromFile(file));
                                } else {
                                    imageView2.setImageBitmap(AppUtils.drawableToBitmap(context,
                                            R.drawable.img_load_failure,
                                            resources.getDimensionPixelSize(R.dimen.App_size_dp120),
                                            resources.getDimensionPixelSize(R.dimen.App_size_dp88), false));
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
     * Plays the audio whose path is the clicked view's tag. Nothing happens without a tag, when
     * the file is absent, when there is no player, or while a clip is still playing, so repeated
     * taps do not restart playback.
     */
    public class WordItem implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String audioPath = (String) v.getTag();
            if (audioPath == null)
                return;
            if (!ExerciseUtils.fileExists(audioPath))
                return;

            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying())
                    return;
                // reset() puts the player back in its idle state so a new data source can be set;
                // prepare() is synchronous, so start() follows directly.
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(audioPath);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Grades text options on pages 1 and 4 on release, where queryState.query holds the correct
     * zero-based index as text.
     */
    public class AudioRecorder implements View.OnTouchListener {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // The pressed background shows on ACTION_DOWN, and a cancel restores the normal
                // one without grading.
                v.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.gradual_blue);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                TextView textView2 = (TextView) v;
                printfd = (int) v.getTag();
                String answer = queryState.query;
                // Each release redraws every other option with a plain background, plus a 24 dp
                // key icon on the correct one, so a wrong choice also reveals the right answer.
                // This relies on the options being the direct children of layout in tag order.
                for (int i = 0; i < layout.getChildCount(); i++) {
                    if (i != printfd) {
                        TextView tv = (TextView) layout.getChildAt(i);
                        tv.setBackgroundResource(R.drawable.gradual_blue);
                        Drawable drawable = context.getDrawable(
                                (!TextUtils.isEmpty(answer) && answer.equals(String.valueOf(i))) ? R.drawable.ic_key_answer : R.drawable.shape_none);
                        if (drawable != null) {
                            drawable.setBounds(0, 0, resources.getDimensionPixelSize(R.dimen.App_size_dp24),
                                    resources.getDimensionPixelSize(R.dimen.App_size_dp24));
                        }
                        tv.setCompoundDrawables(drawable, null, null, null);
                        tv.setCompoundDrawablePadding(0);
                    }
                }
                int icon;
                // An empty query counts as a wrong answer.
                if (!TextUtils.isEmpty(answer) && answer.equals(String.valueOf(printfd))) {
                    baseActivity.playRightSound();
                    icon = R.drawable.ic_right;
                } else {
                    baseActivity.playWrongSound();
                    icon = R.drawable.ic_wrong;
                }
                Drawable drawable = context.getDrawable(icon);
                if (drawable != null) {
                    int margin = resources.getDimensionPixelSize(R.dimen.App_size_dp4);
                    // The bounds draw the 16 dp icon 4 dp in from the left, with 8 dp of padding
                    // between it and the text.
                    drawable.setBounds(margin, 0, resources.getDimensionPixelSize(R.dimen.App_size_dp16)
                                    + resources.getDimensionPixelSize(R.dimen.App_size_dp4),
                            resources.getDimensionPixelSize(R.dimen.App_size_dp16));
                }
                textView2.setCompoundDrawables(drawable, null, null, null);
                textView2.setCompoundDrawablePadding(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
                textView2.setBackgroundResource(R.drawable.gradual_lblue);
                // Page 4 also reveals queryState.locale in the tip label after any answer.
                if (queryState.pageNumber == 4) {
                    String locale = queryState.locale;
                    if (!TextUtils.isEmpty(locale)) {
                        textView.setText(locale);
                    }
                }
            }

            return true;
        }
    }

    /**
     * Countdown that puts the placeholder back into the tip label 3 s after SayfastErrorListener
     * shows a tip; the tick callback does nothing.
     */
    public class PolicyFileTask extends CountDownTimer {

        public PolicyFileTask(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            if (baseActivity != null && textView != null) {
                textView.setText("点击提示");
            }
        }
    }

    /**
     * Reveals a tip only while the label shows the placeholder, so tapping a visible tip does
     * nothing. On page 4 the tip comes from locale. On pages 1 and 2 it is the token text after
     * the first '^', and a '^' at index 0 gives none. On page 3 it is the whole token.
     */
    public class SayfastErrorListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (textView.getText().equals("点击提示")) {
                String tip = null;
                if (queryState.pageNumber == 4) {
                    tip = queryState.locale;
                } else if (queryState.pageNumber == 1 || queryState.pageNumber == 2) {
                    String token = queryState.token;
                    if (!TextUtils.isEmpty(token)) {
                        int tipIndex = token.indexOf("^");
                        if (tipIndex > 0) {
                            tip = token.substring(tipIndex + 1);
                        }
                    }
                } else if (queryState.pageNumber == 3) {
                    tip = queryState.token;
                }
                if (!TextUtils.isEmpty(tip)) {
                    textView.setText(tip);
                }
                // cancel() then start() begins a fresh 3 s countdown, after which PolicyFileTask
                // restores the placeholder; this runs even when no tip text was found.
                timer.cancel();
                timer.start();
            }
        }

    }

    /**
     * Implemented by the caller; within this class only the dismiss listener calls it, passing 0.
     */
    public interface PhoneticReadCallback {
        void onDismissed(int reserved);
    }

}
