package com.torrenix.xiaoba;

import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.MotionEvent;

import com.torrenix.xiaoba.dto.DiscoverDTO;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class DiscoverFeedTest extends AppTestBase {

    /**
     * Job 8: the discover tab syncs the photos into the store and shows them in two columns while
     * they load; a pull brings in newer photos; a drag to the end loads the older rows.
     */
    @Test
    public void feedSyncsRefreshesAndLoadsMore() throws Exception {
        signIn();
        String other = otherUserToken("4242");
        // The store pages by update time, which the server keeps in seconds: each batch gets its own.
        postPhoto(other, "最早的一张");
        Thread.sleep(1100);
        for (int i = 0; i < 7; i++) {
            postPhoto(other, "喵" + i);
        }

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView grid = (RecyclerView) main.findViewById(R.id.discover_list);
        waitUntil(() -> grid.getAdapter().getItemCount() == 8 && grid.getChildCount() == 8);
        assertEquals(8, DataSupport.findAll(DiscoverDTO.class).size());
        assertEquals(2, ((StaggeredGridLayoutManager) grid.getLayoutManager()).getSpanCount());

        // Pull to refresh. The gesture ends in an animation that Robolectric doesn't run; its end
        // calls the listener the tab set on the layout.
        Thread.sleep(1100);
        for (int i = 0; i < 3; i++) {
            postPhoto(other, "新来的" + i);
        }
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipeLayout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitUntil(() -> grid.getAdapter().getItemCount() == 10 && titles().contains("新来的2"));
        assertEquals(11, DataSupport.findAll(DiscoverDTO.class).size());

        // Drag to the end: the next page comes.
        drag(grid, 3000);
        waitUntil(() -> grid.getAdapter().getItemCount() == 11 && titles().get(10).equals("最早的一张"));
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (DiscoverDTO item : app.getDiscovers()) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    /** A slow finger drag upwards by dy pixels, released without a fling. */
    private static void drag(RecyclerView view, int dy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        for (int i = 1; i <= 50; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, 100, 300 - dy * i / 50, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 6000, MotionEvent.ACTION_UP, 100, 300 - dy, 0));
    }
}
