/*
 * Carries the outcome of one API call: an error code and message, plus optional payload slots that
 * each call fills as it needs: a single object, two lists of unchecked element type, an update
 * time, raw JSON and a spare integer. LoginResult and VersionResult extend it with their own
 * fields.
 */
package com.torrenix.xiaoba.dto;

import org.json.JSONObject;

import java.util.Date;
import java.util.List;

/**
 * 接口返回结果: errorCode为0代表成功, 否则msg为出错信息
 */
public class BaseResult {

    /**
     * Defaults to 0, so a result built with the no-argument constructor reads as success until an
     * error code is set.
     */
    private int errorCode;
    private String msg;
    private String UUID;
    private Object data;
    /**
     * Element type is unknown here; readers must cast each element to the type the call put in.
     */
    private List<?> dataList;
    private List<?> dataList2;
    private Date updateTime;
    private JSONObject jsonObject;

    /** 附加的整数结果, 如点赞后的点赞数 */
    public int arg1;

    public BaseResult() {
    }

    /**
     * Builds a result with only code and message, every payload slot left null.
     */
    public BaseResult(int errorCode, String msg) {
        this.errorCode = errorCode;
        this.msg = msg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getUUID() {
        return UUID;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public List<?> getDataList() {
        return dataList;
    }

    public void setDataList(List<?> dataList) {
        this.dataList = dataList;
    }

    public List<?> getDataList2() {
        return dataList2;
    }

    public void setDataList2(List<?> dataList2) {
        this.dataList2 = dataList2;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    public void setJSONObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }
}
