/*
 * Shows the image at the url extra full screen, scaled to fit on a black background with the
 * action bar hidden, and closes on a tap anywhere on it. checkParams must succeed before the view
 * is built, otherwise the activity finishes at once.
 */
package com.torrenix.xiaoba;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;

public class AvatarViewerActivity extends BaseActivity implements View.OnClickListener {
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        if (!checkParams()) {
            finish();
            return;
        }
        // The view is built in code rather than from a layout: it fills the window, and the Fresco
        // hierarchy sets fit-center scaling and the black background.
        SimpleDraweeView avatarIV = new SimpleDraweeView(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        avatarIV.setLayoutParams(params);
        GenericDraweeHierarchyBuilder builder =
                new GenericDraweeHierarchyBuilder(getResources());
        builder.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        builder.setBackground(getResources().getDrawable(android.R.color.black));
        avatarIV.setHierarchy(builder.build());
        setContentView(avatarIV);

        avatarIV.setImageURI(Uri.parse(url));
        avatarIV.setOnClickListener(this);
    }

    /**
     * Returns false and logs an error when the intent, the url extra or its value is missing or
     * empty; on success url holds the address.
     */
    private boolean checkParams() {
        boolean isValid = true;
        Intent intent = getIntent();
        if (intent == null) {
            isValid = false;
            Log.e(LOG_TAG, "非法启动Activity");
        } else {
            if (!intent.hasExtra("url")) {
                isValid = false;
                Log.e(LOG_TAG, "缺少参数：头像下载地址" + "url");
            } else {
                url = intent.getStringExtra("url");
                if (TextUtils.isEmpty(url)) {
                    isValid = false;
                    Log.e(LOG_TAG, "缺少参数：头像下载地址" + "url");
                }
            }
        }
        return isValid;
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
