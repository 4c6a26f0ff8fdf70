/*
 * Topic requests whose results are stored in album DTOs: fetching the album list since a given
 * time, fetching one album's contents and comments, commenting on an album and liking it. Each
 * method throws IllegalArgumentException on null arguments, builds a form map with the token,
 * posts the matching ACTION and maps the JSON into a BaseResult. Errors follow one scheme: -1 when
 * post returns null, -4 on a JSONException, -3 on a date ParseException, otherwise the server's
 * errorcode with its msg. Dates are formatted and parsed through the one DateUtils.formator.
 */
package com.torrenix.xiaoba.network;

import android.util.Log;

import com.torrenix.xiaoba.dto.AlbumDetailDTO;
import com.torrenix.xiaoba.dto.AlbumItem;
import com.torrenix.xiaoba.dto.BaseResult;
import com.torrenix.xiaoba.dto.CommentDTO;
import com.torrenix.xiaoba.util.DateUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicUtils extends ConnUtils
{
	public static final String TAG() { return "tag"; }
	public static final String	TOPIC() 	{ return "topic"; }

	
	// ----------
	//   专辑
	// ----------
	/**
	 * 拉取最新专辑
	 * @param token
	 * @param lastUpdateTime
	 * @return
	 */
	public static BaseResult getTopic(String token, Date lastUpdateTime)
	{
		if (token == null || lastUpdateTime == null)
		{
			throw new IllegalArgumentException("参数不能为空");
		}
		
		// 提交参数
		Map<String, String> params = new HashMap<String, String>();
		params.put(TOKEN(), token);
		// The time is formatted with the same DateUtils.formator that parses the reply's dates, so
		// sent and received time strings share one format.
		params.put(UPDATE_TIME(), DateUtils.formator.format(lastUpdateTime));
		
		// 执行提交操作
		String resp = post(ACTION.ALBUM, params);
		Log.v("getTopic", resp + "");

		// 处理返回结果
		BaseResult result = null;
		if (resp == null)
		{
			result = new BaseResult(-1, "网络出错");
		}
		else
		{
			result = new BaseResult();
			try
			{
				JSONObject resultJSON = new JSONObject(resp);

				result.setErrorCode(resultJSON.getInt(ERROR_CODE()));

				if (result.getErrorCode() != 0)
				{
					result.setMsg(resultJSON.getString(ERROR_MSG()));
				}
				else
				{
					// data is required; an empty array yields an empty list, not an unset one.
					JSONArray dataJSONArr = resultJSON.getJSONArray(DATA());
					List<AlbumItem> dataList = new ArrayList<AlbumItem>();
					for(int i = 0; i < dataJSONArr.length(); i++)
					{
						JSONObject itemJSON = dataJSONArr.getJSONObject(i);
						
						AlbumItem item = new AlbumItem();
						item.setUuid(itemJSON.getString(UUID()));
						
						// Items whose delete value is 1 are still added to the list, carrying only
						// uuid and the delete flag. Any other value requires photo, title, rank
						// and both times; tag may be absent and then becomes an empty string.
						item.setToDelete(itemJSON.getInt(DELETE()));
						if (item.getToDelete() != 1)
						{
							item.setPhoto(itemJSON.getString(PHOTO()));
							item.setTitle(itemJSON.getString(TITLE()));
							item.setTag(itemJSON.optString(TAG()));
							item.setRank(itemJSON.getInt(RANK()));
							
							String createTimeStr = itemJSON.getString(CREATE_TIME());
							// A bad date in any single item turns the whole response into error
							// -3.
							item.setCreateTime(DateUtils.formator.parse(createTimeStr));
							
							String updateTimeStr = itemJSON.getString(UPDATE_TIME());
							item.setUpdateTime(DateUtils.formator.parse(updateTimeStr));
						}
						
						dataList.add(item);
					}
					result.setDataList(dataList);
				}

			}
			catch (JSONException e)
			{
				e.printStackTrace();
				result = new BaseResult(-4, "返回参数出错");
			}
			catch (ParseException e)
			{
				e.printStackTrace();
				result = new BaseResult(-3, "时间参数出错");
			}
		}
		
		return result;
	}
	
	/**
	 * 专辑内容
	 * @param token
	 * @param uuid
	 * @return
	 */
	public static BaseResult getTopicDetail(String token, String uuid)
	{
		if (token == null || uuid == null)
		{
			throw new IllegalArgumentException("参数不能为空");
		}
		
		// 提交参数
		Map<String, String> params = new HashMap<String, String>();
		params.put(TOKEN(), token);
		params.put(UUID(), uuid);
		
		// 执行提交操作
		String resp = post(ACTION.ALBUM_DETAIL, params);
		Log.v("getTopicDetail", resp + "");

		// 处理返回结果
		BaseResult result = null;
		if (resp == null)
		{
			result = new BaseResult(-1, "网络出错");
		}
		else
		{
			result = new BaseResult();
			try
			{
				JSONObject resultJSON = new JSONObject(resp);

				result.setErrorCode(resultJSON.getInt(ERROR_CODE()));

				if (result.getErrorCode() != 0)
				{
					result.setMsg(resultJSON.getString(ERROR_MSG()));
				}
				else
				{
					// Contents are read from the topic key, not from data.
					JSONArray dataJSONArr = resultJSON.getJSONArray(TOPIC());
					List<AlbumDetailDTO> dataList = new ArrayList<AlbumDetailDTO>();
					for(int i = 0; i < dataJSONArr.length(); i++)
					{
						JSONObject itemJSON = dataJSONArr.getJSONObject(i);
						
						AlbumDetailDTO item = new AlbumDetailDTO();
						// Position is the index in the server array, so skipped entries leave
						// gaps: for [content, unknown, photo] the kept items get positions 0 and
						// 2.
						item.setPosition(i);
						
						// An entry with content is text and keeps the DTO's default type; one with
						// photo gets type 1 and must carry width and height. If both keys are
						// present, content wins.
						if (itemJSON.has(CONTENT()))
						{
							item.setContent(itemJSON.getString(CONTENT()));
						}
						else if (itemJSON.has(PHOTO()))
						{
							item.setType(1);
							item.setContent(itemJSON.getString(PHOTO()));
							item.setWidth(itemJSON.getInt(WIDTH()));
							item.setHeight(itemJSON.getInt(HEIGHT()));
						}
						else
						{
							Log.e("getTopicDetail", "未定义数据项：" + itemJSON);
							// Unrecognised entries are logged and skipped rather than failing the
							// whole response.
							continue;
						}
						
						dataList.add(item);
					}
					result.setDataList(dataList);
					
					
					// Comments are optional: without the key dataList2 stays unset, while an empty
					// array sets an empty list.
					if (resultJSON.has(COMMENT()))
					{
						List<CommentDTO> comments = new ArrayList<CommentDTO>();
						
						JSONArray cmtArray = resultJSON.getJSONArray(COMMENT());
						for(int i = 0; i < cmtArray.length(); i++)
						{
							CommentDTO cmt = new CommentDTO();

							JSONObject cmtObj = cmtArray.getJSONObject(i);
							
							// updatetime is optional for each comment, but createtime below is
							// required; a bad value in either gives -3.
							if(cmtObj.has(UPDATE_TIME()))
							{
								String updateTimeStr =cmtObj.getString(UPDATE_TIME()); 
								Date updateTime = DateUtils.formator.parse(updateTimeStr);
								cmt.setUpdateTime(updateTime);
							}

							cmt.setUuid(cmtObj.getString(UUID()));
							cmt.setRank(cmtObj.getInt(RANK()));
							cmt.setContent(cmtObj.getString(CONTENT()));
							cmt.setAvatar(cmtObj.getString(AVATAR()));
							cmt.setUuuid(cmtObj.getString(UUUID()));
							cmt.setNickname(cmtObj.getString(NICKNAME()));
							
							String createTimeStr = cmtObj.getString(CREATE_TIME());
							Date createTime = DateUtils.formator.parse(createTimeStr);
							cmt.setCreateTime(createTime);
							
							// When present, the reply object must supply uuuid, nickname, avatar
							// and uuid, which fill the comment's reply fields; a missing one gives
							// -4.
							if (cmtObj.has(REPLY()))
							{
								JSONObject replyObj = cmtObj.getJSONObject(REPLY());
								cmt.setReplyuuuid(replyObj.getString(UUUID()));
								cmt.setReplyNickname(replyObj.getString(NICKNAME()));
								cmt.setReplyAvatarURL(replyObj.getString(AVATAR()));
								cmt.setReplyuuid(replyObj.getString(UUID()));
							}
							
							comments.add(cmt);
						}
						
						result.setDataList2(comments);

					}
				}

			}
			catch (JSONException e)
			{
				e.printStackTrace();
				result = new BaseResult(-4, "返回参数出错");
			}
			catch (ParseException e)
			{
				e.printStackTrace();
				result = new BaseResult(-3, "时间参数出错");
			}
		}
		
		return result;
	}

	
	/**
	 * 专辑里的评论
	 * @param commentDTO
	 * @return
	 */
	public static BaseResult addTopicComment(String token, CommentDTO commentDTO)
	{
		// The foreign uuid is required and sent under tuuid. Content and the reply uuid are not
		// checked and are put into the map as they are, so either may be null.
		if (token == null || commentDTO == null || commentDTO.getForeignUUID() == null)
		{
			throw new IllegalArgumentException("参数不能为空");
		}
		
		// 提交参数
		Map<String, String> params = new HashMap<String, String>();
		params.put(TOKEN(), token);
		// type is the string topic here, and TOPIC() also serves as the key of the content array
		// in getTopicDetail.
		params.put(TYPE(), TOPIC());
		params.put("tuuid", commentDTO.getForeignUUID());
		params.put(CONTENT(), commentDTO.getContent());
		params.put(RCUUID(), commentDTO.getReplyuuid());
		
		// 执行提交操作
		String resp = post(ACTION.NEW_COMMENT, params);
		Log.v("addTopicComment", resp + "");

		// 处理返回结果
		BaseResult result = null;
		if (resp == null)
		{
			result = new BaseResult(-1, "网络出错");
		}
		else
		{
			result = new BaseResult();
			try
			{
				JSONObject resultJSON = new JSONObject(resp);

				result.setErrorCode(resultJSON.getInt(ERROR_CODE()));

				if (result.getErrorCode() != 0)
				{
					result.setMsg(resultJSON.getString(ERROR_MSG()));
				}
				else
				{
					// Success requires both the new comment's uuid and its updatetime; a missing
					// one gives -4 and an unparsable time gives -3.
					result.setUUID(resultJSON.getString(UUID()));
					
					String updateTimeStr = resultJSON.getString(UPDATE_TIME());
					result.setUpdateTime(DateUtils.formator.parse(updateTimeStr));
				}

			}
			catch (JSONException e)
			{
				e.printStackTrace();
				result = new BaseResult(-4, "返回参数出错");
			}
			catch (ParseException e)
			{
				e.printStackTrace();
				result = new BaseResult(-3, "时间参数出错");
			}
		}
		
		return result;
	}
	
	/**
	 * 专辑点赞
	 * @param token
	 * @param topicUUID
	 * @return
	 */
	public static BaseResult likeTopic(String token, String topicUUID)
	{
		if (token == null || topicUUID == null)
		{
			throw new IllegalArgumentException("参数不能为空");
		}
		
		// 提交参数
		Map<String, String> params = new HashMap<String, String>();
		params.put(TOKEN(), token);
		params.put(TYPE(), TOPIC());
		params.put(UUID(), topicUUID);
		
		// 执行提交操作
		String resp = post(ACTION.GOOD, params);
		Log.v("likeTopic", resp + "");

		// 处理返回结果
		BaseResult result = null;
		if (resp == null)
		{
			result = new BaseResult(-1, "网络出错");
		}
		else
		{
			// No date is parsed here, so unlike the other methods there is no -3 case.
			result = new BaseResult();
			try
			{
				JSONObject resultJSON = new JSONObject(resp);

				result.setErrorCode(resultJSON.getInt(ERROR_CODE()));

				if (result.getErrorCode() != 0)
				{
					result.setMsg(resultJSON.getString(ERROR_MSG()));
				}
				else
				{
					// gcount is stored in the generic arg1 field rather than through a named
					// setter, so callers read it from arg1.
					result.arg1 = resultJSON.getInt(GCOUNT());
				}

			}
			catch (JSONException e)
			{
				e.printStackTrace();
				result = new BaseResult(-4, "返回参数出错");
			}
		}
		
		return result;
	}
}
