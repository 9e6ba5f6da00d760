/*
 * Routes an adapter item-selection event to one of two actions, chosen by the int passed at
 * construction. The target object is passed as a plain Object and cast in each branch. The cast
 * only succeeds if the constructor got the object type that its int selects.
 */
package androidx.appcompat.widget;

import android.view.View;
import android.widget.AdapterView;

public final class Liu4e28lii1 implements AdapterView.OnItemSelectedListener {
    /**
     * Selects the branch. 0 means the drop-down host branch, and any other value means the
     * SearchView branch.
     */
    public final int 朢悰矌烦缼眰;
    /**
     * The object the selection acts on. It must be a
     * u90bbu9584u9d10u7002u96bfu9ce2u86a2u4f02u5ef6u7539u8286_2 when the mode is 0, and a
     * SearchView otherwise.
     */
    public final Object i1iLli;

    public Liu4e28lii1(int i, Object obj) {
        this.朢悰矌烦缼眰 = i;
        this.i1iLli = obj;
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        switch (朢悰矌烦缼眰) {
            case 0:
                // Position -1 means no item, so the host's list is left unchanged.
                if (position != -1) {
                    u90bbu9584u9d10u7002u96bfu9ce2u86a2u4f02u5ef6u7539u8286_2 host = (u90bbu9584u9d10u7002u96bfu9ce2u86a2u4f02u5ef6u7539u8286_2) i1iLli;
                    DropDownListView list = host.i7vwz8bjmdkhvy;
                    // The host's list may not exist yet, so the call is skipped when it is null.
                    if (list != null) {
                        list.setListSelectionHidden(false);
                    }
                    return;
                }
                return;
            default:
                ((SearchView) i1iLli).l丨1LiL(position);
                return;
        }
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public final void onNothingSelected(AdapterView adapterView) {
        int i = 朢悰矌烦缼眰;
        return;
    }

    private final void OOO8〇O8(AdapterView parent) {
    }

    private final void 朢悰矌烦缼眰(AdapterView parent) {
    }
}
