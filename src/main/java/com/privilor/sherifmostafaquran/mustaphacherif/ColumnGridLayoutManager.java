package com.privilor.sherifmostafaquran.mustaphacherif;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} which ensures that the columns are of a suitable width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    private static final int MAX_COUNT_EXTENSION = 9;

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int spanCount; // Remember the span count for recalculation.

    /**
     * This class is used to update the span count for the {@link GridLayoutManager}. It must be
     * done this way, since the {@link RecyclerView} width is not available before it has been
     * measured.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        /**
         * Create the {@link SpanCountUpdater}.
         *
         * @param recyclerView  The {@link RecyclerView} which needs a span count update.
         */
        public SpanCountUpdater(final RecyclerView recyclerView) {
            super();
            this.recyclerView = recyclerView;
        }

        /**
         * Recalculate the span count and update the {@link GridLayoutManager}.
         */
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Removed at once so the update runs only on the first layout.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Set past this class's setSpanCount, so spanCount keeps the base count.
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }

    /**
     * Create the {@link ColumnGridLayoutManager}.
     *
     * @param context       The {@link android.content.Context} in which the manager will work.
     * @param spanCount     The default span count for the manager.
     */
    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
    }

    /**
     * Recalculate the span count.
     *
     * The algorithm below compares the column width of the default span count with the expected
     * width and then tries higher counts, keeping the one whose column width comes closest to it.
     * The search stops as soon as the difference starts growing again.
     *
     * @param baseSpanCount  The intended span count.
     * @return  The actual span count.
     */
    protected final int calculateSpanCount(final int baseSpanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            return baseSpanCount;
        }

        // The width is not known before the view has been laid out, so recalculate afterwards.
        if (recyclerView.getWidth() == 0) {
            // A new listener is added on each call made while the width is still 0.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));

            return baseSpanCount;
        }

        final Context context = recyclerView.getContext();
        final boolean fits = DisplayUtils.isColumnAdjustmentEnabled(context);

        if (!fits) {
            return baseSpanCount;
        }

        final int recyclerViewWidth = recyclerView.getWidth();
        final int windowWidth = DisplayUtils.getReferenceWidth(context);
        // Example: window 1080 and base 3 give an expected width of 360. In a 1440 view, 3 columns
        // are 480 wide (diff 120), 4 are 360 (diff 0), and 5 are 288 (diff 72, growing), so 4 is
        // returned. baseSpanCount must be at least 1.
        final int expectedWidth = windowWidth / baseSpanCount;
        int lowestDiff = Integer.MAX_VALUE;
        int spanCount = baseSpanCount;
        int prevDiff = Integer.MAX_VALUE;

        for (int i = 0; i < MAX_COUNT_EXTENSION; ++i) {
            final int currentSpanCount = baseSpanCount + i;
            final int currentWidth = recyclerViewWidth / currentSpanCount;
            final int currentDiff = Math.abs(currentWidth - expectedWidth);

            // On equal differences the smaller span count is kept.
            if (currentDiff < lowestDiff) {
                lowestDiff = currentDiff;
                spanCount = currentSpanCount;
            } else if (currentDiff > prevDiff) {
                // If we're diverging, we're not interested.
                break;
            }

            prevDiff = currentDiff;
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView view) {
        super.onAttachedToWindow(view);
        // A weak reference keeps this manager from holding a detached view in memory.
        recyclerViewRef = new WeakReference<>(view);
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView view, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // After detaching, calculateSpanCount returns the base count unchanged.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        // Stored so that reattaching recalculates from the span count last set from outside;
        // the adjusted counts are set through super.
        this.spanCount = spanCount;
    }
}
