package com.torrenix.xiaoba;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.torrenix.xiaoba.dto.BubbleDTO;
import com.torrenix.xiaoba.dto.DiscoverDTO;
import com.torrenix.xiaoba.network.DiscoverUtils;
import com.torrenix.xiaoba.util.SettingUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AddBubbleTest extends AppTestBase {

    /**
     * Job 11: from the photo detail, pick a style and send: empty text is refused with a toast,
     * then the typed text reaches NewBubble.py as a bubble inside the photo.
     */
    @Test
    public void sendsBubbleAndRefusesEmptyText() throws Exception {
        signIn();
        String puuid = postPhoto(otherUserToken("4242"), "别人的喵");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView grid = (RecyclerView) main.findViewById(R.id.discover_list);
        waitUntil(() -> grid.getChildCount() == 1);
        grid.getChildAt(0).performClick();
        DiscoverDetailActivity detail = Robolectric.buildActivity(DiscoverDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        waitUntil(() -> app.getDiscovers().get(0).getDisplayWidth() > 0);
        detail.findViewById(R.id.discover_detail_add_btn).performClick();

        AddBubbleActivity add = Robolectric.buildActivity(AddBubbleActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        add.findViewById(R.id.bubble).performClick();
        add.findViewById(R.id.bubble_3).performClick();
        idle();
        View send = add.findViewById(R.id.action_send);
        send.performClick();
        idle();
        assertEquals("为喵咪配点旁白吧", ShadowToast.getTextOfLatestToast());

        ((EditText) add.findViewById(R.id.bubble_edit_text)).setText("我也来说一句");
        send.performClick();
        waitUntil(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        DiscoverDTO onServer = (DiscoverDTO) DiscoverUtils.fetchDiscoverDetail(app.getLoginResult().getToken(), puuid).getData();
        BubbleDTO sent = onServer.getBubbles().get(1);
        assertEquals("我也来说一句", sent.getContent());
        assertEquals(3, sent.getStyle());
        assertEquals(SettingUtils.getUserUUID(app), sent.getUuuid());
        View bubble = add.findViewById(R.id.bubble_view);
        // The shown photo is the 320 px wide original at full width: positions keep their pixels.
        assertArrayEquals(new int[] {bubble.getLeft(), bubble.getTop(), bubble.getRight(), bubble.getBottom()},
                sent.getPosition());
    }
}
