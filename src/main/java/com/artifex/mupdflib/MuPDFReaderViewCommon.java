/*
 * A ReaderView that adds nothing of its own; PDFFragment uses it when pages turn by swiping.
 */
package com.artifex.mupdflib;

import android.content.Context;

/**
 * The app's PDF reader view: one page at a time, turned by swipes; subclasses may override
 * onScroll to change that.
 */
public class MuPDFReaderViewCommon extends ReaderView {

    public MuPDFReaderViewCommon(Context context) {
        super(context);
    }
}
