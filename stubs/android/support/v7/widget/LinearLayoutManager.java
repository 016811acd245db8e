// Stand-in for the support library's android.support.v7.widget.LinearLayoutManager: scrolls the
// vertical RecyclerView stand-in it is set on and reports its first wholly visible row.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    // row to scroll to at the next layout, since rows have no positions before they are laid out
    private int pendingPosition = RecyclerView.NO_POSITION;

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        pendingPosition = position;
        if (recyclerView != null) {
            recyclerView.requestLayout();
        }
    }

    @Override
    void onLayoutDone() {
        LinearLayout rows = recyclerView.getRows();
        // with no rows yet (playlist still loading) the request waits for them
        if (pendingPosition == RecyclerView.NO_POSITION || rows.getChildCount() == 0) {
            return;
        }
        if (pendingPosition < rows.getChildCount()) {
            // This always puts the row at the top. The library scrolls only as far as needed to
            // show it.
            recyclerView.scrollTo(0, rows.getTop() + rows.getChildAt(pendingPosition).getTop());
        }
        pendingPosition = RecyclerView.NO_POSITION;
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return RecyclerView.NO_POSITION;
        }
        LinearLayout rows = recyclerView.getRows();
        // the visible band, in the coordinates of the row container
        int top = recyclerView.getScrollY() + recyclerView.getPaddingTop() - rows.getTop();
        int bottom = recyclerView.getScrollY() + recyclerView.getHeight()
                - recyclerView.getPaddingBottom() - rows.getTop();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // a row that was never laid out has no height and is not visible
            if (row.getHeight() > 0 && row.getTop() >= top && row.getBottom() <= bottom) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
