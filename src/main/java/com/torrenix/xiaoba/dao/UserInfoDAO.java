/*
 * Reads and syncs a user's profile data in LitePal tables: the user row, the user's avatars,
 * footprints, miao records and each miao's avatars. User avatars and miao avatars share one avatar
 * table and are told apart by avatartype "0" or "1" plus a foreignuuid holding the owner's uuid.
 * Three incrementUpdate methods diff stored rows against a new list by uuid, deleting missing
 * ones, inserting new ones and updating the rest by row id. incrementUpdateMiaoInfos syncs each
 * miao and then calls incrementUpdateMiaoAvatar for that miao's avatar list, so miao avatars are
 * kept in step along with their parent.
 */
package com.torrenix.xiaoba.dao;

import android.content.ContentValues;
import android.text.TextUtils;

import com.torrenix.xiaoba.dto.AvatarDTO;
import com.torrenix.xiaoba.dto.FootprintDTO;
import com.torrenix.xiaoba.dto.MiaoInfoDTO;
import com.torrenix.xiaoba.dto.UserInfoDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * 用户信息页面DAO
 */
public class UserInfoDAO {

    /**
     * 根据uuid获取UserInfoDTO及其子Avatar
     *
     * @param uuuid 用户uuid
     * @return 查找到的UserInfoDTO及子Avatar
     */
    public static UserInfoDTO getUserInfoWithAvatars(String uuuid) {
        // Only null is rejected; an empty string still queries and will likely find nothing.
        if (uuuid == null) {
            throw new IllegalArgumentException("用户uuid不能为空");
        }

        // The user's own uuid is matched against the uuid column; the first match gets its avatar
        // list attached through getUserAvatars.
        List<UserInfoDTO> userInfoDTOs = DataSupport.where("uuid = ?", uuuid)
                .find(UserInfoDTO.class);
        if (userInfoDTOs.size() == 0) {
            return null;
        }

        UserInfoDTO userInfoDTO = userInfoDTOs.get(0);
        userInfoDTO.setAvatarDTOs(getUserAvatars(uuuid));

        return userInfoDTO;
    }

    /**
     * 获取用户头像列表
     */
    public static List<AvatarDTO> getUserAvatars(String uuuid) {
        // avatartype "0" marks user avatars; the newest createtime comes first.
        return DataSupport.where("avatartype = ? AND foreignuuid = ? ", "0", uuuid)
                .order("createtime desc ")
                .find(AvatarDTO.class);
    }

    /**
     * 从数据库中删除用户头像
     */
    public static int removeUserAvatar(String uuuid, String avuuid) {
        return DataSupport.deleteAll(AvatarDTO.class,
                "avatartype = ? AND foreignuuid = ? AND uuid = ? ",
                "0",
                uuuid,
                avuuid);
    }

    /**
     * 增量更新用户头像列表
     */
    public static void incrementUpdateUserAvatars(String uuuid, List<AvatarDTO> avatarDTOs) {
        // A null list counts as empty, so every stored avatar of this user is deleted.
        if (avatarDTOs == null) {
            avatarDTOs = new ArrayList<>();
        }
        List<AvatarDTO> avatarsDB = getUserAvatars(uuuid);

        // 构造哈希表avatarDBHashMap
        HashMap<String, AvatarDTO> avatarDBHashMap = new HashMap<>();

        // 将数据库的用户头像uuid放入avatarDBUUIDSet
        HashSet<String> avatarDBUUIDSet = new HashSet<>();
        for (AvatarDTO avatar : avatarsDB) {
            avatarDBUUIDSet.add(avatar.getUuid());
            avatarDBHashMap.put(avatar.getUuid(), avatar);
        }

        // 将最新数据的用户头像uuid放入avatarUUIDSet
        HashSet<String> avatarUUIDSet = new HashSet<>();
        for (AvatarDTO avatar : avatarDTOs) {
            avatarUUIDSet.add(avatar.getUuid());
        }

        // 计算要删除的集合
        HashSet<String> avatarUUIDToDeleteSet = new HashSet<>(avatarDBUUIDSet);
        avatarUUIDToDeleteSet.removeAll(avatarUUIDSet);
        for (String avatarUUID : avatarUUIDToDeleteSet) {
            // 删除头像项
            removeUserAvatar(uuuid, avatarUUID);
            // 删除欲删除哈希表项
            avatarDBHashMap.remove(avatarUUID);
        }

        // 除去欲删除的数据项
        avatarDBUUIDSet.removeAll(avatarUUIDToDeleteSet);

        // 增量更新用户头像
        for (AvatarDTO avatar : avatarDTOs) {
            // New avatars are tagged as type 0 owned by this user, then saveOrUpdate matches on
            // uuid alone. A row with the same uuid is overwritten instead of a second row being
            // inserted, even if it was stored under another type or owner.
            if (!avatarDBUUIDSet.contains(avatar.getUuid())) {
                avatar.setAvatarType(0);
                avatar.setForeignUUID(uuuid);
                avatar.saveOrUpdate("uuid = ?", avatar.getUuid());
            } else {
                // Only url and createtime change on an existing avatar; createtime must not be
                // null.
                ContentValues cv = new ContentValues();
                cv.put("url", avatar.getUrl());
                cv.put("createtime", avatar.getCreateTime().getTime());
                DataSupport.update(AvatarDTO.class,
                        cv,
                        avatarDBHashMap.get(avatar.getUuid()).getId());
            }
        }

    }

    /**
     * 获取时光轴
     *
     * @param uuuid 用户uuid
     * @return 查找到的时光轴数组
     */
    public static List<FootprintDTO> getFootprints(String uuuid) {
        // TextUtils.isEmpty rejects both null and "", which is stricter than the null-only check
        // in getUserInfoWithAvatars.
        if (TextUtils.isEmpty(uuuid)) {
            throw new IllegalArgumentException("参数不能为空");
        }

        // Footprints are listed newest first by their time column.
        return DataSupport.where("uuuid = ?", uuuid)
                .order("time desc")
                .find(FootprintDTO.class);
    }

    /**
     * 获取某用户的足迹
     */
    public static FootprintDTO getFootPrint(String puuid, String uuuid) {
        if (TextUtils.isEmpty(puuid) || TextUtils.isEmpty(uuuid)) {
            throw new IllegalArgumentException("参数不能为空");
        }

        // Both puuid and the user uuid must match; the first hit or null is returned.
        List<FootprintDTO> fps = DataSupport.where("puuid = ? AND uuuid = ?", puuid, uuuid)
                .find(FootprintDTO.class);
        return fps.size() == 0 ? null : fps.get(0);
    }

    /**
     * 获取某用户的所有秒信息
     */
    public static List<MiaoInfoDTO> getAllMiaoInfos(String uuuid) {
        // Only null is rejected here, and an empty uuid runs the queries.
        if (uuuid == null) {
            throw new IllegalArgumentException("参数不能为空");
        }

        List<MiaoInfoDTO> miaoInfoDTOs = DataSupport.where("uuuid = ? ", uuuid)
                .order("updatetime desc ")
                .find(MiaoInfoDTO.class);

        List<AvatarDTO> avatarDTOs;
        // One extra avatar query runs per miao, keyed by avatartype "1" and the miao uuid, so each
        // returned miao carries its avatars newest first.
        for (MiaoInfoDTO miaoInfoDTO : miaoInfoDTOs) {
            avatarDTOs = DataSupport.where("avatartype = ? AND foreignuuid = ?",
                    "1",
                    miaoInfoDTO.getUuid())
                    .order("createtime desc")
                    .find(AvatarDTO.class);
            miaoInfoDTO.setAvatars(avatarDTOs);
        }

        return miaoInfoDTOs;
    }

    /**
     * 获取某秒信息
     */
    public static MiaoInfoDTO getMiaoInfo(String muuid, String uuuid) {
        // There is no argument check; a null from either argument is passed straight into the
        // query.
        List<MiaoInfoDTO> miaoInfoDTOs =
                DataSupport.where("uuid = ? AND uuuid = ? ", muuid, uuuid)
                        .find(MiaoInfoDTO.class);
        return miaoInfoDTOs.size() == 0 ? null : miaoInfoDTOs.get(0);
    }

    /**
     * 从数据库中删除秒信息
     */
    public static int deleteMiao(String uuid, String uuuid) {
        // Deletes only the miao row whose uuid and owner both match; its avatar rows aren't
        // touched here.
        return DataSupport.deleteAll(MiaoInfoDTO.class,
                "uuid = ? AND uuuid = ? ",
                uuid,
                uuuid);
    }

    /**
     * 增量更新秒信息列表
     */
    public static void incrementUpdateMiaoInfos(String uuuid, List<MiaoInfoDTO> miaoInfos) {
        if (miaoInfos == null) {
            miaoInfos = new ArrayList<>();
        }
        // Each stored miao's avatars are loaded too, but only the uuid and row id of each miao are
        // used below.
        List<MiaoInfoDTO> miaoInfosDB = getAllMiaoInfos(uuuid);

        // 构造哈希表miaoInfoDBHashMap
        HashMap<String, MiaoInfoDTO> miaoInfoDBHashMap = new HashMap<>();

        // 将数据库的秒信息uuid放入miaoInfoDBUUIDSet
        HashSet<String> miaoInfoDBUUIDSet = new HashSet<>();
        for (MiaoInfoDTO miaoInfoDTO : miaoInfosDB) {
            miaoInfoDBUUIDSet.add(miaoInfoDTO.getUuid());
            miaoInfoDBHashMap.put(miaoInfoDTO.getUuid(), miaoInfoDTO);
        }

        // 将最新数据的秒信息uuid放入miaoInfoUUIDSet
        HashSet<String> miaoInfoUUIDSet = new HashSet<>();
        for (MiaoInfoDTO miaoDTO : miaoInfos) {
            miaoInfoUUIDSet.add(miaoDTO.getUuid());
        }

        // 计算要删除的集合
        HashSet<String> toDeleteSet = new HashSet<>(miaoInfoDBUUIDSet);
        // Stored miao uuids minus incoming ones; each leftover is deleted by uuid and owner
        // together.
        toDeleteSet.removeAll(miaoInfoUUIDSet);
        for (String miaoInfoUUID : toDeleteSet) {
            // 删除miao项
            deleteMiao(miaoInfoUUID, uuuid);
            // 删除欲删除哈希表项
            miaoInfoDBHashMap.remove(miaoInfoUUID);
        }

        // 除去欲删除的数据项
        miaoInfoDBUUIDSet.removeAll(toDeleteSet);

        // 增量更新秒信息
        for (MiaoInfoDTO miaoInfo : miaoInfos) {
            // The owner is stamped on every incoming miao, new or existing, so later
            // getAllMiaoInfos calls find it.
            miaoInfo.setUuuid(uuuid);
            if (miaoInfoDBUUIDSet.contains(miaoInfo.getUuid())) {
                // The model's fields are written onto the stored row with this id.
                miaoInfo.update(miaoInfoDBHashMap.get(miaoInfo.getUuid()).getId());
            } else {
                miaoInfo.save();
            }

            // 更新头像列表
            if (miaoInfo.getAvatars() != null) {
                // Every avatar is tagged as a miao avatar of this miao before diffing, so the
                // update branch in incrementUpdateMiaoAvatar keeps the right type and owner.
                for (AvatarDTO avatarDTO : miaoInfo.getAvatars()) {
                    avatarDTO.setAvatarType(1);
                    avatarDTO.setForeignUUID(miaoInfo.getUuid());
                }
            }
            // It runs even when getAvatars is null, which counts as empty. Example: stored avatars
            // {x,y} and a null list delete both x and y for this miao.
            incrementUpdateMiaoAvatar(miaoInfo.getUuid(), miaoInfo.getAvatars());
        }
    }

    /**
     * 获取某秒的头像列表
     */
    public static List<AvatarDTO> getMiaoAvatars(String muuid) {
        // avatartype "1" marks miao avatars, and foreignuuid holds the miao uuid.
        return DataSupport.where("avatartype = ? AND foreignuuid = ?",
                "1",
                muuid)
                .order("createtime desc ")
                .find(AvatarDTO.class);
    }

    /**
     * 从数据库中删除秒头像
     */
    public static int deleteMiaoAvatar(String uuid, String foreignuuid) {
        // The avatar uuid comes first and the owning miao uuid second, which is the reverse of
        // removeUserAvatar's order.
        return DataSupport.deleteAll(AvatarDTO.class,
                "uuid = ? AND avatartype = ? AND foreignuuid = ? ",
                uuid,
                "1",
                foreignuuid);
    }

    /**
     * 增量更新秒的头像列表
     *
     * @param muuid   秒uuid
     * @param avatars 增量更新后的头像列表
     */
    public static void incrementUpdateMiaoAvatar(String muuid, List<AvatarDTO> avatars) {
        // A null list counts as empty and clears every stored avatar of this miao.
        if (avatars == null) {
            avatars = new ArrayList<>();
        }
        List<AvatarDTO> avatarsDB = getMiaoAvatars(muuid);

        // 构造哈希表avatarDBHashMap
        HashMap<String, AvatarDTO> avatarDBHashMap = new HashMap<>();

        // 将数据库的秒头像uuid放入avatarDBUUIDSet
        HashSet<String> avatarDBUUIDSet = new HashSet<>();

        for (AvatarDTO avatarDTO : avatarsDB) {
            avatarDBUUIDSet.add(avatarDTO.getUuid());
            avatarDBHashMap.put(avatarDTO.getUuid(), avatarDTO);
        }

        // 将最新数据的秒头像uuid放入miaoAvatarUUIDSet
        HashSet<String> miaoAvatarUUIDSet = new HashSet<>();
        for (AvatarDTO avatarDTO : avatars) {
            miaoAvatarUUIDSet.add(avatarDTO.getUuid());
        }

        // 计算要删除的集合
        HashSet<String> toDeleteSet = new HashSet<>(avatarDBUUIDSet);
        // Stored avatar uuids minus incoming ones. Example: stored {x,y}, incoming {y,z}: x is
        // deleted, y is updated, and z is saved.
        toDeleteSet.removeAll(miaoAvatarUUIDSet);
        for (String miaoAvatarUUID : toDeleteSet) {
            // 删除秒头像
            deleteMiaoAvatar(miaoAvatarUUID, muuid);
            // 删除欲删除哈希表项
            avatarDBHashMap.remove(miaoAvatarUUID);
        }

        // 除去欲删除的数据项
        avatarDBUUIDSet.removeAll(toDeleteSet);

        // 增量更新秒头像
        for (AvatarDTO avatarDTO : avatars) {
            if (avatarDBUUIDSet.contains(avatarDTO.getUuid())) {
                // The map lookup can't miss, because the set and the map were pruned of the same
                // deleted uuids.
                avatarDTO.update(avatarDBHashMap.get(avatarDTO.getUuid()).getId());
            } else {
                // Tagging here covers callers that pass avatars without type or owner, so
                // getMiaoAvatars can find the saved rows.
                avatarDTO.setAvatarType(1);
                avatarDTO.setForeignUUID(muuid);
                avatarDTO.save();
            }
        }

    }

}
