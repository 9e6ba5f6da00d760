package com.nordetor.mjxgnyytbx.columns.diandu;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;
import com.nordetor.mjxgnyytbx.userdata.SectionData;
import com.nordetor.mjxgnyytbx.utilitis.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.BitmapLoadTask;
import app.agreement.dialog.policy.ui.DownloadTask;
import app.agreement.dialog.policy.ui.ServerRequest;
import auth.model.AuthConfig;
import app.ui.dialog.role.DianduRoleListener;
import app.ui.dialog.role.listener.FollowCompletionListener;
import app.ui.dialog.role.record.ExerInfo;
import app.ui.dialog.role.listener.NetworkTask;
import app.ui.dialog.role.RoleSelectDialog;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import util.ExerciseUtils;

public class DianduMain extends BaseFragment {
    /**
     * Field initializers run when the fragment is constructed, so unit and section are those
     * current at that moment, not ones chosen later. When either is null, onViewCreated returns
     * early and nothing else is set up.
     */
    public final BookInfo.UnitInfo unit = MainApp.currentBook.currentUnit;
    public final SectionData section = unit == null ? null : unit.m_cursection;
    public TextView tvRoles;
    public ImageView sectionFace,hiddenToggle;
    public Button playButton;
    public DianduAdapter adapter;
    public ListView listView;
    public MediaPlayer mediaPlayer;
    /**
     * lastAudioPath is the file currently loaded in mediaPlayer, which lets playDialog skip reset
     * and prepare when consecutive lines share a file. audioBasePath has no trailing slash, so a
     * name appended to it forms a path such as .../bookN<name>. isWithinBase handles such a base
     * by checking against its parent directory.
     */
    public String lastAudioPath, audioBasePath, imageBasePath, rolePath, currentRole;
    /**
     * These hold the names of files already on disk in the three directories. onResult checks them
     * before queueing a download and adds each name as soon as it queues one, so a name repeated
     * across rows is fetched only once.
     */
    public List<String> analysisNames, roleAudioNames, imageNames;
    public ArrayList<String> roleNames;
    public ArrayList<AuthConfig> parsedItems;
    public WordItem playbackTimer;
    public DianduDialogLine currentItem;
    public ProgressBar progressBar;
    public boolean originalSound;
    public Button recordButton;
    /**
     * playMode takes values 0 to 3 from the radio group. playbackSpeed is in tenths, so 10 means
     * 1.0x; it sets the player speed and divides the line's timer length. A showCnMode of 0 or 2
     * shows each line's translation.
     */
    public int playMode, playbackSpeed, showCnMode;
    /**
     * totalCount is the number of downloads queued and loadedCount the number that have reported
     * back. The loading popup closes and playback begins once loadedCount reaches totalCount.
     */
    public int totalCount, loadedCount;
    @Override
    public void onDestroyView() {
        // Setting popupWindow to null also stops any late download callback from starting
        // playback, because that callback only plays when the popup is still set. The timer is
        // cancelled and the released player is set to null because WordItem.onFinish and
        // stopPlayback check these fields before they touch them.
        super.onDestroyView();

        if (popupWindow != null){
            popupWindow.dismiss();
            popupWindow = null;
        }

        if (playbackTimer != null) {
            playbackTimer.cancel();
            playbackTimer = null;
        }

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "DianduMain";
        return inflater.inflate(R.layout.fragment_diandumain, container, false);
    }

    public static final int DEFAULT_POSITION = 0;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With no current unit or section, the view stays as inflated, with no listeners, no
        // request and no popup.
        if (this.unit == null || this.section == null) {
            return;
        } else {
            this.activity.setTitles(this.unit.unitname, this.section.sectionname);
            // The studied unit and section are saved under a key that ends with the activity's
            // stateCounter.
            SharedPreferences.Editor editor = ExerciseUtils.preferencesEditor(this.activity, "", Context.MODE_PRIVATE);
            editor.putString("ItemStudied"+this.activity.stateCounter,""+this.unit.unitname+""+this.section.sectionname);
            editor.apply();
        }

        this.audioBasePath = MainApp.filesDirPath+"/book"+MainApp.currentBook.curBook+"";
        this.analysisNames = AppUtils.listFileNames(this.audioBasePath);

        // rolePath points at the analysis directory and imageBasePath at the role directory; all
        // three paths hang off the same bookN directory.
        this.rolePath = MainApp.filesDirPath+"/book"+MainApp.currentBook.curBook+"/analysis/";
        this.roleAudioNames = AppUtils.listFileNames(this.rolePath);

        this.imageBasePath = MainApp.filesDirPath+"/book"+MainApp.currentBook.curBook+"/role/";
        this.imageNames = AppUtils.listFileNames(this.imageBasePath);

        String sectionImageBasePath = MainApp.filesDirPath+"/book"+MainApp.currentBook.curBook+"/section/";
        File dir = new File(sectionImageBasePath);
        if (!dir.exists()) {
            // If the section image directory cannot be created, setup stops here, before the
            // popup, the server request or any listener.
            if (!dir.mkdirs()) return;
        }

        SharedPreferences sharedPreferences = this.activity.getApplicationContext().getSharedPreferences("", Context.MODE_PRIVATE);
        // Defaults when nothing is saved: speed 10 (normal), the book's original audio off, and
        // translation mode 0 (shown).
        this.playbackSpeed = sharedPreferences.getInt("Diandu2Speed",10);
        this.originalSound = sharedPreferences.getBoolean("Diandu2OriginalSound",false);
        this.showCnMode = sharedPreferences.getInt("Diandu2ShowCN",0);

        //显示进度窗体
        this.popupWindow = new PopupWindow();
        this.popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.popupWindow.setFocusable(true);

        View popupLoading = View.inflate(this.getContext(), R.layout.popwindow_loading, null);

        this.progressBar = popupLoading.findViewById(R.id.pbLoading);
        // The bar's maximum is set in onResult only once the number of downloads is known.
        this.progressBar.setProgress(0);

        this.popupWindow.setContentView(popupLoading);
        this.popupWindow.showAtLocation(this.activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        //获取对话数据
        ServerRequest serverRequest = new ServerRequest(this.activity);
        // The reply comes back through onResult with funcid 113, which triggers parsing and
        // downloading.
        ExerciseUtils.putTwoAndSend("funcid",String.valueOf(113),"sectionid",String.valueOf(this.section._id), serverRequest);
        serverRequest.mode = 1;
        serverRequest.url = "https://app.service.example/v3/diandu2/getdialog";
        serverRequest.executeOnExecutor(ServerRequest.cachedExecutor);

        this.listView = rootView.findViewById(R.id.lvContent);
        final RadioGroup selectedGroup = rootView.findViewById(R.id.rgOnComplete);

        this.sectionFace = rootView.findViewById(R.id.ivSectionface);
        this.hiddenToggle = rootView.findViewById(R.id.ivHidden);

        final LinearLayout sectionInfo = rootView.findViewById(R.id.llSectioninfo);

        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        TextView tvSectionCn = rootView.findViewById(R.id.tvSectionCn);

        this.tvRoles = rootView.findViewById(R.id.tvSectionRole);

        this.playButton = rootView.findViewById(R.id.btPalyAudio);
        Button btSetting = rootView.findViewById(R.id.btSetting);// 设置
        Button btAnalysis = rootView.findViewById(R.id.btAnalysis);// “解析”弹框
        Space spAnalysis = rootView.findViewById(R.id.spAnalysis);
        final RadioButton rbStopAll = rootView.findViewById(R.id.rbStopAll);// 1、顺序播放全部点读
        this.recordButton = rootView.findViewById(R.id.btRecord);

        tvTitle.setText(this.section.sectionname);

        // 页码范围
        String pageRange = "";
        // Examples: start 12 and end 14 give "12-14", start 5 and end 5 give "5", and start 14 and
        // end 12 are swapped to "12-14". If either page is 0 or less, the range stays empty.
        if (this.section.page_start > 0 && this.section.page_end > 0) {
            if (this.section.page_start == this.section.page_end) {
                pageRange = ""+this.section.page_start+"";
            } else if (this.section.page_start < this.section.page_end){
                pageRange = ""+this.section.page_start+"-"+this.section.page_end+"";
            } else {
                pageRange = ""+this.section.page_end+"-"+this.section.page_start+"";
            }
        }
        tvSectionCn.setText(this.section.sectioncn+pageRange);

        if (!TextUtils.isEmpty(this.section.photo) && !TextUtils.isEmpty(this.section.photourl)){
            String localFileName = sectionImageBasePath+this.section.photo;
            File localFile = new File(localFileName);
            // The image is downloaded again when the local copy is missing, is not a regular file
            // or is empty. The callback puts the bitmap into sectionFace when it arrives.
            if (!localFile.exists() || !localFile.isFile() || !(localFile.length() > 0)) {
                BitmapLoadTask download = new BitmapLoadTask(new BitmapLoadTask.BitmapLoadCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        sectionFace.setImageBitmap(bitmap);
                    }
                },true);
                download.executeOnExecutor(ServerRequest.cachedExecutor, this.section.photourl,localFileName);
            }else {
                sectionFace.setImageBitmap(BitmapFactory.decodeFile(localFileName));
            }
        }else {
            // With no photo name or no URL, the launcher artwork is shown instead.
            sectionFace.setImageResource(R.drawable.ic_launcher_playstore);
        }

        this.currentRole = "";
        // The button is checked before the group's listener is attached below, so the listener
        // does not fire and playMode has to be set to match by hand.
        rbStopAll.setChecked(true);
        this.playMode = 1;

        this.hiddenToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sectionInfo.getVisibility() == View.VISIBLE) {
                    sectionInfo.setVisibility(View.GONE);
                    hiddenToggle.setImageResource(R.drawable.ic_more);
                } else {
                    sectionInfo.setVisibility(View.VISIBLE);
                    hiddenToggle.setImageResource(R.drawable.ic_less);
                }
            }
        });

        this.mediaPlayer = new MediaPlayer();
        // Completion only stops the speaking animation. Moving to the next line is driven by the
        // WordItem timer, because a line is usually a slice inside a longer file and does not end
        // at the file's end.
        this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (destroyed) {
                    return;
                }

                if (currentItem != null) {
                    setHighlight(false);
                }
            }
        });

        // Returning false lets MediaPlayer go on to call the completion listener, as the Android
        // API specifies.
        this.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (currentItem != null) {
                    setHighlight(false);
                }

                return false;
            }
        });

        // 播放完成后操作
        selectedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Mode mapping: 0 plays one line and stops, 1 plays through to the last line, 2
                // repeats the current line, and 3 loops the whole dialog.
                if (checkedId == R.id.rbStopAll) {
                    playMode = 1;// 全部点读完且听
                } else if (checkedId ==R.id.rbRecycleOne) {
                    playMode = 2;// 单项循环点读
                } else if (checkedId ==R.id.rbRecycleAll) {
                    playMode = 3;// 全部循环点读
                }  else if (checkedId ==R.id.rbStopOne) {
                    playMode = 0;// 点读一项点读完要听
                }
            }
        });

        this.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playButton.getText().toString().equals("")) {
                    stopPlayback(DianduMain.this);
                } else if (playButton.getText().toString().equals("")) {
                    playDialog(currentItem == null ? 0 : currentItem.index, true);
                }
            }
        });

        this.recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 9 matches the check in PhoneticReadCallback, which opens the role
                // chooser once the permission is granted.
                activity.requestPermissions(9, new PhoneticReadCallback(), Manifest.permission.RECORD_AUDIO);
            }
        });

        // 设置
        btSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FollowCompletionListener dialog = new FollowCompletionListener(activity, new DianduSettingsCallback() {
                    @Override
                    public void applySettings(int confirm,int speed, int showCn, boolean audio) {
                        // A confirm of 0 means the dialog was left without applying, so no setting
                        // changes.
                        if (confirm == 0) {
                            return;
                        }

                        originalSound = audio;

                        if (speed != playbackSpeed) {
                            // setPlaybackParams needs API 23, so older devices are held at 10
                            // (1.0x). A new speed takes effect the next time playDialog runs.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                playbackSpeed = speed;
                            }else {
                                playbackSpeed = 10;
                                Toast.makeText(activity,"您的安卓版本过低，无法设置语速。",Toast.LENGTH_SHORT).show();
                            }
                        }

                        if (showCn != showCnMode) {
                            showCnMode = showCn;
                        }

                        // The list is redrawn so the adapter applies the new showCnMode to every
                        // row.
                        adapter.notifyDataSetChanged();
                    }
                },playbackSpeed,showCnMode, originalSound);

                if (dialog.dialog != null && dialog.dialog.getWindow() != null) {
                    dialog.dialog.getWindow().setContentView(dialog.view);
                    dialog.dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
                    dialog.dialog.setCancelable(false);
                    dialog.dialog.show();
                }
            }
        });

        // “解析”弹框
        btAnalysis.setVisibility(View.GONE);
        spAnalysis.setVisibility(View.GONE);

        // Starting with no current item means the first playDialog has no stale row to clear.
        this.currentItem = null;

        // The list lives on the section, so lines built on an earlier visit are kept and reused.
        // The adapter holds this same list, so lines appended by playDialog appear after
        // notifyDataSetChanged.
        if (this.section.dialogdatalist == null) {
            this.section.dialogdatalist = new ArrayList<>();
        }

        this.adapter = new DianduAdapter(this.activity, this.section.dialogdatalist);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(new CompletionListener());
    }

    /**
     * Also used for image files. The counter goes up before the task runs, so by the end of
     * onResult's loop totalCount includes every queued download.
     */
    public final void downloadAudio(String url, String localFileName) {
        this.totalCount = this.totalCount + 1;

        DownloadTask download = new DownloadTask(new DownloadTask.ProgressListener() {
            @Override
            public void onPostExecute(String content) {
                loadedCount = loadedCount + 1;
                progressBar.setProgress(loadedCount);

                if (loadedCount >= totalCount) {
                    if (popupWindow != null){
                        popupWindow.dismiss();
                        popupWindow = null;

                        // 播放音频
                        if (parsedItems.size() > 0) {
                            playDialog(0, true);
                        }
                    }
                }
            }

            @Override
            public void onProgressUpdate(Integer... size) {

            }
        });
        download.executeOnExecutor(ServerRequest.cachedExecutor, url, localFileName);
    }

    /**
     * force makes playback start even when modes 1 and 3 would otherwise let the already running
     * audio carry on into this line.
     */
    public final void playDialog(int index, boolean force) {
        if (this.parsedItems == null || this.parsedItems.size() <= 0) {
            return;
        }else {
            if (this.playbackTimer != null) {
                this.playbackTimer.cancel();
                this.playbackTimer = null;
            }
        }

        boolean canPlay = true;
        boolean playError = false;
        boolean pathChanged = false;
        String audioPath;
        DianduDialogLine item;

        // Lines are built on demand. A new index is reached by stepping one past the last built
        // line, so it lands at that list position. For example, with 3 lines built and 10 parsed,
        // index 3 builds and appends the fourth line.
        if (index > this.section.dialogdatalist.size() - 1) {
            if (index > this.parsedItems.size() - 1) {
                return;
            }

            AuthConfig obj = this.parsedItems.get(index);

            item = new DianduDialogLine();
            item.id = obj.id;
            item.index = index;
            item.text = obj.text;
            // Lines built here are always on the system side (1) and get their start and end
            // seconds from the parsed strings.
            item.side = 1;
            item.cn = obj.cnText;
            item.audioKey = obj.audioKey;
            item.imageName = obj.wavName;
            item.startTime = Double.parseDouble(obj.startTime);
            item.endTime = Double.parseDouble(obj.endTime);

            item.roleName = obj.roleName;
            item.hasStars = obj.flag > 0;

            // recordState 1 shows the record control for this line. That happens when the chosen
            // role is "All" or "ALL", or when it equals the line's role name.
            if ("All".equals(this.currentRole) || "ALL".equals(this.currentRole) || item.roleName.equals(this.currentRole)) {
                item.recordState = 1;
            } else {
                item.recordState = 0;
            }

            this.section.dialogdatalist.add(item);

            this.adapter.notifyDataSetChanged();
        } else {
            item = this.section.dialogdatalist.get(index);
        }

        if (this.mediaPlayer != null) {
            // For a user-side line, when original sound is off, the user's own recording
            // (audioBasePath + userId_id.wav) is used if it exists and is not empty, and it is
            // played whole with start and end 0. Otherwise playback falls back to the book's
            // segment.
            if (!this.originalSound && item.side == 0) {
                audioPath = this.audioBasePath+MainApp.settings.userId+"_"+item.id+".wav";
                boolean useDefault = true;
                File f = new File(audioPath);
                if (f.exists() && f.isFile() && f.length() > 0) {
                    useDefault = false;
                    item.playStart = 0.000;
                    item.playEnd = 0.000;
                }
                if (useDefault) {
                    item.playStart = item.startTime;
                    item.playEnd = item.endTime;
                    audioPath = this.audioBasePath+item.audioKey;
                }
            } else {
                item.playStart = item.startTime;
                item.playEnd = item.endTime;
                audioPath = this.audioBasePath+item.audioKey;
            }

            // The player is reset and prepared only when the file changes; lines in the same file
            // just seek. lastAudioPath is updated before setDataSource.
            if (!audioPath.equals(this.lastAudioPath)) {
                canPlay = true;
                pathChanged = true;

                if (ExerciseUtils.fileExists(audioPath)) {
                    this.mediaPlayer.reset();
                    try {
                        this.lastAudioPath = audioPath;
                        this.mediaPlayer.setDataSource(audioPath);
                        this.mediaPlayer.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                        playError = true;
                    }
                    if (playError) {
                        canPlay = false;
                    }
                } else {
                    canPlay = false;
                }
            }

            // The previous line's animation and card colour are cleared before currentItem moves
            // on.
            if (this.currentItem != null) {
                setHighlight(false);
                setCardHighlight(false);
            }

            this.currentItem = item;

            setHighlight(true);
            setCardHighlight(true);

            if (canPlay) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    float originalSpeed = this.mediaPlayer.getPlaybackParams().getSpeed(); // 获取当前播放速率
                    // Example: playbackSpeed 8 gives 0.8f. The speed is only changed when it
                    // differs from the current one by more than 0.01.
                    float newSpeed = (float)this.playbackSpeed / (float)10;
                    float speedDifference = Math.abs(originalSpeed - newSpeed);
                    if (speedDifference > 0.01) {
                        this.mediaPlayer.setPlaybackParams(this.mediaPlayer.getPlaybackParams().setSpeed(newSpeed));
                    }
                }

                if ((this.playMode == 1 && (index == 0 || pathChanged)) || this.playMode == 2 || (this.playMode == 3 && (index == 0 || pathChanged)) || force) {
                    this.mediaPlayer.seekTo((int) (item.playStart * 1000d));
                    this.mediaPlayer.start();
                }
            }
        }

        int duration;

        // Example: playStart 1.5 and playEnd 4.0 give 2500 ms. A playEnd of 0 means the whole file
        // from playStart, so a 6000 ms file with playStart 0 gives 6000 ms.
        if (item.playEnd > 0.001) {
            // 截取部分音频
            duration = (int) ((item.playEnd - item.playStart) * 1000d);
        } else {
            // 整段音频
            duration = this.mediaPlayer.getDuration()-(int)(item.playStart*1000d);
        }

        // The wall-clock length is scaled by speed, so 2500 ms at playbackSpeed 8 becomes 2500 ×
        // 10 / 8 = 3125 ms. Only onFinish acts; the 17 ms ticks do nothing.
        long totalMs = duration * 10L / this.playbackSpeed;

        this.playbackTimer = new WordItem(totalMs, 17);
        this.playbackTimer.start();
        // When the playing line is off screen, the list jumps to it.
        if (this.currentItem.index < this.listView.getFirstVisiblePosition() || this.currentItem.index > this.listView.getLastVisiblePosition()) {
            this.listView.requestFocusFromTouch();
            this.listView.setSelection(this.currentItem.index);
        }

        //设置播放按钮为停止图标
        Drawable drawable = this.getResources().getDrawable(R.drawable.ic_pausedd);
        drawable.setBounds(0,0,this.getResources().getDimensionPixelSize(R.dimen.App_size_dp32),this.getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
        playButton.setCompoundDrawables(null,drawable,null,null);
        playButton.setText("");
    }

    // [113] 获取点读段落对话
    @Override
    public void onResult(int funcid, String result, JSONArray array, String tag, byte[] resultBinary) {
        // Both counters restart at 0 for this response, and the popup's bar is reset to match.
        if (funcid == 113) {
            this.totalCount = 0;
            this.loadedCount = 0;
            this.progressBar.setProgress(loadedCount);

            // 解析结果
            if (array != null) {
                this.parsedItems = new ArrayList<>();
                this.roleNames = new ArrayList<>();

                for (int i = 0; i < array.length(); i++) {
                    // Columns used: 0 id, 1 text, 3 translation, 4 audio file name, 5 its URL, 6
                    // and 7 start and end seconds, 14 and 15 analysis file and URL, 16 and 17 role
                    // file and URL, 18 star flag, 19 role key, 20 role label, 21 image file, 22
                    // its URL.
                    JSONArray rowData = array.optJSONArray(i);

                    int rowIndex = rowData.optInt(0, 0);
                    String txt0 = rowData.optString(1, "");
                    String txt1 = rowData.optString(2, "");
                    String txt2 = rowData.optString(3, "");
                    String wav0 = rowData.optString(4, "");
                    String wav1 = rowData.optString(5, "");
                    String start = rowData.optString(6, "");
                    String end = rowData.optString(7, "");
                    int role0 = rowData.optInt(8, 0);
                    int role1 = rowData.optInt(9, 0);
                    int w_height0 = rowData.optInt(10, 0);
                    String role2 = rowData.optString(11, "");
                    String word = rowData.optString(12, "");
                    String cnWord = rowData.optString(13, "");
                    String analysisName = rowData.optString(14, "");
                    String analysis = rowData.optString(15, "");
                    String roleName = rowData.optString(16, "");
                    String analysisRole = rowData.optString(17, "");
                    int starCount = rowData.optInt(18, 0);
                    String fileName = rowData.optString(19, "");
                    String role3 = rowData.optString(20,"");
                    String role4 = rowData.optString(21,"");
                    String topPic = rowData.optString(22,"");

                    AuthConfig obj = new AuthConfig();
                    obj.id = rowIndex;
                    obj.text = txt0;
                    obj.cnText = txt2;
                    obj.audioKey = wav0;
                    obj.endTime = end;
                    obj.startTime = start;
                    obj.flag = starCount;
                    obj.roleName = fileName;
                    obj.wavName = role4;

                    this.parsedItems.add(obj);

                    // Each role is kept once as "key/label", in the order it first appears.
                    if (!this.roleNames.contains(fileName + "/" + role3)) {
                        this.roleNames.add(fileName + "/" + role3);
                    }

                    // A file is queued only if its URL is longer than 2 characters, its name is
                    // not yet known and its path resolves inside the target directory. Adding the
                    // name right away stops later rows from queueing it again.
                    if (wav1.length() > 2 && !this.analysisNames.contains(wav0) && isWithinBase(this.audioBasePath, wav0)) {
                        this.downloadAudio(wav1, this.audioBasePath +wav0);
                        this.analysisNames.add(wav0);
                    }

                    if (analysis.length() > 2 && !this.roleAudioNames.contains(analysisName) && isWithinBase(this.rolePath, analysisName)) {
                        this.downloadAudio(analysis, this.rolePath +analysisName);
                        this.roleAudioNames.add(analysisName);
                    }

                    if (analysisRole.length() > 2 && !this.roleAudioNames.contains(roleName) && isWithinBase(this.rolePath, roleName)) {
                        this.downloadAudio(analysisRole, this.rolePath + roleName);
                        this.roleAudioNames.add(roleName);
                    }

                    if (topPic.length() > 2 && !this.imageNames.contains(role4) && isWithinBase(this.imageBasePath, role4)) {
                        this.downloadAudio(topPic, this.imageBasePath + role4);
                        this.imageNames.add(role4);
                    }
                }

                StringBuilder builder = new StringBuilder("");
                for (int i = 0; i < this.roleNames.size(); i++) {
                    String tmpItem = this.roleNames.get(i);

                    // Narration and student entries, in either capitalisation, are left out; for
                    // any other role, the part before the first slash is listed. Every entry
                    // contains "/", because it was built as key + "/" + label. Example: "Tom/x"
                    // appends "Tom; ".
                    if (tmpItem.equals("narration/旁白") || tmpItem.equals("Narration/旁白") ||
                            tmpItem.equals("student/学生") || tmpItem.equals("Student/学生")) {
                        continue;
                    } else {
                        builder.append(tmpItem.substring(0, tmpItem.indexOf("/")));
                        builder.append("; ");
                    }
                }

                this.tvRoles.setText(builder.toString());
            }

            // The maximum can only be set here, after the loop has counted every queued download.
            this.progressBar.setMax(this.totalCount);

            if (this.loadedCount >= this.totalCount) {
                if (this.popupWindow != null){
                    this.popupWindow.dismiss();
                    this.popupWindow = null;

                    // 播放音频
                    if (this.parsedItems != null && this.parsedItems.size() > 0) {
                        this.playDialog(0, true);
                    }
                }
            }
        }
    }

    /**
     * When the base ends with "/", that directory is the boundary; otherwise its parent is.
     * Example: base ".../book3/analysis/" with "../x" resolves to ".../book3/x", which is outside,
     * so the result is false. Base ".../book3" with "a.mp3" resolves to ".../book3a.mp3", inside
     * the parent, so true. An IOException also gives false.
     */
    private static boolean isWithinBase(String basePath, String name) {
        try {
            File base = basePath.endsWith("/") ? new File(basePath) : new File(basePath).getAbsoluteFile().getParentFile();
            if (base == null) {
                return false;
            }
            String baseCanonical = base.getCanonicalPath() + File.separator;
            return new File(basePath + name).getCanonicalPath().startsWith(baseCanonical);
        } catch (IOException e) {
            return false;
        }
    }

    public static void stopPlayback(DianduMain main) {
        // Does nothing while the activity is finishing, the fragment is destroyed or there is no
        // player. The timer is cancelled first so onFinish cannot advance to another line.
        if (!main.activity.isFinishing() && !main.destroyed && main.mediaPlayer != null) {
            if (main.playbackTimer != null) {
                main.playbackTimer.cancel();
                main.playbackTimer = null;
            }

            if (main.currentItem != null) {
                main.setHighlight(false);
            }

            // Pausing rather than stopping keeps the file prepared, so a later playDialog can seek
            // within it without reloading, since lastAudioPath still matches.
            if (main.mediaPlayer.isPlaying()) {
                main.mediaPlayer.pause();
            }

            //显示播放按钮图标
            Drawable drawable = main.getResources().getDrawable(R.drawable.ic_playdd);
            drawable.setBounds(0,0,main.getResources().getDimensionPixelSize(R.dimen.App_size_dp32),main.getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
            main.playButton.setCompoundDrawables(null,drawable,null,null);
            main.playButton.setText("");
        }
    }

    /**
     * The flag is stored on the line so that getView restores the animation when the row is
     * rebound. The icon is the right-hand one for user lines (side 0) and the left-hand one
     * otherwise. For an off-screen row, getItemView returns a freshly built view, and the stored
     * flag carries the state until the row is shown.
     */
    public final void setHighlight(boolean flag) {
        if (this.currentItem == null || this.listView == null) {
            return;
        } else {
            this.currentItem.animating = flag;

            View itemView = this.adapter.getItemView(this.currentItem.index);

            if (itemView == null) {
                return;
            }

            ImageView ivIcon = itemView.findViewById(this.currentItem.side == 0 ? R.id.ivSpeakRight : R.id.ivSpeakLeft);

            if (ivIcon != null) {
                AnimationDrawable anim = (AnimationDrawable)ivIcon.getDrawable();

                if (anim != null) {
                    if (flag) {
                        anim.start();
                    } else {
                        anim.selectDrawable(0);
                        anim.stop();
                    }
                }
            }
        }
    }

    /**
     * The card colour is not stored on the line; getView works it out again from currentItem each
     * time a row is bound.
     */
    public final void setCardHighlight(boolean flag) {
        if (this.currentItem == null || this.listView == null) {
            return;
        } else {
            View itemView = this.adapter.getItemView(this.currentItem.index);

            if (itemView == null) {
                return;
            }

            CardView cvIcon = itemView.findViewById(this.currentItem.side == 0 ? R.id.cvUser : R.id.cvSystem);

            if (cvIcon != null) {
                cvIcon.setCardBackgroundColor(flag ? this.getResources().getColor(R.color.colorAccentBK) : Color.WHITE);
            }
        }
    }

    /**
     * A tap always forces playback from the tapped position, whatever playMode is.
     */
    public class CompletionListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            playDialog(position, true);
        }
    }

    public class PhoneticReadCallback implements BaseActivity.PermissionCallback {
        @Override
        public void onResult(int requestCode, int[] grantResults) {
            if (requestCode == 9) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The role chooser opens only after the permission is granted and once
                    // onResult has collected at least one role.
                    if (roleNames != null && roleNames.size() > 0) {
                        RoleSelectDialog roleDialog = new RoleSelectDialog(activity,currentRole, roleNames, new DianduRoleListener(DianduMain.this));
                        if (roleDialog.dialog != null && roleDialog.dialog.getWindow() != null) {
                            roleDialog.dialog.getWindow().setContentView(roleDialog.contentView);
                            // The dialog is 88% of the screen width wide and 90% of that width
                            // tall.
                            roleDialog.dialog.getWindow().setLayout((int)(MainApp.screenWidth * 0.88), (int)(MainApp.screenWidth * 0.88 * 0.9));
                            roleDialog.dialog.setCancelable(false);
                            roleDialog.dialog.show();
                        }
                    }
                } else {
                    Toast.makeText(activity, "没有录音权限，无法跟读。", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Times one line's playback. Only onFinish does anything; it decides which line plays next.
     */
    public class WordItem extends CountDownTimer {

        public WordItem(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            if (activity.isFinishing() || destroyed) {
                return;
            }

            if (mediaPlayer == null) {
                return;
            }

            // A null timer means playback was stopped or replaced, so a stale finish does nothing.
            if (playbackTimer == null) {
                return;
            }

            if (currentItem != null) {
                setHighlight(false);
            }

            if (currentItem != null && playMode == 2) {
                playDialog(currentItem.index, true);
            } else if (currentItem != null && playMode == 3) {
                if (currentItem.index >= parsedItems.size() - 1) {
                    playDialog(0, true);
                } else {
                    playDialog(currentItem.index + 1, false);
                }
            } else if (currentItem != null && playMode == 1 && currentItem.index < parsedItems.size() - 1){
                playDialog(currentItem.index + 1, false);
            } else {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }

                //设置播放按钮为播放图标
                Drawable drawable = getResources().getDrawable(R.drawable.ic_playdd);
                drawable.setBounds(0,0,getResources().getDimensionPixelSize(R.dimen.App_size_dp32),getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
                playButton.setCompoundDrawables(null,drawable,null,null);
                playButton.setText("");
            }
        }
    }

    /**
     * Renders the shared dialogdatalist. listView is taken from getView's parent and stays null
     * until the first bind, so getItemView returns null before then.
     */
    public class DianduAdapter extends BaseAdapter {
        public final ArrayList<DianduDialogLine> items;
        public LayoutInflater inflater;
        public ListView listView;

        public DianduAdapter(Context context, ArrayList<DianduDialogLine> list) {
            this.items = list;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("RtlHardcoded")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            this.listView = (ListView)parent;

            ViewHolder viewHolder;

            DianduDialogLine objData = this.items.get(position);

            // New row views are inflated with a ViewHolder in their tag; recycled views reuse the
            // holder so findViewById is not repeated.
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.item_diandu, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.cvSystem = convertView.findViewById(R.id.cvSystem);
                viewHolder.ivSystem = convertView.findViewById(R.id.ivSystem);
                viewHolder.ivSpeakLeft = convertView.findViewById(R.id.ivSpeakLeft);
                Space spSystem = convertView.findViewById(R.id.spSystem);

                viewHolder.tvRolename = convertView.findViewById(R.id.tvItemRolename);
                viewHolder.llRecordAgain = convertView.findViewById(R.id.llRecordAgain);
                viewHolder.llUserStar = convertView.findViewById(R.id.llUserStar);
                ImageView ivRecordAgain = convertView.findViewById(R.id.ivRecordAgain);
                viewHolder.ivStarA1 = convertView.findViewById(R.id.ivStarA_1);
                viewHolder.ivStarA2 = convertView.findViewById(R.id.ivStarA_2);
                viewHolder.ivStarA3 = convertView.findViewById(R.id.ivStarA_3);

                viewHolder.llItemBase = convertView.findViewById(R.id.llItemBase);
                viewHolder.llInput = convertView.findViewById(R.id.llInput);
                viewHolder.tvInput = convertView.findViewById(R.id.tvInput);
                viewHolder.tvCn = convertView.findViewById(R.id.tvCn);

                viewHolder.llUserRecord = convertView.findViewById(R.id.llUserRecord);
                ImageView ivUserRecord = convertView.findViewById(R.id.ivUserRecord);
                ImageView ivStar1 = convertView.findViewById(R.id.ivStar_1);
                ImageView ivStar2 = convertView.findViewById(R.id.ivStar_2);
                ImageView ivStar3 = convertView.findViewById(R.id.ivStar_3);

                viewHolder.cvUser = convertView.findViewById(R.id.cvUser);
                viewHolder.ivSpeakRight = convertView.findViewById(R.id.ivSpeakRight);
                viewHolder.ivUser = convertView.findViewById(R.id.ivUser);
                Space spUser = convertView.findViewById(R.id.spUser);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Side 0 is a right-aligned user bubble, and any other side a left-aligned system
            // bubble. The avatar is decoded from imageBasePath + imageName on every bind.
            if (objData.side == 0) {
                viewHolder.ivSystem.setVisibility(View.INVISIBLE);
                viewHolder.cvSystem.setVisibility(View.INVISIBLE);
                viewHolder.cvUser.setVisibility(View.VISIBLE);
                viewHolder.ivUser.setVisibility(View.VISIBLE);
                viewHolder.ivSpeakLeft.setVisibility(View.GONE);
                viewHolder.ivSpeakRight.setVisibility(View.VISIBLE);
                viewHolder.llRecordAgain.setVisibility(View.VISIBLE);
                viewHolder.llUserRecord.setVisibility(View.GONE);
                viewHolder.llItemBase.setGravity(Gravity.RIGHT);
                viewHolder.llInput.setBackgroundResource(R.drawable.shape_useritem);
                viewHolder.ivUser.setImageBitmap(BitmapFactory.decodeFile(imageBasePath+objData.imageName));

                AnimationDrawable anim = (AnimationDrawable)viewHolder.ivSpeakRight.getDrawable();

                if (anim != null) {
                    if (objData.animating) {
                        anim.start();
                    } else {
                        anim.selectDrawable(0);
                        anim.stop();
                    }
                }

                if (currentItem != null && objData.index == currentItem.index) {
                    viewHolder.cvUser.setCardBackgroundColor(getResources().getColor(R.color.colorAccentBK));
                } else {
                    viewHolder.cvUser.setCardBackgroundColor(Color.WHITE);
                }

                // Every bind attaches a fresh listener for this position, so a recycled view opens
                // the line it now shows.
                viewHolder.llRecordAgain.setOnClickListener(new DetailClickListener(position));

                if (objData.hasStars) {
                    viewHolder.llUserStar.setVisibility(View.VISIBLE);
                    // Example: a starCount of 2 lights the first two stars and leaves the third
                    // off.
                    if (objData.starCount > 0) {
                        viewHolder.ivStarA1.setImageResource(R.drawable.ic_star_on);
                    } else {
                        viewHolder.ivStarA1.setImageResource(R.drawable.ic_star_off);
                    }
                    if (objData.starCount > 1) {
                        viewHolder.ivStarA2.setImageResource(R.drawable.ic_star_on);
                    } else {
                        viewHolder.ivStarA2.setImageResource(R.drawable.ic_star_off);
                    }
                    if (objData.starCount > 2) {
                        viewHolder.ivStarA3.setImageResource(R.drawable.ic_star_on);
                    } else {
                        viewHolder.ivStarA3.setImageResource(R.drawable.ic_star_off);
                    }
                } else {
                    viewHolder.llUserStar.setVisibility(View.INVISIBLE);
                }
            } else {
                viewHolder.ivSystem.setVisibility(View.VISIBLE);
                viewHolder.cvSystem.setVisibility(View.VISIBLE);
                viewHolder.ivUser.setVisibility(View.INVISIBLE);
                viewHolder.cvUser.setVisibility(View.INVISIBLE);
                viewHolder.ivSpeakLeft.setVisibility(View.VISIBLE);
                viewHolder.ivSpeakRight.setVisibility(View.GONE);
                viewHolder.llRecordAgain.setVisibility(View.GONE);
                viewHolder.llUserRecord.setVisibility(View.VISIBLE);
                viewHolder.llItemBase.setGravity(Gravity.LEFT);
                viewHolder.llInput.setBackgroundResource(R.drawable.shape_systemitem);
                viewHolder.ivSystem.setImageBitmap(BitmapFactory.decodeFile(imageBasePath+objData.imageName));

                AnimationDrawable anim = (AnimationDrawable)viewHolder.ivSpeakLeft.getDrawable();
                if (anim != null) {
                    if (objData.animating) {
                        anim.start();
                    } else {
                        anim.selectDrawable(0);
                        anim.stop();
                    }
                }

                if (currentItem != null && objData.index == currentItem.index) {
                    viewHolder.cvSystem.setCardBackgroundColor(getResources().getColor(R.color.colorAccentBK));
                } else {
                    viewHolder.cvSystem.setCardBackgroundColor(Color.WHITE);
                }

                viewHolder.llUserRecord.setOnClickListener(new DetailClickListener(position));
            }

            viewHolder.tvRolename.setText(objData.roleName);

            // 0:未出现在点读过滤器中；1:出现在点读过滤器中
            switch (objData.recordState) {
                case 0: {
                    viewHolder.llUserRecord.setVisibility(View.GONE);
                    viewHolder.llRecordAgain.setVisibility(View.GONE);
                    break;
                }
                case 1: {
                    viewHolder.llUserRecord.setVisibility(View.VISIBLE);
                    viewHolder.llRecordAgain.setVisibility(View.GONE);
                    break;
                }
                case 2: {
                    viewHolder.llUserRecord.setVisibility(View.GONE);
                    viewHolder.llRecordAgain.setVisibility(View.VISIBLE);
                    break;
                }
                default: {

                    break;
                }
            }

            viewHolder.tvInput.setTextColor(getResources().getColor(R.color.colorLightBlack));

            viewHolder.tvInput.setText(objData.text);

            LinearLayout.LayoutParams linearLayoutParams;
            Paint paint = viewHolder.tvInput.getPaint();

            // Text narrower than the screen width minus 168dp keeps its natural width. Longer text
            // gets weight 1 and fills the remaining space, so it wraps. The same params object is
            // applied to both the bubble and its text.
            float maxTvInputWidth = (float) MainApp.screenWidth - (float)AppUtils.dpToPx(activity, 168.000f);
            if (paint.measureText(objData.text) < maxTvInputWidth) {
                linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                linearLayoutParams = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT, 1.000f);
            }

            viewHolder.llInput.setLayoutParams(linearLayoutParams);
            viewHolder.tvInput.setLayoutParams(linearLayoutParams);

            // Modes 0 and 2 show the translation; any other value hides it.
            if (showCnMode == 0 || showCnMode == 2) {
                viewHolder.tvCn.setVisibility(View.VISIBLE);
                viewHolder.tvCn.setText(objData.cn);
            } else {
                viewHolder.tvCn.setVisibility(View.GONE);
            }

            return convertView;
        }

        // 获取项对应的视图
        public View getItemView(int position) {
            // Visible rows are found by their offset from the first visible position: with first =
            // 5, position 7 is child 2. Off-screen rows are built fresh with a null convertView,
            // so they are not attached to the list.
            if (this.listView == null) {
                return null;
            }

            int first = this.listView.getFirstVisiblePosition();
            int last = this.listView.getLastVisiblePosition();

            if (position < first || position > last) {
                // 使用getView来获取不可见的项的视图
                return this.getView(position, null, this.listView);
            } else {
                // 使用getChildAt(position - first)来获取可见项的视图
                return this.listView.getChildAt(position - first);
            }
        }

        public class ViewHolder {
            public CardView cvSystem, cvUser;
            public ImageView ivSystem, ivSpeakLeft, ivSpeakRight, ivUser, ivStarA1, ivStarA2, ivStarA3;
            public TextView tvRolename, tvInput, tvCn;
            public LinearLayout llItemBase, llInput, llUserRecord, llRecordAgain, llUserStar;
        }
    }

    public class DetailClickListener implements View.OnClickListener {
        /**
         * index is the adapter position, which is also the line's position in
         * section.dialogdatalist.
         */
        public final int index;
        public final DianduMain main = DianduMain.this;

        public DetailClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            // Playback is stopped first so the running line does not carry on under the record
            // dialog.
            stopPlayback(DianduMain.this);

            DianduDialogLine lineData = section.dialogdatalist.get(this.index);

            ExerInfo itemDialog = new ExerInfo(activity, lineData, playbackSpeed, new RecordItemAction(lineData));

            if (itemDialog.dialog != null && itemDialog.dialog.getWindow() != null) {
                Window window = itemDialog.dialog.getWindow();

                window.setContentView(itemDialog.dialogView);
                window.setLayout((int)(MainApp.screenWidth * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
                window.setBackgroundDrawableResource(android.R.color.transparent);
                window.setDimAmount(0.6f);

                itemDialog.dialog.setCancelable(true);
                itemDialog.dialog.setCanceledOnTouchOutside(true);
                itemDialog.dialog.show();

                itemDialog.dialog.setOnDismissListener(new NetworkTask(itemDialog));
            }
        }

        /** The line's record dialog hands back to it: its stars, side and record state once scored. */
        public class RecordItemAction implements ExerInfo.GameFinishListener {
            /**
             * Keeps the line handed to the record dialog together with the listener that opened
             * it.
             */
            public final DetailClickListener recordListener = DetailClickListener.this;
            public final DianduDialogLine item;

            public RecordItemAction(DianduDialogLine item) {
                this.item = item;
            }
        }
    }

    public static class DianduDialogLine {
        /**
         * startTime and endTime are the line's segment in the book file, in seconds. playStart and
         * playEnd are the segment playDialog actually plays, where 0 and 0 mean the whole file.
         */
        public double startTime = 0.000, endTime = 0.000, playStart = 0.000, playEnd = 0.000;
        /**
         * index stays -1 until playDialog assigns it. side 0 is the user (right) and any other
         * value the system (left). starCount above 0, 1 and 2 lights the first, second and third
         * star.
         */
        public int id = 0, index = -1, side = 1, starCount = 0;
        public boolean animating = false, hasStars = true;
        public String startTimeText = "", text = "", cn = "", audioKey = "";
        public String imageName; // 头像图片
        public  String roleName = "";

        // 0:未出现在点读过滤器中；1:出现在点读过滤器中
        public int recordState = 0;
    }
}
