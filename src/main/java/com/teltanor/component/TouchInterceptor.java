/*
 * Lets users reorder list rows by dragging a row's handle. On a down event over a row's dragger,
 * onInterceptTouchEvent copies the row into a tinted bitmap and shows it in its own window.
 * onTouchEvent then moves that window with the finger, picks the target position, reshapes rows to
 * open a gap there and scrolls near the edges. On up or cancel the window is removed and
 * restoreChildHeights resets the rows. DropListener receives the start and target positions unless
 * the row was released in the left removal zone. removeMode 0 adds fling-to-remove, fading and
 * horizontal movement, 1 fading only, and 2 horizontal movement, which setTrashcan also selects.
 */
package com.teltanor.component;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.teltanor.etrade.th.R;

public class TouchInterceptor extends ListView {
    public TouchInterceptor(Context context,  AttributeSet attrs) {
        super(context, attrs);
        // Row heights, scroll speeds and the touch slop must be known before any drag starts.
        loadDimensions();
    }

    public TouchInterceptor(Context context) {
        this(context, null);
        loadDimensions();
    }

    /**
     * Adapter base the list requires. The drag code looks up each row's separator (lineViewId) and
     * handle (draggerId) by these ids and casts every row view to LinearLayout. A lineViewId of 0
     * or less turns off separator toggling.
     */
    public abstract static class DragListAdapter extends BaseAdapter {
        int lineViewId = R.id.line;
        int draggerId = R.id.dragger;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Any other adapter type is refused because the drag code needs the ids above; null still
        // passes and clears the stored adapter.
        if (adapter != null && !(adapter instanceof DragListAdapter)) {
            throw new UnsupportedOperationException("Please use MyAdapter");
        }
        this.adapter = (DragListAdapter) adapter;
        super.setAdapter(adapter);
    }

    /**
     * This listener is notified whenever the user performs a drag.
     */
    public interface DragListener {
    }

    /**
     * This listener is notified when the user drops the dragged item.
     */
    public interface DropListener {
        /**
         * Called when the user drops the dragged item onto a new position.
         * 
         * @param from
         *            position the item was picked from
         * @param to
         *            position where the item was dropped
         */
        void onDrop(int from, int to);
    }

    /**
     * Setting this listener enables removing a dragged item by a fling when the remove mode is 0.
     */
    public interface RemoveListener {
    }

    /**
     * Window parameters of the floating copy; x and y are screen coordinates, rewritten on every
     * move.
     */
    private WindowManager.LayoutParams dragLayoutParams;
    private Bitmap dragBitmap;
    private ImageView dragView;
    private GestureDetector gestureDetector;
    /**
     * Child count seen at the last reshaping pass; a change forces another pass even when the
     * target did not move.
     */
    private int lastChildCount;
    private int halfNormalHeight;
    private int listHeight;
    /**
     * Scroll triggers in list pixels: rows scroll once the finger goes below lowerScrollBound or
     * above upperScrollBound.
     */
    private int lowerScrollBound;
    private int upperScrollBound;
    private int normalHeight;
    private int expandedHeight;
    /**
     * Adapter position of the picked row (startPosition) and of the current drop target
     * (currentPosition).
     */
    private int startPosition;
    private int currentPosition;
    private int scrollSpeedSlow;
    private int scrollSpeedFast;
    /**
     * The default -1 turns on none of the mode-specific behaviors: the copy moves only vertically,
     * never fades and has no left-edge release zone.
     */
    private int removeMode = -1;
    private Rect hitRect = new Rect();
    /**
     * Screen offset of the list, as raw minus local coordinates, added to list coordinates to
     * place the overlay window.
     */
    private int rawOffsetX;
    private int rawOffsetY;
    private Drawable trashcan;
    private DragListener dragListener;
    private DropListener dropListener;
    private RemoveListener removeListener;
    /**
     * Finger position inside the picked row, kept so the copy stays under the same point of the
     * finger.
     */
    private int touchOffsetX;
    private int touchOffsetY;
    private DragListAdapter adapter;
    private WindowManager windowManager;
    private Paint paint = new Paint();

    private int touchSlop;

    /**
     * 回傳給定座標所在的列表位置.
     * 
     * @param x 左右距離, 固定
     */
    private int findPositionAt(int x, int y) {
        // A point above the list's top is found by probing one row lower and subtracting one. With
        // normalHeight 60, y -10 probes 50, and a hit at position 5 gives 4. Each recursion adds
        // normalHeight, so it ends for positive heights. A result of 0 or -1 falls through to the
        // direct test below.
        if (y < 0) {
            int result = findPositionAt(x, y + normalHeight);
            if (result > 0) {
                result--;
                return result;
            }
        }

        Rect rect = hitRect;
        int count = getChildCount();
        // Children are tested from last to first; adding the first visible position turns the
        // child index into an adapter position.
        for (int i = count - 1; i >= 0; i--) {
            getChildAt(i).getHitRect(rect);
            if (rect.contains(x, y)) {
                return getFirstVisiblePosition() + i;
            }
        }

        return -1;
    }

    private void loadDimensions() {
        // read configuration on ViewConfiguration.
        ViewConfiguration vc = ViewConfiguration.get(getContext());
        touchSlop = vc.getScaledTouchSlop();

        Resources resources = getResources();
        normalHeight = resources.getDimensionPixelSize(ComponentRes.dimen.touchinterceptor_normal_height);
        // Half a row height, used to shift the probe point when choosing the drop target.
        halfNormalHeight = normalHeight / 2;
        expandedHeight = resources.getDimensionPixelSize(ComponentRes.dimen.touchinterceptor_expanded_height);
        scrollSpeedSlow = resources.getDimensionPixelSize(ComponentRes.dimen.touchinterceptor_scroll_speed1);
        scrollSpeedFast = resources.getDimensionPixelSize(ComponentRes.dimen.touchinterceptor_scroll_speed2);
    }

    private void restoreChildHeights() {
        // Walks the children until one is missing. The adapter is then set again and the list laid
        // out, so rows recycled during the drag come back. The walk continues from the same index
        // and stops when a child is still missing after the relayout.
        for (int i = 0;; i++) {
            View child = getChildAt(i);
            if (null == child) {
                // Reset the adapter to force the list to lay out its children again.
                int currentPos = getFirstVisiblePosition();
                // Needs at least one child: the scroll position is saved from the first child and
                // restored after the reset.
                int beginTop = getChildAt(0).getTop();
                setAdapter(adapter);
                setSelectionFromTop(currentPos, beginTop);
                // An IllegalStateException from layoutChildren is ignored; child then stays null
                // and ends the loop.
                try {
                    layoutChildren();
                    child = getChildAt(i);
                } catch (IllegalStateException ex) {
                }

                if (null == child) {
                    break;
                }
            }

            // Each row goes back to normal height, visible state, bottom gravity and a visible
            // separator, undoing the drag's reshaping.
            ViewGroup.LayoutParams params = child.getLayoutParams();
            params.height = normalHeight;
            child.setLayoutParams(params);
            child.setVisibility(View.VISIBLE);
            LinearLayout childView = (LinearLayout) child;
            childView.setGravity(Gravity.BOTTOM);
            if (adapter.lineViewId > 0) {
                childView.findViewById(adapter.lineViewId).setVisibility(View.VISIBLE);
            }
        }
    }

    private void cleanupDragView() {
        // Removes the floating window, frees the bitmap and resets the trashcan to level 0. Parts
        // already cleared are skipped, so this can run at the start of every drag.
        if (dragView != null) {
            dragView.setVisibility(View.GONE);
            WindowManager wm = (WindowManager) getContext().getSystemService("window");
            wm.removeView(dragView);
            dragView.setImageDrawable(null);
            dragView = null;
        }

        if (dragBitmap != null) {
            dragBitmap.recycle();
            dragBitmap = null;
        }

        if (trashcan != null) {
            trashcan.setLevel(0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The fling detector is built once, on the first intercepted event after a RemoveListener
        // is set, and only in mode 0. Changing the mode later does not rebuild it.
        if (removeListener != null && gestureDetector == null) {
            if (removeMode == 0) {
                gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        if (dragView != null) {
                            // A fast leftward, mostly horizontal fling ends the drag without a
                            // drop. vx -1500 with vy 1000 passes (1500 > 1300); with vy 1200 it
                            // fails (1500 < 1560). Any fling during a drag is consumed.
                            if (velocityX < -1000) {
                                if ((velocityX < -1000) && (Math.abs(velocityX) > (1.3 * Math.abs(velocityY)))) {
                                    Rect r = hitRect;
                                    dragView.getDrawingRect(r);
                                    cleanupDragView();
                                    restoreChildHeights();
                                }
                            }

                            return true;
                        }

                        return false;
                    }
                });
            }
        }
        // A drag can only begin on a down event and only when a DragListener or DropListener is
        // set.
        if ((dragListener != null || dropListener != null) && ev.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            int itemnum = pointToPosition(x, y);
            if (itemnum == AdapterView.INVALID_POSITION) {
                return super.onInterceptTouchEvent(ev);
            }

            // pointToPosition gives an adapter position; subtracting the first visible position
            // turns it into a child index.
            View item = getChildAt(itemnum - getFirstVisiblePosition());
            touchOffsetX = x - item.getLeft();
            touchOffsetY = y - item.getTop();
            rawOffsetX = ((int) ev.getRawX()) - x;
            rawOffsetY = ((int) ev.getRawY()) - y;

            View dragger = item.findViewById(adapter.draggerId);
            int draggerLeft = -1;
            if (dragger != null && dragger.getVisibility() == View.VISIBLE) {
                Rect r = new Rect();
                dragger.getHitRect(r);
                draggerLeft = r.left;
            }

            // The drag starts only when the handle is visible and the touch lies right of its left
            // edge; touches elsewhere take normal list handling.
            if ((draggerLeft >= 0) && (x > draggerLeft)) {
                // Pre-cache this item for later use.
                item.setDrawingCacheEnabled(true);
                // Destroying the cache makes getDrawingCache below render the row afresh instead
                // of returning an old image.
                item.destroyDrawingCache();

                // Create a copy of the DrawingCache.
                Bitmap bitmap = Bitmap.createBitmap(item.getDrawingCache());

                // Removes a copy left from an earlier drag before the new one is added.
                cleanupDragView();

                dragLayoutParams = new WindowManager.LayoutParams();
                dragLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                // x minus touchOffsetX is the row's left edge, and adding the raw offset places
                // the window exactly over the row on screen.
                dragLayoutParams.x = x - touchOffsetX + rawOffsetX;
                dragLayoutParams.y = y - touchOffsetY + rawOffsetY;
                dragLayoutParams.height = LayoutParams.WRAP_CONTENT;
                dragLayoutParams.width = LayoutParams.WRAP_CONTENT;
                // Not focusable or touchable, so touches keep reaching the list while the copy
                // floats above it.
                dragLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                dragLayoutParams.format = PixelFormat.TRANSLUCENT;
                dragLayoutParams.windowAnimations = 0;

                Canvas canvas = new Canvas(bitmap);

                // Tints the copy with a translucent fill, then outlines it with a 3dp border.
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0x60808080);
                paint.setStrokeWidth(0.0f);
                canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(0xffff8040);
                paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getContext().getResources().getDisplayMetrics()));
                canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), paint);

                Context context = getContext();
                ImageView v = new ImageView(context);
                v.setPadding(0, 0, 0, 0);
                v.setImageBitmap(bitmap);
                // Image alpha 160 out of 255 makes the copy partly see-through.
                v.setAlpha(160);
                dragBitmap = bitmap;

                windowManager = (WindowManager) context.getSystemService("window");
                windowManager.addView(v, dragLayoutParams);
                dragView = v;

                // The target starts at the picked row, so the first move reshapes rows relative to
                // it.
                currentPosition = itemnum;
                startPosition = currentPosition;
                listHeight = getHeight();

                // Scrolling waits until the finger moves touchSlop away from the start or passes
                // the outer thirds. With height 900, y 200 and slop 16, upper is 184 and lower is
                // 600.
                upperScrollBound = Math.min(y - touchSlop, listHeight / 3);
                lowerScrollBound = Math.max(y + touchSlop, listHeight * 2 / 3);

                // Returns false, so the down event is not intercepted; the drag is then handled in
                // onTouchEvent for as long as dragView is set.
                return false;
            }

            // The touch missed the handle: any leftover copy is removed and normal handling
            // follows.
            cleanupDragView();
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The fling detector receives every event, whether or not a drag is active.
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }

        // While a floating copy exists, every event is consumed here, so the list itself neither
        // scrolls nor clicks.
        if ((dragListener != null || dropListener != null) && dragView != null) {
            int action = ev.getAction();
            switch (action) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    Rect r = hitRect;
                    // The copy's size is read before cleanup removes it; its right edge supplies
                    // the width for the removal zone.
                    dragView.getDrawingRect(r);
                    cleanupDragView();

                    // In modes 0 and 1, releasing with x in the left quarter of the copy's width
                    // skips the drop; width 400 means x below 100. A target inside the header rows
                    // is moved to the first row after them.
                    if ((!(((removeMode == 1) || (removeMode == 0)) && (ev.getX() < (r.right * 1 / 4))))) {
                        if (dropListener != null && currentPosition >= 0 && currentPosition < getCount()) {
                            if (currentPosition < getHeaderViewsCount()) {
                                currentPosition = getHeaderViewsCount();
                            }
                            dropListener.onDrop(startPosition, currentPosition);
                        }
                    }
                    // Runs on every release, dropped or not, to close the gap and show the hidden
                    // row again.
                    restoreChildHeights();
                    break;

                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    int x = (int) ev.getX();
                    int y = (int) ev.getY();

                    if ((removeMode == 1) || (removeMode == 0)) {
                        // Fades the copy near the left edge: with width 400, x 100 gives alpha
                        // 0.5, and anything from 200 rightward stays at 1.
                        int snapWidth = dragView.getWidth() / 2;
                        float alpha = 1.0f;
                        if (x < snapWidth) {
                            alpha = ((float) x) / snapWidth;
                        }

                        dragLayoutParams.alpha = alpha;
                    }

                    // Horizontal tracking happens only in modes 0 and 2; otherwise the copy keeps
                    // its starting column.
                    if ((removeMode == 0) || (removeMode == 2)) {
                        dragLayoutParams.x = x - touchOffsetX + rawOffsetX;
                    }

                    dragLayoutParams.y = y - touchOffsetY + rawOffsetY;
                    windowManager.updateViewLayout(dragView, dragLayoutParams);

                    if (trashcan != null) {
                        int width = dragView.getWidth();
                        // Trashcan level 2 in the bottom quarter of the list, 1 right of a quarter
                        // of the copy's width, 0 otherwise.
                        if (y > getHeight() * 3 / 4) {
                            trashcan.setLevel(2);
                        } else if (width > 0 && x > width / 4) {
                            trashcan.setLevel(1);
                        } else {
                            trashcan.setLevel(0);
                        }
                    }

                    // Probes at the list's left padding, half a row above the copy's top edge. A
                    // hit at or above the start row is raised by one, because the picked row no
                    // longer takes space. A miss above the list maps to the first visible row.
                    int itemnum = findPositionAt(getListPaddingLeft(), y - touchOffsetY - halfNormalHeight);
                    if (itemnum >= 0) {
                        if (itemnum <= startPosition) {
                            itemnum++;
                        }
                    } else if (y - touchOffsetY - halfNormalHeight < 0) {
                        itemnum = getFirstVisiblePosition();
                    }

                    // The target never passes the last position.
                    if (itemnum >= getCount() - 1) {
                        itemnum = getCount() - 1;
                    }

                    if (itemnum >= 0) {
                        // Rows are reshaped only when the drag starts, the target changes or
                        // recycling changed the child count.
                        if (((action == MotionEvent.ACTION_DOWN) || (itemnum != currentPosition) || (lastChildCount != getChildCount()))) {

                            currentPosition = itemnum;

                            // d is the child index of the target.
                            int d = currentPosition - getFirstVisiblePosition();
                            if (currentPosition > startPosition) {
                                // current position is behind the removed item, activate the drop item below the
                                // current item
                                d++;
                            }

                            int headerCount = this.getHeaderViewsCount();
                            // item is the picked row's child, or null once that row has scrolled
                            // out of view.
                            View item = getChildAt(startPosition - getFirstVisiblePosition());
                            int i = 0;
                            for (;; i++) {
                                View child = getChildAt(i);

                                if (child == null) {
                                    break;
                                }
                                int newHeight = this.normalHeight;

                                int visibility = View.VISIBLE;
                                int gravity = Gravity.BOTTOM;
                                if (currentPosition < headerCount && i == headerCount) {
                                    // This is a hack to adjust the first view if we're currently above it.
                                    if (!child.equals(item)) {
                                        visibility = View.VISIBLE;
                                        newHeight = this.expandedHeight;
                                    } else {
                                        gravity = Gravity.BOTTOM;
                                        visibility = View.INVISIBLE;
                                    }
                                } else {
                                    if (!child.equals(item)) {
                                        visibility = View.VISIBLE;
                                        // Dropping at the last position opens the gap below the
                                        // row before it, using top gravity. Otherwise row d grows
                                        // with its content at the bottom, leaving the gap above
                                        // it. Targets in the header range use the branch above
                                        // instead.
                                        if (i != 0 && i == d - 1 && currentPosition == getCount() - 1 && currentPosition != startPosition) {
                                            newHeight = expandedHeight;
                                            gravity = Gravity.TOP;
                                        } else if (i == d &&
                                                currentPosition >= headerCount && currentPosition < getCount() - 1) {
                                            newHeight = expandedHeight;
                                        }

                                    } else {
                                        // The picked row shrinks to 1 pixel once moved away, and
                                        // is only hidden while still over its own slot.
                                        if (currentPosition != startPosition) {
                                            visibility = View.VISIBLE;
                                            newHeight = 1;
                                        } else {
                                            visibility = View.INVISIBLE;
                                        }
                                    }
                                }
                                ViewGroup.LayoutParams params = child.getLayoutParams();
                                params.height = newHeight;
                                child.setLayoutParams(params);
                                ((LinearLayout) child).setGravity(gravity);
                                // The separator shows only on bottom-aligned rows, so a row with
                                // its gap below hides its line.
                                if (adapter.lineViewId > 0) {
                                    if (gravity == Gravity.BOTTOM) {
                                        child.findViewById(adapter.lineViewId).setVisibility(View.VISIBLE);
                                    } else {
                                        child.findViewById(adapter.lineViewId).setVisibility(View.INVISIBLE);
                                    }
                                }
                                child.setVisibility(visibility);
                            }

                            // i ends as the number of children walked.
                            lastChildCount = i;

                        }

                        // scroll when scroll limit is reached
                        if (y >= listHeight / 3) {
                            // Once the finger reaches the middle area, the bounds widen back to
                            // the thirds, dropping the slop-based values set at the start.
                            upperScrollBound = listHeight / 3;
                        }

                        if (y <= listHeight * 2 / 3) {
                            lowerScrollBound = listHeight * 2 / 3;
                        }
                        int scrollSpeed = 0;
                        // Fast speed starts past the midpoint of the remaining area: lower 600 and
                        // height 900 switch at 750. Upward, fast speed applies below half of
                        // upperScrollBound.
                        if (y > lowerScrollBound) {
                            // scroll the list up a bit
                            scrollSpeed = (y > (lowerScrollBound + listHeight) / 2) ? scrollSpeedFast : scrollSpeedSlow;
                        } else if (y < upperScrollBound) {
                            // scroll the list down a bit
                            scrollSpeed = -((y < upperScrollBound / 2) ? scrollSpeedFast : scrollSpeedSlow);

                            // already at the top, no scrolling
                            int firstVisiblePosition = getFirstVisiblePosition();
                            // No upward scroll when position 0 is first and its top is already at
                            // or below the top padding.
                            if (firstVisiblePosition == 0 && getChildAt(0).getTop() >= getPaddingTop()) {
                                scrollSpeed = 0;
                            }

                        }

                        if (scrollSpeed != 0) {
                            View v = getChildAt(0);
                            if (v != null) {
                                int pos = getFirstVisiblePosition();
                                int offset = ((v == null) ? 0 : v.getTop()) - getListPaddingTop();
                                // Shifting the first row's offset by scrollSpeed scrolls by that
                                // many pixels; positive values move the content up.
                                setSelectionFromTop(pos, offset - scrollSpeed);
                            }
                        }
                    }

                    break;
            }

            return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Either this or a DropListener enables dragging; DragListener declares no callbacks.
     */
    public void setDragListener(DragListener l) {
        dragListener = l;
    }

    public void setDropListener(DropListener l) {
        dropListener = l;
    }

    public void setRemoveListener(RemoveListener l) {
        // Only has an effect in mode 0, where it enables the fling detector.
        removeListener = l;
    }

    public void setRemoveMode(int mode) {
        // setTrashcan later overwrites this with mode 2, so keeping another mode requires calling
        // this afterwards.
        removeMode = mode;
    }

    public void setTrashcan(Drawable trash) {
        trashcan = trash;
        removeMode = 2;
    }
}
