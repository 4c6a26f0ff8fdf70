/*
 * Draws ordinary TextView content tilted 30 degrees clockwise about its bottom-right corner.
 */
package com.torrenix.xiaoba.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public class ObliqueTextView extends TextView {
    public ObliqueTextView(Context context, AttributeSet attrs,
                           int defStyle) {
        super(context, attrs, defStyle);
    }

    public ObliqueTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObliqueTextView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rotating before super.onDraw tilts the text but not the background, which View draws
        // first.
        canvas.rotate(30, getWidth(), getHeight());
        super.onDraw(canvas);
    }
}
