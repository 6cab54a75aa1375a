package com.obtavex.terlengkap.novia;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Layout manager that allows a variable number of columns based on available width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference keeps the layout manager from holding the view alive after detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    /**
     * Mirrors the superclass span count.
     */
    protected int spanCount;
    /**
     * The span count given at construction, the minimum passed to computeSpanCount, so a
     * recomputation can lower the count again.
     */
    private final int minSpanCount;

    public ColumnGridLayoutManager(Context context, int spans) {
        super(context, spans);
        minSpanCount = spans;
    }

    /**
     * Computes the number of columns to use per row
     * (or columns to use for a grid) based on screen space.
     *
     * @param spans minimum number of spans (columns per row)
     * @return spans to use
     */
    protected final int computeSpanCount(final int spans) {
        // value to return -- minimum number of spans
        int newSpanCount = spans;
        final RecyclerView recycler = recyclerViewRef.get();
        if (recycler == null) {
            // use default span
        } else if (recycler.getWidth() == 0) {
            // compute span count after recycler view is laid out
            recycler.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ColumnLayoutListener(recycler));
        } else {
            final Context context = recycler.getContext();
            if (DisplayUtils.isAdaptiveColumns(context)) {
                // compute spans based on desired column width
                // total recycler width
                final int width = recycler.getWidth();
                // desired column width
                final int minColumnWidth = DisplayUtils.getPreferredWidth(context) / spans;
                // minimum difference between desired and measured column widths
                int minDiff = Integer.MAX_VALUE;
                // previous difference between desired and measured column widths
                int prevDiff = minDiff;
                // try up to 9 column counts above the minimum and keep the one whose
                // column width is closest to the desired column width
                for (int i = 0; i < 9; i++) {
                    // potential column count
                    final int newCount = spans + i;
                    // column width for potential column count
                    final int columnWidth = width / newCount;
                    // difference from desired column width
                    final int diff = Math.abs(columnWidth - minColumnWidth);
                    // On a tie the smaller count is kept, since only a strictly smaller diff
                    // replaces it.
                    if (diff < minDiff) {
                        // closer to the desired width, so use this count
                        newSpanCount = newCount;
                        minDiff = diff;
                    } else if (diff > prevDiff) {
                        // moving away from the desired width, so stop
                        break;
                    }
                    // set prev diff to the current diff
                    prevDiff = diff;
                }
            }
        }
        return newSpanCount;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView view) {
        super.onAttachedToWindow(view);
        // save reference to recycler view
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // compute span count (columns per row) based on screen space or desired span count
        final int newSpanCount = computeSpanCount(minSpanCount);
        // The override below also records the new count.
        setSpanCount(newSpanCount);
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView view, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // remove reference to recycler view to free up memory
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        // use superclass method
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Layout listener for computing span column count.
     *
     */
    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // remove this global layout listener
            final RecyclerView view = recyclerView;
            // removeOnGlobalLayoutListener exists only from API 16; the older name is used below
            // that. The listener is removed first so it runs only once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // This assumes the view's layout manager is a GridLayoutManager. computeSpanCount
            // reads the outer weak reference, so if the view was detached meanwhile, the current
            // count is kept.
            final GridLayoutManager layoutManager
                    = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }

}
