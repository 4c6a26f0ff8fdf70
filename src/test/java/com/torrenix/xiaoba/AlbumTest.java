package com.torrenix.xiaoba;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torrenix.xiaoba.dao.AlbumDAO;
import com.torrenix.xiaoba.dto.AlbumItem;
import com.torrenix.xiaoba.network.TopicUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tall screen, so that every row of a list is laid out. */
@Config(qualifiers = "h1600dp")
public class AlbumTest extends AppTestBase {

    /** Opens the albums tab of the home screen and waits for the three shipped albums. */
    private RecyclerView openAlbumTab(MainActivity main) throws Exception {
        main.findViewById(R.id.main_tab_album).performClick();
        idle();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.album_list);
        waitUntil(() -> list.getChildCount() == 3);
        return list;
    }

    /**
     * Waits for a list that the app refills from a worker thread: until the worker has posted to
     * the main looper, left still meanwhile, the rows shown stay as they were, since a layout pass
     * between a change on the worker and its redraw would bind rows the list no longer has; then
     * the main looper runs until the list is whole again.
     */
    static void awaitRefill(Callable<?> shown, Callable<Boolean> whole) throws Exception {
        awaitRefill(shown, () -> !shadowOf(Looper.getMainLooper()).isIdle(), whole);
    }

    /** As above, with what shows that the worker has posted its refill. */
    static void awaitRefill(Callable<?> shown, Callable<Boolean> posted, Callable<Boolean> whole) throws Exception {
        Object before = shown.call();
        long end = System.currentTimeMillis() + 15000;
        while (!posted.call()) {
            assertTrue("nothing posted in time", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        assertEquals(before, shown.call());
        waitUntil(whole);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Job 14: albums synced from Topic.py into the store and listed; a pull refreshes; a tap opens
     * the album, and a tap while the list waits for its redraw opens nothing.
     */
    @Test
    public void albumsSyncListRefreshAndOpen() throws Exception {
        signIn();
        FootprintTest.awaitProfile(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = openAlbumTab(main);

        List<AlbumItem> stored = AlbumDAO.getAlbums();
        assertEquals(3, stored.size());
        assertEquals("猫咪表情大全", text(list.getChildAt(0), R.id.album_item_title));
        assertEquals("新手铲屎官指南", text(list.getChildAt(1), R.id.album_item_title));
        assertEquals("日常", text(list.getChildAt(2), R.id.album_item_tag));

        // someone likes an album: its update time moves on the server, and a pull brings it in
        String album = stored.get(2).getUuid();
        TopicUtils.likeTopic(otherUserToken("8001"), album);
        long before = AlbumDAO.getAlbum(album).getUpdateTime().getTime();
        AlbumItem shown = app.getAlbums().get(2);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.album_swipe_layout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        idle();
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        awaitRefill(() -> new ArrayList<>(app.getAlbums()), () -> app.getAlbums().size() == 3 && !app.getAlbums().contains(shown));
        assertTrue(AlbumDAO.getAlbum(album).getUpdateTime().getTime() > before);

        shadowOf(main).clearNextStartedActivities();
        list.getAdapter().notifyDataSetChanged();
        list.getChildAt(2).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        idle();
        list.getChildAt(2).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AlbumDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(album, next.getStringExtra("uuid"));
    }

    /** Job 15: text and image rows, like, comment, and reply to a comment. */
    @Test
    public void albumDetailLikeCommentReply() throws Exception {
        signIn();
        FootprintTest.awaitProfile(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openAlbumTab(main).getChildAt(2).performClick();
        AlbumDetailActivity detail = Robolectric.buildActivity(AlbumDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView rows = (RecyclerView) detail.findViewById(R.id.album_detail);
        // four album rows (text, image, text, image), then the buttons
        waitUntil(() -> rows.getAdapter().getItemCount() == 5 && rows.getChildCount() >= 5);
        assertEquals(0, rows.getAdapter().getItemViewType(0));
        assertEquals(1, rows.getAdapter().getItemViewType(1));
        assertTrue(((TextView) rows.getChildAt(0)).getText().toString().contains("阳光正好的午后"));
        assertEquals(View.GONE, detail.findViewById(R.id.album_detail_loading).getVisibility());

        View buttons = rows.getChildAt(4);
        buttons.findViewById(R.id.album_detail_like_btn).performClick();
        waitUntil(() -> "点赞成功".equals(ShadowToast.getTextOfLatestToast()));
        // the like was counted: the next user's like makes two
        String album = detail.getIntent().getStringExtra("uuid");
        assertEquals(2, TopicUtils.likeTopic(otherUserToken("8002"), album).arg1);

        EditText commentET = (EditText) detail.findViewById(R.id.album_comment_et);
        View commentLayout = detail.findViewById(R.id.album_detail_comment_layout);
        buttons.findViewById(R.id.album_detail_comment_btn).performClick();
        assertEquals(View.VISIBLE, commentLayout.getVisibility());
        commentET.setText("好可爱");
        detail.findViewById(R.id.album_detail_send_btn).performClick();
        // The refreshed comments are stored after the refill is posted.
        awaitRefill(rows.getAdapter()::getItemCount, () -> AlbumDAO.getAlbumComments(album).size() == 1,
                () -> rows.getAdapter().getItemCount() == 6);
        waitUntil(() -> rows.getChildCount() == 6);
        assertEquals(View.GONE, commentLayout.getVisibility());
        View comment = rows.getChildAt(5);
        assertEquals("好可爱", text(comment, R.id.comment_content));
        String nickname = text(comment, R.id.comment_nickname);

        comment.performClick();
        assertEquals("回复@" + nickname, commentET.getHint().toString());
        commentET.setText("我也觉得");
        detail.findViewById(R.id.album_detail_send_btn).performClick();
        awaitRefill(rows.getAdapter()::getItemCount, () -> AlbumDAO.getAlbumComments(album).size() == 2,
                () -> rows.getAdapter().getItemCount() == 7);
        waitUntil(() -> rows.getChildCount() == 7);
        boolean replied = false;
        for (int i = 5; i < 7; i++) {
            replied |= text(rows.getChildAt(i), R.id.comment_content).equals("回复@" + nickname + ": 我也觉得");
        }
        assertTrue(replied);
    }
}
