/*
 * Hosts a speech bubble that can be moved and resized. init inflates the bubble and adds a rotate
 * button below it, one button width to its left, and a stretch button at its bottom-right corner.
 * Dragging the bubble body changes its layout-param margins, kept inside the padding. A tap with
 * no movement swaps the text for an editable field and shows the keyboard, and a touch outside the
 * bubble copies the typed text back. The rotate button steps the arrow direction, which with the
 * style picks a background from MiaoUtils.bubbleStyleResId. A positive boundBottom replaces the
 * padded bottom edge as the lower limit.
 */
package com.torrenix.xiaoba.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrenix.xiaoba.R;
import com.torrenix.xiaoba.dto.Size;
import com.torrenix.xiaoba.util.MiaoUtils;

/**
 * 自定义的 气泡 控件
 */
@SuppressLint("ClickableViewAccessibility")
public class BubbleLayout extends RelativeLayout {
    public static String LOG_TAG() {
        return BubbleLayout.class.getSimpleName();
    }

    /**
     * Marks that no pointer is dragging the bubble; up and cancel set it.
     */
    private final int INVALID_POINTER_ID = -123;

    /** 气泡view */
    private View bubbleView;
    /** 空的ET */
    private EditText bubbleContentET;
    /** 填写文字后的 textview */
    private TextView bubbleTextView;
    /** 气泡的style */
    private int style;
    /** 箭头的方向 */
    private int direction = 1;
    /** 气泡的下边界 */
    private int boundBottom = -1;

    /** 拉伸button */
    private ImageButton stretchBtn;
    /** 转向button */
    private ImageButton rotateBtn;

    /** 按钮的大小 */
    private int btnSize;
    /**
     * Smallest width and height in pixels that the stretch button lets the bubble shrink to.
     */
    private int bubbleMinSize;

    /**
     * Id of the pointer that started the drag; dragBubble looks up its index in each move event.
     */
    private int mActivePointerId = INVALID_POINTER_ID;
    /**
     * Last touch point in this layout's coordinates that has already been applied to the margins.
     */
    private float mLastTouchX;
    private float mLastTouchY;

    /**
     * Touch point of the down event, compared on up to tell a tap from a drag.
     */
    private float mInitTouchX;
    private float mInitTouchY;

    /** 拉伸时上次触摸的屏幕坐标 */
    private float lastTouchX;
    private float lastTouchY;

    /** 气泡 view 的 params */
    private LayoutParams params;
    /** rotateBtn 的 params */
    private LayoutParams rotateParams;

    public BubbleLayout(Context context) {
        this(context, null);
    }

    public BubbleLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The other constructors chain here, so init runs once however the view is created.
     */
    public BubbleLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * 初始化
     * @param context 传入的context
     */
    private void init(Context context) {
        bubbleMinSize = context.getResources().getDimensionPixelSize(R.dimen.bubble_min_size);

        // Inflating with this as parent but attachToRoot false gives the bubble RelativeLayout
        // params, which are kept in the params field and changed in place by drag, stretch and
        // bound checks.
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // 气泡 view
        bubbleView = layoutInflater.inflate(R.layout.bubble, this, false);
        // 气泡view的LayoutParams
        params = (LayoutParams) bubbleView.getLayoutParams();
        // 气泡 certain content
        bubbleTextView = (TextView) bubbleView.findViewById(R.id.bubble_text_view);
        // 气泡 input content
        bubbleContentET = (EditText) bubbleView.findViewById(R.id.bubble_edit_text);
        // 按钮的大小
        btnSize = getResources().getDimensionPixelSize(R.dimen.bubble_btn_size);
        // 预留空间 给旋转按钮
        params.leftMargin = btnSize;
        // 旋转按钮
        rotateBtn = new ImageButton(getContext());
        // With no horizontal rule the rotate button starts at the layout's left edge, inside the
        // leftMargin reserved above; dragBubble keeps its margin in step with the bubble.
        rotateBtn.setBackgroundResource(R.drawable.btn_bubble_rotate);
        rotateBtn.setOnClickListener(new OnRotateBtnClickListener());
        rotateParams = new LayoutParams(btnSize, btnSize);
        // The rule resolves only if the inflated bubble root carries the id bubble_view.
        rotateParams.addRule(BELOW, R.id.bubble_view);
        rotateBtn.setLayoutParams(rotateParams);

        // 双向伸缩按钮
        stretchBtn = new ImageButton(getContext());
        stretchBtn.setBackgroundResource(R.drawable.btn_bubble_stretch);
        // A touch listener rather than a click listener, because resizing needs every move event.
        stretchBtn.setOnTouchListener(new OnStretchTouchListener());
        LayoutParams lpStretch = new LayoutParams(btnSize, btnSize);
        lpStretch.addRule(BELOW, R.id.bubble_view);
        // Below and right of the bubble puts this button on its bottom-right corner, so it follows
        // each size change.
        lpStretch.addRule(RIGHT_OF, R.id.bubble_view);
        stretchBtn.setLayoutParams(lpStretch);

        // Children draw in the order added, so both buttons draw over the bubble.
        addView(bubbleView);
        addView(rotateBtn);
        addView(stretchBtn);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Only a down on the bubble body returns true, which makes this layout receive the rest of
        // that gesture; any other down returns false, so its later events do not arrive here.
        boolean handled = false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                int pointerIdx = e.getActionIndex();
                float xTouch = e.getX(pointerIdx);
                float yTouch = e.getY(pointerIdx);
                if (hitBubble(xTouch, yTouch)) {
                    mLastTouchX = xTouch;
                    mInitTouchX = mLastTouchX;
                    mLastTouchY = yTouch;
                    mInitTouchY = mLastTouchY;
                    mActivePointerId = e.getPointerId(0);
                    handled = true;
                } else {
                    // A down outside the bubble ends editing: the keyboard hides and the field's
                    // text moves into the text view.
                    resetBubble();
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                dragBubble(e);
                handled = true;
                break;
            }
            case MotionEvent.ACTION_UP: {
                mActivePointerId = INVALID_POINTER_ID;
                // An up at exactly the down coordinates counts as a tap and opens the text for
                // editing.
                if (e.getX() == mInitTouchX && e.getY() == mInitTouchY) {
                    setupBubbleForInput();
                } else if (bubbleView.getBottom() == getHeight() - getPaddingBottom()) {
                    hideBubble();
                } else if (boundBottom > 0 && ((bubbleView.getTop() + bubbleView.getBottom()) / 2) > boundBottom) {
                    hideBubble();
                }else {
                    // Otherwise a bubble ending below the lower limit is pulled up so its bottom
                    // sits on it; limit 800 and height 200 give topMargin 600.
                    int bottom = getHeight() - getPaddingBottom();
                    if (boundBottom > 0) {
                        bottom = boundBottom;
                    }
                    if (bubbleView.getBottom() > bottom) {
                        params.topMargin = bottom - params.height;
                        bubbleView.setLayoutParams(params);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                mActivePointerId = INVALID_POINTER_ID;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                // When the dragging pointer lifts, another one still down takes over the drag.
                int pointerIdx = e.getActionIndex();
                if (e.getPointerId(pointerIdx) == mActivePointerId) {
                    // Only the first two pointers are considered: index 1 takes over if index 0
                    // lifted, otherwise index 0.
                    int newPointerIdx = pointerIdx == 0 ? 1 : 0;
                    mLastTouchX = e.getX(newPointerIdx);
                    mLastTouchY = e.getY(newPointerIdx);
                    mActivePointerId = e.getPointerId(newPointerIdx);
                }
                break;
            }
        }
        return handled;
    }

    private boolean hitBubble(float x, float y) {
        // Bounds are inclusive and use the bubble's last laid-out position, not params that may be
        // waiting for layout.
        return (x >= bubbleView.getLeft() && x <= bubbleView.getRight()
                && y >= bubbleView.getTop() && y <= bubbleView.getBottom())
                && !hitRotateBtn(x, y)
                && !hitStretchBtn(x, y);
    }

    private boolean hitRotateBtn(float x, float y) {
        return x >= rotateBtn.getLeft() && x <= rotateBtn.getRight()
                && y >= rotateBtn.getTop() && y <= rotateBtn.getBottom();
    }

    private boolean hitStretchBtn(float x, float y) {
        return x >= stretchBtn.getLeft() && x <= stretchBtn.getRight()
                && y >= stretchBtn.getTop() && y <= stretchBtn.getBottom();
    }

    private void dragBubble(MotionEvent e) {
        // The index is found from the id each time, because pointer indices shift as fingers go
        // down and up.
        final int pIdx = e.findPointerIndex(mActivePointerId);
        final float x = e.getX(pIdx);
        final float y = e.getY(pIdx);

        // Whole pixels only, as the margins take them; the rest stays in the last touch point.
        final int dx = (int) (x - mLastTouchX);
        final int dy = (int) (y - mLastTouchY);

        // top 和 bottom
        params.topMargin += dy;
        // The test adds this step to the laid-out top, and on overflow replaces the summed margin
        // with the edge value; padding 0, layout height 800, bubble height 200, top 590 and dy 30
        // give 820 > 800, so topMargin becomes 600.
        if (bubbleView.getTop() + dy < getPaddingTop()) {
            params.topMargin = getPaddingTop();
        } else if (bubbleView.getTop() + params.height + dy > getHeight() - getPaddingBottom()) {
            params.topMargin = getHeight() - getPaddingBottom() - params.height;
        }
        // left和right
        params.leftMargin += dx;
        // The same clamp horizontally, against the left and right padding.
        if (bubbleView.getLeft() + dx < getPaddingLeft()) {
            params.leftMargin = getPaddingLeft();
        } else if (bubbleView.getLeft() + dx + params.width > getWidth() - getPaddingRight()) {
            params.leftMargin = getWidth() - getPaddingRight() - params.width;
        }

        // Setting params requests a new layout; getLeft and getTop keep their old values until
        // that pass runs.
        bubbleView.setLayoutParams(params);

        // The rotate button stays one button width left of the bubble, matching the margin
        // reserved in init.
        rotateParams.leftMargin = params.leftMargin - btnSize;
        rotateBtn.setLayoutParams(rotateParams);

        // Advanced even when a clamp held the bubble at an edge, so reversing the finger moves the
        // bubble back at once.
        mLastTouchX += dx;
        mLastTouchY += dy;
    }

    private class OnRotateBtnClickListener implements OnClickListener {
        @Override public void onClick(View v) {
            direction++;
            // Direction runs from 1 to one less than the current style's row length, then wraps to
            // 1, so index 0 is never chosen; a row of length 4 cycles 1, 2, 3, 1.
            if (direction == MiaoUtils.bubbleStyleResId[style].length) {
                direction = 1;
            }
            setDirection(direction);
        }
    }

    private class OnStretchTouchListener implements OnTouchListener {
        @Override public boolean onTouch(View v, MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    stretchBtn.setBackgroundResource(R.drawable.bubble_stretch_pressed);
                    // Raw screen point of the down; each move measures its step from here.
                    lastTouchX = e.getRawX();
                    lastTouchY = e.getRawY();
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    float rawX = e.getRawX();
                    float rawY = e.getRawY();
                    // Raw screen coordinates are used because the button itself moves as the
                    // bubble resizes, which would skew view-local deltas. Whole pixels only, as
                    // for a drag.
                    int dx = (int) (rawX - lastTouchX);
                    int dy = (int) (rawY - lastTouchY);
                    // Width stays between bubbleMinSize and the space from the bubble's left edge
                    // to the right padding.
                    params.width += dx;
                    if (params.width < bubbleMinSize) {
                        params.width = bubbleMinSize;
                    } else if (params.width + bubbleView.getLeft() > getWidth() - getPaddingRight()) {
                        params.width = getWidth() - getPaddingRight() - bubbleView.getLeft();
                    }
                    params.height += dy;
                    if (params.height < bubbleMinSize) {
                        params.height = bubbleMinSize;
                    } else if(boundBottom>0){
                        if(params.height+bubbleView.getTop()>boundBottom){
                            params.height = boundBottom-bubbleView.getTop();
                        }
                    } else if (params.height + bubbleView.getTop() > getHeight() - getPaddingBottom()) {
                        params.height = getHeight() - getPaddingBottom() - bubbleView.getTop();
                    }
                    bubbleView.setLayoutParams(params);
                    // Only the applied whole-pixel step is added, so the dropped fraction counts
                    // toward the next move.
                    lastTouchX += dx;
                    lastTouchY += dy;
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    stretchBtn.setBackgroundResource(R.drawable.bubble_stretch_normal);
                    break;
                }
            }
            // Returning false also passes each event on to the button's own onTouchEvent.
            return false;
        }
    }

    /**
     * 显示气泡
     */
    public void showBubble() {
        // The bubble is fitted to the lower limit when shown. If it is taller than the room
        // between top padding and the limit, it is shrunk and moved to the top; otherwise it moves
        // up only when its bottom is past the limit. Limit 700, top padding 20 and height 900 give
        // height 680 and topMargin 0.
        setVisibility(VISIBLE);
        int bottom = getHeight() - getPaddingBottom();
        if(boundBottom>0){
            bottom = boundBottom;
        }
        if (params.height > bottom - getPaddingTop()) {
            params.height = bottom - getPaddingTop();
            params.topMargin = 0;
            bubbleView.setLayoutParams(params);
        } else if (bubbleView.getBottom() > bottom) {
            params.topMargin = bottom - params.height;
            bubbleView.setLayoutParams(params);
        }
    }

    /**
     * 隐藏气泡
     */
    public void hideBubble() {
        this.setVisibility(GONE);
    }

    /**
     * 气泡是否显示
     * @return true:显示
     */
    @Override
    public boolean isShown(){
        // Unlike View.isShown, this checks only this view's own visibility, not its ancestors'.
        return getVisibility() == VISIBLE;
    }

    /**
     * 输入气泡内容的准备
     */
    private void setupBubbleForInput() {
        // The field replaces the text view and takes focus before the keyboard is requested, since
        // showSoftInput acts on the focused view.
        bubbleContentET.setVisibility(VISIBLE);
        bubbleTextView.setVisibility(GONE);
        bubbleContentET.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(bubbleContentET, 0);
    }

    /**
     * 重置气泡的状态
     */
    private void resetBubble() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the field's window token to close the keyboard; this runs on every down outside the
        // bubble, whether or not editing was open.
        imm.hideSoftInputFromWindow(bubbleContentET.getWindowToken(), 0);
        bubbleTextView.setText(bubbleContentET.getText().toString());
        bubbleTextView.setVisibility(VISIBLE);
        bubbleContentET.setVisibility(GONE);
    }

    /**
     * 设置气泡的style
     * @param style style
     */
    public void setBubbleStyle(int style) {
        // Only styles from 1 to one below the table length are accepted; any other value leaves
        // everything unchanged. The current direction then indexes the new style's row.
        if (style > 0 && style < MiaoUtils.bubbleStyleResId.length) {
            this.style = style;
            bubbleTextView.setBackgroundResource(MiaoUtils.bubbleStyleResId[style][direction]);
            bubbleContentET.setBackgroundResource(MiaoUtils.bubbleStyleResId[style][direction]);
            invalidate();
        }
    }

    /**
     * 取得气泡的style
     * @return style
     */
    public int getStyle() {
        return style;
    }

    /**
     * 取得气泡的direction
     * @return direction
     */
    public int getDirection() {
        return direction;
    }

    /**
     * 设置气泡的direction
     * @param direction direction
     */
    public void setDirection(int direction) {
        // Checked against the current style's row, so 0 and values past the row are ignored.
        if (direction > 0 && direction < MiaoUtils.bubbleStyleResId[style].length) {
            this.direction = direction;
            bubbleTextView.setBackgroundResource(MiaoUtils.bubbleStyleResId[style][direction]);
            bubbleContentET.setBackgroundResource(MiaoUtils.bubbleStyleResId[style][direction]);
            invalidate();
        }
    }

    /**
     * 取得气泡的内容
     * @return 气泡的内容
     */
    public String getBubbleContent() {
        // Reads the edit field, whose text resetBubble also copies into the text view.
        return bubbleContentET.getText().toString();
    }

    public void setBoundBottom(int boundBottom) {
        // Stores the lower limit used on release, while stretching and in showBubble; 0 or less
        // means the padded bottom edge. A bubble whose bottom lies past the limit moves up at
        // once.
        this.boundBottom = boundBottom;
        int bottom = getHeight() - getPaddingBottom();
        if(boundBottom>0){
            bottom = boundBottom;
        }
        if (bubbleView.getBottom() > bottom) {
            params.topMargin = bottom - params.height;
            bubbleView.setLayoutParams(params);
        }
    }
    public PointF getBubblePosition(){
        PointF pointF = new PointF();
        // Last laid-out left and top inside this layout, so it lags params set since the last
        // layout pass.
        pointF.set(bubbleView.getLeft(), bubbleView.getTop());
        return pointF;
    }

    public final Size getBubbleSize(){
        // Built from the laid-out size, which lags resizes not yet laid out.
        return new Size(bubbleView.getWidth(), bubbleView.getHeight());
    }

}
