/*
 * Shows a chooser for how to run a dictation on a unit: text or word material, each on paper or
 * online. A button click only records the choice in selectedType, plus wordType for the word
 * modes, and then dismisses the dialog. The dismiss listener reads those fields, stores the
 * listener's unit in MainApp.currentBook and navigates to the matching page. The click must
 * therefore come before the dismissal. A dismissal without a click leaves selectedType at 0 and
 * navigates nowhere.
 */
package app.agreement.dialog.dictation.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.navigation.NavController;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.columns.tingxie.DictationUnit;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;

public class DictationTypeDialog implements View.OnClickListener {
    public final CheckBox cbLevel1;
    public final CheckBox cbLevel2;
    public final CheckBox cbLevel3;
    public final CheckBox cbLevel4;
    public Dialog dialog;
    public final DictationTypeListener listener;
    /**
     * Stays 0 until a button is clicked. 1 and 2 are the text paper and text online modes, and 3
     * and 4 are the word paper and word online modes, as mapped in onClick and read in the dismiss
     * listener.
     */
    public int selectedType;
    /**
     * Copied into the unit's m_wordtype for modes 3 and 4 only; onClick sets it to 15 for both
     * word buttons.
     */
    public int wordType;
    public final View view;

    public DictationTypeDialog(Context context, DictationTypeListener listener) {
        this.listener = listener;
        this.selectedType = 0;
        this.wordType = 0;
        this.view = View.inflate(context, R.layout.dialog_dictationtype, null);
        this.dialog = new Dialog(context, R.style.DialogTools);
        Button btTextPaperDt = (Button) this.view.findViewById(R.id.btTextPaper);
        Button btTextOnlineDt = (Button) this.view.findViewById(R.id.btTextOnline);
        Button btWordPaperDt = (Button) this.view.findViewById(R.id.btWordPaper);
        Button btWordOnlineDt = (Button) this.view.findViewById(R.id.btWordOnline);
        LinearLayout llWord = (LinearLayout) this.view.findViewById(R.id.llWord);
        LinearLayout llText = (LinearLayout) this.view.findViewById(R.id.llText);
        this.cbLevel1 = (CheckBox) this.view.findViewById(R.id.cbLevel1);
        this.cbLevel2 = (CheckBox) this.view.findViewById(R.id.cbLevel2);
        this.cbLevel3 = (CheckBox) this.view.findViewById(R.id.cbLevel3);
        this.cbLevel4 = (CheckBox) this.view.findViewById(R.id.cbLevel4);
        LinearLayout llLevel1 = (LinearLayout) this.view.findViewById(R.id.llLevel1);
        LinearLayout llLevel2 = (LinearLayout) this.view.findViewById(R.id.llLevel2);
        MainApp app = MainApp.instance;
        // 8 and 0 are View.GONE and View.VISIBLE, so the two level rows are always hidden here.
        llLevel1.setVisibility(8);
        llLevel2.setVisibility(8);
        // The word section appears only when the current book has a positive wordIndex, and the
        // text section below depends on videoIndex in the same way.
        if (MainApp.currentBook.wordIndex > 0) {
            llWord.setVisibility(0);
        } else {
            llWord.setVisibility(8);
        }
        if (MainApp.currentBook.videoIndex > 0) {
            llText.setVisibility(0);
        } else {
            llText.setVisibility(8);
        }
        btTextPaperDt.setOnClickListener(this);
        btTextOnlineDt.setOnClickListener(this);
        btWordPaperDt.setOnClickListener(this);
        btWordOnlineDt.setOnClickListener(this);
        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing the field before acting lets this body run at most once per dialog, so
                // a repeated dismiss cannot navigate twice.
                if (DictationTypeDialog.this.dialog != null && DictationTypeDialog.this.dialog.getWindow() != null) {
                    DictationTypeDialog.this.dialog = null;
                    DictationTypeListener typeListener = DictationTypeDialog.this.listener;
                    int type = DictationTypeDialog.this.selectedType;
                    int level = DictationTypeDialog.this.wordType;
                    // The listener given to the constructor must be a
                    // DictationUnit.UnitClickHandler.UnitTypeListener, or this cast throws
                    // ClassCastException on dismissal.
                    DictationUnit.UnitClickHandler.UnitTypeListener unitListener = (DictationUnit.UnitClickHandler.UnitTypeListener) typeListener;
                    // Store the chosen unit and open the page for the selected dictation type
                    if (type != 0) {
                        // The unit and its index are stored before navigating, so they are already
                        // in MainApp.currentBook when the destination opens.
                        BookInfo bookInfo = MainApp.currentBook;
                        BookInfo.UnitInfo unitInfo = unitListener.unitInfo;
                        bookInfo.currentUnit = unitInfo;
                        bookInfo.unitIndex = unitListener.unitIndex;
                        NavController navController;
                        int destinationId;
                        if (type == 1) {
                            navController = unitListener.handler.dictationUnit.activity.navController;
                            destinationId = R.id.id_dttextpaper;
                        } else if (type == 2) {
                            navController = unitListener.handler.dictationUnit.activity.navController;
                            destinationId = R.id.id_dttextonline;
                        } else if (type == 3) {
                            // Only the word modes pass the level on to the unit.
                            unitInfo.m_wordtype = level;
                            navController = unitListener.handler.dictationUnit.activity.navController;
                            destinationId = R.id.id_dtwordpaper;
                        } else {
                            // Any value outside 1 to 4 still leaves the book's current unit set,
                            // but it navigates nowhere.
                            if (type != 4) {
                                return;
                            }
                            unitInfo.m_wordtype = level;
                            navController = unitListener.handler.dictationUnit.activity.navController;
                            destinationId = R.id.id_dtwordonline;
                        }
                        navController.navigate(destinationId, null, null);
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        int type;
        if (v.getId() == R.id.btTextPaper) {
            type = 1;
        } else if (v.getId() == R.id.btTextOnline) {
            type = 2;
        } else if (v.getId() == R.id.btWordPaper) {
            // The reset to 0 is overwritten at once, so both word buttons end with wordType 15.
            // For example, btWordOnline yields selectedType 4, and the unit gets m_wordtype 15 on
            // dismissal.
            this.wordType = 0;
            MainApp app = MainApp.instance;
            this.wordType = 15;
            type = 3;
        } else if (v.getId() != R.id.btWordOnline) {
            return;
        } else {
            this.wordType = 0;
            MainApp app = MainApp.instance;
            this.wordType = 15;
            type = 4;
        }
        this.selectedType = type;
        // Dismissing fires the listener set in the constructor, which acts on the fields just
        // assigned.
        this.dialog.dismiss();
    }

    /**
     * Has no methods; the dismiss handler depends on the concrete subtype instead.
     */
    public interface DictationTypeListener {
    }
}
