/*
 * Wraps the discover feed's server calls: fetching the photo list, a page of photo summaries and
 * one photo's detail, plus adding or deleting comments, bubbles and photos and liking a bubble.
 * Each public method follows one pattern: check its arguments, put string fields into a HashMap
 * keyed by the small key-returning helpers, send it with the inherited post under one ACTION, then
 * turn the JSON reply into a BaseResult. A null reply becomes code -1, and a nonzero server
 * errorcode keeps only the server's message. A missing or mistyped reply field becomes -4, and an
 * unparsable time becomes -3 in the methods that read times. No state is shared between calls
 * apart from the DEBUG flag that gates verbose logging.
 */
package com.torrenix.xiaoba.network;

import android.text.TextUtils;
import android.util.Log;

import com.torrenix.xiaoba.dto.BaseResult;
import com.torrenix.xiaoba.dto.BubbleDTO;
import com.torrenix.xiaoba.dto.CommentDTO;
import com.torrenix.xiaoba.dto.DiscoverDTO;
import com.torrenix.xiaoba.util.DateUtils;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers; extending ConnUtils is what makes post and shared keys such as
 * TOKEN(), UPDATE_TIME(), DATA() and ERROR_CODE() callable here without a prefix.
 */
public class DiscoverUtils extends ConnUtils {
	/**
	 * When true, most methods log the raw reply at verbose level; the reply is joined with "" so a
	 * null reply logs as the text null instead of being passed as null.
	 */
	private static boolean DEBUG = true;

	// discover page uuidlist
	private static final String UUID_LIST() {
		// Request key for the uuid list string that fetchDiscoverPage forwards unchanged.
		return "uuidlist";
	}

	// discover page photourl
	private static final String PHOTO_URL() {
		return "photourl";
	}

	// discover page gallcount
	private static final String GALL_COUNT() {
		return "gallcount";
	}

	// discover page zoom
	private static final String ZOOM() {
		return "zoom";
	}

	// discover detail bubble isgood
	private static final String IS_GOOD() {
		return "isgood";
	}

	// discover detail bubble position
	private static final String POSITION() {
		return "position";
	}

	// discover detail bubble direction
	private static final String DIRECTION() {
		return "direction";
	}

	// discover detail bubble style
	private static final String STYLE() {
		return "style";
	}

	// bubble related to the comment
	private static final String BUBBLE() {
		return "bubble";
	}

	/**
	 * Key for a bubble's uuid: addComment sends it to name the target bubble, and publishPhoto
	 * reads it from its reply.
	 */
	private static final String BUUID() {
		return "buuid";
	}

	/**
	 * Multipart part name under which publishPhoto attaches the image file.
	 */
	private static final String PICTURE() {
		return "picture";
	}

	/**
	 * Reply key for the published photo's full image URL, read only by publishPhoto.
	 */
	private static final String PURL() {
		return "purl";
	}

	/**
	 * Reply key for the thumbnail URL in publishPhoto's reply; the fetch methods read THUMB_URL()
	 * instead.
	 */
	private static final String TURL() {
		return "turl";
	}

	/**
	 * publishPhoto's reply carries one update time for the new photo under this key and another
	 * for its bubble under the key below.
	 */
	private static final String PHOTO_UPDATE_TIME() {
		return "pupdatetime";
	}

	private static final String BUBBLE_UPDATE_TIME() {
		return "bupdatetime";
	}

	/**
	 * 发现界面获取
	 * 
	 * @param token
	 * @param lastUpdateTime
	 * @return 返回{@code BaseResult}类型的数据，里面包含DiscoverList
	 */
	public static BaseResult fetchDiscoverList(String token, Date lastUpdateTime) {
		final String LOG_TAG = "fetchDiscoverList";

		// Null arguments throw here, whereas addComment, addBubble, like and publishPhoto log and
		// return a null result instead.
		if (token == null || lastUpdateTime == null) {
			throw new IllegalArgumentException("参数不能为空");
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put(TOKEN(), token);
		// The last update time is sent formatted with DateUtils.formator, and every reply time in
		// this class is parsed with the same formatter, so both sides must use that one pattern.
		params.put(UPDATE_TIME(), DateUtils.formator.format(lastUpdateTime));
		String resp = post(ACTION.FOUND_LIST, params);
		if (DEBUG) {
			Log.v(LOG_TAG, resp + "");
		}
		BaseResult result = null;
		// A null reply from post is reported as a network error with code -1.
		if (resp == null) {
			result = new BaseResult(-1, "网络出错");
		} else {
			result = new BaseResult();
			try {
				JSONObject resultJSON = new JSONObject(resp);
				result.setErrorCode(resultJSON.getInt(ERROR_CODE()));
				// On a nonzero server code only the message is copied; the data list stays unset.
				if (result.getErrorCode() != 0) {
					result.setMsg(resultJSON.getString(ERROR_MSG()));
				} else {
					JSONArray dataJSONArr = resultJSON.getJSONArray(DATA());
					List<DiscoverDTO> dataList = new ArrayList<DiscoverDTO>();
					for (int i = 0; i < dataJSONArr.length(); i++) {
						JSONObject itemJSON = dataJSONArr.getJSONObject(i);
						DiscoverDTO item = new DiscoverDTO();
						// List items carry only uuid, delete flag, rank and an optional update
						// time; uuid and delete are required, so one item lacking either fails the
						// whole list with -4.
						item.setPuuid(itemJSON.getString(UUID()));
						item.setToDelete(itemJSON.getInt(DELETE()));
						// optInt gives 0 when rank is absent or not numeric instead of throwing.
						item.setRank(itemJSON.optInt(RANK()));
						// Update time is optional here; when the key is absent the item's update
						// time is never set.
						if (itemJSON.has(UPDATE_TIME())) {
							String dateStr = itemJSON
									.getString(UPDATE_TIME());
							item.setUpdateTime(DateUtils.formator
									.parse(dateStr));
						}
						dataList.add(item);
					}
					result.setDataList(dataList);
				}
			} catch (JSONException e) {
				// The catch replaces the partly filled result, so a bad field in any single item
				// yields no list at all rather than a partial one.
				e.printStackTrace();
				result = new BaseResult(-4, "返回参数出错");
			} catch (ParseException e) {
				e.printStackTrace();
				// A malformed date in any item likewise discards the whole list, with code -3.
				result = new BaseResult(-3, "更新时间参数出错");
			}
		}
		return result;
	}

	/**
	 * 发现界面分页获取。
	 * 
	 * @param token
	 * @param uuidlist
	 * @return 返回{@code BaseResult},data字段中存放{@code List}<{@code DiscoverDTO}>
	 */
	public static BaseResult fetchDiscoverPage(String token, String uuidlist) {
		final String LOG_TAG = "fetchDiscoverPage";

		// Only null is rejected; an empty uuid list string is still sent.
		if (token == null || uuidlist == null) {
			throw new IllegalArgumentException("参数不能为空");
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put(TOKEN(), token);
		params.put(UUID_LIST(), uuidlist);
		String resp = post(ACTION.FOUND_PAGE, params);
		if (DEBUG) {
			Log.v(LOG_TAG, resp + "");
		}
		BaseResult result = null;
		if (resp == null) {
			result = new BaseResult(-1, "网络出错");
		} else {
			result = new BaseResult();
			try {
				JSONObject resultJSON = new JSONObject(resp);
				result.setErrorCode(resultJSON.getInt(ERROR_CODE()));
				if (result.getErrorCode() != 0) {
					result.setMsg(resultJSON.getString(ERROR_MSG()));
				} else {
					JSONArray dataJSONArr = resultJSON.getJSONArray(DATA());
					List<DiscoverDTO> dataList = new ArrayList<DiscoverDTO>();
					for (int i = 0; i < dataJSONArr.length(); i++) {
						JSONObject itemJSON = dataJSONArr.getJSONObject(i);
						DiscoverDTO item = new DiscoverDTO();
						// Unlike fetchDiscoverList, every field here is read with a required
						// getter, so an item lacking any one of them, rank included, fails the
						// whole page with -4.
						item.setPuuid(itemJSON.getString(PUUID()));
						item.setThumbURL(itemJSON.getString(THUMB_URL()));
						item.setUuuid(itemJSON.getString(UUUID()));
						item.setNickname(itemJSON.getString(NICKNAME()));
						item.setAvatarURL(itemJSON.getString(AVATAR()));
						item.setTitle(itemJSON.getString(TITLE()));
						item.setGallcount(itemJSON.getInt(GALL_COUNT()));
						item.setRank(itemJSON.getInt(RANK()));

						// A malformed create time also ends in code -3, reported with the same
						// update-time message.
						String createTimeStr = itemJSON
								.getString(CREATE_TIME());
						item.setCreateTime(DateUtils.formator
								.parse(createTimeStr));

						// getDouble also accepts an integer value, so a zoom of 1 is read as 1.0.
						item.setZoom(itemJSON.getDouble(ZOOM()));

						String updateTimeStr = itemJSON
								.getString(UPDATE_TIME());
						item.setUpdateTime(DateUtils.formator
								.parse(updateTimeStr));
						item.setWidth(itemJSON.getInt(WIDTH()));
						item.setHeight(itemJSON.getInt(HEIGHT()));
						dataList.add(item);
					}
					result.setDataList(dataList);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				result = new BaseResult(-4, "返回参数出错");
			} catch (ParseException e) {
				e.printStackTrace();
				result = new BaseResult(-3, "更新时间参数出错");
			}
		}
		return result;
	}

	/**
	 * 发现详情获取
	 * 
	 * @param token
	 * @param puuid
	 * @return {@code BaseResult}里面会有{@code DiscoverDTO}
	 */
	public static BaseResult fetchDiscoverDetail(String token, String puuid) {
		final String LOG_TAG = "fetchDiscoverDetail";

		if (token == null || puuid == null) {
			throw new IllegalArgumentException("参数不能为空");
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put(TOKEN(), token);
		// The photo uuid is sent under the generic uuid key, not the puuid key.
		params.put(UUID(), puuid);
		String resp = post(ACTION.FOUND_DETAILS, params);
		if (DEBUG) {
			Log.v(LOG_TAG, resp + "");
		}
		BaseResult result = null;
		if (resp == null) {
			result = new BaseResult(-1, "网络出错");
		} else {
			result = new BaseResult();
			try {
				JSONObject resultJSON = new JSONObject(resp);
				result.setErrorCode(resultJSON.getInt(ERROR_CODE()));
				if (result.getErrorCode() != 0) {
					result.setMsg(resultJSON.getString(ERROR_MSG()));
				} else {
					// Detail fields sit at the top level of the reply rather than under a data
					// array as in the two list calls.
					DiscoverDTO data = new DiscoverDTO();

					String updateTimeStr = resultJSON
							.getString(UPDATE_TIME());
					data.setUpdateTime(DateUtils.formator.parse(updateTimeStr));

					data.setThumbURL(resultJSON.getString(THUMB_URL()));
					data.setPhotoURL(resultJSON.getString(PHOTO_URL()));
					data.setTitle(resultJSON.getString(TITLE()));
					data.setZoom(resultJSON.getDouble(ZOOM()));
					data.setRank(resultJSON.getInt(RANK()));
					// Gallery count is the only optional top-level number here; it defaults to 0
					// when absent.
					data.setGallcount(resultJSON.optInt(GALL_COUNT()));
					data.setAvatarURL(resultJSON.getString(AVATAR()));
					data.setUuuid(resultJSON.getString(UUUID()));
					data.setNickname(resultJSON.getString(NICKNAME()));
					
						String createTimeStr = resultJSON.getString(CREATE_TIME());
						data.setCreateTime(DateUtils.formator.parse(createTimeStr));
					data.setWidth(resultJSON.getInt(WIDTH()));
					data.setHeight(resultJSON.getInt(HEIGHT()));
					
					// Comments and bubbles are optional arrays: when a key is missing the DTO's
					// list is never set, while an empty array sets an empty list.
					JSONArray cmtJSONArray = resultJSON.optJSONArray(COMMENT());
					if (cmtJSONArray!= null) {
						List<CommentDTO> comments = new ArrayList<CommentDTO>();
						for (int i = 0; i < cmtJSONArray.length(); i++) {
							CommentDTO comment = new CommentDTO();
							JSONObject commentObj = cmtJSONArray.getJSONObject(i);
							// updateTimeStr and createTimeStr are reused per comment; the photo's
							// own times were already parsed into data before the loop.
							updateTimeStr = commentObj.getString(UPDATE_TIME());
							comment.setUpdateTime(DateUtils.formator
									.parse(updateTimeStr));
							comment.setUuid(commentObj.getString(UUID()));
							comment.setBuuid(commentObj.getString(BUUID()));
							// Comment rank defaults to 0 when absent.
							comment.setRank(commentObj.optInt(RANK(), 0));
							
							comment.setContent(commentObj.getString(CONTENT()));
							comment.setAvatar(commentObj.getString(AVATAR()));
							comment.setUuuid(commentObj.getString(UUUID()));
							comment.setNickname(commentObj.getString(NICKNAME()));
							createTimeStr = commentObj.getString(CREATE_TIME());
							comment.setCreateTime(DateUtils.formator
									.parse(createTimeStr));
							// The reply object is optional; without it the four reply fields on
							// the comment stay unset, but when present all four keys are required.
							JSONObject replyObj = commentObj.optJSONObject(REPLY());
							if (replyObj != null) {
								comment.setReplyuuuid(replyObj.getString(UUUID()));
								comment.setReplyNickname(replyObj.getString(NICKNAME()));
								comment.setReplyAvatarURL(replyObj.getString(AVATAR()));
								comment.setReplyuuid(replyObj.getString(UUID()));
							}
							
							comments.add(comment);
						}
						data.setComments(comments);
					}
					
					// 检验JSONArray是否存在，不存在时直接忽略
					JSONArray bubbleJSONArray = resultJSON.optJSONArray(BUBBLE());
					if (bubbleJSONArray != null) {
						List<BubbleDTO> bubbles = new ArrayList<BubbleDTO>();
						for (int i = 0; i < bubbleJSONArray.length(); i++) {
							JSONObject bubbleJSON = bubbleJSONArray
									.getJSONObject(i);
							BubbleDTO bubble = new BubbleDTO();
							bubble.setDirection(bubbleJSON.getInt(DIRECTION()));
							bubble.setUuid(bubbleJSON.getString(UUID()));
							// isgood is an integer flag; any nonzero value, for example 1 or 2,
							// becomes liked = true, and 0 becomes false.
							bubble.setLiked(bubbleJSON.getInt(IS_GOOD()) != 0);
							bubble.setStyle(bubbleJSON.getInt(STYLE()));
							bubble.setRank(bubbleJSON.getInt(RANK()));
							bubble.setContent(bubbleJSON.getString(CONTENT()));
							bubble.setAvatar(bubbleJSON.getString(AVATAR()));
							String bUpdateTimeStr = bubbleJSON.getString(UPDATE_TIME());
							bubble.setUpdateTime(DateUtils.formator
									.parse(bUpdateTimeStr));
							// Position is optional; each element is read with getInt, so [120,
							// 340] becomes int[]{120, 340}, and a non-numeric element fails the
							// whole detail with -4.
							JSONArray positionArr = bubbleJSON
									.optJSONArray(POSITION());
							if (positionArr != null) {
								int[] position = new int[positionArr.length()];
								for (int j = 0; j < position.length; j++) {
									position[j] = positionArr.getInt(j);
								}
								bubble.setPosition(position);
							}
							bubble.setUuuid(bubbleJSON.getString(UUUID()));
							bubble.setGcount(bubbleJSON.getInt(GCOUNT()));
							bubble.setNickname(bubbleJSON.getString(NICKNAME()));
							
								String bCreateTimeStr = bubbleJSON.getString(CREATE_TIME());
								bubble.setCreateTime(DateUtils.formator.parse(bCreateTimeStr));
							bubbles.add(bubble);
						}
						data.setBubbles(bubbles);
					}
					// Data is attached only after every comment and bubble parsed, so a bad field
					// anywhere leaves the caller an error result with no detail.
					result.setData(data);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				result = new BaseResult(-4, "返回参数出错");
			} catch (ParseException e) {
				e.printStackTrace();
				result = new BaseResult(-3, "更新时间参数出错");
			}
		}
		return result;
	}

	/**
	 * 添加评论
	 * 
	 * @param token
	 * @param comment
	 *            生成的uuid和更新时间存放在{@code BaseResult}类型中。
	 * @return 参数为空时返回null
	 */
	public static BaseResult addComment(String token, CommentDTO comment) {
		// result starts null so the argument check can return it as is; callers must handle a null
		// result besides the error codes.
		BaseResult result = null;
		// Only token, photo uuid and bubble uuid are checked; content is put into the map
		// unchecked.
		if (token == null || comment == null || comment.getPuuid() == null
				|| comment.getBuuid() == null) {
			Log.e("addComment", "参数不能为空");
			return result;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put(TOKEN(), token);
		// type is the literal "bubble", the same value like sends.
		params.put(TYPE(), BUBBLE());
		params.put(PUUID(), comment.getPuuid());
		params.put(BUUID(), comment.getBuuid());
		params.put(CONTENT(), comment.getContent());
		// The reply target goes under RCUUID only when non-empty, so an empty reply uuid is
		// treated like none.
		if (!TextUtils.isEmpty(comment.getReplyuuid())) {
			params.put(RCUUID(), comment.getReplyuuid());
		}
		String resp = post(ACTION.NEW_COMMENT, params);
		if (DEBUG) {
			Log.v("addComment", resp + "");
		}
		if (resp == null) {
			result = new BaseResult(-1, "网络出错");
		} else {
			result = new BaseResult();
			try {
				JSONObject resultJSON = new JSONObject(resp);
				result.setErrorCode(resultJSON.getInt(ERROR_CODE()));
				if (result.getErrorCode() != 0) {
					result.setMsg(resultJSON.getString(ERROR_MSG()));
				} else {
					// On success the server's new uuid and update time go on the result itself,
					// not into data.
					result.setUUID(resultJSON.getString(UUID()));
					String updateTimeStr = resultJSON.getString(UPDATE_TIME());
					result.setUpdateTime(DateUtils.formator
							.parse(updateTimeStr));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				result = new BaseResult(-4, "返回参数出错");
			} catch (ParseException e) {
				e.printStackTrace();
				result = new BaseResult(-3, "时间参数出错");
			}
		}
		return result;
	}

	/**
	 * 删除评论
	 * 
	 * @param token
	 * @param commentUUID
	 * @return 如果错误码为0，代表删除成功，否则删除失败。
	 */
	public static BaseResult deleteComment(String token, String commentUUID) {
		final String LOG_TAG = "deleteComment";

		// TextUtils.isEmpty rejects empty strings as well as null, a stricter check than the fetch
		// methods use.
		if (TextUtils.isEmpty(token) || TextUtils.isEmpty(commentUUID)) {
			throw new IllegalArgumentException("参数不能为空");
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put(TOKEN(), token);
		params.put(UUID(), commentUUID);
		String resp = post(ACTION.DELETE_COMMENT, params);
		if (DEBUG) {
			Log.v(LOG_TAG, resp + "");
		}
		BaseResult result = null;
		if (resp == null) {
			result = new BaseResult(-1, "网络出错");
		} else {
			result = new BaseResult();
			try {
				JSONObject resultJSON = new JSONObject(resp);
				result.setErrorCode(resultJSON.getInt(ERROR_CODE()));
				// No payload is read; a zero error code alone signals success.
				if (result.getErrorCode() != 0) {
					result.setMsg(resultJSON.getString(ERROR_MSG()));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				result = new BaseResult(-4, "返回参数出错");
			}
		}
		return result;
	}

	/**
	 * 添加气泡
	 * 
	 * @param token
	 * @param bubble
	 *            bubble中的position应该是number的数组
	 * @return 错误码为0代表添加成功。成功的时候返回创建的时间和uid
	 */
	public static BaseResult addBubble(String token, BubbleDTO bubble) {
		final String TAG = "addBubble";
		BaseResult result = null;
		// A style or direction of 0 counts as missing, so valid values must be nonzero; puuid and
		// content must also be non-empty and position non-null.
		if (token == null || bubble == null || TextUtils.isEmpty(bubble.getPuuid())
				|| bubble.getPosition() == null
				|| TextUtils.isEmpty(bubble.getContent()) || bubble.getStyle() == 0
				|| bubble.getDirection() == 0) {
			Log.e(TAG, "参数不能为空");
			return result;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put(TOKEN(), token);
		params.put(PUUID(), bubble.getPuuid());
		// The position string comes from the bubble's own get_position; this method does not build
		// it.
		params.put(POSITION(), bubble.get_position());
		params.put(CONTENT(), bubble.getContent());
		// Integers are sent as decimal strings, so a style of 3 becomes "3".
		params.put(STYLE(), "" + bubble.getStyle());
		params.put(DIRECTION(), "" + bubble.getDirection());		
		String resp = post(ACTION.NEW_BUBBLE, params);
		// This reply is logged whatever DEBUG is set to.
		Log.v(TAG, resp + "");
		if (resp == null) {
			result = new BaseResult(-1, "网络出错");
		} else {
			result = new BaseResult();
			try {
				JSONObject resultJSON = new JSONObject(resp);
				result.setErrorCode(resultJSON.getInt(ERROR_CODE()));
				if (result.getErrorCode() != 0) {
					result.setMsg(resultJSON.getString(ERROR_MSG()));
				} else {
					result.setUUID(resultJSON.getString(UUID()));
					String updateTimeStr = resultJSON.getString(UPDATE_TIME());
					result.setUpdateTime(DateUtils.formator.parse(updateTimeStr));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				result = new BaseResult(-4, "返回参数出错");
			} catch (ParseException e) {
				e.printStackTrace();
				result = new BaseResult(-3, "时间参数出错");
			}
		}
		return result;
	}

	/**
	 * 删除气泡
	 * 
	 * @param token
	 * @param bubbleUUID
	 * @return 错误码为0代表删除成功
	 */
	public static BaseResult deleteBubble(String token, String bubbleUUID) {
		final String LOG_TAG = "deleteBubble";

		// Empty strings are rejected as well as null.
		if (TextUtils.isEmpty(token) || TextUtils.isEmpty(bubbleUUID)) {
			throw new IllegalArgumentException("参数不能为空");
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put(TOKEN(), token);
		// The bubble uuid is sent under the generic uuid key.
		params.put(UUID(), bubbleUUID);
		String resp = post(ACTION.DELETE_COMMENT, params);
		if (DEBUG) {
			Log.v(LOG_TAG, resp + "");
		}
		BaseResult result = null;
		if (resp == null) {
			result = new BaseResult(-1, "网络出错");
		} else {
			result = new BaseResult();
			try {
				JSONObject resultJSON = new JSONObject(resp);
				result.setErrorCode(resultJSON.getInt(ERROR_CODE()));
				// As with the other deletes, a zero error code alone means success.
				if (result.getErrorCode() != 0) {
					result.setMsg(resultJSON.getString(ERROR_MSG()));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				result = new BaseResult(-4, "返回参数出错");
			}
		}
		return result;
	}

	/**
	 * 点赞发现气泡，成功时返回的arg1代表当前气泡的点赞数量。
	 * 
	 * @param token
	 * @param buuid
	 * @return 错误码为0代表成功；参数为空时返回null
	 */
	public static BaseResult like(String token, String buuid) {
		final String TAG = "like";
		BaseResult result = null;
		// Only null is rejected here; empty strings are still sent.
		if (token == null || buuid == null) {
			Log.e(TAG, "参数不能为空");
			return result;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put(TOKEN(), token);
		params.put(TYPE(), BUBBLE());
		params.put(UUID(), buuid);
		String resp = post(ACTION.GOOD, params);
		if (DEBUG) {
			Log.v(TAG, resp + "");
		}
		if (resp == null) {
			result = new BaseResult(-1, "网络出错");
		} else {
			result = new BaseResult();
			try {
				JSONObject resultJSON = new JSONObject(resp);
				result.setErrorCode(resultJSON.getInt(ERROR_CODE()));
				if (result.getErrorCode() != 0) {
					result.setMsg(resultJSON.getString(ERROR_MSG()));
				}else {
					// arg1 carries the bubble's like count from gcount, so a reply with gcount 5
					// gives arg1 = 5; a success reply missing gcount turns into -4.
					result.arg1 = resultJSON.getInt(GCOUNT());
				}
			} catch (JSONException e) {
				e.printStackTrace();
				result = new BaseResult(-4, "返回参数出错");
			}
		}
		return result;
	}

	/**
	 * 发布图片
	 * 
	 * @param token
	 * @param imagePath
	 * @param bubble
	 * @return {@code BaseResult}<br>
	 *         {@code BaseResult}中的data为{@code DiscoverDTO}<br>
	 *         -3--> 时间出错。 -4--> 服务器返回参数出错
	 */
	public static BaseResult publishPhoto(String token, String imagePath,
			BubbleDTO bubble) {
		final String TAG = "publishPhoto";

		BaseResult result = null;
		// Unlike addBubble, content only has to be non-null and no puuid is checked or sent.
		if (token == null || imagePath == null || bubble == null
				|| bubble.getPosition() == null || bubble.getContent() == null
				|| bubble.getStyle() == 0 || bubble.getDirection() == 0) {
			Log.e(TAG, "参数不能为空");
			return result;
		}
		// Text fields and the image go into separate maps for the overload of post that also takes
		// files.
		Map<String, String> textParams = new HashMap<String, String>();
		Map<String, File> fileParams = new HashMap<String, File>();
		textParams.put(TOKEN(), token);
		textParams.put(POSITION(), bubble.get_position());
		textParams.put(CONTENT(), bubble.getContent());
		textParams.put(STYLE(), "" + bubble.getStyle());
		textParams.put(DIRECTION(), "" + bubble.getDirection());
		// The File is only constructed from the path; whether it exists is not checked before
		// posting.
		File imageFile = new File(imagePath);
		fileParams.put(PICTURE(), imageFile);

		String resp = post(ACTION.NEW_PHOTO, textParams, fileParams);
		if (DEBUG) {
			Log.v(TAG, resp + "");
		}
		if (resp == null) {
			result = new BaseResult(-1, "网络出错");
		} else {

			result = new BaseResult();
			try {
				JSONObject resultJSON = new JSONObject(resp);
				result.setErrorCode(resultJSON.getInt(ERROR_CODE()));
				if (result.getErrorCode() != 0) {
					result.setMsg(resultJSON.getString(ERROR_MSG()));
				} else {
					// The reply describes both the new photo and the bubble sent with it: photo
					// uuid and both URLs, the bubble uuid, and one update time for each.
					DiscoverDTO discover = new DiscoverDTO();
					discover.setPuuid(resultJSON.getString(PUUID()));
					discover.setPhotoURL(resultJSON.getString(PURL()));
					discover.setThumbURL(resultJSON.getString(TURL()));
					discover.setBuuid(resultJSON.getString(BUUID()));
					
					String timeStr = resultJSON.getString(PHOTO_UPDATE_TIME());
					discover.setPhotoUpdateTime(DateUtils.formator.parse(timeStr));
					// A bad bubble time fails the call with -3 even though the photo times already
					// parsed.
					timeStr =resultJSON.getString(BUBBLE_UPDATE_TIME());
					discover.setBubbleUpdateTime(DateUtils.formator.parse(timeStr));
					result.setData(discover);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				result = new BaseResult(-4, "返回参数出错");
			} catch (ParseException e) {
				e.printStackTrace();
				result = new BaseResult(-3, "时间参数出错");
			}
		}
		return result;
	}

	/**
	 * 删除图片
	 * 
	 * @param token
	 * @param puuid
	 * @return 错误码为0代表删除成功
	 */
	public static BaseResult deletePhoto(String token, String puuid) {
		final String LOG_TAG = "deletePhoto";

		// Empty strings are rejected as well as null.
		if (TextUtils.isEmpty(token) || TextUtils.isEmpty(puuid)) {
			throw new IllegalArgumentException("参数不能为空");
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put(TOKEN(), token);
		// The photo uuid goes under the generic uuid key, as in fetchDiscoverDetail.
		params.put(UUID(), puuid);
		String resp = post(ACTION.DELETE_PHOTO, params);
		if (DEBUG) {
			Log.v(LOG_TAG, resp + "");
		}
		BaseResult result = null;
		if (resp == null) {
			result = new BaseResult(-1, "网络出错");
		} else {
			result = new BaseResult();
			try {
				JSONObject resultJSON = new JSONObject(resp);
				result.setErrorCode(resultJSON.getInt(ERROR_CODE()));
				// No payload is read; a zero error code alone signals that the photo was deleted.
				if (result.getErrorCode() != 0) {
					result.setMsg(resultJSON.getString(ERROR_MSG()));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				result = new BaseResult(-4, "返回参数出错");
			}
		}
		return result;
	}
}
