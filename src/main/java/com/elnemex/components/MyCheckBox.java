/*
 * A CheckBox that turns on subpixel text rendering and uses a bold or normal default typeface,
 * chosen by a boolean styled attribute.
 */
package com.elnemex.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.elnemex.pinevent.R;

public class MyCheckBox extends CheckBox {
    /**
     * Set before init() runs; stays false with the one-argument constructor.
     */
    boolean bold = false;

    public MyCheckBox(Context context) {
        super(context);
        init();
    }

    public MyCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.getTheme()
                .obtainStyledAttributes(attrs, R.styleable.MyTextView, 0, 0);
        try {
            // Reads the boolean at index 1 of the MyTextView styleable, defaulting to false. The
            // finally block recycles the TypedArray even if the read throws.
            bold = a.getBoolean(1, false);
        } finally {
            a.recycle();
        }
        init();
    }

    public MyCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.getTheme()
                .obtainStyledAttributes(attrs, R.styleable.MyTextView, 0, 0);
        try {
            bold = a.getBoolean(1, false);
        } finally {
            a.recycle();
        }
        init();
    }

    private void init() {
        setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        // init runs after bold has been read, so the typeface follows the XML attribute.
        if (bold) {
            setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        } else {
            setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }

    }
}
