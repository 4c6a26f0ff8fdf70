/*
 * Two settings calls to the server: a version check and feedback submission. Both put the session
 * token in a parameter map, post it and convert the response with one error scheme. That scheme
 * gives -1 when post returns null, -4 for malformed JSON or a missing field, and otherwise the
 * server's errorcode with its message or payload.
 */
package com.torrenix.xiaoba.network;

import android.util.Log;

import com.torrenix.xiaoba.dto.BaseResult;
import com.torrenix.xiaoba.dto.VersionResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingUtils extends ConnUtils
{
	public static final String	VERSION(){ return "version"; }
	public static final String ANDROID() { return "Android"; }
	public static final String UPDATE_TYPE() { return "updatetype"; }
	public static final String URL() { return "url"; }
	public static final String MESSAGE() { return "message"; }

	public static VersionResult fetchLatestVersion(String token, String version)
	{
		VersionResult result = null;
		
		// A null argument returns null here instead of throwing, unlike feedback, so callers must
		// null-check the result.
		if (token == null || version == null)
		{
			Log.e("fetchLatestVersion", "参数不能为空");
			return result;
		}
		
		// 提交参数
		Map<String, String> params = new HashMap<String, String>();
		params.put(TOKEN(), token);
		// The platform is always sent as the fixed string Android.
		params.put(TYPE(), ANDROID());
		params.put(VERSION(), version);
		
		// 执行提交操作
		String resp = post(ACTION.VERSION, params);
		Log.v("DiscoverList", resp + "");

		// 处理返回结果
		if (resp == null)
		{
			result = new VersionResult(-1, "网络出错");
		}
		else
		{
			// Created before parsing so the server's error code is kept, but any JSONException
			// replaces the whole object with a -4 result.
			result = new VersionResult();
			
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
					// All four fields are required on success. If the server omits message, for
					// example, the result drops to -4 and the version and URL already read are
					// lost.
					result.setUpdateType(resultJSON.getInt(UPDATE_TYPE()));
					result.setVersion(resultJSON.getString(VERSION()));
					result.setUrl(resultJSON.getString(URL()));
					result.setMessage(resultJSON.getString(MESSAGE()));
				}

			}
			catch (JSONException e)
			{
				e.printStackTrace();
				result = new VersionResult(-4, "返回参数出错");
			}
		}
		
		return result;
	}
	
	public static BaseResult feedback(String token, String content)
	{
		String LOG_TAG = "feedback";
		
		// Null arguments throw here rather than coming back as an error result.
		if (token == null || content == null)
		{
			throw new IllegalArgumentException("参数不能为空");
		}
		
		// 提交参数
		Map<String, String> params = new HashMap<String, String>();
		params.put(TOKEN(), token);
		params.put(CONTENT(), content);
		
		// 执行提交操作
		String resp = post(ACTION.FEEDBACK, params);
		Log.v(LOG_TAG, resp + "");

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
					// On success only the uuid of the stored feedback is returned.
					result.setUUID(resultJSON.getString(UUID()));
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
