/*
 * Builds one tab per adapter page and keeps the selection, underline and scroll position in step
 * with the pager through PageListener. During a drag, onPageScrolled slides the underline and
 * scroll between tabs. When idle, onPageSelected jumps straight to the page. A scroll that cannot
 * run yet because the view has no width is marked pending and done in the next onLayout.
 */
package org.renvolix.railcal.ui.mycontrols;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip over a ViewPager: one tab per page, titled by the adapter's getPageTitle. A tap selects the page; the
 * strip follows swipes and setCurrentItem, underlining the selected tab and scrolling it into view. It is the
 * pager's only page listener and passes every page event on to the listener given with setOnPageChangeListener.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private final TabStrip mTabStrip;
    private final float mDensity;
    private static final int TEXT_COLOR = 0xFFFFFFFF;
    private ViewPager mViewPager;
    /**
     * The outside listener. It gets every pager event after the strip has updated itself.
     */
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
    private final PageListener mPageListener = new PageListener();
    /**
     * Tracks whether a drag or settle is running, so onPageSelected during a swipe leaves the
     * underline to onPageScrolled.
     */
    private int mScrollState = ViewPager.SCROLL_STATE_IDLE;
    private int mSelected = 0;
    /**
     * Set when a scroll is needed but width may still be 0; onLayout consumes it.
     */
    private boolean mScrollPending = false;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        // The strip takes the app's dark red, with white tab text.
        setBackgroundColor(0xFF7F0000);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        if (mViewPager != null) {
            // Detaching from the old pager stops it from moving this strip after a switch.
            mViewPager.removeOnPageChangeListener(mPageListener);
        }
        mViewPager = viewPager;
        mTabStrip.removeAllViews();
        viewPager.addOnPageChangeListener(mPageListener);
        // The pager must already have its adapter, because the tab count and titles come from it.
        PagerAdapter adapter = viewPager.getAdapter();
        int count = adapter.getCount();
        TypedValue tv = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true);
        for (int i = 0; i < count; i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setSingleLine(true);
            int h = (int) (16 * mDensity), v = (int) (12 * mDensity);
            tab.setPadding(h, v, h, v);
            // The theme's touch feedback is applied only when it resolves to a resource.
            if (tv.resourceId != 0) {
                tab.setBackgroundResource(tv.resourceId);
            }
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    mViewPager.setCurrentItem(position);
                }
            });
            // Weight 1 with setFillViewport spreads the tabs across the strip when they fit; when
            // they do not, the strip scrolls.
            mTabStrip.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f));
        }
        select(viewPager.getCurrentItem());
        mTabStrip.moveIndicator(mSelected, 0f);
        mScrollPending = true;
        requestLayout();
    }

    private void select(int position) {
        mSelected = position;
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            TextView tab = (TextView) mTabStrip.getChildAt(i);
            boolean selected = i == position;
            // Unselected tabs get the same white at alpha 0xB0, that is 0xB0FFFFFF.
            tab.setTextColor(selected ? TEXT_COLOR : (TEXT_COLOR & 0x00FFFFFF) | 0xB0000000);
            tab.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    private void scrollToTab(int position, float offset) {
        View tab = mTabStrip.getChildAt(position);
        if (tab == null || getWidth() == 0) {
            return;
        }
        // Centres the point offset of the way across the tab. For a tab with left 300 and width
        // 100, offset 0.5 and a view 400 wide: 300 + 50 + 50 - 200 = 200.
        int x = tab.getLeft() + (int) (offset * tab.getWidth()) + tab.getWidth() / 2 - getWidth() / 2;
        // Negative positions clamp to 0; HorizontalScrollView clamps the far end itself.
        scrollTo(Math.max(0, x), 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new width changes where the selected tab must scroll to, so the scroll is redone on
        // the next layout.
        mScrollPending = true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mScrollPending && getWidth() > 0) {
            mScrollPending = false;
            scrollToTab(mSelected, 0f);
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Guards against a page with no tab, for example if the adapter grew after
            // setViewPager.
            if (position >= 0 && position < mTabStrip.getChildCount()) {
                mTabStrip.moveIndicator(position, positionOffset);
                scrollToTab(position, positionOffset);
            }
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            select(position);
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.moveIndicator(position, 0f);
                // With no width yet, the scroll below returns early, so the flag makes onLayout
                // repeat it.
                mScrollPending |= getWidth() == 0;
                scrollToTab(position, 0f);
            }
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Stored before the outside listener is told, so onPageSelected sees the new state.
            mScrollState = state;
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    /** The row of tabs; draws the underline of the selected tab, sliding between tabs while a page is dragged. */
    private class TabStrip extends LinearLayout {
        private final Paint mPaint = new Paint();
        private int mPosition = 0;
        private float mOffset = 0f;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw by default, and the underline needs it.
            setWillNotDraw(false);
        }

        void moveIndicator(int position, float offset) {
            mPosition = position;
            mOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            View tab = getChildAt(mPosition);
            if (tab == null) {
                return;
            }
            int left = tab.getLeft(), right = tab.getRight();
            View next = getChildAt(mPosition + 1);
            // offset is the fraction of the drag toward the next tab. With 0.25, a tab left at 0
            // and the next tab left at 200, the underline left is 50.
            if (mOffset > 0f && next != null) {
                left = (int) (mOffset * next.getLeft() + (1f - mOffset) * left);
                right = (int) (mOffset * next.getRight() + (1f - mOffset) * right);
            }
            mPaint.setColor(TEXT_COLOR);
            // A 3 dp bar along the bottom edge in the tab text colour.
            canvas.drawRect(left, getHeight() - 3 * mDensity, right, getHeight(), mPaint);
        }
    }
}
