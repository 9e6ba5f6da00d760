/*
 * Shows the start screen for the current unit's exercise and loads its items and media before
 * letting the user begin. onViewCreated opens a loading popup, requests a fresh item list (funcid
 * 128) and, when the unit holds no saved list, its last saved session (funcid 127); onResult
 * handles the responses under those same codes, turns each array element into a QueryState and
 * queues media through downloadFile. onResult and every download callback share listLoaded,
 * hasExerList, totalCount and loadedCount, and whichever event completes last calls finishLoading,
 * which closes the popup and enables the buttons. The buttons then start a new attempt, replay the
 * saved list or open the results, with navigateByType picking the screen from the first item's
 * page number.
 */
package com.nordetor.mjxgnyytbx.columns.exercise;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import auth.model.QueryState;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.DownloadTask;
import app.agreement.dialog.policy.ui.ServerRequest;
import util.ExerciseUtils;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class exerStart extends BaseFragment {

    public Button btnStart;
    public Button btnTryAgain;
    public Button btnCheck;
    public ProgressBar progressBar;
    /**
     * Read once when the fragment is constructed, so switching units means setting
     * MainApp.currentBook.currentUnit before a new instance is created.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    /**
     * Items parsed from the funcid 128 response; they become the unit's list only when Start is
     * pressed.
     */
    public ArrayList<QueryState> fetchedItems;
    public String imagePrefix;
    public String audioPrefix;
    /**
     * File names already in the image directory plus those queued for download, checked before
     * each download so a name is fetched at most once; loadedAudioNames does the same for the
     * audio directory.
     */
    public List<String> loadedImageNames;
    public List<String> loadedAudioNames;
    /**
     * Number of downloads queued; incremented in downloadFile before each task starts, so it is
     * complete by the time a response's loop ends.
     */
    public int totalCount;
    /**
     * Number of download tasks that have called back; loading can finish only once it catches up
     * with totalCount.
     */
    public int loadedCount;
    /**
     * True once the funcid 128 response has been parsed.
     */
    public boolean listLoaded;
    /**
     * True when the unit already had a saved list or once the funcid 127 response has been
     * handled, whatever that response contained.
     */
    public boolean hasExerList;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        text = "ExerStart";
        return inflater.inflate(R.layout.fragment_exerstart, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (unitInfo._id == -400) {
            activity.setTitles("", "");
        } else {
            activity.setTitles("", "");
        }

        // The popup stays up until finishLoading; while it is non-null the back button, the unit
        // menu and menu item clicks do nothing.
        popupWindow = new PopupWindow();
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setTouchable(false);
        View popupView = View.inflate(getContext(), R.layout.popwindow_loading, null);
        progressBar = popupView.findViewById(R.id.pbLoading);
        // The maximum is set later from totalCount, once a response has queued its downloads.
        progressBar.setProgress(0);
        popupWindow.setContentView(popupView);
        popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        fetchedItems = new ArrayList<>();
        // Per-book media directories under the app's files dir; downloadFile only writes below one
        // of these two paths.
        imagePrefix = ExerciseUtils.appendIntAndString(
                new StringBuilder().append(MainApp.filesDirPath).append("/book"),
                MainApp.currentBook.curBook, "/img/");
        audioPrefix = ExerciseUtils.appendIntAndString(
                new StringBuilder().append(MainApp.filesDirPath).append("/book"),
                MainApp.currentBook.curBook, "/audio/");
        // Existing files are listed up front so items whose media is already on disk queue no
        // download.
        loadedImageNames = AppUtils.listFileNames(imagePrefix);
        loadedAudioNames = AppUtils.listFileNames(audioPrefix);
        totalCount = 0;
        loadedCount = 0;
        // Without a saved list, the last session is requested as well, and loading cannot finish
        // until its response sets hasExerList.
        if (unitInfo.m_exerlist == null || unitInfo.m_exerlist.size() == 0) {
            hasExerList = false;
            String exerServerURL = "https://server.example/v3/exerdata/getlastexer";
            ServerRequest request = new ServerRequest(activity);

            // Build request parameters
            HashMap<String, String> params = ExerciseUtils.singleEntryMap("funcid", String.valueOf(127));
            ExerciseUtils.putIntAndSend(MainApp.currentBook.currentUnit._id, params, "unitid", request, params);
            request.mode = 1;
            request.url = exerServerURL;
            request.executeOnExecutor(ServerRequest.cachedExecutor);
        } else {
            hasExerList = true;
        }
        // The item list request is always sent, asking for 20 items with random set to 1.
        listLoaded = false;
        String imageServerURL = "https://server.example/v3/exerdata/exerlist";
        ServerRequest request = new ServerRequest(activity);

        // Build request parameters
        HashMap<String, String> params = ExerciseUtils.pairMap(
                "funcid", String.valueOf(128),
                "marketid", "");
        params.put("bookid", String.valueOf(MainApp.currentBook.curBook));
        ExerciseUtils.putIntAndPair(MainApp.currentBook.currentUnit._id, params, "unitid", "type", "0");
        params.put("typelist", "");
        params.put("count", "20");
        params.put("random", "1");
        request.signParams(params);
        request.mode = 1;
        request.url = imageServerURL;
        request.executeOnExecutor(ServerRequest.cachedExecutor);

        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        btnStart = rootView.findViewById(R.id.btStart);
        btnCheck = rootView.findViewById(R.id.btCheck);
        tvTitle.setText(unitInfo.fullName);
        // Records the unit's full name under a key built from "ItemStudied" and the activity's
        // stateCounter.
        SharedPreferences.Editor editor = ExerciseUtils.preferencesEditor(activity, "", Context.MODE_PRIVATE);
        editor.putString(ExerciseUtils.newBuilder("ItemStudied")
                        .append(activity.stateCounter).toString(),
                ExerciseUtils.newBuilder("")
                        .append(unitInfo.fullName).append("").toString());//单元的名字
        editor.apply();

        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while loading is in progress.
                if (popupWindow != null) return;
                activity.playClickSound();
                activity.navController.navigate(R.id.id_exerciseunit, null, null);
            }
        });
        // Lets the user jump to another recent unit.
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new UnitMenuListener());

        // Start, Try again and Check stay disabled until finishLoading.
        btnStart.setEnabled(false);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                // The freshly fetched items replace any saved list, so Try again and Check later
                // work on this new set.
                unitInfo.m_exerlist = fetchedItems;
                // Report the chosen exercise items to the server
                HashMap<String, String> params = new HashMap<>();
                params.put("unitid", String.valueOf(unitInfo._id));
                int size = fetchedItems.size();
                params.put("size", String.valueOf(size));
                for (int i = 0; i < size; i++) {
                    QueryState queryState = fetchedItems.get(i);
                    params.put(ExerciseUtils.concatInt("item", i), String.valueOf(queryState.total));
                }
                ServerRequest request = new ServerRequest(activity);
                ExerciseUtils.putIntAndSend(129, params, "funcid", request, params);
                request.mode = 1;
                request.url = "https://server.example/v3/exerdata/exerinit";
                request.executeOnExecutor(ServerRequest.cachedExecutor);
                // With an empty list the report is still sent but no exercise screen is opened.
                if (unitInfo.m_exerlist.size() > 0) {
                    unitInfo.StudyingIndex = 0;
                    unitInfo.m_Exerstate = 0;
                    unitInfo.m_ExerStarttime = new Date();
                    navigateByType(exerStart.this);
                }
            }
        });
        btnTryAgain = rootView.findViewById(R.id.btTryagain);
        btnTryAgain.setEnabled(false);
        btnTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replays the saved list from its first item.
                if (!hasExerList) return;
                activity.playClickSound();
                int size = unitInfo.m_exerlist.size();
                if (size > 0) {
                    // Clears each item's stored answer state (-1, "" and -1) so the exercise
                    // screens treat every item as unanswered.
                    for (int i = 0; i < size; i++) {
                        QueryState queryState = unitInfo.m_exerlist.get(i);
                        queryState.lastIndex = -1;
                        queryState.lastValue = "";
                        queryState.lastPosition = -1;
                    }
                    unitInfo.StudyingIndex = 0;
                    unitInfo.m_Exerstate = 0;
                    unitInfo.m_ExerStarttime = new Date();
                    navigateByType(exerStart.this);
                }
            }
        });
        btnCheck.setEnabled(false);
        btnCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the results screen for the saved list and marks the exercise state as 1.
                if (!hasExerList) return;
                activity.playClickSound();
                activity.navController.navigate(R.id.id_exerfinish, null, null);
                unitInfo.m_Exerstate = 1;
            }
        });
    }

    /**
     * Opens the exercise screen matching the first item's pageNumber; requires a non-empty
     * m_exerlist. Types 11 and 13 share one screen, and any value without a case (such as 0, 10 or
     * 12) leaves the current screen in place.
     */
    public static void navigateByType(exerStart me) {
        switch (me.unitInfo.m_exerlist.get(0).pageNumber) {
            case 1:
                me.activity.navController.navigate(R.id.id_exertype1, null, null);
                break;
            case 2:
                me.activity.navController.navigate(R.id.id_exertype2, null, null);
                break;
            case 3:
                me.activity.navController.navigate(R.id.id_exertype3, null, null);
                break;
            case 4:
                me.activity.navController.navigate(R.id.id_exertype4, null, null);
                break;
            case 5:
                me.activity.navController.navigate(R.id.id_exertype5, null, null);
                break;
            case 6:
                me.activity.navController.navigate(R.id.id_exertype6, null, null);
                break;
            case 7:
                me.activity.navController.navigate(R.id.id_exertype7, null, null);
                break;
            case 8:
                me.activity.navController.navigate(R.id.id_exertype8, null, null);
                break;
            case 9:
                me.activity.navController.navigate(R.id.id_exertype9, null, null);
                break;
            case 11:
            case 13:
                me.activity.navController.navigate(R.id.id_exertype11, null, null);
                break;
            case 14:
                me.activity.navController.navigate(R.id.id_exertype14, null, null);
                break;
            case 15:
                me.activity.navController.navigate(R.id.id_exertype15, null, null);
                break;
            case 16:
                me.activity.navController.navigate(R.id.id_exertype16, null, null);
                break;
        }
    }


    /**
     * Handles the two list responses, keyed by the funcid values sent; any other code returns at
     * once. Both cases end either by returning because something is still outstanding, or by
     * breaking to finishLoading.
     */
    @Override
    public void onResult(int connectionCode, String messageContent, JSONArray payload, String extraMessage, byte[] imageBytes) {
        // Counts accepted items (not files), e.g. a payload of 5 elements with one of page type 10
        // gives 4; it numbers each item and becomes the displayed exercise count.
        int fileCount = 0;
        switch (connectionCode) {
            case 128:
                progressBar.setProgress(0);
                if (payload != null) {
                    for (int i = 0; i < payload.length(); i++) {
                        // Each element is an array: [0] total, [1] page type, [2]-[10] strings for
                        // the QueryState, of which [4] lists download URLs for types 2 and 6, [6]
                        // names the media file and [7] is the media URL.
                        JSONArray item = payload.optJSONArray(i);
                        int total = item.optInt(0, 0);
                        int pageNumber = item.optInt(1, 0);
                        // Keeps page types up to 9 plus 11, 13, 14, 15 and 16; for example 10 and
                        // 12 are skipped and not counted.
                        if (pageNumber > 9 && pageNumber != 11 && pageNumber != 13 && pageNumber != 14 && pageNumber != 15 && pageNumber != 16) {
                            continue;
                        }
                        String token = item.optString(2, "");
                        String filter = item.optString(3, "");
                        String query = item.optString(4, "");
                        String sortOrder = item.optString(5, "");
                        String cursor = item.optString(6, "");
                        String audio = item.optString(7, "");
                        String keyword = item.optString(8, "");
                        String locale = item.optString(9, "");
                        String title = item.optString(10, "");
                        fileCount++;
                        QueryState queryState = new QueryState();
                        queryState.total = total;
                        queryState.pageNumber = pageNumber;
                        queryState.token = token;
                        queryState.filter = filter;
                        // Elements 5 and 6 go to query and sortOrder, and cursor receives the
                        // running count as text, so the first kept item's cursor is built from 1.
                        queryState.query = sortOrder;
                        queryState.sortOrder = cursor;
                        queryState.cursor = ExerciseUtils.concatWithInt("", fileCount, "");
                        queryState.keyword = keyword;
                        queryState.locale = locale;
                        queryState.title = title;
                        // Size before the add, i.e. the item's zero-based position in
                        // fetchedItems.
                        queryState.pageSize = fetchedItems.size();
                        fetchedItems.add(queryState);
                        // Types 1 and 15 download URL [7] into the image directory under name [6];
                        // a URL of two characters or fewer, or a name already present, queues
                        // nothing.
                        if (pageNumber == 1 || pageNumber == 15) {
                            if (audio.length() <= 2 || loadedImageNames.contains(cursor)) {
                                continue;
                            }
                            downloadFile(audio, imagePrefix + cursor);
                            loadedImageNames.add(cursor);
                        } else if (pageNumber == 2) {
                            // Type 2 carries CRLF-separated lists in [3] (file names) and [4]
                            // (URLs), paired by position, e.g. "a.png\r\nb.png" with two URLs
                            // gives two image downloads; the item's own audio follows.
                            if (!TextUtils.isEmpty(filter) && !TextUtils.isEmpty(query)) {
                                String[] values = filter.split("\r\n");
                                String[] audios = query.split("\r\n");
                                for (int j = 0; j < audios.length; j++) {
                                    if (audios[j].length() > 2 && !loadedImageNames.contains(values[j])) {
                                        downloadFile(audios[j], imagePrefix + values[j]);
                                        loadedImageNames.add(values[j]);
                                    }
                                }
                            }
                            if (audio.length() <= 2 || loadedAudioNames.contains(cursor)) {
                                continue;
                            }
                            downloadFile(audio, ExerciseUtils.appendTwoAndString(new StringBuilder(), audioPrefix, cursor));
                            loadedAudioNames.add(cursor);
                        } else if (pageNumber == 3 || pageNumber == 4 || pageNumber == 7 || pageNumber == 8 || pageNumber == 11) {
                            if (audio.length() <= 2 || loadedAudioNames.contains(cursor)) {
                                continue;
                            }
                            downloadFile(audio, ExerciseUtils.appendTwoAndString(new StringBuilder(), audioPrefix, cursor));
                            loadedAudioNames.add(cursor);
                        } else if (pageNumber == 6 && filter != null && filter.trim().length() > 0 && query != null && query.trim().length() > 0) {
                            String[] values = filter.split("\r\n");
                            String[] urls = query.split("\r\n");
                            for (int j = 0; j < urls.length; j++) {
                                if (urls[j].length() > 2 && !loadedImageNames.contains(values[j])) {
                                    downloadFile(urls[j], imagePrefix + values[j]);
                                    loadedImageNames.add(values[j]);
                                }
                            }
                        }
                    }
                }
                // Parsing is done; the progress maximum now covers every download this response
                // queued.
                listLoaded = true;
                progressBar.setMax(totalCount);
                TextView tvCount = rootView.findViewById(R.id.tvExerCount);
                // Shows the number of accepted items in the Chinese prompt text.
                tvCount.setText(String.format(Locale.CHINESE, "    本次测验共%d题。", fileCount));
                unitInfo.m_exerCount = fileCount;
                // Pending downloads finish loading from their own callback.
                if (loadedCount < totalCount) {
                    return;
                }
                // Still waiting for the saved-session response.
                if (!hasExerList) {
                    return;
                }
                break;
            // Rebuilds the unit's saved list from the last session, using the same parsing and
            // downloads as above plus the stored answer state.
            case 127: // update unitInfo
                if (payload != null) {
                    int allcnt = payload.length();
                    // An empty or missing payload leaves m_exerlist as it was, so finishLoading
                    // later enables only Start.
                    if (allcnt > 0) {
                        unitInfo.m_exerlist = new ArrayList<>();
                        int count = 0;
                        for (int i = 0; i < allcnt; i++) {
                            JSONArray item = payload.optJSONArray(i);
                            int total = item.optInt(0, 0);
                            int pageNumber = item.optInt(1, 0);
                            if (pageNumber > 9 && pageNumber != 11 && pageNumber != 13 && pageNumber != 14 && pageNumber != 15 && pageNumber != 16) {
                                continue;
                            }
                            String token = item.optString(2, "");
                            String filter = item.optString(3, "");
                            String query = item.optString(4, "");
                            String sortOrder = item.optString(5, "");
                            String cursor = item.optString(6, "");
                            String audio = item.optString(7, "");
                            String keyword = item.optString(8, "");
                            String locale = item.optString(9, "");
                            String title = item.optString(10, "");
                            // Saved answer state defaults to index -1, position 0 and value "-1"
                            // when the element is shorter.
                            int lastIndex = item.optInt(11, -1);
                            int lastPosition = item.optInt(12, 0);
                            String lastValue = item.optString(13, "-1");
                            count++;
                            QueryState queryState = new QueryState();
                            queryState.total = total;
                            queryState.pageNumber = pageNumber;
                            queryState.token = token;
                            queryState.filter = filter;
                            queryState.query = sortOrder;
                            queryState.sortOrder = cursor;
                            queryState.cursor = ExerciseUtils.concatWithInt("", count, "");
                            queryState.keyword = keyword;
                            queryState.locale = locale;
                            queryState.title = title;
                            queryState.pageSize = fetchedItems.size();
                            queryState.lastIndex = lastIndex;
                            queryState.lastPosition = lastPosition;
                            queryState.lastValue = lastValue;
                            // This later assignment decides pageSize: the item's position in
                            // m_exerlist.
                            queryState.pageSize = unitInfo.m_exerlist.size();
                            unitInfo.m_exerlist.add(queryState);
                            if (pageNumber == 1 || pageNumber == 15) {
                                if (audio.length() <= 2 || loadedImageNames.contains(cursor)) {
                                    continue;
                                }
                                downloadFile(audio, imagePrefix + cursor);
                                loadedImageNames.add(cursor);
                            } else if (pageNumber == 2) {
                                if (!TextUtils.isEmpty(filter) && !TextUtils.isEmpty(query)) {
                                    String[] values = filter.split("\r\n");
                                    String[] audios = query.split("\r\n");
                                    for (int j = 0; j < audios.length; j++) {
                                        if (audios[j].length() > 2 && !loadedImageNames.contains(values[j])) {
                                            downloadFile(audios[j], imagePrefix + values[j]);
                                            loadedImageNames.add(values[j]);
                                        }
                                    }
                                }
                                if (audio.length() <= 2 || loadedAudioNames.contains(cursor)) {
                                    continue;
                                }
                                downloadFile(audio, audioPrefix + cursor);
                                loadedAudioNames.add(cursor);
                            } else if (pageNumber == 3 || pageNumber == 4 || pageNumber == 7 || pageNumber == 8 || pageNumber == 11) {
                                if (audio.length() <= 2 || loadedAudioNames.contains(cursor)) {
                                    continue;
                                }
                                downloadFile(audio, audioPrefix + cursor);
                                loadedAudioNames.add(cursor);
                            } else if (pageNumber == 6 && filter != null && filter.trim().length() > 0 && query != null && query.trim().length() > 0) {
                                String[] values = filter.split("\r\n");
                                String[] urls = query.split("\r\n");
                                for (int j = 0; j < urls.length; j++) {
                                    if (urls[j].length() > 2 && !loadedImageNames.contains(values[j])) {
                                        downloadFile(urls[j], imagePrefix + values[j]);
                                        loadedImageNames.add(values[j]);
                                    }
                                }
                            }
                        }
                    }
                }
                // Set even when no items came back, so it only signals that this response has
                // arrived.
                hasExerList = true;
                progressBar.setMax(totalCount);
                if (loadedCount < totalCount) {
                    return;
                }
                // Still waiting for the item list response.
                if (!listLoaded) {
                    return;
                }
                break;
            default:
                return;
        }

        // Reached only when the handled response was the last outstanding piece and no download is
        // pending, e.g. totalCount 0 and loadedCount 0.
        finishLoading();
    }


    /**
     * Queues one download and counts it in totalCount; destinations that do not resolve inside the
     * image or audio directory are dropped without being counted.
     */
    public final void downloadFile(String url, String destFile) {
        if (!isWithin(destFile, imagePrefix) && !isWithin(destFile, audioPrefix)) {
            return;
        }
        totalCount++;
        new DownloadTask(new DownloadTask.ProgressListener() {
            @Override
            public void onProgressUpdate(Integer... progress) {
            }

            @Override
            public void onPostExecute(String result) {
                // Every completed task counts, whatever its result string holds, so progress
                // reaches totalCount once all tasks have called back.
                loadedCount++;
                progressBar.setProgress(loadedCount);
                // Mirrors the checks in onResult so the last of the downloads and the two
                // responses is the one that finishes loading.
                if (loadedCount < totalCount) {
                    return;
                }
                if (!listLoaded) {
                    return;
                }
                if (!hasExerList) {
                    return;
                }
                finishLoading();
            }
        }).executeOnExecutor(ServerRequest.cachedExecutor, url, destFile);
    }

    /**
     * Compares canonical paths, which resolves ".." segments and symlinks; the base gets a
     * trailing separator so ".../img" does not match ".../imgx/a". Any IOException counts as
     * outside.
     */
    private static boolean isWithin(String path, String baseDir) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Clearing popupWindow also re-enables the back button and unit menu, which check it for null.
     */
    public final void finishLoading() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        // Start only needs fetchedItems; Try again and Check need a non-empty saved list.
        btnStart.setEnabled(true);
        if (unitInfo.m_exerlist == null || unitInfo.m_exerlist.size() <= 0) {
            return;
        }
        btnTryAgain.setEnabled(true);
        btnCheck.setEnabled(true);
    }

    /**
     * Lists the book's recent units; returns early while loading or when there are no recent
     * units.
     */
    public class UnitMenuListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (popupWindow != null) return;
            if (MainApp.currentBook.recentUnits == null) return;
            activity.playClickSound();

            PopupMenu popupMenu = new PopupMenu(activity, view);
            Menu menu = popupMenu.getMenu();
            int count = MainApp.currentBook.recentUnits.size();
            for (int i = 0; i < count; i++) {
                BookInfo.UnitInfo info = MainApp.currentBook.recentUnits.get(i);
                // Item ids are offset by one from the list index, so id 0 is never used.
                MenuItem item = menu.add(0, i + 1, i, info.fullName);
                // Units with userType 0 or below are listed but cannot be picked.
                if (info.userType <= 0) {
                    item.setEnabled(false);
                }
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (popupWindow != null) return false;
                    activity.playClickSound();
                    // Undoes the +1 offset, e.g. id 3 selects recentUnits index 2.
                    int which = item.getItemId() - 1;
                    BookInfo currentBook = MainApp.currentBook;
                    currentBook.currentUnit = currentBook.recentUnits.get(which);
                    MainApp.currentBook.unitIndex = which;
                    // Reopens this screen, and the new instance reads the chosen unit into
                    // unitInfo.
                    activity.navController.navigate(R.id.id_exerstart, null, null);
                    return true;
                }
            });
            popupMenu.show();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismisses a popup still showing from an unfinished load so it does not outlive the view.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }
}
