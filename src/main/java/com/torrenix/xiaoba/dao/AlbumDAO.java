/*
 * Static read and delete helpers over the LitePal tables for albums, album detail rows and album
 * comments, each looked up by an album uuid string. Album comments sit in the shared comment table
 * and are picked out by commenttype "1" plus a foreignuuid equal to the album uuid. Single-record
 * lookups return the first match or null, and list queries return rows in the order each method
 * asks the database for.
 */
package com.torrenix.xiaoba.dao;

import android.text.TextUtils;

import com.torrenix.xiaoba.dto.AlbumDetailDTO;
import com.torrenix.xiaoba.dto.AlbumItem;
import com.torrenix.xiaoba.dto.CommentDTO;

import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * 专辑DAO
 */
public class AlbumDAO {

    /**
     * 获取专辑列表
     */
    public static List<AlbumItem> getAlbums() {
        // Rank is sorted ascending, and within equal rank the newest createtime comes first; an
        // empty table gives an empty list.
        return DataSupport.order("rank, createtime desc")
                .find(AlbumItem.class);
    }

    /**
     * 获取专辑
     */
    public static AlbumItem getAlbum(String albumUUID) {
        AlbumItem albumItem = null;
        // A null or empty uuid skips the query and returns null, the same result as no match.
        if (!TextUtils.isEmpty(albumUUID)) {
            List<AlbumItem> albums = DataSupport.where("uuid = ?", albumUUID)
                    .find(AlbumItem.class);
            if (albums.size() != 0) {
                // If several rows share the uuid, the first returned one wins; no order is
                // requested, so which row that is isn't fixed.
                albumItem = albums.get(0);
            }
        }
        return albumItem;
    }

    /**
     * 从数据库中删除指定专辑
     */
    public static int removeAlbum(String albumUUID) {
        return DataSupport.deleteAll(AlbumItem.class,
                "uuid = ? ",
                albumUUID);
    }

    /**
     * 获取专辑详情
     */
    public static List<AlbumDetailDTO> getAlbumDetails(String albumUUID) {
        return DataSupport.where("uuid = ? ", albumUUID)
                .order("position")
                .find(AlbumDetailDTO.class);
    }

    /**
     * 从数据库中删除专辑详情
     */
    public static int removeAlbumDetails(String albumUUID) {
        return DataSupport.deleteAll(AlbumDetailDTO.class,
                "uuid = ? ",
                albumUUID);
    }

    /**
     * 获取专辑中的所有评论
     */
    public static List<CommentDTO> getAlbumComments(String albumUUID) {
        return DataSupport.where("commenttype = ? AND foreignuuid = ?",
                "1",
                albumUUID)
                .order("rank desc, createtime desc")
                .find(CommentDTO.class);
    }

    /**
     * 获取专辑中的指定评论
     */
    public static CommentDTO getAlbumComment(String albumUUID, String cuuid) {
        List<CommentDTO> comments = DataSupport.where("commenttype = ? AND foreignuuid = ? AND uuid = ? ",
                "1",
                albumUUID,
                cuuid)
                .find(CommentDTO.class);
        return comments.size() == 0 ? null : comments.get(0);
    }

}
