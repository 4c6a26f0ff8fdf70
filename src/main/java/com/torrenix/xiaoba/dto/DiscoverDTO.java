/*
 * Plain bean for one discover entry, a photo: its ids, delete and reload flags, author fields,
 * title, count, image URLs and size, and the bubbles and comments loaded for its detail view. Most
 * fields have a getter and setter; buuid, photoUpdateTime and bubbleUpdateTime can only be set.
 * displayWidth and displayHeight are transient, so Java serialization skips them.
 */
package com.torrenix.xiaoba.dto;

import java.util.Date;
import java.util.List;

/**
 * 发现项(一张照片), 存储的记录: toReload/toReloadDetail为1时需重新获取该项/其详情;
 * comments与bubbles不存储(各有自己的表); displayWidth/displayHeight为详情页显示的尺寸, 不存储
 */
public class DiscoverDTO extends BaseDTO {

    /**
     * Record id; 0 until set.
     */
    private long id;
    private String puuid;
    /**
     * toDelete, toReload and toReloadDetail are int flags; 1 is the value the class comment gives
     * a meaning to, and each starts at 0.
     */
    private int toDelete;
    private int rank;
    private Date updateTime;
    private Date createTime;
    private String thumbURL;
    private String photoURL;
    private String uuuid;
    private String nickname;
    private String avatarURL;
    private String title;
    private int gallcount;
    /**
     * A double, unlike the int size fields; it defaults to 0.0 until set.
     */
    private double zoom;
    /**
     * width and height are the stored size; displayWidth and displayHeight hold the size chosen
     * for the detail page and are kept apart from these.
     */
    private int width;
    private int height;
    private int toReload;
    private int toReloadDetail;
    /**
     * buuid, photoUpdateTime and bubbleUpdateTime have setters only; nothing in this class reads
     * them back.
     */
    private String buuid;
    private Date photoUpdateTime;
    private Date bubbleUpdateTime;
    /**
     * Both lists are held by reference and stay null until set, so a caller must check for null
     * before iterating.
     */
    private List<CommentDTO> comments;
    private List<BubbleDTO> bubbles;
    /**
     * Excluded from Java serialization, so after deserializing both are 0 and must be set again.
     */
    private transient int displayWidth;
    private transient int displayHeight;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPuuid() {
        return puuid;
    }

    public void setPuuid(String puuid) {
        this.puuid = puuid;
    }

    public int getToDelete() {
        return toDelete;
    }

    public void setToDelete(int toDelete) {
        this.toDelete = toDelete;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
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

    public String getThumbURL() {
        return thumbURL;
    }

    public void setThumbURL(String thumbURL) {
        this.thumbURL = thumbURL;
    }

    public String getPhotoURL() {
        return photoURL;
    }

    public void setPhotoURL(String photoURL) {
        this.photoURL = photoURL;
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

    public String getAvatarURL() {
        return avatarURL;
    }

    public void setAvatarURL(String avatarURL) {
        this.avatarURL = avatarURL;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getGallcount() {
        return gallcount;
    }

    public void setGallcount(int gallcount) {
        this.gallcount = gallcount;
    }

    public double getZoom() {
        return zoom;
    }

    public void setZoom(double zoom) {
        this.zoom = zoom;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getToReload() {
        return toReload;
    }

    public void setToReload(int toReload) {
        this.toReload = toReload;
    }

    public int getToReloadDetail() {
        return toReloadDetail;
    }

    public void setToReloadDetail(int toReloadDetail) {
        this.toReloadDetail = toReloadDetail;
    }

    public void setBuuid(String buuid) {
        this.buuid = buuid;
    }

    public void setPhotoUpdateTime(Date photoUpdateTime) {
        this.photoUpdateTime = photoUpdateTime;
    }

    public void setBubbleUpdateTime(Date bubbleUpdateTime) {
        this.bubbleUpdateTime = bubbleUpdateTime;
    }

    public List<CommentDTO> getComments() {
        return comments;
    }

    public void setComments(List<CommentDTO> comments) {
        this.comments = comments;
    }

    public List<BubbleDTO> getBubbles() {
        return bubbles;
    }

    public void setBubbles(List<BubbleDTO> bubbles) {
        this.bubbles = bubbles;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public void setDisplayWidth(int displayWidth) {
        this.displayWidth = displayWidth;
    }

    public int getDisplayHeight() {
        return displayHeight;
    }

    public void setDisplayHeight(int displayHeight) {
        this.displayHeight = displayHeight;
    }
}
