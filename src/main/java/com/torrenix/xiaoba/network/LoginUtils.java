/*
 * Signs users in with third-party tokens. Each login method puts the login type and the provider's
 * access token into a parameter map, adding the open ID for QQ and WeChat. It posts the map as
 * ACTION.LOGIN and hands the raw response string to generateResult. That helper turns the string
 * into a LoginResult: either a local negative error code, or the server's errorcode with its
 * message, or, on success, the session token, user uuid, new-user flag, update time and
 * MiaoInfoDTO list.
 */
package com.torrenix.xiaoba.network;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import com.torrenix.xiaoba.dto.LoginResult;
import com.torrenix.xiaoba.dto.MiaoInfoDTO;
import com.torrenix.xiaoba.util.DateUtils;
import com.torrenix.xiaoba.util.QQAccessTokenKeeper;
import com.torrenix.xiaoba.util.WechatAccessTokenKeeper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class LoginUtils extends ConnUtils
{
	public static String		LOG_TAG() { return LoginUtils.class.getSimpleName(); };
	
	public static final String	USERNAME()
	{
		return "username";
	}
	
	public static final String	PASSWORD()
	{
		return "password";
	}
	
	public static final String	OPEN_ID()
	{
		return "openid";
	}
	
	public static final String	NEW_USER()
	{
		return "newuser";
	}
	
	public static final String	MIAO_INFO()
	{
		return "miaoinfo";
	}
	
	
	/**
	 * Values sent under the type key; the login methods here use only weibo, QQ and weixin.
	 */
	public enum LOGIN_TYPE
	{
		anonymous("anonymous"), local("local"), QQ("QQ"), weibo("weibo"), weixin("weixin");

		private String value;

		LOGIN_TYPE(String value)
		{
			this.value = value;
		}

		public String getValue()
		{
			return this.value;
		}
	}

	
	
	// -----------------------------------
	//              UTILS
	// -----------------------------------
	
	public static LoginResult weiboLogin(String accessToken)
	{
		Map<String, String> params = new HashMap<String, String>();

		params.put(TYPE(), LOGIN_TYPE.weibo.getValue());
		params.put(TOKEN(), accessToken);
		
		String resp = post(ACTION.LOGIN, params);
		
		// the response carries the session token, so only its size is logged
		Log.v("WeiboLogin", "resp length: " + (resp == null ? "null" : String.valueOf(resp.length())));
		
		return generateResult(resp);
	}

	public static LoginResult QQLogin(QQAccessTokenKeeper.QQAccessToken qqAccessToken)
	{
		Map<String, String> params = new HashMap<String, String>();

		params.put(TYPE(), LOGIN_TYPE.QQ.getValue());
		// qqAccessToken must be non-null: its fields are read with no check, so a null argument
		// throws NullPointerException before any request is made.
		params.put(TOKEN(), qqAccessToken.accessToken);
		params.put(OPEN_ID(), qqAccessToken.openID);
		
		String resp = post(ACTION.LOGIN, params);
		
		Log.v("QQLogin", "resp length: " + (resp == null ? "null" : String.valueOf(resp.length())));
		
		return generateResult(resp);
	}

	public static LoginResult wechatLogin(WechatAccessTokenKeeper.WechatAccessToken wechatAccessToken)
	{
		Map<String, String> params = new HashMap<String, String>();

		params.put(TYPE(), LOGIN_TYPE.weixin.getValue());
		params.put(TOKEN(), wechatAccessToken.accessToken);
		params.put(OPEN_ID(), wechatAccessToken.openID);
		
		String resp = post(ACTION.LOGIN, params);

		Log.v("WechatLogin", "resp length: " + (resp == null ? "null" : String.valueOf(resp.length())));
		
		return generateResult(resp);
	}


	
	/**
	 * Error codes are -1 when the response is null, -4 when the body is not JSON or a required
	 * field is missing, and -3 when a date string fails to parse. Otherwise the server's errorcode
	 * is kept as it is, and only code 0 fills the success fields; a non-zero code also requires
	 * msg, or the result drops to -4.
	 */
	private static LoginResult generateResult(String resp)
	{
		LoginResult result = null;
		
		if (resp == null)
		{
			result = new LoginResult(-1, "网络出错");
		}
		else
		{
			try
			{
				JSONObject resultJSON = new JSONObject(resp);
				
				result = new LoginResult();
				result.setErrorCode(resultJSON.getInt(ERROR_CODE()));

				if (result.getErrorCode() != 0)
				{
					result.setMsg(resultJSON.getString(ERROR_MSG()));
				}
				else
				{
					result.setToken(resultJSON.getString(TOKEN()));
					result.setUUID(resultJSON.getString(UUID()));
					
					result.setIsNewUser(resultJSON.getInt(NEW_USER()));
					
					// optString returns an empty string for a missing key, so an absent updatetime
					// leaves the update time unset instead of failing.
					String updateTimeStr = resultJSON.optString(UPDATE_TIME());
					if (!TextUtils.isEmpty(updateTimeStr))
					{
						result.setUpdateTime(DateUtils.formator.parse(updateTimeStr));
					}

					if (resultJSON.has(MIAO_INFO()))
					{
						JSONArray miaoArray = resultJSON.getJSONArray(MIAO_INFO());
						// An empty miaoinfo array, like a missing key, leaves the miao list unset
						// rather than setting an empty list.
						if (miaoArray.length() > 0)
						{
							List<MiaoInfoDTO> miaoInfos = new ArrayList<MiaoInfoDTO>();
							for (int i = 0; i < miaoArray.length(); i++)
							{
								JSONObject miaoObj = miaoArray.getJSONObject(i);

								MiaoInfoDTO miaoInfo = new MiaoInfoDTO();
								// Every entry must carry a uuid; a missing one throws
								// JSONException and the whole result becomes -4, discarding the
								// token already read.
								miaoInfo.setUuid(miaoObj.getString(UUID()));
								String miaoUpdateTimeStr = miaoObj.optString(UPDATE_TIME());
								if (!TextUtils.isEmpty(miaoUpdateTimeStr))
								{
									miaoInfo.setUpdateTime(DateUtils.formator.parse(miaoUpdateTimeStr));
								}
								
								miaoInfos.add(miaoInfo);
							}
							result.setMiaoInfos(miaoInfos);
						}
					}
				}

			}
			catch (JSONException e)
			{
				e.printStackTrace();
				result = new LoginResult(-4, "返回参数出错");
			}
			catch (ParseException e)
			{
				e.printStackTrace();
				result = new LoginResult(-3, "更新时间参数出错");
			}
		}
		
		return result;
	}

}
