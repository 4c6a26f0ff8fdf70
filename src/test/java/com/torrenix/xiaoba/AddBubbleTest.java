/*
 * Robolectric tests for adding a speech bubble to another user's photo. A shared helper signs in,
 * posts a photo as another user, and opens it from the discover grid and its detail screen. It
 * then presses add and picks style 3, keeping the posted photo's id in a field. The tests then
 * send a bubble, check it through a fresh detail fetch from the server, and check that leaving
 * mid-send raises nothing on any thread. A local helper builds multi-pointer touch events and
 * feeds them straight to the bubble layout.
 */
package com.torrenix.xiaoba;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.torrenix.xiaoba.dto.BubbleDTO;
import com.torrenix.xiaoba.dto.DiscoverDTO;
import com.torrenix.xiaoba.network.DiscoverUtils;
import com.torrenix.xiaoba.util.SettingUtils;
import com.torrenix.xiaoba.view.BubbleLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AddBubbleTest extends AppTestBase {

    /**
     * Set by addBubbleToOthersPhoto and read by bubblesOnServer, so the helper must run first.
     */
    private String puuid;

    /** Signs in and opens the add-bubble screen from someone's photo detail, with style 3 picked. */
    private ActivityController<AddBubbleActivity> addBubbleToOthersPhoto() throws Exception {
        signIn();
        puuid = postPhoto(otherUserToken("4242"), "别人的喵");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView grid = (RecyclerView) main.findViewById(R.id.discover_list);
        // The grid must hold exactly the one posted photo before its first child is tapped.
        waitUntil(() -> grid.getChildCount() == 1);
        grid.getChildAt(0).performClick();
        DiscoverDetailActivity detail = Robolectric.buildActivity(DiscoverDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Waits until the first discover entry reports a display width greater than zero before
        // pressing add.
        waitUntil(() -> app.getDiscovers().get(0).getDisplayWidth() > 0);
        detail.findViewById(R.id.discover_detail_add_btn).performClick();

        ActivityController<AddBubbleActivity> add = Robolectric.buildActivity(AddBubbleActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup();
        // The bubble button has to be tapped before the bubble_3 style choice; the style is
        // checked on the server later.
        add.get().findViewById(R.id.bubble).performClick();
        add.get().findViewById(R.id.bubble_3).performClick();
        idle();
        return add;
    }

    private List<BubbleDTO> bubblesOnServer() {
        // Each call makes a new request with the signed-in user's token, so repeated calls see the
        // current state on the server.
        return ((DiscoverDTO) DiscoverUtils.fetchDiscoverDetail(app.getLoginResult().getToken(), puuid).getData()).getBubbles();
    }

    /**
     * Job 11: from the photo detail, pick a style and send: empty text is refused with a toast,
     * then the typed text reaches NewBubble.py as a bubble inside the photo, once for two taps.
     * The bubble follows a second finger when the first one lifts.
     */
    @Test
    public void sendsBubbleAndRefusesEmptyText() throws Exception {
        AddBubbleActivity add = addBubbleToOthersPhoto().get();
        View send = add.findViewById(R.id.action_send);
        send.performClick();
        idle();
        // Sending with no text is refused with this toast, and nothing is uploaded.
        assertEquals("为喵咪配点旁白吧", ShadowToast.getTextOfLatestToast());

        View bubble = add.findViewById(R.id.bubble_view);
        int left = bubble.getLeft();
        float x = (bubble.getLeft() + bubble.getRight()) / 2f, y = (bubble.getTop() + bubble.getBottom()) / 2f;
        touch(add, MotionEvent.ACTION_DOWN, new float[] {x, y});
        // The pointer index shifted into the action marks pointer 1 as the one going down, at 10
        // px right of the first.
        touch(add, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, new float[] {x, y}, new float[] {x + 10, y});
        // With no index bits the lifting pointer is index 0, so the first finger lifts and only
        // the second stays down.
        touch(add, MotionEvent.ACTION_POINTER_UP, new float[] {x, y}, new float[] {x + 10, y});
        touch(add, MotionEvent.ACTION_MOVE, null, new float[] {x + 30, y});
        touch(add, MotionEvent.ACTION_UP, null, new float[] {x + 30, y});
        idle();
        // The second finger moved from x+10 to x+30, so the bubble moves by that 20 px delta
        // rather than jumping to the finger.
        assertEquals(left + 20, bubble.getLeft());

        ((EditText) add.findViewById(R.id.bubble_edit_text)).setText("我也来说一句");
        send.performClick();
        // A second tap right away must not send a second bubble; the size check below expects 2 in
        // all.
        send.performClick();
        waitUntil(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        // Index 1 is the sent bubble, since one bubble is already at index 0.
        BubbleDTO sent = bubblesOnServer().get(1);
        assertEquals("我也来说一句", sent.getContent());
        assertEquals(3, sent.getStyle());
        assertEquals(SettingUtils.getUserUUID(app), sent.getUuuid());
        // The shown photo is the 320 px wide original at full width: positions keep their pixels.
        assertArrayEquals(new int[] {bubble.getLeft(), bubble.getTop(), bubble.getRight(), bubble.getBottom()},
                sent.getPosition());
        assertEquals(2, bubblesOnServer().size());
    }

    /** Job 11: the user leaves the screen while the bubble is sent; the upload ends and nothing crashes. */
    @Test
    public void leavingWhileSendingKeepsTheBubble() throws Exception {
        ActivityController<AddBubbleActivity> add = addBubbleToOthersPhoto();
        ((EditText) add.get().findViewById(R.id.bubble_edit_text)).setText("先走一步");
        final List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Collects uncaught exceptions from any thread, so a crash in a background callback fails
        // the test instead of being lost.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            add.get().findViewById(R.id.action_send).performClick();
            // Destroys the activity straight after send, while the upload is still under way.
            add.pause().stop().destroy();
            waitUntil(() -> bubblesOnServer().size() == 2);
            // Gives the upload's completion time to post its work before the main looper runs it
            // against the destroyed activity.
            Thread.sleep(200);
            idle();
        } finally {
            // Puts back the earlier handler even when a wait times out.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // An empty list prints as "[]", so any captured crash shows up in the failure message.
        assertEquals("[]", crashes.toString());
    }

    /** Hands the bubble layout one touch event; a null pointer is one that is no longer down. */
    private static void touch(AddBubbleActivity add, int action, float[]... pointers) {
        List<MotionEvent.PointerProperties> properties = new ArrayList<>();
        List<MotionEvent.PointerCoords> coords = new ArrayList<>();
        // The array index becomes the pointer id. A null entry is skipped, so in a move with
        // {null, p} the single pointer at index 0 still has id 1.
        for (int id = 0; id < pointers.length; id++) {
            if (pointers[id] == null) {
                continue;
            }
            MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
            p.id = id;
            p.toolType = MotionEvent.TOOL_TYPE_FINGER;
            properties.add(p);
            MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
            c.x = pointers[id][0];
            c.y = pointers[id][1];
            coords.add(c);
        }
        long now = SystemClock.uptimeMillis();
        // The trailing arguments are zero meta and button state, a precision of 1 in x and y, and
        // zero device, edge flags, source and flags.
        MotionEvent event = MotionEvent.obtain(now, now, action, properties.size(),
                properties.toArray(new MotionEvent.PointerProperties[0]), coords.toArray(new MotionEvent.PointerCoords[0]),
                0, 0, 1, 1, 0, 0, 0, 0);
        ((BubbleLayout) add.findViewById(R.id.bubble_layout)).onTouchEvent(event);
        // onTouchEvent is called directly, bypassing dispatch, and the event is recycled once the
        // layout has handled it.
        event.recycle();
    }
}
