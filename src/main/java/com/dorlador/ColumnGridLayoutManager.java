package com.dorlador;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} that dynamically changes the number of columns as the width of
 * its RecyclerView changes.
 * <p>
 * On tablets we want to attempt to get "approximately square" cells. To determine the number
 * of columns we would use to achieve this goal, we first get the width of the entire
 * RecyclerView, and get a target width using the minimum number of columns as a parameter.
 * We then find the number of columns which, when used to divide the total width of the
 * RecyclerView, produces a value closest to the previously obtained target width. This value
 * is then used as the actual span count. On other devices the minimum number of columns is
 * used.
 * </p>
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Updated by every setSpanCount.
     */
    protected int lastSpanCount;

    /**
     * The count given at construction, the minimum of every recompute.
     */
    protected final int minSpanCount;

    /**
     * Held weakly so the manager does not keep a detached RecyclerView alive. It is cleared again
     * on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        minSpanCount = spanCount;
    }

    /**
     * Returns min when no view is attached, when the view has no width yet, or on non-tablets. min
     * must be positive, because both divisions below use it.
     */
    protected final int computeSpanCount(int min) {
        RecyclerView rv = recyclerViewRef.get();
        if (rv == null) {
            return min;
        }
        if (rv.getWidth() == 0) {
            // If RecyclerView hasn't been laid out yet, wait until it
            // has before computing a new column size.
            rv.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new SpanCountUpdater(rv));
            return min;
        }
        Context context = rv.getContext();
    	boolean isTablet = DisplayUtils.isTablet(context);

    	int spanCount = min;
    	if (isTablet) {
        
	        // Get width of entire RecyclerView
	        int viewWidth = rv.getWidth();
	
		    // Get desired width, given minimum number of columns
		    int columnWidth = DisplayUtils.getDisplayWidth(context) / min;
		
	
	        // Calculate the number of "approximately square" columns that fit this
	        // RecyclerView with width getWidth(). We said "approximately square",
	        // but really we want to minimize the difference between the width of a
	        // cell and the purported height (which is actually just equal to the
	        // calculated cell width).
	        
	    	int bestSpanCount = min;
	    	int lastDiff = Integer.MAX_VALUE;
	    	int bestDiff = Integer.MAX_VALUE;
	    	// Example with integer division: display 800, min 2, so the target is 400; view 1600
	    	// gives diffs of 400, 133, 0 and then 80, so the loop stops and the result is 4.
	    	for (int i = 0; i < 9; i++) {
	    		// Cell width would be the total width of the RecyclerView divided
	    		// by the number of columns we're *currently* testing. We will
	    		// compare the new cell width to the desired width.
	    		int testCount = min + i;
	    		int diff = Math.abs((viewWidth / testCount) - columnWidth);
	    		if (diff < bestDiff) {
	    			bestDiff = diff;
	    			bestSpanCount = testCount;
	    		} else if (diff > lastDiff) {
	    			// We've passed the "local minimum", i.e. the point where the
	    			// new cell width would be closest to the desired width.
	    			// There's no point in iterating further.
	    			break;
	    		}
	    		lastDiff = diff;
	    	}
	    	spanCount = bestSpanCount;
    	} else {
    		spanCount = min;
    	}
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // Recompute, because the width may differ from when the view was last attached.
        setSpanCount(computeSpanCount(minSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        lastSpanCount = spanCount;
    }

  
    protected final class SpanCountUpdater
    implements ViewTreeObserver.OnGlobalLayoutListener {
    
        private RecyclerView recyclerView;

		public SpanCountUpdater(RecyclerView recyclerView) {
			super();
			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation")
		@Override
        public final void onGlobalLayout() {
            RecyclerView view = recyclerView;
            // Below API 16 only the older, deprecated method name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Assumes the view still uses a GridLayoutManager. The count is still computed by this
            // manager.
            GridLayoutManager glm = (GridLayoutManager) recyclerView.getLayoutManager();
            glm.setSpanCount(computeSpanCount(minSpanCount));
        }
    
    }

}
