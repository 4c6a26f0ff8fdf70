/*
 * Extends the API result with the latest version's update type, version string, URL and message;
 * both constructors mirror those of BaseResult.
 */
package com.torrenix.xiaoba.dto;

/**
 * 最新版本信息
 */
public class VersionResult extends BaseResult {

    /**
     * Defaults to 0 on a result built with either constructor.
     */
    private int updateType;
    private String version;
    private String url;
    private String message;

    public VersionResult() {
    }

    public VersionResult(int errorCode, String msg) {
        super(errorCode, msg);
    }

    public int getUpdateType() {
        return updateType;
    }

    public void setUpdateType(int updateType) {
        this.updateType = updateType;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
