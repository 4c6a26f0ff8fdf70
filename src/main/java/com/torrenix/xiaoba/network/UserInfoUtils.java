/*
 * Wraps the app's own account and miao server calls, plus two WeChat OAuth endpoints, as static
 * methods. Each method builds a string parameter map, sends it through the inherited post or
 * httpsGet helpers, and turns the JSON reply into a BaseResult. App-server replies share one
 * shape: a non-zero error code means only the error message is read, while zero means the payload
 * fields are parsed into DTOs. Problems come back as result codes rather than exceptions: -1 for
 * no response, -4 for malformed JSON or a missing required field, -3 for a date that
 * DateUtils.formator cannot parse, and -6 to -8 for local avatar input checks. Several methods
 * also write server-assigned times, UUIDs or URLs back into the DTO the caller passed in, so those
 * arguments are mutated on success.
 */
package com.torrenix.xiaoba.network;

import android.text.TextUtils;
import android.util.Log;

import com.torrenix.xiaoba.dto.AvatarDTO;
import com.torrenix.xiaoba.dto.BaseResult;
import com.torrenix.xiaoba.dto.FootprintDTO;
import com.torrenix.xiaoba.dto.MiaoInfoDTO;
import com.torrenix.xiaoba.dto.UserInfoDTO;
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
 * 用户信息API封装类
 * 
 */
public class UserInfoUtils extends ConnUtils {

	/**
	 * The getters from here down return the field names used both as request parameter keys and as
	 * keys when reading replies; the private ones are only usable inside this class.
	 */
	public static final String EMAIL() {
		return "email";
	}

	public static final String PCOUNT() {
		return "pcount";
	}

	public static final String BCOUNT() {
		return "bcount";
	}

	public static final String CCOUNT() {
		return "ccount";
	}

	public static final String LEVEL() {
		return "level";
	}

	public static final String LOCATION() {
		return "location";
	}

	public static final String GENDER() {
		return "gender";
	}

	public static final String URL() {
		return "url";
	}

	private static final String IS_PHOTO() {
		return "isphoto";
	}

	private static final String IS_BUBBLE() {
		return "isbubble";
	}

	private static final String IS_GOOD() {
		return "isgood";
	}

	private static final String TIME() {
		return "time";
	}

	private static final String AGE() {
		return "age";
	}

	private static final String KIND() {
		return "kind";
	}

	private static final String MUUID() {
		return "muuid";
	}

	/**
	 * 刷新微信用户的授权token
	 * 
	 * @param appID
	 *            微信应用id
	 * @param grantType
	 *            授权类型
	 * @param refreshToken
	 *            调用获取微信AccessToken返回的参数值
	 */
	public static BaseResult refreshWechatAccessToken(String appID,
			String grantType, String refreshToken) {
		// All three values are required, and a null fails fast with IllegalArgumentException
		// before any request is made.
		if (appID == null || grantType == null || refreshToken == null) {
			throw new IllegalArgumentException("参数不能为空");
		}
		final String TAG = "refreshWechatAccessToken";
		Map<String, String> params = new HashMap<String, String>();
		params.put("appid", appID);
		params.put("grant_type", grantType);
		params.put("refresh_token", refreshToken);
		// Unlike the app-server calls, this is an HTTPS GET sent straight to the WeChat endpoint
		// with the map as its parameters.
		String resp = httpsGet("https://api.weixin.qq.com/sns/oauth2/refresh_token", params);
		// 返回内容包含token，不写入日志
		Log.v(TAG, TextUtils.isEmpty(resp) ? "empty response" : "response received");
		BaseResult result = null;
		// isEmpty covers both null and an empty string, so a blank body gives the -1 network error
		// instead of reaching the JSON parser.
		if (TextUtils.isEmpty(resp)) {
			Log.e(TAG, "网络出错");
			result = new BaseResult(-1, "网络出错");
		} else {
			JSONObject resultObj;
			try {
				resultObj = new JSONObject(resp);
			} catch (JSONException e) {
				e.printStackTrace();
				return new BaseResult(-4, "返回参数出错");
			}
			// No error-code field is read from the WeChat reply, so the parsed object is returned
			// whole through setJSONObject and the caller must read the token or any error fields
			// from it.
			result = new BaseResult();
			result.setJSONObject(resultObj);
		}
		return result;
	}

	/**
	 * 获取微信用户信息
	 * 
	 * @param accessToken
	 *            token
	 * @param openID
	 *            微信用户的openID
	 */
	public static BaseResult getWechatUserInfo(String accessToken, String openID) {
		final String TAG = "getWechatUserInfo";
		Map<String, String> params = new HashMap<String, String>();
		params.put("access_token", accessToken);
		params.put("openid", openID);
		// Handling matches refreshWechatAccessToken: an empty reply gives -1, unparsable JSON
		// gives -4, and otherwise the raw JSON object is returned; there is no null check on the
		// arguments.
		String resp = httpsGet("https://api.weixin.qq.com/sns/userinfo", params);
		Log.v(TAG, resp + "");
		BaseResult result = null;
		if (TextUtils.isEmpty(resp)) {
			Log.e(TAG, "网络出错");
			result = new BaseResult(-1, "网络出错");
		} else {
			JSONObject resultObj;
			try {
				resultObj = new JSONObject(resp);
			} catch (JSONException e) {
				e.printStackTrace();
				return new BaseResult(-4, "返回参数出错");
			}
			result = new BaseResult();
			result.setJSONObject(resultObj);
		}
		return result;
	}

	/**
	 * 获取服务器记录的用户信息
	 * 
	 * @param token
	 *            登录获取的token
	 */
	public static BaseResult fetchUserInfo(String token) {
		final String LOG_TAG = "fetchUserInfo";

		if (token == null) {
			throw new IllegalArgumentException("参数不能为空");
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put(TOKEN(), token);
		String resp = post(ACTION.GET_USER_INFO, params);
		Log.v(LOG_TAG, resp + "");
		BaseResult result = null;
		// Only null counts as a network error here, so an empty string goes on to the JSON parse
		// and ends up as -4 rather than -1.
		if (resp == null) {
			result = new BaseResult(-1, "网络出错");
		} else {
			result = new BaseResult();
			try {
				JSONObject resultJSON = new JSONObject(resp);
				// getInt throws JSONException when the error code is absent or not numeric, and
				// the catch below replaces this partly filled result with a fresh -4 one.
				result.setErrorCode(resultJSON.getInt(ERROR_CODE()));
				if (result.getErrorCode() != 0) {
					result.setMsg(resultJSON.getString(ERROR_MSG()));
				} else {
					// Every scalar is read with getString or getInt, so a single field missing
					// from a successful reply aborts the whole parse with -4 and no partial
					// UserInfoDTO is returned.
					UserInfoDTO userInfo = new UserInfoDTO();
					userInfo.setNickname(resultJSON.getString(NICKNAME()));
					userInfo.setEmail(resultJSON.getString(EMAIL()));
					userInfo.setPcount(resultJSON.getInt(PCOUNT()));
					userInfo.setBcount(resultJSON.getInt(BCOUNT()));
					userInfo.setCcount(resultJSON.getInt(CCOUNT()));
					userInfo.setLevel(resultJSON.getInt(LEVEL()));
					userInfo.setLocation(resultJSON.getString(LOCATION()));
					userInfo.setGender(resultJSON.getInt(GENDER()));
					String updateTimeStr = resultJSON.getString(UPDATE_TIME());
					userInfo.setUpdateTime(DateUtils.formator
							.parse(updateTimeStr));

					// getJSONArray throws when the avatar key is absent, which makes such a reply
					// -4; an empty array leaves the DTO's avatar list unset rather than set to an
					// empty list.
					JSONArray avatarJSONArr = resultJSON.getJSONArray(AVATAR());
					if (avatarJSONArr != null && avatarJSONArr.length() > 0) {
						List<AvatarDTO> avatars = new ArrayList<AvatarDTO>();
						// Each avatar entry needs url, uuid and create time, so one incomplete
						// entry fails the entire call.
						for (int i = 0; i < avatarJSONArr.length(); ++i) {
							JSONObject avatarJSONObj = avatarJSONArr
									.getJSONObject(i);
							AvatarDTO avatar = new AvatarDTO();
							avatar.setUrl(avatarJSONObj.getString(URL()));
							avatar.setUuid(avatarJSONObj.getString(UUID()));
							String createTimeStr = avatarJSONObj
									.getString(CREATE_TIME());
							avatar.setCreateTime(DateUtils.formator
									.parse(createTimeStr));
							avatars.add(avatar);
						}
						userInfo.setAvatarDTOs(avatars);
					}
					result.setData(userInfo);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				result = new BaseResult(-4, "返回参数出错");
			} catch (ParseException e) {
				// One unparsable date anywhere, including a single avatar's create time, discards
				// the whole user info and yields -3.
				e.printStackTrace();
				result = new BaseResult(-3, "更新时间参数出错");
			}
		}
		return result;
	}

	/**
	 * 更新用户信息
	 * 
	 * @param token
	 *            用户token [必选]
	 * @param userInfo
	 *            用户信息封装类, 根据信息是否赋值来控制是否更新信息 [必选参数不能为null]
	 * 
	 */
	public static BaseResult updateUserInfo(String token, UserInfoDTO userInfo) {
		final String LOG_TAG = "updateUserInfo";
		if (token == null || userInfo == null) {
			throw new IllegalArgumentException("参数不能为空");
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put(TOKEN(), token);
		// Only non-empty values are added, so a field left null or empty on the DTO is simply
		// omitted from the request.
		if (!TextUtils.isEmpty(userInfo.getNickname())) {
			params.put(NICKNAME(), userInfo.getNickname());
		}
		if (!TextUtils.isEmpty(userInfo.getEmail())) {
			params.put(EMAIL(), userInfo.getEmail());
		}
		// A negative gender means "not set". For example, 0 or 1 is sent as the text "0" or "1",
		// while -1 leaves the key out.
		if (userInfo.getGender() >= 0) {
			params.put(GENDER(), Integer.toString(userInfo.getGender()));
		}
		if (!TextUtils.isEmpty(userInfo.getLocation())) {
			params.put(LOCATION(), userInfo.getLocation());
		}
		String resp = post(ACTION.UPDATE_USER_INFO, params);
		Log.v(LOG_TAG, resp + "");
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
					// On success the server's update time is stored both on the result and on the
					// caller's userInfo, so the argument is mutated.
					String updateTimeStr = resultJSON.getString(UPDATE_TIME());
					Date updateTime = DateUtils.formator.parse(updateTimeStr);
					result.setUpdateTime(updateTime);
					userInfo.setUpdateTime(updateTime);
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
	 * 更新用户头像
	 * 
	 * @param token
	 *            用户登录令牌
	 * @param userAvatar
	 *            AvatarDTO用户头像更新信息
	 * @return BaseResult 成功时包含更新后的头像信息, 缺少UUID或操作类型未定义时返回null
	 */
	public static BaseResult updateUserAvatar(String token,
			AvatarDTO userAvatar) {
		final String LOG_TAG = "updateUserAvatar";
		if (token == null || userAvatar == null) {
			throw new IllegalArgumentException("参数不能为空");
		}
		Map<String, String> textParams = new HashMap<String, String>();
		Map<String, File> fileParams = null;
		textParams.put(TOKEN(), token);
		// The operation type decides what is sent. ADD sends type 1 plus the image file under the
		// avatar key, UPDATE sends type 1 with the existing uuid and no file, and DELETE sends
		// type 2 with no uuid.
		switch (userAvatar.getType()) {
		case ADD:
			textParams.put(TYPE(), "1");
			if (TextUtils.isEmpty(userAvatar.getImagePath())) {
				Log.e(LOG_TAG, "请设置上传图片路径");
				// A missing image path returns -6 without contacting the server.
				return new BaseResult(-6, "请设置上传图片路径");
			}
			fileParams = new HashMap<String, File>();
			File file = new File(userAvatar.getImagePath());
			fileParams.put(AVATAR(), file);
			break;
		case UPDATE:
			if (TextUtils.isEmpty(userAvatar.getUuid())) {
				Log.e(LOG_TAG, "请设置已有图片UUID");
				// Unlike ADD, a missing uuid here returns null rather than a BaseResult, and an
				// undefined type below does the same, so callers have to null-check the return
				// value.
				return null;
			}
			textParams.put(TYPE(), "1");
			textParams.put(UUID(), userAvatar.getUuid());
			break;
		case DELETE:
			textParams.put(TYPE(), "2");
			break;
		default:
			Log.e(LOG_TAG, "未定义更新头像操作类型");
			return null;
		}
		// fileParams stays null for UPDATE and DELETE, so only the ADD request carries a file
		// part.
		String resp = post(ACTION.MODIFY_USER_AVATAR, textParams, fileParams);
		Log.v(LOG_TAG, resp + "");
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
					// optString yields an empty string for an absent key, so each time is optional
					// and parsed only when present; a present but unparsable time still gives -3.
					String updateTimeStr = resultJSON.optString(UPDATE_TIME());
					if (!TextUtils.isEmpty(updateTimeStr)) {
						userAvatar.setUpdateTime(DateUtils.formator
								.parse(updateTimeStr));
					}
					String createTimeStr = resultJSON.optString(CREATE_TIME());
					if (!TextUtils.isEmpty(createTimeStr)) {
						userAvatar.setCreateTime(DateUtils.formator
								.parse(createTimeStr));
					}
					// Uuid and url are overwritten unconditionally, so an absent key leaves the
					// DTO holding an empty string; the url is read from the avatar key, not the
					// url key.
					userAvatar.setUuid(resultJSON.optString(UUID()));
					userAvatar.setUrl(resultJSON.optString(AVATAR()));
					result.setData(userAvatar);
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
	 * 获取迹位列表
	 * 
	 * @param token
	 *            登录获取的token
	 * @param updateTime
	 *            更新时间
	 */
	public static BaseResult getMainList(String token, Date updateTime) {
		final String LOG_TAG = "getMainList";
		if (token == null || updateTime == null) {
			throw new IllegalArgumentException("参数不能为空");
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put(TOKEN(), token);
		// The request time is formatted with the same DateUtils.formator that parses reply dates,
		// so what is sent and what comes back use one format.
		params.put(UPDATE_TIME(), DateUtils.formator.format(updateTime));
		String resp = post(ACTION.MAIN_LIST, params);
		Log.v(LOG_TAG, resp + "");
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
					// The data array is required on success. An empty array still produces an
					// empty list on the result, not an unset one.
					JSONArray fpArray = resultJSON.getJSONArray(DATA());
					List<FootprintDTO> fps = new ArrayList<FootprintDTO>();
					for (int i = 0; i < fpArray.length(); ++i) {
						JSONObject fpObj = fpArray.getJSONObject(i);
						FootprintDTO fp = new FootprintDTO();
						fp.setPuuid(fpObj.getString(UUID()));
						fp.setThumbURL(fpObj.getString(THUMB_URL()));
						fp.setWidth(fpObj.getInt(WIDTH()));
						fp.setHeight(fpObj.getInt(HEIGHT()));
						// The three flags are optional: optInt gives 0 for a missing or
						// non-numeric value, so only an explicit 1 makes a flag true. For example,
						// 2 and an absent key both give false.
						fp.setPhoto(fpObj.optInt(IS_PHOTO()) == 1);
						fp.setBubble(fpObj.optInt(IS_BUBBLE()) == 1);
						fp.setGood(fpObj.optInt(IS_GOOD()) == 1);
						String timeStr = fpObj.getString(TIME());
						// Every item must carry a parsable time; one bad item turns the whole list
						// into a -3 result.
						fp.setTime(DateUtils.formator.parse(timeStr));
						fps.add(fp);
					}
					result.setDataList(fps);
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
	 * 获取自家所有喵信息
	 * 
	 * @param token
	 *            用户登录令牌
	 * @return BaseResult 成功时数据列表为List<MiaoInfoDTO>
	 */
	public static BaseResult getAllMiaoInfo(String token) {
		final String LOG_TAG = "getAllMiaoInfo";
		if (token == null) {
			throw new IllegalArgumentException("参数不能为空");
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put(TOKEN(), token);
		String resp = post(ACTION.GET_ALL_MIAO_INFO, params);
		Log.v(LOG_TAG, resp + "");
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
					// Each miao requires uuid, nickname, gender, age, kind and update time, so any
					// missing one fails the whole list with -4.
					JSONArray miaoArray = resultJSON.getJSONArray(DATA());
					List<MiaoInfoDTO> miaoInfos = new ArrayList<MiaoInfoDTO>();
					for (int i = 0; i < miaoArray.length(); ++i) {
						JSONObject miaoObj = miaoArray.getJSONObject(i);
						// 解析喵信息
						MiaoInfoDTO miaoInfo = new MiaoInfoDTO();
						miaoInfo.setUuid(miaoObj.getString(UUID()));
						miaoInfo.setNickname(miaoObj.getString(NICKNAME()));
						miaoInfo.setGender(miaoObj.getInt(GENDER()));
						// Age and kind are kept as strings, matching how updateMiaoInfo sends
						// them.
						miaoInfo.setAge(miaoObj.getString(AGE()));
						miaoInfo.setKind(miaoObj.getString(KIND()));
						String updateTimeStr = miaoObj
								.getString(UPDATE_TIME());
						Date updateTime = DateUtils.formator
								.parse(updateTimeStr);
						miaoInfo.setUpdateTime(updateTime);

						// 解析喵头像数组
						if (miaoObj.has(AVATAR())) {
							JSONArray avatarArray = miaoObj
									.getJSONArray(AVATAR());
							List<AvatarDTO> avatars = new ArrayList<AvatarDTO>();
							for (int j = 0; j < avatarArray.length(); ++j) {
								JSONObject avatarObj = avatarArray
										.getJSONObject(j);
								AvatarDTO avatar = new AvatarDTO();
								avatar.setUrl(avatarObj.getString(URL()));
								avatar.setUuid(avatarObj.getString(UUID()));
								String createTimeStr = avatarObj
										.getString(CREATE_TIME());
								Date createTime = DateUtils.formator
										.parse(createTimeStr);
								avatar.setCreateTime(createTime);
								avatars.add(avatar);
							}
							miaoInfo.setAvatars(avatars);
						}
						miaoInfos.add(miaoInfo);
					}
					result.setDataList(miaoInfos);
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
	 * 更新喵信息
	 * 
	 * @param token
	 *            用户登录令牌
	 * @param miaoInfo
	 *            MiaoInfoDTO喵信息，成功时写入更新时间及UUID
	 * @return BaseResult 接口结果
	 */
	public static BaseResult updateMiaoInfo(String token, MiaoInfoDTO miaoInfo) {
		final String LOG_TAG = "updateMiaoInfo";
		if (token == null || miaoInfo == null) {
			throw new IllegalArgumentException("参数不能为空");
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put(TOKEN(), token);
		// When the DTO has no uuid, none is sent; a uuid returned in the reply is then copied back
		// onto miaoInfo below.
		if (!TextUtils.isEmpty(miaoInfo.getUuid())) {
			params.put(UUID(), miaoInfo.getUuid());
		}
		if (!TextUtils.isEmpty(miaoInfo.getNickname())) {
			params.put(NICKNAME(), miaoInfo.getNickname());
		}
		// The same negative-means-unset rule as the user gender applies, so -1 omits gender from
		// the request.
		if (miaoInfo.getGender() >= 0) {
			params.put(GENDER(), Integer.toString(miaoInfo.getGender()));
		}
		if (!TextUtils.isEmpty(miaoInfo.getAge())) {
			params.put(AGE(), miaoInfo.getAge());
		}
		if (!TextUtils.isEmpty(miaoInfo.getKind())) {
			params.put(KIND(), miaoInfo.getKind());
		}
		String resp = post(ACTION.UPDATE_MIAO_INFO, params);
		Log.v(LOG_TAG, resp + "");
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
					// The miao's update time is required on success; a missing value gives -4 and
					// an unparsable one gives -3, even though the server may already have applied
					// the change.
					String updateTimeStr = resultJSON.getString(UPDATE_TIME());
					miaoInfo.setUpdateTime(DateUtils.formator
							.parse(updateTimeStr));
					if (resultJSON.has(UUID())) {
						miaoInfo.setUuid(resultJSON.getString(UUID()));
					}
					// This time goes onto the result rather than miaoInfo. If it is absent, the
					// result's update time is left as it was.
					if (resultJSON.has("userinfoupdatetime")) {
						// 用户信息的更新时间
						updateTimeStr = resultJSON
								.getString("userinfoupdatetime");
						result.setUpdateTime(DateUtils.formator
								.parse(updateTimeStr));
					}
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
	 * 删除喵信息
	 * 
	 * @param token
	 *            用户登录令牌
	 * @param miaoUUID
	 *            喵UUID
	 * @return 接口成功与否
	 */
	public static BaseResult deleteMiaoInfo(String token, String miaoUUID) {
		final String LOG_TAG = "deleteMiaoInfo";
		// TextUtils.isEmpty rejects empty strings as well as nulls, which is stricter than the
		// null-only checks in the other methods.
		if (TextUtils.isEmpty(token) || TextUtils.isEmpty(miaoUUID)) {
			throw new IllegalArgumentException("参数不能为空");
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put(TOKEN(), token);
		params.put(UUID(), miaoUUID);
		String resp = post(ACTION.DELETE_MIAO_INFO, params);
		Log.v(LOG_TAG, resp + "");
		BaseResult result = null;
		if (resp == null) {
			result = new BaseResult(-1, "网络出错");
		} else {
			result = new BaseResult();
			// Success carries no payload: only the error code is read, plus the message on
			// failure. No date is parsed, so there is no -3 path.
			try {
				JSONObject resultJSON = new JSONObject(resp);
				result.setErrorCode(resultJSON.getInt(ERROR_CODE()));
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
	 * 更新喵头像
	 * 
	 * @param token
	 *            用户登录令牌
	 * @param miaoAvatar
	 *            AvatarDTO喵头像更新信息
	 * @return BaseResult 成功时包含更新后的喵头像信息
	 */
	public static BaseResult updateMiaoAvatar(String token,
			AvatarDTO miaoAvatar) {
		final String LOG_TAG = "updateMiaoAvatar";
		if (token == null || miaoAvatar == null) {
			throw new IllegalArgumentException("参数不能为空");
		}
		Map<String, String> textParams = new HashMap<String, String>();
		Map<String, File> fileParams = null;
		textParams.put(TOKEN(), token);
		// The owning miao's uuid goes out under muuid for every operation type, ahead of the
		// fields specific to each type.
		textParams.put(MUUID(), miaoAvatar.getForeignUUID());
		switch (miaoAvatar.getType()) {
		case ADD:
			textParams.put(TYPE(), "1");
			if (TextUtils.isEmpty(miaoAvatar.getImagePath())) {
				Log.e(LOG_TAG, "请设置上传图片路径");
				return new BaseResult(-6, "请设置上传图片路径");
			}
			fileParams = new HashMap<String, File>();
			File file = new File(miaoAvatar.getImagePath());
			fileParams.put(AVATAR(), file);
			break;
		case UPDATE:
			if (TextUtils.isEmpty(miaoAvatar.getUuid())) {
				Log.e(LOG_TAG, "请设置已有图片UUID");
				// Bad input here gets coded results, -7 for a missing uuid and -8 for an undefined
				// type, where updateUserAvatar returns null instead.
				return new BaseResult(-7, "请设置已有图片UUID");
			}
			textParams.put(TYPE(), "1");
			textParams.put(UUID(), miaoAvatar.getUuid());
			break;
		case DELETE:
			textParams.put(TYPE(), "2");
			break;
		default:
			Log.e(LOG_TAG, "未定义更新头像操作类型");
			return new BaseResult(-8, "未定义更新头像操作类型");
		}
		// As in updateUserAvatar, fileParams is non-null only for ADD, so UPDATE and DELETE post
		// text fields alone.
		String resp = post(ACTION.MODIFY_MIAO_AVATAR, textParams, fileParams);
		Log.v(LOG_TAG, resp + "");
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
					// Both times are optional in the reply, and each is parsed and stored only
					// when it is non-empty.
					String updateTimeStr = resultJSON.optString(UPDATE_TIME());
					if (!TextUtils.isEmpty(updateTimeStr)) {
						miaoAvatar.setUpdateTime(DateUtils.formator
								.parse(updateTimeStr));
					}
					String createTimeStr = resultJSON.optString(CREATE_TIME());
					if (!TextUtils.isEmpty(createTimeStr)) {
						miaoAvatar.setCreateTime(DateUtils.formator
								.parse(createTimeStr));
					}
					// With null as the fallback, an absent uuid or avatar key clears the DTO's
					// value to null, not to the empty string that updateUserAvatar stores.
					miaoAvatar.setUuid(resultJSON.optString(UUID(), null));
					miaoAvatar.setUrl(resultJSON.optString(AVATAR(), null));
					result.setData(miaoAvatar);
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
}
