/*
 * Plain bean for one avatar record, tied to a user or a cat through foreignUUID, plus two fields
 * used at upload time: a local image path and the operation to perform. avatarType can only be
 * set; every other field has a getter and setter.
 */
package com.torrenix.xiaoba.dto;

import java.util.Date;

/**
 * 头像, 存储的记录: avatarType 0为用户头像, 1为喵头像; foreignUUID为所属用户或喵的uuid;
 * imagePath为待上传的本地图片; type为上传时的操作(不存储)
 */
public class AvatarDTO extends BaseDTO {

    /** 头像操作类型 */
    public enum TYPE {
        /**
         * Operation sent with an avatar upload; a new object holds none until setType is called.
         */
        ADD, UPDATE, DELETE
    }

    private long id;
    private String uuid;
    private String url;
    private Date createTime;
    private Date updateTime;
    private int avatarType;
    private String foreignUUID;
    private String imagePath;
    /**
     * Null until set, unlike the int fields, which default to 0.
     */
    private TYPE type;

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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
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

    public void setAvatarType(int avatarType) {
        this.avatarType = avatarType;
    }

    public String getForeignUUID() {
        return foreignUUID;
    }

    public void setForeignUUID(String foreignUUID) {
        this.foreignUUID = foreignUUID;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public TYPE getType() {
        return type;
    }

    public void setType(TYPE type) {
        this.type = type;
    }
}
