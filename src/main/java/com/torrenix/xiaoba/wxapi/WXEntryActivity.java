/*
 * Receives the WeChat SDK's callbacks for a login request. A successful authorization code is
 * exchanged for tokens off the UI thread through an HTTPS GET. Back on the UI thread the login
 * type and token are saved and the connection service is started. Every path ends in finish,
 * whether the reply is a failure, a non-auth response, a request, or an intent the SDK could not
 * handle.
 */
package com.torrenix.xiaoba.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.torrenix.xiaoba.network.ConnUtils;
import com.torrenix.xiaoba.network.LoginUtils;
import com.torrenix.xiaoba.service.ConnService;
import com.torrenix.xiaoba.util.MiaoUtils;
import com.torrenix.xiaoba.util.SettingUtils;
import com.torrenix.xiaoba.util.WechatAccessTokenKeeper;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接收微信登录授权的返回：用授权码换取access_token，保存后启动后台服务登录，然后关闭。
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private static final String LOG_TAG = WXEntryActivity.class.getSimpleName();

	private IWXAPI wxAPI;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The API object is kept in a field so that onNewIntent can dispatch later intents through
		// it.
		wxAPI = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
		// handleIntent returns false when the intent carries nothing for the SDK; no callback
		// would then close the activity.
		if (!wxAPI.handleIntent(getIntent(), this)) {
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Replaces the stored intent so that getIntent reflects the latest delivery.
		setIntent(intent);
		wxAPI.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		// Requests sent to the app are not handled; the activity just closes.
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		// Only a successful SendAuth response carries an authorization code; anything else ends
		// here.
		if (resp.errCode != BaseResp.ErrCode.ERR_OK || !(resp instanceof SendAuth.Resp)) {
			Toast.makeText(this, "验证失败", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		final String code = ((SendAuth.Resp) resp).code;
		// 网络请求在后台线程进行，结果回到UI线程处理
		MiaoUtils.execute(new Runnable() {
			@Override
			public void run() {
				final WechatAccessTokenKeeper.WechatAccessToken token = new WechatAccessTokenKeeper.WechatAccessToken();
				// The token is filled in only when the returned error is null.
				final String error = fetchAccessToken(code, token);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (error == null) {
							// Stores the login type before saving the token and starting the
							// service, as LoginActivity does for Weibo and QQ.
							SettingUtils.setSettingString(WXEntryActivity.this, SettingUtils.LOGIN_TYPE(),
														  LoginUtils.LOGIN_TYPE.weixin.getValue());
							WechatAccessTokenKeeper.writeAccessToken(token);
							// 启动后台服务
							startService(new Intent(WXEntryActivity.this, ConnService.class));
						} else {
							Toast.makeText(WXEntryActivity.this, "验证失败: " + error, Toast.LENGTH_SHORT).show();
							Log.e(LOG_TAG, "获取微信access_token失败：" + error);
						}
						// Runs after both branches, so the activity closes whether the exchange
						// worked or not.
						finish();
					}
				});
			}
		});
	}

	/**
	 * 用授权码换取access_token，填入token
	 * 
	 * @return null when the token was filled, otherwise the error message
	 */
	private String fetchAccessToken(String code, WechatAccessTokenKeeper.WechatAccessToken token) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("appid", "YOUR_WECHAT_APP_ID");
		params.put("secret", "YOUR_WECHAT_APP_SECRET");
		params.put("code", code);
		params.put("grant_type", "authorization_code");
		String resp = ConnUtils.httpsGet("https://api.weixin.qq.com/sns/oauth2/access_token", params);
		// 返回内容包含token，不写入日志
		Log.v(LOG_TAG, TextUtils.isEmpty(resp) ? "empty response" : "response received");
		// An empty or null body is reported as a network error.
		if (TextUtils.isEmpty(resp)) {
			return "网络出错";
		}
		JSONObject resultObj;
		try {
			resultObj = new JSONObject(resp);
		} catch (JSONException e) {
			e.printStackTrace();
			return "返回参数出错";
		}
		// An error reply is told apart from a success by the presence of errcode; its errmsg
		// becomes the message shown in the toast.
		if (resultObj.has("errcode")) {
			return resultObj.optString("errmsg");
		}

		// optString yields an empty string for a missing field, so a success reply without these
		// keys still saves empty values.
		token.accessToken = resultObj.optString("access_token");
		token.refreshToken = resultObj.optString("refresh_token");
		token.openID = resultObj.optString("openid");
		// expires_in is in seconds; the refresh token gets the same 30-day local lifetime that
		// ConnService gives it.
		token.expiresTime = System.currentTimeMillis() + resultObj.optLong("expires_in") * 1000;
		// The long literal keeps the product out of int range: 30 days is 2,592,000,000 ms, above
		// Integer.MAX_VALUE. By the same rule, an expires_in of 7200 above adds 7,200,000 ms, and
		// a missing one adds 0.
		token.refreshExpiresTime = System.currentTimeMillis() + 3600L * 24 * 30 * 1000;
		return null;
	}
}
