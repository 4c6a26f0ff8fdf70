/*
 * Reads and writes the discover feed, its bubbles and the bubbles' comments in LitePal tables
 * linked by uuid strings: a discover item by puuid, its bubbles by puuid, and bubble comments by
 * commenttype "0" plus foreignuuid set to the bubble uuid. The two incrementUpdate methods sync a
 * stored child list to a freshly fetched one. Each loads the stored rows, deletes those whose uuid
 * is absent from the new list, inserts the new uuids and overwrites the matching ones by row id.
 * Deleting a bubble there also deletes its comments, so a bubble and its comments are synced by
 * two separate calls.
 */
package com.torrenix.xiaoba.dao;

import android.content.ContentValues;
import android.util.Log;

import com.torrenix.xiaoba.dto.BubbleDTO;
import com.torrenix.xiaoba.dto.CommentDTO;
import com.torrenix.xiaoba.dto.DiscoverDTO;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * 发现页面DAO
 */
public class DiscoverDAO {

    /**
     * 获取发现列表
     *
     * @param since 从指定时间开始获取
     * @param max   获取最大数量
     */
    public static List<DiscoverDTO> getDiscovers(Date since, int max) {
        final String LOG_TAG = "getDiscovers";
        // A non-positive max returns an empty list without touching the database, and only logs a
        // warning.
        if (max <= 0) {
            Log.w(LOG_TAG, "查找发现项数量不应小于1");
            return new ArrayList<>();
        }
        if (since == null) {
            // since没有值的话, 获取最新的数据
            since = new Date();
        }
        // The bound is strict, so an item whose updatetime equals since is left out. Example:
        // since at 1000 ms and max 20 give at most 20 items with updatetime below 1000, highest
        // rank first, then newest.
        return DataSupport.where("updatetime < ? ", Long.toString(since.getTime()))
                .order("rank desc, updatetime desc")
                .limit(max)
                .find(DiscoverDTO.class);
    }

    /**
     * 获取发现项
     */
    public static DiscoverDTO getDiscover(String puuid) {
        // Several rows may share a puuid; ascending updatetime makes the oldest of them the one
        // returned.
        List<DiscoverDTO> discoverDTOs = DataSupport.where("puuid = ?", puuid)
                .order("updatetime")
                .find(DiscoverDTO.class);
        return discoverDTOs.size() == 0 ? null : discoverDTOs.get(0);
    }

    /**
     * 从数据库中删除发现项
     */
    public static int removeDiscover(String puuid) {
        return DataSupport.deleteAll(DiscoverDTO.class,
                "puuid = ? ",
                puuid);
    }

    /**
     * 修改DiscoverDTO
     */
    public static int updateDiscover(ContentValues cv, long id) {
        // Writes only the columns present in cv onto the row with this id and returns the affected
        // row count.
        return DataSupport.update(DiscoverDTO.class,
                cv,
                id);
    }

    /**
     * 根据puuid修改发现项
     */
    public static int updateDiscover(String puuid, DiscoverDTO discover) {
        // Neither puuid nor id is written, so matching rows keep their key. getUpdateTime and
        // getCreateTime must not be null, because getTime is called on both and the dates are
        // stored as milliseconds.
        ContentValues cv = new ContentValues();
        cv.put("updatetime", discover.getUpdateTime().getTime());
        cv.put("thumburl", discover.getThumbURL());
        cv.put("photourl", discover.getPhotoURL());
        cv.put("title", discover.getTitle());
        cv.put("zoom", discover.getZoom());
        cv.put("rank", discover.getRank());
        cv.put("gallcount", discover.getGallcount());
        cv.put("avatarurl", discover.getAvatarURL());
        cv.put("uuuid", discover.getUuuid());
        cv.put("nickname", discover.getNickname());
        cv.put("createtime", discover.getCreateTime().getTime());
        cv.put("width", discover.getWidth());
        cv.put("height", discover.getHeight());
        cv.put("toreload", discover.getToReload());
        cv.put("toreloaddetail", discover.getToReloadDetail());
        // Every row with this puuid is rewritten, not just the first, and the count of changed
        // rows is returned.
        return DataSupport.updateAll(DiscoverDTO.class,
                cv,
                "puuid = ? ",
                puuid);
    }

    /**
     * 根据puuid获取发现项的所有气泡
     */
    public static List<BubbleDTO> getDiscoverBubbles(String puuid) {
        return DataSupport.where("puuid = ?", puuid)
                .order("rank desc, updatetime desc")
                .find(BubbleDTO.class);
    }

    /**
     * 从数据库中删除气泡
     */
    public static int removeBubble(String buuid) {
        // Removes only the bubble row; its comments live in the comment table and are cleared by
        // removeAllBubbleComments.
        return DataSupport.deleteAll(BubbleDTO.class,
                "uuid = ? ",
                buuid);
    }

    /**
     * 获取气泡的所有评论
     */
    public static List<CommentDTO> getBubbleComments(String buuid) {
        // commenttype "0" marks bubble comments, apart from album comments, which use "1".
        return DataSupport.where("commenttype = ? AND foreignuuid = ? ",
                "0",
                buuid)
                .order("rank desc, createtime desc")
                .find(CommentDTO.class);
    }

    /**
     * 删除气泡的所有评论
     */
    public static int removeAllBubbleComments(String buuid) {
        return DataSupport.deleteAll(CommentDTO.class,
                "commenttype = ? AND foreignuuid = ? ",
                "0",
                buuid);
    }

    /**
     * 删除气泡的指定评论
     */
    public static int removeBubbleComment(String buuid, String cuuid) {
        return DataSupport.deleteAll(CommentDTO.class,
                "commenttype = ? AND foreignuuid = ? AND uuid = ?",
                "0",
                buuid,
                cuuid);
    }

    /**
     * 增量更新气泡项
     *
     * @param puuid   发现项id
     * @param bubbles 增量更新数据
     */
    public static void incrementUpdateBubbles(String puuid, List<BubbleDTO> bubbles) {
        // A null list is treated as empty, so every stored bubble of this puuid and all their
        // comments get deleted.
        if (bubbles == null) {
            bubbles = new ArrayList<>();
        }
        // This snapshot is taken before any change, and every later set and map is built from it.
        List<BubbleDTO> bubblesDB = getDiscoverBubbles(puuid);

        // 构造哈希表bubbleDBHashMap
        HashMap<String, BubbleDTO> bubbleDBHashMap = new HashMap<>();

        // 将数据库的气泡uuid放入bubbleDBUUIDSet
        HashSet<String> bubbleDBUUIDSet = new HashSet<>();
        for (BubbleDTO bubble : bubblesDB) {
            bubbleDBUUIDSet.add(bubble.getUuid());
            bubbleDBHashMap.put(bubble.getUuid(), bubble);
        }

        // 将最新数据的气泡uuid放入bubbleUUIDSet
        HashSet<String> bubbleUUIDSet = new HashSet<>();
        for (BubbleDTO bubble : bubbles) {
            bubbleUUIDSet.add(bubble.getUuid());
        }

        // 计算要删除的集合
        HashSet<String> bubbleUUIDToDeleteSet = new HashSet<>(bubbleDBUUIDSet);
        bubbleUUIDToDeleteSet.removeAll(bubbleUUIDSet);
        // Each deleted bubble also loses its comments, so none are left behind with a foreignuuid
        // that matches no bubble.
        for (String buuid : bubbleUUIDToDeleteSet) {
            // 删除气泡
            removeBubble(buuid);
            // 删除所有气泡评论
            removeAllBubbleComments(buuid);
            // 删除欲删除哈希表项
            bubbleDBHashMap.remove(buuid);
        }

        // 除去欲删除的数据项
        bubbleDBUUIDSet.removeAll(bubbleUUIDToDeleteSet);

        // 增量更新气泡
        for (BubbleDTO bubble : bubbles) {
            // A new bubble gets its owner puuid stamped before saving, so getDiscoverBubbles finds
            // it as a child of this item.
            if (!bubbleDBUUIDSet.contains(bubble.getUuid())) {
                bubble.setPuuid(puuid);
                bubble.save();
            } else {
                // uuid and puuid aren't rewritten; both dates must not be null, since getTime is
                // called on them.
                ContentValues cv = new ContentValues();
                cv.put("direction", bubble.getDirection());
                cv.put("isliked", bubble.isLiked());
                cv.put("style", bubble.getStyle());
                cv.put("rank", bubble.getRank());
                cv.put("content", bubble.getContent());
                cv.put("avatar", bubble.getAvatar());
                cv.put("updatetime", bubble.getUpdateTime().getTime());
                cv.put("uuuid", bubble.getUuuid());
                cv.put("gcount", bubble.getGcount());
                cv.put("nickname", bubble.getNickname());
                cv.put("createtime", bubble.getCreateTime().getTime());
                // The map lookup can't miss here, because the set and the map were pruned together
                // above.
                DataSupport.update(BubbleDTO.class,
                        cv,
                        bubbleDBHashMap.get(bubble.getUuid()).getId());
            }
        }

    }

    /**
     * 增量更新气泡评论
     */
    public static void incrementUpdateBubbleComments(String buuid, List<CommentDTO> comments) {
        // A null list counts as empty and removes every stored comment of this bubble.
        if (comments == null) {
            comments = new ArrayList<>();
        }
        List<CommentDTO> commentsDB = getBubbleComments(buuid);

        // 构造哈希表commentDBHashMap
        HashMap<String, CommentDTO> commentDBHashMap = new HashMap<>();

        // 将数据库的评论uuid放入commentDBUUIDSet
        HashSet<String> commentDBUUIDSet = new HashSet<>();
        for (CommentDTO comment : commentsDB) {
            commentDBUUIDSet.add(comment.getUuid());
            commentDBHashMap.put(comment.getUuid(), comment);
        }

        // 将最新数据的评论uuid放入commentUUIDSet
        HashSet<String> commentUUIDSet = new HashSet<>();
        for (CommentDTO comment : comments) {
            commentUUIDSet.add(comment.getUuid());
        }

        // 计算要删除的集合
        HashSet<String> commentUUIDToDeleteSet = new HashSet<>(commentDBUUIDSet);
        commentUUIDToDeleteSet.removeAll(commentUUIDSet);
        // Only the comment row is deleted; comments have no child rows to clean up.
        for (String commentUUID : commentUUIDToDeleteSet) {
            // 删除评论
            removeBubbleComment(buuid, commentUUID);
            // 删除欲删除哈希表项
            commentDBHashMap.remove(commentUUID);
        }

        // 除去欲删除的数据项
        commentDBUUIDSet.removeAll(commentUUIDToDeleteSet);

        // 增量更新评论
        for (CommentDTO comment : comments) {
            // New comments are tagged commenttype 0 with the bubble uuid as foreignuuid, which are
            // the keys getBubbleComments filters on.
            if (!commentDBUUIDSet.contains(comment.getUuid())) {
                comment.setCommentType(0);
                comment.setForeignUUID(buuid);
                comment.save();
            } else {
                // The existing row keeps its uuid, type and owner; only content, author, reply and
                // time columns are overwritten.
                ContentValues cv = new ContentValues();
                cv.put("updatetime", comment.getUpdateTime().getTime());
                cv.put("rank", comment.getRank());
                cv.put("content", comment.getContent());
                cv.put("avatar", comment.getAvatar());
                cv.put("uuuid", comment.getUuuid());
                cv.put("nickname", comment.getNickname());
                cv.put("createtime", comment.getCreateTime().getTime());
                cv.put("replyuuuid", comment.getReplyuuuid());
                cv.put("replynickname", comment.getReplyNickname());
                cv.put("replyavatarurl", comment.getReplyAvatarURL());
                cv.put("replyuuid", comment.getReplyuuid());
                DataSupport.update(CommentDTO.class,
                        cv,
                        commentDBHashMap.get(comment.getUuid()).getId());
            }
        }
    }

}
