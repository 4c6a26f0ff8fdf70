/*
 * Plain bean for one user's profile: ids, nickname, email, three counters, level, location,
 * gender, update time and avatar list. copyValuesFrom overwrites this object's fields in place
 * with another instance's values, so code holding this object sees the new data without a new
 * reference.
 */
package com.torrenix.xiaoba.dto;

import java.util.Date;
import java.util.List;

/**
 * 用户信息, 存储的记录; avatarDTOs不存储(头像在AvatarDTO表中, avatarType为0)
 */
public class UserInfoDTO extends BaseDTO {

    private long id;
    private String uuid;
    private String nickname;
    private String email;
    /**
     * pcount, bcount and ccount are plain ints with no link to any list here; they change only
     * through their setters or copyValuesFrom.
     */
    private int pcount;
    private int bcount;
    private int ccount;
    private int level;
    private String location;
    /** 1男 2女 0未知, -1代表未设置(不提交) */
    private int gender = -1;
    private Date updateTime;
    private List<AvatarDTO> avatarDTOs;

    /**
     * 将userInfo的所有值(含id与头像列表)复制到本对象(全局的用户信息), userInfo为null时不变
     */
    public void copyValuesFrom(UserInfoDTO userInfo) {
        // Returning early keeps the current values, so passing null never clears them.
        if (userInfo == null) {
            return;
        }
        // Fields are read directly, which works because both objects are the same class; all
        // twelve fields are overwritten, id included.
        id = userInfo.id;
        uuid = userInfo.uuid;
        nickname = userInfo.nickname;
        email = userInfo.email;
        pcount = userInfo.pcount;
        bcount = userInfo.bcount;
        ccount = userInfo.ccount;
        level = userInfo.level;
        location = userInfo.location;
        // A source still at -1 makes this object unset too.
        gender = userInfo.gender;
        updateTime = userInfo.updateTime;
        // The list itself is shared, not copied, so changes made to it through either object show
        // in both.
        avatarDTOs = userInfo.avatarDTOs;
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

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getPcount() {
        return pcount;
    }

    public void setPcount(int pcount) {
        this.pcount = pcount;
    }

    public int getBcount() {
        return bcount;
    }

    public void setBcount(int bcount) {
        this.bcount = bcount;
    }

    public int getCcount() {
        return ccount;
    }

    public void setCcount(int ccount) {
        this.ccount = ccount;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public List<AvatarDTO> getAvatarDTOs() {
        return avatarDTOs;
    }

    public void setAvatarDTOs(List<AvatarDTO> avatarDTOs) {
        this.avatarDTOs = avatarDTOs;
    }
}
