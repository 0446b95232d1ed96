/*
 * Wraps the adapter passed in so every row is a MenuRow: the caller's view at full width with a
 * strip of menu buttons laid out past its right edge, shown by scrolling the row. A touch-down
 * records its start point and row and closes any other open row. The first move past the touch
 * slop that is more sideways than vertical turns the gesture into a swipe, either while
 * intercepting or in onTouchEvent. Moves then scroll the row from where it started, and the lift
 * snaps it fully open or shut; mOpenRow names the one open row.
 */
package utils.SwipeListView;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * A ListView whose rows, swiped left, reveal the buttons the SwipeMenuCreator made for them. The
 * adapter set here is wrapped so that each row sits beside its menu; at most one row is open.
 */
public class SwipeMenuListView extends ListView {

    /**
     * position is the row's adapter position at click time and index the button's place in the
     * menu; returning true leaves the row open, and with no listener set a click just closes it.
     */
    public interface OnMenuItemClickListener {
        /** Returning false closes the row. */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    /**
     * onSwipeStart is called once when a gesture becomes a swipe, onSwipeEnd on its lift or
     * cancel, both with the touched row's position.
     */
    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private OnSwipeListener mOnSwipeListener;
    /**
     * Least sideways move, in pixels scaled for the screen, before a swipe can start.
     */
    private final int mTouchSlop;
    /**
     * Down point of the current gesture; both the direction test and the drag distance are
     * measured from it.
     */
    private float mDownX, mDownY;
    /**
     * Row under the current touch-down, or null over a header, footer or space without a row, in
     * which case no swipe starts.
     */
    private MenuRow mTouchRow;
    private MenuRow mOpenRow;
    private boolean mSwiping;
    /**
     * Row scroll at swipe start, so dragging an open row carries on from its open position: with a
     * 200 pixel menu, moving 50 pixels right gives 200 - 50 = 150.
     */
    private int mStartOffset;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        mOnSwipeListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // A null adapter is passed on as is; any other is wrapped, so its rows all come back as
        // MenuRows.
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            mSwiping = false;
            // pointToPosition gives an adapter position and subtracting the first visible one
            // gives the child index, e.g. position 12 with 10 first visible is child 2. With no
            // row there it returns -1, the index is negative and getChildAt returns null.
            View child = getChildAt(pointToPosition((int) mDownX, (int) mDownY) - getFirstVisiblePosition());
            mTouchRow = child instanceof MenuRow ? (MenuRow) child : null;
            // A touch on another row closes the open one.
            if (mOpenRow != null && mOpenRow != mTouchRow) {
                mOpenRow.close();
            }
        } else if (startSwipe(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The swipe can also start here when no child took the down; until it does, events get the
        // list's normal handling.
        if (!mSwiping && !startSwipe(ev)) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Leftward travel adds to the start scroll: from 0, a finger at x 300 moved to 220
                // asks for 80, which setOffset keeps between 0 and the menu width.
                mTouchRow.setOffset(mStartOffset + (int) (mDownX - ev.getX()));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Snaps open when more than half of the menu shows.
                mSwiping = false;
                // With a 200 pixel menu, a scroll of 120 opens fully, as 240 is more than 200; a
                // scroll of exactly 100 closes.
                if (mTouchRow.getScrollX() * 2 > mTouchRow.menuWidth()) {
                    mTouchRow.setOffset(mTouchRow.menuWidth());
                    // Any other open row was already closed on the touch-down, so at most one
                    // stays open.
                    mOpenRow = mTouchRow;
                } else {
                    mTouchRow.close();
                }
                if (mOnSwipeListener != null) {
                    mOnSwipeListener.onSwipeEnd(mTouchRow.mPosition);
                }
                break;
        }
        // Every event of a swipe is consumed, so the list neither scrolls nor clicks during it.
        return true;
    }

    /** Starts a swipe on a mostly horizontal move past the touch slop over a row. */
    private boolean startSwipe(MotionEvent ev) {
        // Only the size of the sideways move counts, so a rightward drag can start a swipe that
        // closes an open row. With a slop of 16, a move of 20 across and 25 down starts nothing
        // yet; 40 across and 25 down starts it.
        float dx = Math.abs(ev.getX() - mDownX);
        if (mTouchRow == null || ev.getActionMasked() != MotionEvent.ACTION_MOVE
                || dx < mTouchSlop || dx < Math.abs(ev.getY() - mDownY)) {
            return false;
        }
        mSwiping = true;
        mStartOffset = mTouchRow.getScrollX();
        // The list stops its own press, click and scroll handling of this gesture, and the
        // parents (a pager, a scroll view) leave it to the list.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
        requestDisallowInterceptTouchEvent(true);
        if (mOnSwipeListener != null) {
            mOnSwipeListener.onSwipeStart(mTouchRow.mPosition);
        }
        return true;
    }

    /** Wraps the caller's adapter: each of its rows is put in a MenuRow beside a new menu. */
    private class MenuAdapter extends BaseAdapter {
        private final ListAdapter mAdapter;

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
            // Changes in the caller's adapter are forwarded, so the list redraws when the caller
            // notifies its own adapter.
            mAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public int getItemViewType(int position) {
            // View types pass through, so a recycled row holds content of the type the caller's
            // adapter can reuse.
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is always a MenuRow, as this adapter returns nothing else.
            MenuRow row = (MenuRow) convertView;
            if (row == null) {
                SwipeMenu menu = new SwipeMenu();
                if (mMenuCreator != null) {
                    // The creator gets no position, so the menu is built once per new MenuRow and
                    // kept while the row is reused for other items.
                    mMenuCreator.create(menu);
                }
                row = new MenuRow(getContext(), menu);
            }
            // A recycled row shown for another item starts closed.
            if (row.mPosition != position) {
                // The same item rebound, as after a data change, keeps its open state.
                row.close();
            }
            row.mPosition = position;
            // The caller's adapter gets the row's previous content to reuse; setContent swaps
            // views only when it returns a different one.
            row.setContent(mAdapter.getView(position, row.mContent, parent));
            return row;
        }
    }

    /** One list row: the caller's row at full width, its menu laid out to the right of it. */
    private class MenuRow extends ViewGroup {
        private final SwipeMenu mMenu;
        private final LinearLayout mMenuView;
        private View mContent;
        /**
         * -1 until first bound, so a new row never matches a position.
         */
        private int mPosition = -1;

        MenuRow(Context context, SwipeMenu menu) {
            super(context);
            mMenu = menu;
            mMenuView = new LinearLayout(context);
            List<SwipeMenuItem> items = menu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                final int index = i;
                SwipeMenuItem item = items.get(i);
                ImageView itemView = new ImageView(context);
                itemView.setScaleType(ImageView.ScaleType.CENTER);
                itemView.setBackground(item.getBackground());
                itemView.setImageDrawable(item.getIcon());
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // mPosition is read at click time, so a recycled row reports the item it
                        // now shows.
                        if (mOnMenuItemClickListener == null
                                || !mOnMenuItemClickListener.onMenuItemClick(mPosition, mMenu, index)) {
                            close();
                        }
                    }
                });
                // Width in pixels from the item; height fills the row.
                mMenuView.addView(itemView, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
            }
            addView(mMenuView);
        }

        void setContent(View content) {
            if (content != mContent) {
                if (mContent != null) {
                    removeView(mContent);
                }
                mContent = content;
                // Index 0 keeps the content before the menu strip among the children.
                addView(content, 0);
            }
        }

        int menuWidth() {
            // Sum of the button widths once measured; 0 before that or with no buttons, and then
            // setOffset keeps the row shut.
            return mMenuView.getMeasuredWidth();
        }

        void setOffset(int offset) {
            // Clamps to the menu: with a 200 pixel menu, 250 scrolls to 200 and -30 to 0.
            scrollTo(Math.max(0, Math.min(offset, menuWidth())), 0);
        }

        void close() {
            scrollTo(0, 0);
            // Clears mOpenRow only when this row is the one recorded, so closing a recycled row
            // leaves another open row tracked.
            if (mOpenRow == this) {
                mOpenRow = null;
            }
        }

        /** Tells a pager around the list that a left swipe here belongs to the row. */
        @Override
        public boolean canScrollHorizontally(int direction) {
            // A positive direction is true while the row is not fully open; a negative one is true
            // while it is partly open.
            return direction > 0 ? getScrollX() < menuWidth() : getScrollX() > 0;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The content gets exactly the list's width and a height from its own layout params;
            // the row takes the content's height, and the menu is measured at its natural width
            // and that same height.
            mContent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    getChildMeasureSpec(heightMeasureSpec, 0, mContent.getLayoutParams().height));
            int height = mContent.getMeasuredHeight();
            mMenuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l;
            mContent.layout(0, 0, width, b - t);
            // The menu sits past the right edge: with a 1080 pixel row and a 200 pixel menu it
            // spans 1080 to 1280, fully shown at a scroll of 200.
            mMenuView.layout(width, 0, width + mMenuView.getMeasuredWidth(), b - t);
        }
    }
}
