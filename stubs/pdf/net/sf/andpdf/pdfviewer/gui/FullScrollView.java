// Stand-in for the Android PDF library's FullScrollView (the library is not served): a view that
// scrolls its content both ways.
package net.sf.andpdf.pdfviewer.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.OverScroller;

public class FullScrollView extends FrameLayout {

    private final OverScroller mScroller;
    private boolean mSmoothScrollingEnabled = true;

    public FullScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mScroller = new OverScroller(context);
    }

    public void setSmoothScrollingEnabled(boolean smoothScrollingEnabled) {
        mSmoothScrollingEnabled = smoothScrollingEnabled;
    }

    /**
     * Moves to x, y over the given milliseconds, or at once when smooth scrolling is off.
     */
    public void smoothScrollTo(int x, int y, int duration) {
        if (!mSmoothScrollingEnabled) {
            scrollTo(x, y);
            return;
        }

        mScroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), y - getScrollY(), duration);
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    // The content takes the size it wants, however large, so that all of it can be scrolled to.
    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(unspecified, unspecified);
    }
}
