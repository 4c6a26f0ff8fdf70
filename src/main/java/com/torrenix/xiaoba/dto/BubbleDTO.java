/*
 * Plain bean for one bubble: its ids, style and direction, like state and count, author fields,
 * times, its box on the photo and its comments. get_position is the only method with logic; it
 * renders the position array as a bracketed, comma-separated list for submission.
 */
package com.torrenix.xiaoba.dto;

import java.util.Date;
import java.util.List;

/**
 * 气泡(照片上的旁白), 存储的记录: puuid为所在照片的uuid; position为原图上的像素坐标
 * {左, 上, 右, 下}; commentDTOs不存储(评论在CommentDTO表中, commentType为0)
 */
public class BubbleDTO extends BaseDTO {

    private long id;
    private String uuid;
    private String puuid;
    private int direction;
    private int style;
    /**
     * Accessors are isLiked and setLiked, not getIsLiked.
     */
    private boolean isLiked;
    private int rank;
    private String content;
    private String avatar;
    private Date updateTime;
    private Date createTime;
    /**
     * setPosition stores the caller's array itself, not a copy, so later changes to that array
     * show in get_position.
     */
    private int[] position;
    private String uuuid;
    private int gcount;
    private String nickname;
    /**
     * Null until set; setter and getter pass the list by reference.
     */
    private List<CommentDTO> commentDTOs;

    /**
     * 提交给服务器的坐标文本, 如"[10,20,110,80]"
     */
    public String get_position() {
        // position must be set before this call: a null array throws NullPointerException at
        // position.length, and an empty one yields "[]".
        StringBuilder text = new StringBuilder("[");
        for (int i = 0; i < position.length; i++) {
            // A comma goes before every element but the first: {10,20,110,80} gives "[" then "10",
            // ",20", ",110", ",80", then "]", with no trailing comma. The length is not checked,
            // so any count of values is written.
            text.append(i == 0 ? "" : ",").append(position[i]);
        }
        return text.append("]").toString();
    }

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

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public int getStyle() {
        return style;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public boolean isLiked() {
        return isLiked;
    }

    public void setLiked(boolean isLiked) {
        this.isLiked = isLiked;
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

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public int[] getPosition() {
        return position;
    }

    public void setPosition(int[] position) {
        this.position = position;
    }

    public String getUuuid() {
        return uuuid;
    }

    public void setUuuid(String uuuid) {
        this.uuuid = uuuid;
    }

    public int getGcount() {
        return gcount;
    }

    public void setGcount(int gcount) {
        this.gcount = gcount;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public List<CommentDTO> getCommentDTOs() {
        return commentDTOs;
    }

    public void setCommentDTOs(List<CommentDTO> commentDTOs) {
        this.commentDTOs = commentDTOs;
    }
}
