/*
 * Extends the API result with a session token, a new-user flag and a list of cat info entries.
 * copyValuesFrom overwrites every field, inherited and own, with another result's values.
 */
package com.torrenix.xiaoba.dto;

import java.util.List;

/**
 * 登录结果: 会话token, 是否新用户(1为新用户)及喵信息的更新时间
 */
public class LoginResult extends BaseResult {

    private String token;
    private int isNewUser;
    private List<MiaoInfoDTO> miaoInfos;

    public LoginResult() {
    }

    public LoginResult(int errorCode, String msg) {
        super(errorCode, msg);
    }

    /**
     * 将result的所有值复制到本对象(全局的登录结果)
     */
    public void copyValuesFrom(LoginResult result) {
        // Inherited fields are private to BaseResult, so they go through its setters; data, lists
        // and JSON are shared by reference, not copied. A null result throws NullPointerException
        // here.
        setErrorCode(result.getErrorCode());
        setMsg(result.getMsg());
        setUUID(result.getUUID());
        setData(result.getData());
        setDataList(result.getDataList());
        setDataList2(result.getDataList2());
        setUpdateTime(result.getUpdateTime());
        setJSONObject(result.getJSONObject());
        arg1 = result.arg1;
        token = result.token;
        isNewUser = result.isNewUser;
        miaoInfos = result.miaoInfos;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getIsNewUser() {
        return isNewUser;
    }

    public void setIsNewUser(int isNewUser) {
        this.isNewUser = isNewUser;
    }

    public void setMiaoInfos(List<MiaoInfoDTO> miaoInfos) {
        this.miaoInfos = miaoInfos;
    }
}
