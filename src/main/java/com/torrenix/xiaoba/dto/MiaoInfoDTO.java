/*
 * Plain bean for one cat's info: its uuid, its owner's uuid, nickname, gender, age, kind, update
 * time and avatar list. Every field has a getter and setter.
 */
package com.torrenix.xiaoba.dto;

import java.util.Date;
import java.util.List;

/**
 * 喵信息, 存储的记录: uuuid为主人的uuid; avatars不存储(头像在AvatarDTO表中, avatarType为1)
 */
public class MiaoInfoDTO extends BaseDTO {

    private long id;
    private String uuid;
    private String uuuid;
    private String nickname;
    /** 1公 2母, -1代表未设置(不提交) */
    private int gender = -1;
    /**
     * Age is kept as a String, not a number.
     */
    private String age;
    private String kind;
    private Date updateTime;
    /**
     * Null until set; held by reference.
     */
    private List<AvatarDTO> avatars;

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

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public List<AvatarDTO> getAvatars() {
        return avatars;
    }

    public void setAvatars(List<AvatarDTO> avatars) {
        this.avatars = avatars;
    }
}
