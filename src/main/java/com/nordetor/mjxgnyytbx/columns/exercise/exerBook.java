/*
 * Shows a screen that summarizes the current book unit's exercise list by type, showing one text
 * line for each type whose count is above zero, and lets the user open the first exercise's screen
 * or the finish screen. When the unit has no list yet, or the book's isFree flag is set, it
 * requests the list from the server first. onResult then rebuilds unitInfo.m_exerlist from the
 * response and queues downloads of image and audio files missing from the book's local folders. A
 * loading popup blocks the back button, and the two action buttons stay disabled, until every
 * queued download reports completion through DownloadTaskCallback; enableActions then unlocks the
 * screen. totalResources and loadedResources are shared by onResult, queueDownload and the
 * callback to track that progress.
 */
package com.nordetor.mjxgnyytbx.columns.exercise;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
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
import app.agreement.dialog.policy.ui.DownloadTask;
import app.agreement.dialog.policy.ui.ServerRequest;
import auth.model.QueryState;

public class exerBook extends BaseFragment {
    /**
     * audioList holds the names listed under imagePath and imageList the names under audioPath;
     * onResult checks and extends each list with that same folder pairing, so each list is the set
     * of names already present or already queued in its folder.
     */
    public List<String> audioList, imageList;
    public String audioPath, imagePath;
    /**
     * Read once when the fragment is constructed, so every read and write of m_exerlist,
     * StudyingIndex and m_Exerstate here goes to that one unit object for this instance's life.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    /**
     * The per-type views are only ever made visible when their count is above zero; views for
     * types with no items keep the visibility the layout gives them.
     */
    public TextView exerCountText, type1Count, type2Count, type3Count, type4Count, type5Count, type6Count, type7Count, type8Count, type9Count,
            type14Count, type15Count, type16Count;
    public Button startButton, checkButton;
    public ProgressBar loadingProgress;
    /**
     * Stays false until enableActions runs; the start and check handlers return early while it is
     * false, which includes the cached branch with an empty list, where enableActions is never
     * called.
     */
    public boolean dataReady;
    /**
     * totalResources counts downloads accepted by queueDownload and loadedResources counts
     * completions reported by the callback; loading counts as done once loadedResources reaches
     * totalResources.
     */
    public int totalResources;
    public int loadedResources;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "ExerBook";
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_exerbook, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(MainApp.currentBook.hintSelectBook, "错题本");
        startButton = rootView.findViewById(R.id.btStart);
        checkButton = rootView.findViewById(R.id.btCheck);
        ((TextView) rootView.findViewById(R.id.tvTitle)).setText("错题本");
        exerCountText = rootView.findViewById(R.id.tvExerCount);
        type1Count = rootView.findViewById(R.id.tvType1Count);
        type2Count = rootView.findViewById(R.id.tvType2Count);
        type3Count = rootView.findViewById(R.id.tvType3Count);
        type4Count = rootView.findViewById(R.id.tvType4Count);
        type5Count = rootView.findViewById(R.id.tvType5Count);
        type6Count = rootView.findViewById(R.id.tvType6Count);
        type7Count = rootView.findViewById(R.id.tvType7Count);
        type8Count = rootView.findViewById(R.id.tvType8Count);
        type9Count = rootView.findViewById(R.id.tvType9Count);
        type14Count = rootView.findViewById(R.id.tvType14Count);
        type15Count = rootView.findViewById(R.id.tvType15Count);
        type16Count = rootView.findViewById(R.id.tvType16Count);
        // Both folder paths end with a slash so a bare file name can be appended; queueDownload
        // rejects any target that does not resolve under one of them.
        imagePath = MainApp.filesDirPath + "/book" + MainApp.currentBook.curBook + "/img/";
        audioPath = MainApp.filesDirPath + "/book" + MainApp.currentBook.curBook + "/audio/";
        audioList = AppUtils.listFileNames(imagePath);
        imageList = AppUtils.listFileNames(audioPath);

        // Fetch branch, taken when the flag is set or the unit has no list yet; the flag is
        // cleared at once, so a later visit with a non-null list takes the cached branch instead.
        if (MainApp.currentBook.isFree || unitInfo.m_exerlist == null) {
            MainApp.currentBook.isFree = false;
            startButton.setEnabled(false);
            checkButton.setEnabled(false);
            // The popup is neither focusable nor touchable and only displays progress; what blocks
            // the back button is the field being non-null.
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(false);
            popupWindow.setOutsideTouchable(false);
            popupWindow.setTouchable(false);
            @SuppressLint("InflateParams") View loading = View.inflate(getContext(), R.layout.popwindow_loading, null);
            loadingProgress = loading.findViewById(R.id.pbLoading);
            // The maximum is set in onResult once the number of queued downloads is known.
            loadingProgress.setProgress(0);
            popupWindow.setContentView(loading);
            popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            // A fresh empty list, so onResult appends from position 0 and the pageSize values it
            // stores start at 0.
            unitInfo.m_exerlist = new ArrayList<>();
            dataReady = false;
            ServerRequest call = new ServerRequest(activity);
            // onResult only handles results carrying this same value.
            int funcId = 133;
            HashMap<String, String> params = new HashMap<>();
            params.put("funcid", String.valueOf(funcId));
            call.signParams(params);
            call.mode = 1;
            call.url = "https://app.eduservice.example/v3/exerdata/getexerbook";
            call.executeOnExecutor(ServerRequest.cachedExecutor);

        } else {
            int nCount = unitInfo.m_exerlist.size();
            if (nCount > 0) {
                int nType1Count = 0, nType2Count = 0, nType3Count = 0, nType4Count = 0, nType5Count = 0, nType6Count = 0, nType7Count = 0,
                        nType8Count = 0, nType9Count = 0, nType14Count = 0, nType15Count = 0, nType16Count = 0;
                for (int i = 0; i < nCount; i++) {
                    // pageNumber holds the exercise type; 9, 11 and 13 share one tally, while
                    // unlisted values such as 0, 10 or 12 count toward nCount only, so the shown
                    // per-type lines can add up to less than the total.
                    int nType = unitInfo.m_exerlist.get(i).pageNumber;
                    switch (nType) {
                        case 1:
                            nType1Count++;
                            break;

                        case 2:
                            nType2Count++;
                            break;

                        case 3:
                            nType3Count++;
                            break;

                        case 4:
                            nType4Count++;
                            break;

                        case 5:
                            nType5Count++;
                            break;

                        case 6:
                            nType6Count++;
                            break;

                        case 7:
                            nType7Count++;
                            break;

                        case 8:
                            nType8Count++;
                            break;

                        case 9:
                        case 11:
                        case 13:
                            nType9Count++;
                            break;

                        case 14:
                            nType14Count++;
                            break;

                        case 15:
                            nType15Count++;
                            break;

                        case 16:
                            nType16Count++;
                            break;
                    }
                }

                // Locale.CHINESE fixes how %d is formatted regardless of the device locale.
                exerCountText.setText(String.format(Locale.CHINESE, "您的错题本共%d题。其中：", nCount));
                String sCount;
                if (nType1Count > 0) {
                    sCount = "    选择题" + nType1Count + "题；";
                    type1Count.setText(sCount);
                    type1Count.setVisibility(View.VISIBLE);
                }
                if (nType2Count > 0) {
                    sCount = "    选图题" + nType2Count + "题；";
                    type2Count.setText(sCount);
                    type2Count.setVisibility(View.VISIBLE);
                }
                if (nType3Count > 0) {
                    sCount = "    排序题" + nType3Count + "题；";
                    type3Count.setText(sCount);
                    type3Count.setVisibility(View.VISIBLE);
                }
                if (nType4Count > 0) {
                    sCount = "    听力选择题" + nType4Count + "题；";
                    type4Count.setText(sCount);
                    type4Count.setVisibility(View.VISIBLE);
                }
                if (nType5Count > 0) {
                    sCount = "    匹配题" + nType5Count + "题；";
                    type5Count.setText(sCount);
                    type5Count.setVisibility(View.VISIBLE);
                }
                if (nType6Count > 0) {
                    sCount = "    图片匹配题" + nType6Count + "题；";
                    type6Count.setText(sCount);
                    type6Count.setVisibility(View.VISIBLE);
                }
                if (nType7Count > 0) {
                    sCount = "    填空题" + nType7Count + "题；";
                    type7Count.setText(sCount);
                    type7Count.setVisibility(View.VISIBLE);
                }
                if (nType8Count > 0) {
                    sCount = "    语音测评题" + nType8Count + "题；";
                    type8Count.setText(sCount);
                    type8Count.setVisibility(View.VISIBLE);
                }
                if (nType9Count > 0) {
                    sCount = "    提示填空题" + nType9Count + "题；";
                    type9Count.setText(sCount);
                    type9Count.setVisibility(View.VISIBLE);
                }
                if (nType14Count > 0) {
                    sCount = "    单词填空题" + nType14Count + "题；";
                    type14Count.setText(sCount);
                    type14Count.setVisibility(View.VISIBLE);
                }
                if (nType15Count > 0) {
                    sCount = "    阅读理解题" + nType15Count + "题；";
                    type15Count.setText(sCount);
                    type15Count.setVisibility(View.VISIBLE);
                }
                if (nType16Count > 0) {
                    sCount = "    完形填空题" + nType16Count + "题；";
                    type16Count.setText(sCount);
                    type16Count.setVisibility(View.VISIBLE);
                }
                // Only reached with at least one item; with an empty list the buttons keep their
                // layout state and dataReady stays false.
                enableActions();

            } else {
                exerCountText.setText("您的错题本中还没有记录。");
            }
        }

        // While the loading popup exists the tap is ignored; enableActions and onDestroyView are
        // the only places that set popupWindow back to null.
        rootView.findViewById(R.id.ivBack).setOnClickListener(v -> {
            if (popupWindow != null) { // 数据加载中，不允许退出
                return;
            }

            activity.closeOpenWindows();
            activity.navController.navigate(R.id.id_home, null, null);
        });

        startButton.setOnClickListener(v -> {
            if (!dataReady) {
                return;
            }

            if (unitInfo.m_exerlist.size() <= 0) {
                return;
            }

            activity.closeOpenWindows();
            // Restarts the run from the first item with state 0; the check handler sets state 1
            // instead.
            unitInfo.StudyingIndex = 0;
            unitInfo.m_Exerstate = 0;
            // The destination depends only on the first item's type. Here 9 has its own screen
            // while 11 and 13 share another, unlike the tally where all three are merged. Types
            // such as 0 or 10 fall to default and navigate nowhere, although open windows have
            // already been closed.
            switch (unitInfo.m_exerlist.get(0).pageNumber) {
                case 1:
                    activity.navController.navigate(R.id.id_exertype1, null, null);
                    break;

                case 2:
                    activity.navController.navigate(R.id.id_exertype2, null, null);
                    break;

                case 3:
                    activity.navController.navigate(R.id.id_exertype3, null, null);
                    break;

                case 4:
                    activity.navController.navigate(R.id.id_exertype4, null, null);
                    break;

                case 5:
                    activity.navController.navigate(R.id.id_exertype5, null, null);
                    break;

                case 6:
                    activity.navController.navigate(R.id.id_exertype6, null, null);
                    break;

                case 7:
                    activity.navController.navigate(R.id.id_exertype7, null, null);
                    break;

                case 8:
                    activity.navController.navigate(R.id.id_exertype8, null, null);
                    break;

                case 9:
                    activity.navController.navigate(R.id.id_exertype9, null, null);
                    break;

                case 11:
                case 13:
                    activity.navController.navigate(R.id.id_exertype11, null, null);
                    break;

                case 14:
                    activity.navController.navigate(R.id.id_exertype14, null, null);
                    break;

                case 15:
                    activity.navController.navigate(R.id.id_exertype15, null, null);
                    break;

                case 16:
                    activity.navController.navigate(R.id.id_exertype16, null, null);
                    break;

                default:
                    break;
            }
        });

        checkButton.setOnClickListener(v -> {
            if (!dataReady) {
                return;
            }

            if (unitInfo.m_exerlist.size() <= 0) {
                return;
            }

            activity.closeOpenWindows();
            activity.navController.navigate(R.id.id_exerfinish, null, null);
            // State 1 is written after the navigate call, while state 0 is written before it in
            // the start handler.
            unitInfo.m_Exerstate = 1;
        });
    }

    @Override
    public void onResult(int funcId, String message, JSONArray jsonData, String fileName, byte[] fileData) {
        // Results for other function ids are ignored here.
        if (funcId == 133) {
            // Counters are reset before the loop because queueDownload increments totalResources
            // while items are read.
            totalResources = 0;
            loadedResources = 0;
            loadingProgress.setProgress(0);
            int nCount = 0;
            int nType1Count = 0, nType2Count = 0, nType3Count = 0, nType4Count = 0, nType5Count = 0, nType6Count = 0, nType7Count = 0,
                    nType8Count = 0, nType9Count = 0, nType14Count = 0, nType15Count = 0, nType16Count = 0;
            if (jsonData != null) {
                int length = jsonData.length();
                for (int i = 0; i < length; i++) {
                    // Each item is a positional array read in a fixed order, with arrayIndex
                    // advancing once per field: id 0, type 1, token 2, filter 3, image 4, url 5,
                    // sortOrder 6, audioText 7, displayFilter 8, locale 9, title 10, lastIndex 11,
                    // lastPosition 12, lastValue 13.
                    JSONArray jsonItem = jsonData.optJSONArray(i);

                    int arrayIndex = 0;
                    int id = jsonItem.optInt(arrayIndex++, 0);
                    int type = jsonItem.optInt(arrayIndex++, 0);
                    // Keeps types up to 9 (including 0 when the type is missing) plus 11, 13, 14,
                    // 15 and 16; an item of type 10, 12 or 17 is dropped before counting and
                    // receives no number.
                    if (type > 9 && type != 11 && type != 13 && type != 14 && type != 15 && type != 16) {
                        continue;
                    }

                    String token = jsonItem.optString(arrayIndex++, "");
                    String filter = jsonItem.optString(arrayIndex++, "");
                    String image = jsonItem.optString(arrayIndex++, "");
                    String url = jsonItem.optString(arrayIndex++, "");
                    String sortOrder = jsonItem.optString(arrayIndex++, "");
                    String audioText = jsonItem.optString(arrayIndex++, "");
                    String displayFilter = jsonItem.optString(arrayIndex++, "");
                    String locale = jsonItem.optString(arrayIndex++, "");
                    String title = jsonItem.optString(arrayIndex++, "");
                    // Missing values default to -1, 0 and "-1" respectively.
                    int lastIndex = jsonItem.optInt(arrayIndex++, -1);
                    int lastPosition = jsonItem.optInt(arrayIndex++, 0);
                    String lastValue = jsonItem.optString(arrayIndex++, "-1");

                    // Only kept items are numbered, so the cursor labels run 1, 2, 3… over kept
                    // items with no gaps.
                    nCount++;
                    QueryState queryState = new QueryState();
                    queryState.total = id;
                    queryState.pageNumber = type;
                    queryState.token = token;
                    queryState.filter = filter;
                    queryState.query = url;
                    // image and audioText are not stored on the item; they are used only as
                    // download sources below.
                    queryState.sortOrder = sortOrder;
                    queryState.cursor = "第" + nCount + "题";
                    queryState.keyword = displayFilter;
                    queryState.locale = locale;
                    queryState.title = title;
                    queryState.lastIndex = lastIndex;
                    queryState.lastPosition = lastPosition;
                    queryState.lastValue = lastValue;
                    // Stores the item's 0-based position: the list was emptied in onViewCreated,
                    // so the third kept item gets number 3 in its cursor and pageSize 2.
                    queryState.pageSize = unitInfo.m_exerlist.size();
                    unitInfo.m_exerlist.add(queryState);

                    switch (type) {
                        case 1:
                            nType1Count++;
                            break;

                        case 2:
                            nType2Count++;
                            break;

                        case 3:
                            nType3Count++;
                            break;

                        case 4:
                            nType4Count++;
                            break;

                        case 5:
                            nType5Count++;
                            break;

                        case 6:
                            nType6Count++;
                            break;

                        case 7:
                            nType7Count++;
                            break;

                        case 8:
                            nType8Count++;
                            break;

                        case 9:
                        case 11:
                        case 13:
                            nType9Count++;
                            break;

                        case 14:
                            nType14Count++;
                            break;

                        case 15:
                            nType15Count++;
                            break;

                        case 16:
                            nType16Count++;
                            break;

                        default:
                            break;
                    }

                    // download resources that are not cached yet
                    if (type == 1 || type == 15) {
                        // audioText is passed as the download source and sortOrder as the file
                        // name under imagePath; values of 0–2 characters are skipped. The name is
                        // added right away so a later item in the same response with that name
                        // queues nothing.
                        if (audioText.length() > 2 && !audioList.contains(sortOrder)) {
                            queueDownload(audioText, imagePath + sortOrder);
                            audioList.add(sortOrder);
                        }
                    } else if (type == 2) {
                        if (filter.trim().length() > 0 && image.trim().length() > 0) {
                            // filter and image hold CRLF-separated lists read in parallel, the
                            // j-th source saved under the j-th name; for example, filter
                            // "a.png\r\nb.png" with image "u1\r\nu2" queues u1 as a.png and u2 as
                            // b.png under imagePath.
                            String[] sImageName = filter.split("\r\n");
                            String[] sImage = image.split("\r\n");
                            String filePath;
                            for (int j = 0; j < sImage.length; j++) {
                                if (sImage[j].length() > 2 && !audioList.contains(sImageName[j])) {
                                    filePath = imagePath + sImageName[j];
                                    queueDownload(sImage[j], filePath);
                                    audioList.add(sImageName[j]);
                                }
                            }
                        }
                        // Type 2 also takes an audio file, saved under audioPath and tracked in
                        // imageList.
                        if (audioText.length() > 2 && !imageList.contains(sortOrder)) {
                            queueDownload(audioText, audioPath + sortOrder);
                            imageList.add(sortOrder);
                        }
                    } else if (type == 3 || type == 4 || type == 7 || type == 8 || type == 11) {
                        // These types need only the audio file under audioPath.
                        if (audioText.length() > 2 && !imageList.contains(sortOrder)) {
                            queueDownload(audioText, audioPath + sortOrder);
                            imageList.add(sortOrder);
                        }
                    } else if (type == 6) {
                        // Type 6 needs only images, using the same parallel split as type 2; types
                        // 5, 9, 13, 14 and 16 queue nothing.
                        if (filter != null && filter.trim().length() > 0 && image != null && image.trim().length() > 0) {
                            String[] sImageName = filter.split("\r\n");
                            String[] sImage = image.split("\r\n");
                            String filePath;
                            for (int j = 0; j < sImage.length; j++) {
                                if (sImage[j].length() > 2 && !audioList.contains(sImageName[j])) {
                                    filePath = imagePath + sImageName[j];
                                    queueDownload(sImage[j], filePath);
                                    audioList.add(sImageName[j]);
                                }
                            }
                        }
                    }
                }
            }
            
            // Set after the loop because the number of queued downloads is only known here; with 4
            // queued, each completion moves the bar one quarter.
            loadingProgress.setMax(totalResources);
            if (nCount > 0) {
                exerCountText.setText(String.format(Locale.CHINESE, "您的错题本共%d题。其中：", nCount));
            } else {
                exerCountText.setText("您的错题本中还没有记录。");
            }
            String sCount;
            if (nType1Count > 0) {
                sCount = "    选择题" + nType1Count + "题；";
                type1Count.setText(sCount);
                type1Count.setVisibility(View.VISIBLE);
            }
            if (nType2Count > 0) {
                sCount = "    选图题" + nType2Count + "题；";
                type2Count.setText(sCount);
                type2Count.setVisibility(View.VISIBLE);
            }
            if (nType3Count > 0) {
                sCount = "    排序题" + nType3Count + "题；";
                type3Count.setText(sCount);
                type3Count.setVisibility(View.VISIBLE);
            }
            if (nType4Count > 0) {
                sCount = "    听力选择题" + nType4Count + "题；";
                type4Count.setText(sCount);
                type4Count.setVisibility(View.VISIBLE);
            }
            if (nType5Count > 0) {
                sCount = "    匹配题" + nType5Count + "题；";
                type5Count.setText(sCount);
                type5Count.setVisibility(View.VISIBLE);
            }
            if (nType6Count > 0) {
                sCount = "    图片匹配题" + nType6Count + "题；";
                type6Count.setText(sCount);
                type6Count.setVisibility(View.VISIBLE);
            }
            if (nType7Count > 0) {
                sCount = "    填空题" + nType7Count + "题；";
                type7Count.setText(sCount);
                type7Count.setVisibility(View.VISIBLE);
            }
            if (nType8Count > 0) {
                sCount = "    语音测评题" + nType8Count + "题；";
                type8Count.setText(sCount);
                type8Count.setVisibility(View.VISIBLE);
            }
            if (nType9Count > 0) {
                sCount = "    提示填空题" + nType9Count + "题；";
                type9Count.setText(sCount);
                type9Count.setVisibility(View.VISIBLE);
            }
            if (nType14Count > 0) {
                sCount = "    单词填空题" + nType14Count + "题；";
                type14Count.setText(sCount);
                type14Count.setVisibility(View.VISIBLE);
            }
            if (nType15Count > 0) {
                sCount = "    阅读理解题" + nType15Count + "题；";
                type15Count.setText(sCount);
                type15Count.setVisibility(View.VISIBLE);
            }
            if (nType16Count > 0) {
                sCount = "    完形填空题" + nType16Count + "题；";
                type16Count.setText(sCount);
                type16Count.setVisibility(View.VISIBLE);
            }

            // Covers a response that queued no downloads (0 >= 0, so the screen unlocks at once)
            // and the case where every download has already finished; otherwise the callback
            // unlocks it.
            if (loadedResources >= totalResources) {
                enableActions();
            }
        }
    }

    /**
     * Reached from the cached branch, from onResult and from the callback; a second call finds the
     * popup already null and only sets the flag and buttons again.
     */
    public final void enableActions() {
        dataReady = true;
        if (popupWindow != null) {
            popupWindow.dismiss();
            // Nulling the field also lifts the back-button block.
            popupWindow = null;
        }
        startButton.setEnabled(true);
        checkButton.setEnabled(true);
    }

    /**
     * The target must resolve inside one of the two folders; a rejected target is not counted, so
     * it never holds the loading popup open.
     */
    public final void queueDownload(String url, String path) {
        if (!isInsideFolder(imagePath, path) && !isInsideFolder(audioPath, path)) {
            return;
        }
        // Counted before the task starts, so the task's completion is compared against a total
        // that already includes it.
        totalResources++;
        DownloadTask downloadTask = new DownloadTask(new DownloadTaskCallback());
        downloadTask.executeOnExecutor(ServerRequest.cachedExecutor, url, path);
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. Appending the separator
     * excludes the base folder itself and a sibling such as ".../img2". For example,
     * ".../img/../x.png" resolves to ".../x.png" and returns false. An IOException also returns
     * false, so that download is skipped.
     */
    private static boolean isInsideFolder(String base, String path) {
        try {
            String baseDir = new File(base).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(baseDir + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Dismisses the popup so it does not stay on screen after the view is gone; nulling it stops a
     * later enableActions from dismissing it again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    /**
     * One instance is created per download, and all of them update the same counters of the
     * enclosing fragment.
     */
    private class DownloadTaskCallback implements DownloadTask.ProgressListener {
        @Override
        public void onProgressUpdate(Integer... progress) {
        }

        @Override
        public void onPostExecute(String result) {
            // The result string is not inspected, so every finished task counts toward the total
            // whatever its outcome; the pre-increment makes the bar show the number completed so
            // far.
            loadingProgress.setProgress(++loadedResources);
            if (loadedResources >= totalResources) {
                enableActions();
            }
        }
    }
}
