/*
 * Serves a fixed list of ImageViews as pager pages. The page key returned by instantiateItem is
 * the view itself, which is why isViewFromObject compares by identity and destroyItem removes that
 * same view. The page count follows the list size at each call.
 */
package com.torrenix.xiaoba.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

/**
 * Pages of the guide images, one ImageView each.
 */
public class WelcomePagerAdapter extends PagerAdapter {
    private List<ImageView> images;

    public WelcomePagerAdapter(List<ImageView> images) {
        this.images = images;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView iv = images.get(position);
        // A view can have only one parent, so this relies on destroyItem having removed it before
        // the page is built again.
        container.addView(iv);
        return iv;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
