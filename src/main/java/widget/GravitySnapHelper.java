/*
 * Snaps a LinearLayoutManager list to one edge (START, END, TOP or BOTTOM), building on
 * LinearSnapHelper. findSnapView picks a view near the chosen edge, and
 * calculateDistanceToFinalSnap turns it into x and y scroll offsets. START and TOP use the
 * end-edge view search and end distances; END and BOTTOM use the start-edge ones. In a
 * right-to-left layout, the horizontal start and end edges are swapped. An optional listener hears
 * the completely visible position at the gravity's edge once scrolling goes idle after a snap. The
 * snapped flag links findSnapView to that scroll listener.
 */
package widget;

import android.view.Gravity;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

public class GravitySnapHelper extends androidx.recyclerview.widget.LinearSnapHelper {

    /**
     * Always one of the four constants accepted by the constructor.
     */
    private int gravity;
    /**
     * Set only in attachToRecyclerView and only for START or END gravity, so it stays false for
     * TOP and BOTTOM.
     */
    private boolean rtl;
    private OnSnapListener listener;
    private boolean snapped;
    private OrientationHelper verticalHelper;
    private OrientationHelper horizontalHelper;
    /**
     * Added to the list only if a listener exists at attach time; a listener supplied any other
     * way would never be called.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // A new fling clears the flag. findSnapView sets it again when it picks a target.
            if (newState == RecyclerView.SCROLL_STATE_SETTLING)
                snapped = false;
            // Reports only when the last findSnapView call found a target, and reports only once per snap.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && snapped && listener != null) {
                // The first or last completely visible position, depending on gravity. This is
                // NO_POSITION when no item is fully visible, and then nothing is reported.
                int position = findTargetSnapPosition(recyclerView);
                if (position != RecyclerView.NO_POSITION) {
                    listener.onSnapPositionChanged(position);
                }

                snapped = false;
            }
        }
    };

    public GravitySnapHelper(int gravity) {
        this(gravity, null);
    }

    public GravitySnapHelper(int gravity, OnSnapListener onSnapListener) {
        // START and END are the relative gravity constants. LEFT, RIGHT, CENTER and combined flags
        // such as TOP|START are rejected.
        if (gravity == Gravity.START || gravity == Gravity.END ||
                gravity == Gravity.BOTTOM || gravity == Gravity.TOP) {
            this.gravity = gravity;
            this.listener = onSnapListener;
        } else {
            throw new IllegalArgumentException("Invalid gravity value. Use START | " +
                    "END | BOTTOM | TOP constants");
        }
    }

    /**
     * Created once and cached, so each helper stays bound to the first layout manager passed in,
     * in getVerticalHelper as well.
     */
    private OrientationHelper getHorizontalHelper(RecyclerView.LayoutManager layoutManager) {
        if (horizontalHelper == null) {
            horizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
        }
        return horizontalHelper;
    }

    private OrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager) {
        if (verticalHelper == null) {
            verticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
        }
        return verticalHelper;
    }

    /**
     * In RTL, distanceToStart and distanceToEnd hand off to each other once with fromRtl true,
     * which stops the recursion. For example, distanceToStart under RTL returns decoratedEnd −
     * endAfterPadding.
     */
    private int distanceToStart(View targetView, OrientationHelper helper, boolean fromRtl){
        if (rtl && !fromRtl)
            return distanceToEnd(targetView, helper, true);
        else
            return helper.getDecoratedStart(targetView) - helper.getStartAfterPadding();
    }

    private int distanceToEnd(View targetView, OrientationHelper helper, boolean fromRtl){
        if (rtl && !fromRtl)
            return distanceToStart(targetView, helper, true);
        else
            return helper.getDecoratedEnd(targetView) - helper.getEndAfterPadding();
    }

    // Returns the child if more than half of it is visible, otherwise its neighbour
    private View findStartView(RecyclerView.LayoutManager layoutManager,
                                     OrientationHelper helper) {
        // For LTR with totalSpace 1000, a child ending at 940 and 200 wide gives (1000−940)/200 =
        // 0.3. That is not over 0.5, so the view at firstChild−1 is returned, which is null if no
        // view is attached there. A zero-size child makes the float division Infinity or NaN
        // instead of throwing.
        if (layoutManager instanceof LinearLayoutManager) {
            int firstChild = ((LinearLayoutManager) layoutManager)
                    .findFirstVisibleItemPosition();

            if (firstChild == RecyclerView.NO_POSITION) {
                return null;
            }

            View child = layoutManager.findViewByPosition(firstChild);
            float value;
            if (rtl)
                value = (float) helper.getDecoratedStart(child)/helper.getDecoratedMeasurement(child);
            else
                value = (float) (helper.getTotalSpace() - helper.getDecoratedEnd(child))/helper.getDecoratedMeasurement(child);

            // Here "last item" means position 0 is completely visible, and then no snap target is
            // returned.
            boolean isLastItem = ((LinearLayoutManager) layoutManager)
                    .findFirstCompletelyVisibleItemPosition() == 0;

            if (value > 0.5f && !isLastItem) {
                return child;
            } else if (isLastItem) {
                return null;
            } else {
                return layoutManager.findViewByPosition(firstChild - 1);
            }
        }
        return null;
    }

    // Returns the child if more than half of it is visible, otherwise its neighbour
    private View findEndView(RecyclerView.LayoutManager layoutManager,
                                   OrientationHelper helper) {
        // For LTR, a child starting at 120 and 200 wide gives 0.6, so it is returned; below 0.5
        // the view at lastChild+1 is used instead. When the adapter's last item is completely
        // visible, null is returned and no snap happens.
        if (layoutManager instanceof LinearLayoutManager) {
            int lastChild = ((LinearLayoutManager) layoutManager)
                    .findLastVisibleItemPosition();

            if (lastChild == RecyclerView.NO_POSITION) {
                return null;
            }

            View child = layoutManager.findViewByPosition(lastChild);
            float value;
            if (rtl)
                value = (float) (helper.getTotalSpace() - helper.getDecoratedEnd(child))/helper.getDecoratedMeasurement(child);
            else
                value = (float) helper.getDecoratedStart(child)/helper.getDecoratedMeasurement(child);

            boolean isLastItem = ((LinearLayoutManager) layoutManager)
                    .findLastCompletelyVisibleItemPosition() == layoutManager.getItemCount() - 1;

            if (value > 0.5f && !isLastItem) {
                return child;
            } else if (isLastItem) {
                return null;
            } else {
                return layoutManager.findViewByPosition(lastChild + 1);
            }
        }
        return null;
    }

    /**
     * START and TOP report the first completely visible position, and END and BOTTOM the last. A
     * non-linear layout manager gives NO_POSITION.
     */
    private int findTargetSnapPosition(RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            if (gravity == Gravity.START || gravity == Gravity.TOP) {
                return ((LinearLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition();
            } else if (gravity == Gravity.END || gravity == Gravity.BOTTOM) {
                return ((LinearLayoutManager) layoutManager).findLastCompletelyVisibleItemPosition();
            }
        }
        return RecyclerView.NO_POSITION;
    }

    @Override
    public void attachToRecyclerView(RecyclerView recyclerView) {
        // A null list skips the direction and listener setup but is still passed to super, which
        // detaches any current list.
        if (recyclerView != null) {
            if (gravity == Gravity.START || gravity == Gravity.END) {
                // Read from the resources' configuration, not from the RecyclerView's own layout
                // direction.
                rtl = recyclerView.getContext().getResources().getConfiguration()
                        .getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            }

            if (listener != null) {
                recyclerView.addOnScrollListener(scrollListener);
            }
        }
        super.attachToRecyclerView(recyclerView);
    }

    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
        // out[0] is the x offset and out[1] the y offset; an axis that cannot scroll gets 0. For
        // example, with BOTTOM gravity on a vertical list, a target whose decorated top is 300 and
        // no padding gives out[1] = 300.
        int[] out = new int[2];
        if (layoutManager.canScrollHorizontally()) {
            if (gravity == Gravity.START) {
                out[0] = distanceToEnd(targetView, getHorizontalHelper(layoutManager), false);
            } else {
                out[0] = distanceToStart(targetView, getHorizontalHelper(layoutManager), false);
            }
        } else {
            out[0] = 0;
        }
        if (layoutManager.canScrollVertically()) {
            if (gravity == Gravity.TOP) {
                out[1] = distanceToEnd(targetView, getVerticalHelper(layoutManager), false);
            } else {
                out[1] = distanceToStart(targetView, getVerticalHelper(layoutManager), false);
            }
        } else {
            out[1] = 0;
        }
        return out;
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        View target = null;
        if (layoutManager instanceof LinearLayoutManager) {
            if (gravity == Gravity.TOP) {
                target = findEndView(layoutManager, getVerticalHelper(layoutManager));
            } else if (gravity == Gravity.BOTTOM) {
                target = findStartView(layoutManager, getVerticalHelper(layoutManager));
            } else if (gravity == Gravity.START) {
                target = findEndView(layoutManager, getHorizontalHelper(layoutManager));
            } else if (gravity == Gravity.END) {
                target = findStartView(layoutManager, getHorizontalHelper(layoutManager));
            }
        }
        // The scroll listener reads this flag. A null target clears it, so the next idle state
        // reports nothing.
        snapped = target != null;
        return target;
    }

    public interface OnSnapListener {
        void onSnapPositionChanged(int position);
    }
}
