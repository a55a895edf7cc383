/*
 * Calls onLoadMore with page 1, 2 and so on each time the last visible row comes within five rows
 * of the end. It then waits until the item count grows before asking again.
 */
package app.feeditem.list;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page when the list is scrolled near its end.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    private static final int VISIBLE_THRESHOLD = 5;

    private final GridLayoutManager layoutManager;
    private int currentPage = 0;
    private int previousTotal = 0;
    private boolean loading = true;

    public EndlessScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore(int page);

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int total = layoutManager.getItemCount();
        int lastVisible = layoutManager.findLastVisibleItemPosition();
        // A shrinking count means the list was reloaded, so counting restarts from page 0.
        if (total < previousTotal) {
            resetState();
        }
        if (loading && total > previousTotal) {
            loading = false;
            previousTotal = total;
        }
        // With 20 items and the last visible row at 15, 15 + 5 ≥ 20, so page 1 is requested.
        if (!loading && lastVisible + VISIBLE_THRESHOLD >= total) {
            currentPage++;
            loading = true;
            onLoadMore(currentPage);
        }
    }

    /** Starts counting again, after a reload. */
    public void resetState() {
        currentPage = 0;
        previousTotal = 0;
        loading = true;
    }
}
