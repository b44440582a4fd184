// Stand-in for MuPDF's ReaderView: shows the adapter's view of one page at a time, turned by horizontal swipes.
package com.artifex.mupdflib;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;

public class ReaderView extends FrameLayout implements GestureDetector.OnGestureListener {
    private final GestureDetector detector;
    private Adapter adapter;
    private int current;
    private View shown;
    private float drag;

    public ReaderView(Context context) {
        super(context);
        detector = new GestureDetector(context, this);
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        current = 0;
        show();
    }

    public int getDisplayedViewIndex() {
        return current;
    }

    /** Shows page i, clamped to the adapter's pages. */
    public void setDisplayedViewIndex(int i) {
        if (adapter == null || adapter.getCount() == 0) return;
        current = Math.max(0, Math.min(i, adapter.getCount() - 1));
        show();
    }

    public void moveToNext() {
        setDisplayedViewIndex(current + 1);
    }

    public void moveToPrevious() {
        setDisplayedViewIndex(current - 1);
    }

    public View getDisplayedView() {
        return shown;
    }

    /** Called after every page change with the page now shown. */
    protected void onMoveToChild(int i) {
    }

    /**
     * Only the current page is built, again on every change, with no zoom or fling; MuPDF's
     * ReaderView keeps neighbouring pages laid out and scales them.
     */
    private void show() {
        removeAllViews();
        shown = adapter == null || adapter.getCount() == 0 ? null : adapter.getView(current, null, this);
        if (shown != null) addView(shown, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        onMoveToChild(current);
    }

    /** A drag of over a quarter of the width turns the page when the finger lifts. */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        detector.onTouchEvent(e);
        int a = e.getActionMasked();
        if (a == MotionEvent.ACTION_UP && Math.abs(drag) > getWidth() / 4f) {
            if (drag > 0) moveToNext();
            else moveToPrevious();
        }
        if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) drag = 0;
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        drag = 0;
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        drag += distanceX;
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
}
