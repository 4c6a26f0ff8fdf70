/*
 * Checks DiscoverDAO on its local store. Discover rows are saved directly, then paged by a
 * since-date and a maximum. Bubble and comment lists are synced per parent key: rows missing from
 * the new list are dropped, kept uuids are updated in place with their ids unchanged, and new
 * uuids are added. A second parent key in each test shows that a sync leaves other parents' rows
 * alone.
 */
package com.torrenix.xiaoba.dao;

import com.torrenix.xiaoba.dto.BubbleDTO;
import com.torrenix.xiaoba.dto.CommentDTO;
import com.torrenix.xiaoba.dto.DiscoverDTO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** DiscoverDAO's paging and incremental updates, on the store that replaces LitePal. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverDAOTest {

    /** getDiscovers: strictly older than since (now when null), by rank then update time, at most max. */
    @Test
    public void getDiscoversPagesOlderThanSince() {
        // The order is by rank descending, then by update time descending. With since 4000, "at"
        // (exactly 4000) is excluded, which gives c (rank 1), then b (3000), d (2000) and a
        // (1000).
        discover("a", 0, 1000);
        discover("b", 0, 3000);
        discover("c", 1, 2000);
        discover("d", 0, 2000);
        discover("at", 5, 4000);
        discover("new", 5, 5000);

        assertEquals(asList("c", "b", "d", "a"), puuids(DiscoverDAO.getDiscovers(new Date(4000), 10)));
        // A maximum of 2 keeps the first two of that order.
        assertEquals(asList("c", "b"), puuids(DiscoverDAO.getDiscovers(new Date(4000), 2)));
        // Since 2000 excludes both c and d, which sit at 2000, leaving only a.
        assertEquals(asList("a"), puuids(DiscoverDAO.getDiscovers(new Date(2000), 10)));
        // A null since means now, so both rank-5 rows are included, new before at by time, then c.
        assertEquals(asList("new", "at", "c"), puuids(DiscoverDAO.getDiscovers(null, 3)));
        // A maximum of 0 gives an empty list, not an unlimited one.
        assertTrue(DiscoverDAO.getDiscovers(null, 0).isEmpty());
    }

    /** incrementUpdateBubbles: drops what the new list lacks with its comments, updates kept rows, adds new ones. */
    @Test
    public void incrementUpdateBubbles() {
        DiscoverDAO.incrementUpdateBubbles("p", asList(bubble("b1", 1, "一"), bubble("b2", 2, "二")));
        DiscoverDAO.incrementUpdateBubbles("q", asList(bubble("bq", 1, "别的照片")));
        DiscoverDAO.incrementUpdateBubbleComments("b1", asList(comment("c1", 1, "评论一")));
        DiscoverDAO.incrementUpdateBubbleComments("b2", asList(comment("c2", 1, "评论二")));
        // get(0) is b2 because its rank, 2, is above b1's rank of 1.
        long keptId = DiscoverDAO.getDiscoverBubbles("p").get(0).getId();

        BubbleDTO kept = bubble("b2", 0, "改了");
        kept.setLiked(true);
        // The new list lacks b1, so b1 is dropped with its comments, b2 is updated (rank 0, liked)
        // and b3 is added.
        DiscoverDAO.incrementUpdateBubbles("p", asList(kept, bubble("b3", 3, "三")));

        List<BubbleDTO> bubbles = DiscoverDAO.getDiscoverBubbles("p");
        assertEquals(asList("b3", "b2"), bubbleUuids(bubbles));
        // The same id shows b2 was updated in place rather than deleted and inserted again.
        assertEquals(keptId, bubbles.get(1).getId());
        assertEquals("改了", bubbles.get(1).getContent());
        assertTrue(bubbles.get(1).isLiked());
        // Comments go with their dropped bubble, while the kept b2 keeps its comment.
        assertTrue(DiscoverDAO.getBubbleComments("b1").isEmpty());
        assertEquals(1, DiscoverDAO.getBubbleComments("b2").size());
        assertEquals(1, DiscoverDAO.getDiscoverBubbles("q").size());
    }

    /** incrementUpdateBubbleComments: drops what the new list lacks, updates kept rows, adds new ones. */
    @Test
    public void incrementUpdateBubbleComments() {
        DiscoverDAO.incrementUpdateBubbleComments("b", asList(comment("c1", 1, "一"), comment("c2", 2, "二")));
        DiscoverDAO.incrementUpdateBubbleComments("other", asList(comment("co", 1, "别的气泡")));
        // get(0) is c2, whose rank of 2 puts it ahead of c1.
        long keptId = DiscoverDAO.getBubbleComments("b").get(0).getId();

        CommentDTO kept = comment("c2", 0, "改了");
        kept.setReplyNickname("阿花");
        // The new list lacks c1, so c1 is dropped, c2 is updated in place and c3 is added.
        DiscoverDAO.incrementUpdateBubbleComments("b", asList(kept, comment("c3", 3, "三")));

        List<CommentDTO> comments = DiscoverDAO.getBubbleComments("b");
        assertEquals(2, comments.size());
        assertEquals("c3", comments.get(0).getUuid());
        assertEquals(keptId, comments.get(1).getId());
        assertEquals("改了", comments.get(1).getContent());
        assertEquals("阿花", comments.get(1).getReplyNickname());
        assertEquals(1, DiscoverDAO.getBubbleComments("other").size());
    }

    /**
     * Both times are set to the same value, so update time alone decides order within a rank.
     */
    private static void discover(String puuid, int rank, long time) {
        DiscoverDTO discover = new DiscoverDTO();
        discover.setPuuid(puuid);
        discover.setRank(rank);
        discover.setUpdateTime(new Date(time));
        discover.setCreateTime(new Date(time));
        discover.save();
    }

    /**
     * Every bubble gets the same times, so the order of the bubbles depends on rank alone.
     */
    private static BubbleDTO bubble(String uuid, int rank, String content) {
        BubbleDTO bubble = new BubbleDTO();
        bubble.setUuid(uuid);
        bubble.setRank(rank);
        bubble.setContent(content);
        bubble.setUpdateTime(new Date(1000));
        bubble.setCreateTime(new Date(1000));
        return bubble;
    }

    /**
     * Fixed times as for bubbles, so rank orders the comments.
     */
    private static CommentDTO comment(String uuid, int rank, String content) {
        CommentDTO comment = new CommentDTO();
        comment.setUuid(uuid);
        comment.setRank(rank);
        comment.setContent(content);
        comment.setUpdateTime(new Date(1000));
        comment.setCreateTime(new Date(1000));
        return comment;
    }

    /**
     * Maps results to puuids so that the order can be compared as a list.
     */
    private static List<String> puuids(List<DiscoverDTO> discovers) {
        List<String> puuids = new ArrayList<>();
        for (DiscoverDTO discover : discovers) {
            puuids.add(discover.getPuuid());
        }
        return puuids;
    }

    private static List<String> bubbleUuids(List<BubbleDTO> bubbles) {
        List<String> uuids = new ArrayList<>();
        for (BubbleDTO bubble : bubbles) {
            uuids.add(bubble.getUuid());
        }
        return uuids;
    }
}
