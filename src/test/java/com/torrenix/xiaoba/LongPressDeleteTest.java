package com.torrenix.xiaoba;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.torrenix.xiaoba.dto.AlbumItem;
import com.torrenix.xiaoba.dto.BaseResult;
import com.torrenix.xiaoba.dto.CommentDTO;
import com.torrenix.xiaoba.network.TopicUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A tall screen, so that every row of a list is laid out. */
@Config(qualifiers = "h1600dp")
public class LongPressDeleteTest extends AppTestBase {

    /**
     * Job 10: a long press on one's own photo in the discover grid deletes it after a confirm; on
     * someone else's photo it gives the insufficient-privileges toast.
     */
    @Test
    public void deleteOwnPhotoFromTheGrid() throws Exception {
        signIn();
        postPhoto(otherUserToken("u2"), "别人的照片");
        postPhoto(app.getLoginResult().getToken(), "我的照片");
        MainActivity main = DiscoverDetailTest.showGrid(app, 2);
        final RecyclerView grid = (RecyclerView) main.findViewById(R.id.discover_list);

        row(grid, R.id.discover_item_title, "别人的照片").performLongClick();
        idle();
        assertEquals(main.getString(R.string.insufficient_privileges_to_delete), ShadowToast.getTextOfLatestToast());
        assertEquals(2, grid.getChildCount());

        row(grid, R.id.discover_item_title, "我的照片").performLongClick();
        confirm();
        waitUntil(() -> app.getDiscovers().size() == 1 && grid.getChildCount() == 1);
        assertEquals("别人的照片", text(grid.getChildAt(0), R.id.discover_item_title));
    }

    /**
     * Job 15's delete: a long press on one's own album comment (not the first one) deletes that
     * comment after a confirm; on someone else's it gives the insufficient-privileges toast.
     */
    @Test
    public void deleteOwnAlbumComment() throws Exception {
        signIn();
        String mine = app.getLoginResult().getToken();
        String other = otherUserToken("u2");
        AlbumItem album = (AlbumItem) TopicUtils.getTopic(mine, new Date(0)).getDataList().get(0);
        album.setToReload(1);
        app.getAlbums().add(album);
        String first = albumComment(mine, album, "我的第一条", null);
        albumComment(other, album, "别人的评论", null);
        String second = albumComment(mine, album, "我的第二条", null);

        Intent open = new Intent(app, AlbumDetailActivity.class).putExtra("uuid", album.getUuid());
        AlbumDetailActivity detail = Robolectric.buildActivity(AlbumDetailActivity.class, open).setup().get();
        final RecyclerView rows = (RecyclerView) detail.findViewById(R.id.album_detail);
        waitUntil(() -> comments(rows).size() == 3);
        // One of mine that is not the first row. The server keeps insertion order; only the store
        // leaves comments that share a second in no set order.
        List<String> shown = comments(rows);
        String chosen = shown.get(1).startsWith("我的") ? shown.get(1) : shown.get(2);
        // A reply to it, which its delete takes along.
        albumComment(other, album, "回复", chosen.equals("我的第一条") ? first : second);

        row(rows, R.id.comment_content, "别人的评论").performLongClick();
        idle();
        assertEquals(detail.getString(R.string.insufficient_privileges_to_delete), ShadowToast.getTextOfLatestToast());

        row(rows, R.id.comment_content, chosen).performLongClick();
        confirm();
        waitUntil(() -> !comments(rows).contains(chosen));
        shown.remove(chosen);
        assertEquals(shown, comments(rows));

        // Opened again, the album's comments come from the store (its toreload is 0 now).
        RecyclerView again = (RecyclerView) Robolectric.buildActivity(AlbumDetailActivity.class, open)
                .setup().get().findViewById(R.id.album_detail);
        waitUntil(() -> !comments(again).isEmpty());
        assertEquals(new HashSet<>(shown), new HashSet<>(comments(again)));
    }

    /** Comments on the album, or replies to the comment with the given uuid; answers its uuid. */
    private static String albumComment(String token, AlbumItem album, String text, String replyUUID) {
        CommentDTO comment = new CommentDTO();
        comment.setForeignUUID(album.getUuid());
        comment.setContent(text);
        comment.setReplyuuid(replyUUID);
        BaseResult result = TopicUtils.addTopicComment(token, comment);
        assertEquals(0, result.getErrorCode());
        return result.getUUID();
    }

    /** The texts of the comment rows, top to bottom. */
    private static List<String> comments(RecyclerView rows) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (rows.getChildViewHolder(row).getItemViewType() == 3) {
                texts.add(text(row, R.id.comment_content));
            }
        }
        return texts;
    }

    private static View row(RecyclerView list, int id, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(id) != null && text(row, id).equals(text)) {
                return row;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
