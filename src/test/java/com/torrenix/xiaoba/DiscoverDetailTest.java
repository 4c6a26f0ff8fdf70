/*
 * Robolectric tests of the photo detail screen: its bubble pages, its comments, its likes and its
 * deletes, and the result it hands back to the discover grid. Each test seeds the stub server over
 * ConnUtils.post, as a second user and as the signed-in one, through call(), which fails on any
 * nonzero errorcode. The tests then drive the screens by clicks and by looper idling. showGrid is
 * package-visible, so other tests can use it to bring up the home screen with a loaded grid.
 */
package com.torrenix.xiaoba;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torrenix.xiaoba.adapter.BubbleAdapter;
import com.torrenix.xiaoba.dto.CommentDTO;
import com.torrenix.xiaoba.network.ACTION;
import com.torrenix.xiaoba.network.ConnUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DiscoverDetailTest extends AppTestBase {

    /**
     * Job 9: a photo tapped in the discover grid shows its bubbles, one page each, with the shown
     * bubble's comments; like, comment, reply and add a bubble; the change goes back to the grid.
     */
    @Test
    public void photoDetailFromTheGrid() throws Exception {
        signIn();
        String other = otherUserToken("u2");
        String puuid = postPhoto(other, "第一个旁白");
        // The comment goes on the photo's first bubble, whose uuid is read back from the photo
        // details.
        comment(other, puuid, firstBubble(other, puuid), "楼主的评论");
        // A second later, so the second bubble is the newer one and shows first.
        Thread.sleep(1000);
        bubble(other, puuid, "第二个旁白");

        // Only the other user's one photo exists, so the grid waits for exactly one child.
        MainActivity main = showGrid(app, 1);
        final RecyclerView grid = (RecyclerView) main.findViewById(R.id.discover_list);
        grid.getChildAt(0).performClick();
        // The open intent is kept, because the detail's result is later handed back to main
        // against it.
        Intent open = shadowOf(main).getNextStartedActivity();
        DiscoverDetailActivity detail = Robolectric.buildActivity(DiscoverDetailActivity.class, open).setup().get();
        final ViewPager pager = (ViewPager) detail.findViewById(R.id.discover_detail_bubbles);
        final ListView list = (ListView) detail.findViewById(R.id.discover_detail_list);
        waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
        // Page 0 holds the newer bubble; the comment list follows the current page, and this
        // bubble has none.
        assertEquals("第二个旁白", bubbleView(pager, 0).getText().toString());
        assertEquals(Collections.emptyList(), shownComments(list));
        pager.setCurrentItem(1);
        idle();
        assertEquals("第一个旁白", bubbleView(pager, 1).getText().toString());
        assertEquals(Arrays.asList("楼主的评论"), shownComments(list));

        detail.findViewById(R.id.discover_detail_more_btn).performClick();
        detail.findViewById(R.id.discover_detail_like_btn).performClick();
        // The like applies to the page shown, page 1, so that bubble's count moves from 0 to 1.
        waitUntil(() -> "1".equals(likeView(pager, 1).getText().toString()));

        ((View) bubbleView(pager, 1).getParent()).findViewById(R.id.bubble_comment_btn).performClick();
        EditText input = (EditText) detail.findViewById(R.id.discover_detail_comment_et);
        input.setText("我的评论");
        detail.findViewById(R.id.discover_detail_send_btn).performClick();
        // The commented bubble is now the newer one; the screen stays on it.
        waitUntil(() -> shownComments(list).size() == 2);
        // The page is read through getCurrentItem rather than a fixed index, since the commented
        // bubble may have moved.
        assertEquals("第一个旁白", bubbleView(pager, pager.getCurrentItem()).getText().toString());

        // List positions count the header rows first: with one header and the comment at index 0
        // of the shown comments, the position is 1.
        int first = list.getHeaderViewsCount() + shownComments(list).indexOf("楼主的评论");
        String firstUUID = ((CommentDTO) list.getAdapter().getItem(first)).getUuid();
        // Clicking a comment makes it the target of the next send, so the sent text becomes a
        // reply whose replyuuid must be that comment's uuid.
        list.performItemClick(null, first, first);
        input.setText("我的回复");
        detail.findViewById(R.id.discover_detail_send_btn).performClick();
        waitUntil(() -> shownComments(list).size() == 3);
        CommentDTO reply = (CommentDTO) list.getAdapter().getItem(
                list.getHeaderViewsCount() + shownComments(list).indexOf("我的回复"));
        assertEquals(firstUUID, reply.getReplyuuid());

        detail.findViewById(R.id.discover_detail_add_btn).performClick();
        Intent add = shadowOf(detail).getNextStartedActivity();
        assertEquals(AddBubbleActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(puuid, add.getStringExtra("puuid"));
        // what AddBubbleActivity sends before it returns (job 11 has its own test)
        bubble(app.getLoginResult().getToken(), puuid, "第三个旁白");
        shadowOf(detail).receiveResult(add, Activity.RESULT_OK, null);
        waitUntil(() -> pager.getAdapter().getCount() == 3);

        detail.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        Intent back = shadowOf(detail).getResultIntent();
        assertEquals(puuid, back.getStringExtra("puuid"));
        // Handing the returned intent to main makes the grid refresh that photo, whose like count
        // then shows the 1 from the earlier like.
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, back);
        waitUntil(() -> "1".equals(((TextView) grid.getChildAt(0).findViewById(R.id.discover_item_like)).getText().toString()));
    }

    /**
     * Job 9's deletes: one's own comment and bubble go after a confirm, anyone else's get the
     * insufficient-privileges toast.
     */
    @Test
    public void deleteOwnCommentOrBubbleOnly() throws Exception {
        signIn();
        String mine = app.getLoginResult().getToken();
        String other = otherUserToken("u2");
        String puuid = postPhoto(other, "别人的旁白");
        String first = firstBubble(other, puuid);
        comment(other, puuid, first, "别人的评论");
        // Both comments go on the other user's first bubble, so both show on that page.
        comment(mine, puuid, first, "我的评论");
        bubble(mine, puuid, "我的旁白");

        Intent open = new Intent(app, DiscoverDetailActivity.class).putExtra("puuid", puuid);
        DiscoverDetailActivity detail = Robolectric.buildActivity(DiscoverDetailActivity.class, open).setup().get();
        final ViewPager pager = (ViewPager) detail.findViewById(R.id.discover_detail_bubbles);
        final ListView list = (ListView) detail.findViewById(R.id.discover_detail_list);
        waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
        // These bubbles can be posted within the same second, so their page order isn't fixed; the
        // test finds the page holding the other user's bubble.
        int others = bubbleView(pager, 0).getText().toString().equals("别人的旁白") ? 0 : 1;
        pager.setCurrentItem(others);
        idle();
        assertEquals(2, shownComments(list).size());

        // A long press on someone else's comment must show the refusal toast and open no dialog.
        longPressComment(list, "别人的评论");
        idle();
        assertEquals(detail.getString(R.string.insufficient_privileges_to_delete), ShadowToast.getTextOfLatestToast());
        longPressComment(list, "我的评论");
        // confirm presses the positive button of the latest alert dialog, so the long press on
        // one's own comment must have opened one.
        confirm();
        waitUntil(() -> shownComments(list).equals(Arrays.asList("别人的评论")));

        // The refusal text is already the latest toast, so the count shows whether a new toast was
        // shown.
        int toasts = ShadowToast.shownToastCount();
        bubbleView(pager, others).performLongClick();
        idle();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(detail.getString(R.string.insufficient_privileges_to_delete), ShadowToast.getTextOfLatestToast());
        // others is 0 or 1, so 1 - others is the page with the signed-in user's bubble.
        bubbleView(pager, 1 - others).performLongClick();
        confirm();
        waitUntil(() -> pager.getAdapter().getCount() == 1);
        assertEquals("别人的旁白", bubbleView(pager, 0).getText().toString());
    }

    /**
     * The home screen with the discover grid showing the given number of photos. The grid is laid
     * out only once the feed has loaded: DiscoverFragment changes its list on a worker thread and
     * tells the grid later, and a layout in between throws "Inconsistency detected".
     */
    static MainActivity showGrid(final MiaoApplication app, final int count) throws Exception {
        // The steps are called one by one instead of setup(), which would also call visible() and
        // lay the grid out while the feed is still changing.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)
                .create().start().postCreate(null).resume();
        final View loading = controller.get().findViewById(R.id.discover_loading);
        waitUntil(() -> app.getDiscovers().size() == count && loading.getVisibility() == View.GONE);
        // Only now is the window attached and the grid laid out, once the list and the loading
        // view have settled.
        controller.visible();
        final RecyclerView grid = (RecyclerView) controller.get().findViewById(R.id.discover_list);
        waitUntil(() -> grid.getChildCount() == count);
        return controller.get();
    }

    /**
     * Fails at once when the adapter has no view for the position, rather than with a later
     * NullPointerException.
     */
    private static TextView bubbleView(ViewPager pager, int position) {
        TextView view = ((BubbleAdapter) pager.getAdapter()).getBubbleView(position);
        assertNotNull(view);
        return view;
    }

    private static TextView likeView(ViewPager pager, int position) {
        // The like count sits in the same parent view as the bubble's text.
        return (TextView) ((View) bubbleView(pager, position).getParent()).findViewById(R.id.bubble_like);
    }

    /** The contents of the comment rows under the bubble pages, top to bottom. */
    private static List<String> shownComments(ListView list) {
        List<String> contents = new ArrayList<>();
        // Rows before getHeaderViewsCount() are headers and are skipped; null items are left out,
        // so indexes here count comments only.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item != null) {
                contents.add(((CommentDTO) item).getContent());
            }
        }
        return contents;
    }

    private static void longPressComment(ListView list, String content) {
        int position = list.getHeaderViewsCount() + shownComments(list).indexOf(content);
        // The listener is called directly with a null view; assertTrue requires it to answer true,
        // that is, to consume the press.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, position, position));
    }

    private static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Index 0 of the bubble array is read right after postPhoto, while the photo has only its
     * first bubble.
     */
    private static String firstBubble(String token, String puuid) throws Exception {
        JSONObject detail = call(ACTION.FOUND_DETAILS, "token", token, "uuid", puuid);
        return detail.getJSONArray("bubble").getJSONObject(0).getString("uuid");
    }

    private static String bubble(String token, String puuid, String text) throws Exception {
        return call(ACTION.NEW_BUBBLE, "token", token, "puuid", puuid, "position", "[20,20,120,80]",
                "content", text, "style", "1", "direction", "1").getString("uuid");
    }

    private static String comment(String token, String puuid, String buuid, String text) throws Exception {
        // The comment is typed "bubble" and sent with both the photo's and the bubble's uuid.
        return call(ACTION.NEW_COMMENT, "token", token, "type", "bubble", "puuid", puuid, "buuid", buuid,
                "content", text).getString("uuid");
    }

    private static JSONObject call(ACTION action, String... keysAndValues) throws Exception {
        Map<String, String> params = new HashMap<>();
        // Arguments are read in pairs: ("token", t, "uuid", u) gives {token=t, uuid=u}. A repeated
        // key keeps its last value, and an odd count throws at keysAndValues[i + 1].
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        JSONObject answer = new JSONObject(ConnUtils.post(action, params));
        // The whole answer is the failure message, so a failing call shows the server's reply.
        assertEquals(answer.toString(), 0, answer.getInt("errorcode"));
        return answer;
    }
}
