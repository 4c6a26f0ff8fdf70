/*
 * Maps each server operation to the file name of the script that handles it. Each constant carries
 * its script name, which getValue() returns. The request helpers in this package pass these
 * constants to post() to choose the operation.
 */
package com.torrenix.xiaoba.network;

public enum ACTION
{
	LOGIN("Login.py"),
	REGISTER("Register.py"),
	VERIFY_USERNAME("VerifyUsername.py"),

	VERSION("Version.py"),
	
	GET_USER_INFO("GetUserInfo.py"),
	UPDATE_USER_INFO("UpdateUserInfo.py"),
	MODIFY_USER_AVATAR("ModifyUserAvatar.py"),
	
	GET_ALL_MIAO_INFO("GetAllMiaoInfo.py"),
	GET_MIAO_INFO("GetMiaoInfo.py"),
	UPDATE_MIAO_INFO("UpdateMiaoInfo.py"),
	MODIFY_MIAO_AVATAR("ModifyMiaoAvatar.py"),
	
	SYNC("Sync.py"),
	
	FEEDBACK("FeedBack.py"),
	
	FOUND_LIST("FoundList.py"),
	FOUND_PAGE("FoundPage.py"),
	FOUND_DETAILS("FoundDetail.py"),

	NEW_COMMENT("NewComment.py"),
	NEW_BUBBLE("NewBubble.py"),
	GOOD("Good.py"),
	
	NEW_PHOTO("NewPhoto.py"),
	MAIN_LIST("MainList.py"),
	/**
	 * ALBUM and ALBUM_DETAIL are backed by the Topic scripts, and TopicUtils uses them to fetch
	 * the album list and one album's contents.
	 */
	ALBUM("Topic.py"),
	ALBUM_DETAIL("TopicDetail.py"),
	
	
	DELETE_PHOTO("DeletePhoto.py"),
	DELETE_COMMENT("DeleteComment.py"),
	DELETE_BUBBLE("DeleteBubble.py"),
	DELETE_MIAO_INFO("DeleteMiaoInfo.py");
	
	
	/**
	 * Set once per constant in the constructor and never reassigned by the code here.
	 */
	private String value;
	
	private ACTION(String value)
	{
		this.value = value;
	}
	
	public String getValue()
	{
		return this.value;
	}
	
	
}
