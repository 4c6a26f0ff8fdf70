/*
 * Plain bean for one entry of an album's details, read back through getters for id, type, content
 * and size. uuid and position are write-only here: they can be set, but this class offers no
 * getter for them.
 */
package com.torrenix.xiaoba.dto;

/**
 * 专辑详情的一项, 存储的记录: type 0为文字(content为文本), 1为图片(content为图片URL, 带宽高);
 * position为在专辑中的次序; uuid为所属专辑的uuid
 */
public class AlbumDetailDTO extends BaseDTO {

    /**
     * Record id; stays 0 until set.
     */
    private long id;
    private String uuid;
    private int position;
    private int type;
    private String content;
    private int width;
    private int height;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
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
}
