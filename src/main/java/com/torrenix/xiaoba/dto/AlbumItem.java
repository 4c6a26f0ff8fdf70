/*
 * Plain bean for one album record: its ids, cover photo, title and tag, creation and update times,
 * and two int flags. Every field has a getter and setter except rank, which can only be set.
 */
package com.torrenix.xiaoba.dto;

import java.util.Date;

/**
 * 专辑, 存储的记录: toDelete为1时服务器已删除该专辑; toReload为1时需重新获取其详情
 */
public class AlbumItem extends BaseDTO {

    private long id;
    private String uuid;
    /**
     * An int flag, not a boolean; 1 is the only value the class comment gives a meaning to, and a
     * new object starts at 0.
     */
    private int toDelete;
    private String photo;
    private String title;
    private String tag;
    /**
     * Write-only here; no getter reads it back.
     */
    private int rank;
    /**
     * Both times stay null until set.
     */
    private Date createTime;
    private Date updateTime;
    private int toReload;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getToDelete() {
        return toDelete;
    }

    public void setToDelete(int toDelete) {
        this.toDelete = toDelete;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public int getToReload() {
        return toReload;
    }

    public void setToReload(int toReload) {
        this.toReload = toReload;
    }
}
