/*
 * Plain bean linking one user to one photo: the two uuids, the photo's thumbnail and size, three
 * boolean marks and a time. width and height can only be set; the other fields have getters and
 * setters.
 */
package com.torrenix.xiaoba.dto;

import java.util.Date;

/**
 * 足迹(用户与一张照片的关联), 存储的记录: uuuid为用户的uuid, puuid为照片的uuid;
 * isPhoto/isBubble/isGood为用户发布了该照片/在其上添加了气泡/点过赞
 */
public class FootprintDTO extends BaseDTO {

    private long id;
    private String puuid;
    private String uuuid;
    private String thumbURL;
    private int width;
    private int height;
    /**
     * The three marks are independent booleans, so one footprint can carry any mix of them; all
     * start false.
     */
    private boolean isPhoto;
    private boolean isBubble;
    private boolean isGood;
    private Date time;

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

    public String getUuuid() {
        return uuuid;
    }

    public void setUuuid(String uuuid) {
        this.uuuid = uuuid;
    }

    public String getThumbURL() {
        return thumbURL;
    }

    public void setThumbURL(String thumbURL) {
        this.thumbURL = thumbURL;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean isPhoto() {
        return isPhoto;
    }

    /**
     * Setters drop the is prefix: setPhoto, setBubble, setGood.
     */
    public void setPhoto(boolean isPhoto) {
        this.isPhoto = isPhoto;
    }

    public boolean isBubble() {
        return isBubble;
    }

    public void setBubble(boolean isBubble) {
        this.isBubble = isBubble;
    }

    public boolean isGood() {
        return isGood;
    }

    public void setGood(boolean isGood) {
        this.isGood = isGood;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }
}
