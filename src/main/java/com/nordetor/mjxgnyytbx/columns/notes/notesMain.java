/*
 * Shows one note of the current unit as HTML in a web view and wires the back, previous, next and
 * menu controls around it. onViewCreated resolves the views and the per-book Notes folder before
 * calling showNote, because showNote reads both. showNote then points each image at its local copy
 * in that folder or starts a download, records a study entry in shared preferences, and binds the
 * buttons. Navigation state is shared through unitInfo.StudyingIndex for notes and
 * MainApp.currentBook.unitIndex/currentUnit for units.
 */
package com.nordetor.mjxgnyytbx.columns.notes;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;
import com.nordetor.mjxgnyytbx.userdata.BookInfo.UnitInfo;
import com.nordetor.mjxgnyytbx.utilitis.MyWebView;

import java.io.File;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.agreement.dialog.policy.PurchaseDialog;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.BitmapLoadTask;
import app.agreement.dialog.policy.ui.ServerRequest;
import util.ExerciseUtils;

public class notesMain extends BaseFragment {
    /**
     * Captured once when the fragment is created, so switching units means updating
     * MainApp.currentBook.currentUnit and navigating to a fresh screen rather than changing this
     * field.
     */
    public final BookInfo.UnitInfo unitInfo=MainApp.currentBook.currentUnit;
    public MyWebView webView;
    public TextView titleView;
    public String notePath;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        text = "NotesMain";
        return inflater.inflate(R.layout.fragment_notesmain, viewGroup, false);
    }
    @Override
    public void onViewCreated(View arg0, Bundle savedInstanceState) {
        super.onViewCreated(arg0,savedInstanceState);
        activity.setTitles("", unitInfo.unitname);
        webView=rootView.findViewById(R.id.wvText);
        titleView=rootView.findViewById(R.id.tvTitle);
        // The path is built from filesDirPath, "/book", the current book number and "/Notes/";
        // images are cached here and the web view resolves its base URL against it.
        notePath=ExerciseUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDirPath).append("/book"), MainApp.currentBook.curBook,"/Notes/");
        File file=new File(notePath);
        // If the folder is missing and cannot be created, no note is shown at all.
        if(!file.exists()) if(!file.mkdirs()) return;
        showNote();
    }
    public void showNote(){
        String noteTitle,btxt;
        // StudyingIndex must be a valid index into m_noteslist; the note map supplies the
        // "NoteTitle" and "NoteData" entries.
        HashMap<String, Object> m=unitInfo.m_noteslist.get(unitInfo.StudyingIndex);
        noteTitle =(String)m.get("NoteTitle");
        btxt=(String)m.get("NoteData");
        activity.setTitles(unitInfo.unitname,noteTitle);
        // Without note data the title is still set on the activity, but the view, the study record
        // and the button handlers are left untouched.
        if(btxt==null) return;
        // Point images at their local copies, or download the missing ones
        if(btxt.contains("<img")){
            String[] pics=btxt.split("<img");
            for(int i=0;i<pics.length;++i)if(i>0){
                int begIndex=pics[i].indexOf("/>");
                if(begIndex>0){
                    String imgHtml=pics[i].substring(0,begIndex);
                    // Lazily matches the first double-quoted value in the tag body, so the first
                    // quoted attribute is taken as the image URL.
                    Pattern p=Pattern.compile("(?<=\").*?(?=\")");
                    Matcher m1=p.matcher(imgHtml);
                    if (m1.find()){
                        String imgUrl=m1.group();
                        String imgName=imgUrl.substring(imgUrl.lastIndexOf('/')+1);
                        int queryIndex=imgName.indexOf('?');
                        // Drops the query string so the same image with different parameters maps
                        // to one local file.
                        if(queryIndex>=0) imgName=imgName.substring(0,queryIndex);
                        String imgPath=ExerciseUtils.appendTwoAndString(new StringBuilder(), notePath,imgName);
                        File imgFile=new File(imgPath);
                        // A zero-length file counts as missing, so an empty leftover file is
                        // downloaded again.
                        if(imgFile.exists()&&imgFile.isFile() && imgFile.length()>0) {
                            // Replaces every occurrence of that URL in the note, not just the
                            // current tag.
                            btxt = btxt.replace(imgUrl, "file:///" + imgPath);
                        }else{
                            // The callback does nothing, so this render keeps the remote URL and
                            // the local copy is only used the next time the note is shown.
                            BitmapLoadTask task = new BitmapLoadTask(bitmap -> {}, true);
                            task.executeOnExecutor(ServerRequest.cachedExecutor, imgUrl,imgPath);
                        }
                    }
                }
            }
        }
        titleView.setText(Html.fromHtml(noteTitle));
        // Every img tag gets an inline style that keeps images within the page width while
        // preserving their aspect ratio.
        String css = btxt.replace("<img", "<img style=\"max-width:100%;height:auto\"");
        webView.getSettings().setAllowFileAccess(true);
        // The base URL is the Notes folder, and file access is enabled on the line above so the
        // rewritten local image URLs can load.
        webView.loadDataWithBaseURL("file://"+notePath,css,"text/html; charset=utf-8", "UTF-8",null);
        SharedPreferences.Editor editor= ExerciseUtils.preferencesEditor(activity,"", Context.MODE_PRIVATE);
        // The key is "ItemStudied" followed by activity.stateCounter, and the value embeds the
        // note title.
        editor.putString(ExerciseUtils.newBuilder("ItemStudied").append(activity.stateCounter).toString(),"您学习了笔记“"+noteTitle+"");
        editor.apply();
        // With several notes, the controls move between notes of this unit. With a single note,
        // they move between units instead.
        if(unitInfo.m_noteslist.size()>1){
            rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back does nothing while a popup window is open.
                    if (popupWindow != null) return;
                    activity.closeOpenWindows();
                    activity.navController.navigate(R.id.id_noteslist,null,null);
                }
            });
            Button btPre=rootView.findViewById(R.id.btPre);
            if(unitInfo.StudyingIndex==0) btPre.setText("");
            else btPre.setText("");
            btPre.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.closeOpenWindows();
                    // At the first note, previous falls back to the notes list instead of moving
                    // the index below 0.
                    if(unitInfo.m_noteslist!=null&&unitInfo.StudyingIndex>=1){
                        activity.closeOpenWindows();
                        --unitInfo.StudyingIndex;
                        showNote();
                    }else{
                        activity.navController.navigate(R.id.id_noteslist,null,null);
                    }
                }
            });
            Button btNext=rootView.findViewById(R.id.btNext);
            if(unitInfo.StudyingIndex==unitInfo.m_noteslist.size()-1) btNext.setText("");
            else btNext.setText("");
            btNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.closeOpenWindows();
                    // At the last note, next returns to the notes list instead of moving the index
                    // past the end.
                    if(unitInfo.m_noteslist!=null&&unitInfo.StudyingIndex<unitInfo.m_noteslist.size()-1){
                        activity.closeOpenWindows();
                        ++unitInfo.StudyingIndex;
                        showNote();
                    }else{
                        activity.navController.navigate(R.id.id_noteslist,null,null);
                    }
                }
            });
            rootView.findViewById(R.id.ivMenu).setOnClickListener(new NoteMenuListener());
        }else{
            rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (popupWindow != null) return;
                    activity.closeOpenWindows();
                    activity.navController.navigate(R.id.id_notesunit,null,null);
                }
            });
            Button btPre=rootView.findViewById(R.id.btPre);
            if(MainApp.currentBook.unitIndex==0) btPre.setText("");
            else btPre.setText("上一单元笔记");
            btPre.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.closeOpenWindows();
                    // At the first unit, or when there is no unit list, this returns to the unit
                    // screen.
                    if(MainApp.currentBook.recentUnits!=null&&MainApp.currentBook.unitIndex>=1){
                        UnitInfo unitInfoNew=MainApp.currentBook.recentUnits.get(MainApp.currentBook.unitIndex - 1);
                        // A locked neighbouring unit (userType 0 or below) opens the purchase
                        // dialog and leaves the indexes unchanged.
                        if (unitInfoNew.userType <= 0) {
                            new PurchaseDialog(activity).show();
                            return;
                        }
                        // Both unitIndex and currentUnit are updated before navigating, because
                        // the next notes screen reads currentUnit.
                        MainApp.currentBook.unitIndex--;
                        MainApp.currentBook.currentUnit=unitInfoNew;
                        activity.navController.navigate(R.id.id_noteslist, null, null);
                    }else{
                        activity.navController.navigate(R.id.id_notesunit,null,null);
                    }
                }
            });
            Button btNext=rootView.findViewById(R.id.btNext);
            if(MainApp.currentBook.unitIndex==MainApp.currentBook.recentUnits.size()-1) btNext.setText("");
            else btNext.setText("下一单元笔记");
            btNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.closeOpenWindows();
                    // Mirrors the previous-unit handler: at the last unit, or with no unit list,
                    // it returns to the unit screen.
                    if(MainApp.currentBook.recentUnits!=null&&MainApp.currentBook.unitIndex<MainApp.currentBook.recentUnits.size()-1){
                        UnitInfo unitInfoNew=MainApp.currentBook.recentUnits.get(MainApp.currentBook.unitIndex + 1);
                        if (unitInfoNew.userType <= 0) {
                            new PurchaseDialog(activity).show();
                            return;
                        }
                        MainApp.currentBook.unitIndex++;
                        MainApp.currentBook.currentUnit=unitInfoNew;
                        activity.navController.navigate(R.id.id_noteslist, null, null);
                    }else{
                        activity.navController.navigate(R.id.id_notesunit,null,null);
                    }
                }
            });
            rootView.findViewById(R.id.ivMenu).setOnClickListener(new UnitMenuListener());
        }
    }
    /**
     * Builds a popup of all note titles in the unit. Item ids are index + 1, so no item gets 0
     * (Menu.NONE), and the click handler subtracts 1 to recover the index.
     */
    public class NoteMenuListener implements View.OnClickListener{
        public void onClick(View v){
            if(unitInfo.m_noteslist==null) return;
            activity.closeOpenWindows();
            PopupMenu popup = new PopupMenu(activity, v);
            Menu menu=popup.getMenu();
            int size = unitInfo.m_noteslist.size();
            for (int i = 0; i < size; ++i){
                HashMap<String, Object> m=unitInfo.m_noteslist.get(i);
                String noteTitle =(String)m.get("NoteTitle");
                menu.add(0, i + 1, i, noteTitle);
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem mi) {
                    activity.closeOpenWindows();
                    int index = mi.getItemId() - 1;
                    // The chosen note replaces the current one in place by re-running showNote.
                    unitInfo.StudyingIndex=index;
                    showNote();
                    return true;
                }
            });
            popup.show();
        }
    };
    /**
     * Builds a popup listing every unit of the book, using the same index + 1 id scheme as the
     * note menu.
     */
    public class UnitMenuListener implements View.OnClickListener{
        public void onClick(View v){
            if(MainApp.currentBook.recentUnits==null) return;
            activity.closeOpenWindows();
            PopupMenu popup = new PopupMenu(activity, v);
            Menu menu=popup.getMenu();
            int size = MainApp.currentBook.recentUnits.size();
            for (int i = 0; i < size; ++i){
                // This local variable shadows the fragment's unitInfo field inside the loop.
                UnitInfo unitInfo=MainApp.currentBook.recentUnits.get(i);
                String itemTitle = unitInfo.unitname;
                String unittitle = unitInfo.unittitle;
                // The label joins name and title unless they are equal. For example, "Unit 1" with
                // "Greetings" gives "Unit 1 Greetings", while "Unit 1" with "Unit 1" stays "Unit
                // 1".
                if (itemTitle == null || !itemTitle.equals(unittitle)) {
                    itemTitle = ExerciseUtils.concat3(itemTitle, " ", unittitle);
                }
                MenuItem mi = menu.add(0, i + 1, i, itemTitle);
                // Locked units appear in the menu but are disabled, so this picker never selects
                // them and needs no purchase check.
                if (unitInfo.userType <= 0) mi.setEnabled(false);
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem mi) {
                    activity.closeOpenWindows();
                    int index = mi.getItemId() - 1;
                    UnitInfo unitInfoNew=MainApp.currentBook.recentUnits.get(index);
                    // Like the previous and next handlers, this sets both unitIndex and
                    // currentUnit before opening the notes list for the chosen unit.
                    MainApp.currentBook.unitIndex=index;
                    MainApp.currentBook.currentUnit=unitInfoNew;
                    activity.navController.navigate(R.id.id_noteslist,null,null);
                    return true;
                }
            });
            popup.show();
        }
    }
}
