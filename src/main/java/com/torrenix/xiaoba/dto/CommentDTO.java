/*
 * Plain bean for one comment: its ids, author, content and times, the comment it replies to and
 * its author, and the bubble or album it belongs to. Every field has a getter and setter except
 * commentType, which can only be set. All object fields stay null until set.
 */
package com.torrenix.xiaoba.dto;

import java.util.Date;

/**
 * 评论, 存储的记录: commentType 0为气泡评论, 1为专辑评论; foreignUUID为所属气泡或专辑的uuid;
 * reply*为所回复的评论及其作者
 */
public class CommentDTO extends BaseDTO {

    private long id;
    private String uuid;
    private String puuid;
    private String buuid;
    private int rank;
    private String content;
    private String avatar;
    private String uuuid;
    private String nickname;
    /**
     * Both times stay null until set.
     */
    private Date createTime;
    private Date updateTime;
    /**
     * replyuuuid, replyNickname, replyAvatarURL and replyuuid describe the replied-to comment and
     * its author; each is set on its own, so nothing here keeps the four consistent.
     */
    private String replyuuuid;
    private String replyNickname;
    private String replyAvatarURL;
    private String replyuuid;
    /**
     * Write-only: no getter reads it back, and it defaults to 0.
     */
    private int commentType;
    /**
     * Holds a bubble's or an album's uuid depending on commentType, so the two must be set
     * together.
     */
    private String foreignUUID;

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

    public String getPuuid() {
        return puuid;
    }

    public void setPuuid(String puuid) {
        this.puuid = puuid;
    }

    public String getBuuid() {
        return buuid;
    }

    public void setBuuid(String buuid) {
        this.buuid = buuid;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getUuuid() {
        return uuuid;
    }

    public void setUuuid(String uuuid) {
        this.uuuid = uuuid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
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

    public String getReplyuuuid() {
        return replyuuuid;
    }

    public void setReplyuuuid(String replyuuuid) {
        this.replyuuuid = replyuuuid;
    }

    public String getReplyNickname() {
        return replyNickname;
    }

    public void setReplyNickname(String replyNickname) {
        this.replyNickname = replyNickname;
    }

    public String getReplyAvatarURL() {
        return replyAvatarURL;
    }

    public void setReplyAvatarURL(String replyAvatarURL) {
        this.replyAvatarURL = replyAvatarURL;
    }

    public String getReplyuuid() {
        return replyuuid;
    }

    public void setReplyuuid(String replyuuid) {
        this.replyuuid = replyuuid;
    }

    public void setCommentType(int commentType) {
        this.commentType = commentType;
    }

    public String getForeignUUID() {
        return foreignUUID;
    }

    public void setForeignUUID(String foreignUUID) {
        this.foreignUUID = foreignUUID;
    }
}
