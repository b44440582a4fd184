/*
 * Reader view that swallows scroll gestures: onScroll reports them handled without calling the
 * superclass, so inherited scroll handling never runs.
 */
package com.artifex.mupdflib;

import android.content.Context;
import android.view.MotionEvent;

public class MuPDFReaderViewWithoutSwipe extends MuPDFReaderViewCommon {

    public MuPDFReaderViewWithoutSwipe(Context context) {
        super(context);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return true;
    }
}
