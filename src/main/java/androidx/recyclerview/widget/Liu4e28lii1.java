/*
 * Reacts to a full data-set change on its RecyclerView. It flags the state, marks all data as
 * changed and requests a new layout unless the adapter helper's check returns true.
 */
package androidx.recyclerview.widget;

public final class Liu4e28lii1 extends j81lf15rl7ncl15_2 {
    public final RecyclerView OOO8〇O8;

    public Liu4e28lii1(RecyclerView recyclerView) {
        this.OOO8〇O8 = recyclerView;
    }

    @Override // androidx.recyclerview.widget.j81lf15rl7ncl15_2
    public final void OOO8〇O8() {
        RecyclerView recyclerView = this.OOO8〇O8;
        // This throws if the change arrives during a layout or scroll pass, so nothing below runs
        // then.
        recyclerView.assertNotInLayoutOrScroll(null);
        recyclerView.mState.qk6nji5qpywp = true;
        recyclerView.processDataSetCompletelyChanged(true);
        if (!recyclerView.mAdapterHelper.qk6nji5qpywp()) {
            recyclerView.requestLayout();
        }
    }
}
