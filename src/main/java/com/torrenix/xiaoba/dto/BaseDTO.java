/*
 * Shared base for LitePal-stored records: extending DataSupport gives subclasses save and update,
 * and the constants gather the lowercase field-name strings that several record types have in
 * common.
 */
package com.torrenix.xiaoba.dto;

import org.litepal.crud.DataSupport;

public class BaseDTO extends DataSupport {
    // 数据的通用字段定义

    public final static String UUID = "uuid";

    public final static String TITLE = "title";
    public final static String CONTENT = "content";
    public final static String RANK = "rank";
    public final static String HEIGHT = "height";
    public final static String WIDTH = "width";

    public final static String UUUID = "uuuid";

    public final static String NICKNAME = "nickname";
    public final static String AVATAR = "avatar";

    // 时间字段
    public final static String CREATE_TIME = "createtime";
    public final static String UPDATE_TIME = "updatetime";

    public final static String PUUID = "puuid";

    // 是否需要重新加载标识
    public final static String TO_RELOAD = "toreload";
}
