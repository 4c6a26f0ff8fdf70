/*
 * Sets up Fresco and MiaoUtils at process start and holds state shared across screens: the login
 * result, user info, discover list and album list. The fields are assigned once in onCreate and
 * are null before it. Each getter returns that same instance, so changes made through it are seen
 * everywhere.
 */
package com.torrenix.xiaoba;

import android.support.annotation.NonNull;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.torrenix.xiaoba.dto.AlbumItem;
import com.torrenix.xiaoba.dto.DiscoverDTO;
import com.torrenix.xiaoba.dto.LoginResult;
import com.torrenix.xiaoba.dto.UserInfoDTO;
import com.torrenix.xiaoba.util.MiaoUtils;

import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePalApplication;

public class MiaoApplication extends LitePalApplication {

	private LoginResult         loginResult;
	private UserInfoDTO         userInfo;
	private List<DiscoverDTO>   discovers;
	private List<AlbumItem>     albums;

	@Override
	public void onCreate() {
		super.onCreate();
		Fresco.initialize(getApplicationContext());
		MiaoUtils.init(getApplicationContext());
		loginResult = new LoginResult();
		userInfo = new UserInfoDTO();
		discovers = new ArrayList<>();
		albums = new ArrayList<>();
	}

	public final
	@NonNull
	LoginResult getLoginResult() {
		return loginResult;
	}

	public final UserInfoDTO getUserInfo() {
		return userInfo;
	}

	public final List<DiscoverDTO> getDiscovers() {
		return discovers;
	}

	public final List<AlbumItem> getAlbums() {
		return albums;
	}
}
