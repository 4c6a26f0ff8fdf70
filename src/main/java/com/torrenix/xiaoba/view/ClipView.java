/*
 * Draws a crop frame. A translucent mask covers everything outside a centred box, the box gets a
 * white outline, and a round handle sits at the middle of its bottom edge. Dragging the handle
 * changes the box height while the width stays fixed, and each onDraw pass recentres the box. The
 * size is first computed in onDraw, so before the first draw getClipHeight and getClipTopMargin
 * return values built from -1 and 0; after it they report the area inside the outline.
 */
package com.torrenix.xiaoba.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torrenix.xiaoba.R;

public class ClipView extends View {
    private Paint mPaint;
    private Paint mBorderPaint;
    private Paint mDotPaint;

    /**
     * Height-to-width ratio for the first height; at 1 the box starts square.
     */
    private double clipRatio;
    /**
     * -1 marks a size not yet computed; the first onDraw pass fills it in.
     */
    private int clipWidth;
    private int clipHeight;

    private int clipLeftMargin;
    private int clipTopMargin;
    private int clipBorderWidth;
    /**
     * While false, onDraw recomputes both margins on every pass so the box stays centred.
     */
    private boolean isSetMargin;

    private float mLastTouchY;
    /**
     * Lowest height the handle can drag the box to.
     */
    private int clipMinHeight;
    private int dotSize;

    public ClipView(Context context) {
        super(context);
        mPaint = new Paint();
        mBorderPaint = new Paint();
        mDotPaint = new Paint();
        clipRatio = 1;
        clipWidth = -1;
        clipHeight = -1;
        clipLeftMargin = 0;
        clipTopMargin = 0;
        clipBorderWidth = 1;
        isSetMargin = false;
        init(context);
    }

    public ClipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();
        mBorderPaint = new Paint();
        mDotPaint = new Paint();
        clipRatio = 1;
        clipWidth = -1;
        clipHeight = -1;
        clipLeftMargin = 0;
        clipTopMargin = 0;
        clipBorderWidth = 1;
        isSetMargin = false;
        init(context);
    }

    public ClipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint = new Paint();
        mBorderPaint = new Paint();
        mDotPaint = new Paint();
        clipRatio = 1;
        clipWidth = -1;
        clipHeight = -1;
        clipLeftMargin = 0;
        clipTopMargin = 0;
        clipBorderWidth = 1;
        isSetMargin = false;
        init(context);
    }

    private void init(Context context){
        // Only the alpha is set, so the mask is the default black at alpha 200 of 255.
        mPaint.setAlpha(200);
        clipMinHeight = context.getResources().getDimensionPixelSize(R.dimen.clip_box_min_height);
        int clipBorderColor = context.getResources().getColor(android.R.color.white);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(clipBorderColor);
        mBorderPaint.setStrokeWidth(clipBorderWidth);

        int bubbleBtnSize = context.getResources().getDimensionPixelSize(R.dimen.bubble_btn_size);
        // The handle radius is half the bubble button size.
        dotSize = bubbleBtnSize / 2;
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        // On the first pass the width becomes the view width less 10 pixels and the height follows
        // the ratio, so a 1080-wide view gives a 1070 by 1070 box; later passes keep both.
        clipWidth = clipWidth == -1? w - 10: clipWidth;
        clipHeight = clipHeight == -1? (int)(clipWidth * clipRatio): clipHeight;
        if(!isSetMargin){
            // With a 1920-high view and height 1070 the top margin is 425.
            clipLeftMargin = (w - clipWidth) / 2;
            clipTopMargin = (h - clipHeight) / 2;
        }
        // Four rectangles mask the areas above, left of, right of and below the box, leaving it
        // clear.
        canvas.drawRect(0, 0, w, clipTopMargin, mPaint);
        canvas.drawRect(0, clipTopMargin, clipLeftMargin, clipTopMargin + clipHeight, mPaint);
        canvas.drawRect(clipLeftMargin + clipWidth, clipTopMargin, w, clipTopMargin + clipHeight, mPaint);
        canvas.drawRect(0, clipTopMargin + clipHeight, w, h, mPaint);
        canvas.drawRect(clipLeftMargin, clipTopMargin, clipLeftMargin + clipWidth, clipTopMargin + clipHeight, mBorderPaint);

        mDotPaint.setStyle(Paint.Style.FILL);
        mDotPaint.setColor(getResources().getColor(R.color.primary));
        // The handle is filled in the primary colour, then outlined in gray with the same radius.
        canvas.drawCircle(clipLeftMargin + clipWidth / 2, clipTopMargin + clipHeight, dotSize, mDotPaint);
        mDotPaint.setStyle(Paint.Style.STROKE);
        mDotPaint.setColor(getResources().getColor(R.color.miao_gray));
        mDotPaint.setStrokeWidth(1);
        canvas.drawCircle(clipLeftMargin + clipWidth / 2, clipTopMargin + clipHeight, dotSize, mDotPaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override public boolean onTouchEvent(MotionEvent e) {
        // A down on the handle is kept and starts a resize; any other down goes to View's default
        // handling, whose result decides whether later events arrive.
        boolean isHandle = true;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:{
                float xTouch = e.getX();
                float yTouch = e.getY();
                if(!hitDot(xTouch, yTouch)){
                    isHandle = super.onTouchEvent(e);
                }else{
                    mLastTouchY = e.getY();
                }
                break;
            }
             case MotionEvent.ACTION_MOVE: {
                 final float y = e.getY();
                 final float dy = y - mLastTouchY;
                 // The delta is doubled because the box stays centred and grows both up and down;
                 // it grows no taller than the view.
                 clipHeight += dy * 2;
                 if(clipHeight<clipMinHeight){
                     clipHeight = clipMinHeight;
                 }else if(clipHeight>getHeight()){
                     clipHeight = getHeight();
                 }
                 // Redrawing recentres the box around its new height.
                 invalidate();
                 mLastTouchY = e.getY();
                 break;
             }
            default:{
                isHandle = super.onTouchEvent(e);
            }
        }
        return isHandle;
    }

    private boolean hitDot(float xTouch, float yTouch){
        // A square of side twice dotSize around the handle centre counts as a hit, edges included;
        // centre (540, 1495) with dotSize 30 accepts x 510 to 570 and y 1465 to 1525.
        if((xTouch < clipLeftMargin + clipWidth / 2 - dotSize) ||
                (xTouch > clipLeftMargin + clipWidth / 2 + dotSize)){
            return false;
        }
        if((yTouch < clipTopMargin + clipHeight - dotSize) ||
                (yTouch > clipTopMargin + clipHeight + dotSize)){
            return false;
        }
        return true;
    }


    public interface OnDrawCompleted {
        void onCompleted();
    }

    public int getClipHeight() {
        // Leaves out the outline width.
        return clipHeight - clipBorderWidth;
    }

    public int getClipTopMargin() {
        // Shifted down past the outline width.
        return clipTopMargin + clipBorderWidth;
    }
}
