/*
 * Checks UserInfoDAO's incremental sync of a user's avatars, a user's cats, and each cat's
 * avatars. Rows missing from a new list are dropped, kept uuids are updated with the same id, and
 * new uuids are added. A second user "v" shows that a sync for one user leaves another user's rows
 * alone. Avatars are ordered by newest create time and cats by newest update time, which fixes the
 * indexes used for the kept ids.
 */
package com.torrenix.xiaoba.dao;

import com.torrenix.xiaoba.dto.AvatarDTO;
import com.torrenix.xiaoba.dto.MiaoInfoDTO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** UserInfoDAO's incremental updates, on the store that replaces LitePal. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoDAOTest {

    /** incrementUpdateUserAvatars: drops what the new list lacks, updates kept rows, adds new ones. */
    @Test
    public void incrementUpdateUserAvatars() {
        UserInfoDAO.incrementUpdateUserAvatars("u", asList(avatar("a1", 1, "url1"), avatar("a2", 2, "url2")));
        UserInfoDAO.incrementUpdateUserAvatars("v", asList(avatar("av", 1, "别人的")));
        // get(0) is a2, whose create time of 2 is newer than a1's 1.
        long keptId = UserInfoDAO.getUserAvatars("u").get(0).getId();

        // The list lacks a1, so a1 is dropped, a2's url becomes url2b and a3 is added.
        UserInfoDAO.incrementUpdateUserAvatars("u", asList(avatar("a2", 2, "url2b"), avatar("a3", 3, "url3")));

        List<AvatarDTO> avatars = UserInfoDAO.getUserAvatars("u");
        assertEquals(2, avatars.size());
        assertEquals("a3", avatars.get(0).getUuid());
        assertEquals(keptId, avatars.get(1).getId());
        assertEquals("url2b", avatars.get(1).getUrl());
        assertEquals(1, UserInfoDAO.getUserAvatars("v").size());
    }

    /** incrementUpdateMiaoInfos: the same for the user's cats, and for each cat's avatars (incrementUpdateMiaoAvatar). */
    @Test
    public void incrementUpdateMiaoInfos() {
        UserInfoDAO.incrementUpdateMiaoInfos("u", asList(miao("m1", "一", 1),
                miao("m2", "二", 2, avatar("x2", 1, "old"), avatar("x3", 2, "gone"))));
        // A cat is looked up by its own uuid together with its user's uuid.
        long keptId = UserInfoDAO.getMiaoInfo("m2", "u").getId();
        // get(1) is x2, whose time of 1 is older than x3's 2.
        long keptAvatarId = UserInfoDAO.getMiaoAvatars("m2").get(1).getId();

        // m1 is dropped, m2 is renamed and its avatars synced (x3 dropped, x2 updated, x4 added),
        // and m3 is added.
        UserInfoDAO.incrementUpdateMiaoInfos("u", asList(
                miao("m2", "改了", 2, avatar("x2", 1, "new"), avatar("x4", 4, "added")), miao("m3", "三", 3)));

        List<MiaoInfoDTO> miaos = UserInfoDAO.getAllMiaoInfos("u");
        assertEquals(2, miaos.size());
        assertEquals("m3", miaos.get(0).getUuid());
        // A dropped cat is no longer found, and the lookup gives null.
        assertNull(UserInfoDAO.getMiaoInfo("m1", "u"));
        MiaoInfoDTO kept = miaos.get(1);
        assertEquals(keptId, kept.getId());
        assertEquals("改了", kept.getNickname());
        assertEquals(2, kept.getAvatars().size());
        assertEquals("x4", kept.getAvatars().get(0).getUuid());
        // x2 keeps its row id, now behind the newer x4.
        assertEquals(keptAvatarId, kept.getAvatars().get(1).getId());
        assertEquals("new", kept.getAvatars().get(1).getUrl());
    }

    /**
     * The time is used only as the create time, which orders the avatars.
     */
    private static AvatarDTO avatar(String uuid, long time, String url) {
        AvatarDTO avatar = new AvatarDTO();
        avatar.setUuid(uuid);
        avatar.setUrl(url);
        avatar.setCreateTime(new Date(time));
        return avatar;
    }

    /**
     * The time becomes the update time, which orders the cats; the avatars are attached for the
     * nested sync.
     */
    private static MiaoInfoDTO miao(String uuid, String nickname, long time, AvatarDTO... avatars) {
        MiaoInfoDTO miao = new MiaoInfoDTO();
        miao.setUuid(uuid);
        miao.setNickname(nickname);
        miao.setUpdateTime(new Date(time));
        miao.setAvatars(asList(avatars));
        return miao;
    }
}
