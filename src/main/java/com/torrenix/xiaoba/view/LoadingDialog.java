/*
 * Dialog built in code: a horizontal row with a progress spinner and a message label, padded by 16
 * dp.
 */
package com.torrenix.xiaoba.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A cancelable dialog showing a spinner and a message.
 */
public class LoadingDialog extends Dialog {
    /**
     * Set through setCustomMessage; it stays empty until then.
     */
    private TextView messageTV;

    public LoadingDialog(Context context) {
        super(context);
        // This must come before setContentView, or the window feature can no longer be requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Converts 16 dp to pixels; on a screen with a density of 2 the result is 32.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        messageTV = new TextView(context);
        messageTV.setPadding(padding, 0, 0, 0);
        layout.addView(messageTV);

        setContentView(layout);
        setCancelable(true);
    }

    /**
     * Takes a string resource id, not literal text.
     */
    public void setCustomMessage(int resId) {
        messageTV.setText(resId);
    }
}
