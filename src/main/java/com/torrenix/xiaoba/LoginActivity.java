/*
 * Signs the user in through the Weibo, QQ or WeChat SDK, behind a loading dialog shown on each
 * button click. Successful Weibo and QQ callbacks store the login type and access token and start
 * ConnService. The screen leaves only when the local broadcast com.torrenix.xiaoba.loginSuccess
 * arrives. When launched with a LOGIN_TYPE extra, it clicks the matching button itself and, on
 * that broadcast, just finishes instead of opening MainActivity. loginType records which SDK
 * started, so onActivityResult can pass the result back to it; the answer to a WeChat request is
 * not handled in this class.
 */
package com.torrenix.xiaoba;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torrenix.xiaoba.global.Constants;
import com.torrenix.xiaoba.network.LoginUtils;
import com.torrenix.xiaoba.service.ConnService;
import com.torrenix.xiaoba.util.DateUtils;
import com.torrenix.xiaoba.util.QQAccessTokenKeeper;
import com.torrenix.xiaoba.util.SettingUtils;
import com.torrenix.xiaoba.util.WeiboAccessTokenKeeper;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.connect.auth.QQAuth;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.sql.Date;
import java.util.UUID;

import org.json.JSONObject;

public class LoginActivity extends BaseGenericActivity implements View.OnClickListener {

	private IWXAPI              wxAPI;
	private AuthInfo            mAuthInfo;
	private SsoHandler          mSsoHandler;
	private Tencent             mTencent;
	/**
	 * Static, so one QQAuth is shared by every instance of this screen and outlives each of them.
	 */
	public  static QQAuth       mQQAuth;

	private ProgressDialog      loadingDialog;
	private LoginUtils.LOGIN_TYPE loginType;
	// 动画资源
	private Animation           slideInFromTop;
	private Animation           slideInFromBottom;
	private ImageView           torrenixIV;
	private LinearLayout        btnContainerLL;

	/**
	 * Ignored once the activity stops running; otherwise a re-login launch just finishes, while a
	 * first login opens the home screen.
	 */
	private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isRunning) {
				if (getIntent().hasExtra(SettingUtils.LOGIN_TYPE())) {
					finish();
				} else {
					navigateToHome();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 注册登录成功接收器
		LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
		// Undone in onDestroy; the inherited finishReceiver was unregistered just above, so it no
		// longer gets broadcasts for this activity.
		LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver,
																 new IntentFilter("com.torrenix.xiaoba.loginSuccess"));

		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}
		setContentView(R.layout.login);
		// Created once and dismissed at once so each button can show it again; the cancelable flag
		// lets the user close it with back.
		loadingDialog = ProgressDialog.show(this, "", getString(R.string.forwarding), false, true, null);
		loadingDialog.dismiss();
		ImageButton weiboBtn = (ImageButton) findViewById(R.id.login_btn_weibo);
		weiboBtn.setOnClickListener(this);
		ImageButton qqBtn = (ImageButton) findViewById(R.id.login_btn_qq);
		qqBtn.setOnClickListener(this);
		ImageButton wechatBtn = (ImageButton) findViewById(R.id.login_btn_wechat);
		wechatBtn.setOnClickListener(this);

		initAnimation();                            // 初始化动画
		torrenixIV.startAnimation(slideInFromTop);
		btnContainerLL.startAnimation(slideInFromBottom);

		if (getIntent().hasExtra(SettingUtils.LOGIN_TYPE())) {
			String arg = getIntent().getStringExtra(SettingUtils.LOGIN_TYPE());
			// valueOf needs the exact constant name: an unknown string throws
			// IllegalArgumentException and a null one a NullPointerException.
			loginType = LoginUtils.LOGIN_TYPE.valueOf(arg);
			switch (loginType) {
				case QQ:
					// performClick goes through onClick, so the dialog appears and the login
					// starts as if the user had tapped.
					qqBtn.performClick();
					break;
				case weibo:
					weiboBtn.performClick();
					break;
				case weixin:
					wechatBtn.performClick();
					break;
			}
		}

	}

	private void initAnimation() {
		torrenixIV = (ImageView) findViewById(R.id.login_torrenix);
		btnContainerLL = (LinearLayout) findViewById(R.id.login_btn_container);
		slideInFromTop = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_top);
		slideInFromBottom = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom);
	}

	/**
	 * AuthInfo and SsoHandler are built on the first call and reused; onActivityResult forwards to
	 * this same SsoHandler, which must exist before the result arrives.
	 */
	public void weiboLogin(View v) {
		loginType = LoginUtils.LOGIN_TYPE.weibo;
		if (mAuthInfo == null) {
			// 初始化微博登录
			mAuthInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html",
									 "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
		}
		if (mSsoHandler == null) {
			mSsoHandler = new SsoHandler(this, mAuthInfo);
		}
		mSsoHandler.authorize(new AuthListener());
	}

	public void qqLogin(View v) {
		loginType = LoginUtils.LOGIN_TYPE.QQ;
		if (mTencent == null) {
			mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
		}
		// 登录QQ授权
		if (mQQAuth == null) {
			mQQAuth = QQAuth.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
		}
		// Logs out a still-valid session first, so the login below starts without one.
		if (mQQAuth.isSessionValid()) {
			mQQAuth.logout(this);
		}
		mTencent.login(this, "all", new QQLoginListener());
	}

	public void wechatLogin(View v) {
		if (wxAPI == null) {
			// Created and registered with the app id once, then reused on later taps.
			wxAPI = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
			wxAPI.registerApp("YOUR_WECHAT_APP_ID");
		}
		SendAuth.Req req = new SendAuth.Req();
		req.scope = Constants.WECHAT_SCOPE.USER_INFO.getValue();
		req.state = UUID.randomUUID().toString();
		wxAPI.sendReq(req);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Forwards the result to the SDK of the last started Weibo or QQ login; the Weibo case
		// checks for null because mSsoHandler exists only after weiboLogin has run.
		switch (loginType) {
			case weibo:
				if (mSsoHandler != null) {
					mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
				}
				break;
			case QQ:
				mTencent.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	private void navigateToHome() {
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.login_btn_weibo:
				loadingDialog.show();
				weiboLogin(v);
				break;
			case R.id.login_btn_wechat:
				loadingDialog.show();
				wechatLogin(v);
				break;
			case R.id.login_btn_qq:
				loadingDialog.show();
				qqLogin(v);
				break;
		}
	}

	@Override
	protected void onDestroy() {
		loadingDialog.dismiss();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);
		super.onDestroy();
	}

	/**
	 * 微博认证授权回调类。
	 * 1. SSO 授权时，需要在 {@link #onActivityResult} 中调用 {@link SsoHandler#authorizeCallBack} 回调函数返回数据。
	 * 2. 非 SSO 授权时，当授权结束后，该回调就会被执行。
	 * 当授权成功后，请保存该 accessToken、expiresTime、uid 等信息到 SharedPreferences 中。
	 */
	private class AuthListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			Oauth2AccessToken mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			// A valid token is saved, together with the login type, before ConnService starts, and
			// the screen stays open until the success broadcast. An invalid result shows the SDK
			// failure text plus any returned code.
			if (mAccessToken.isSessionValid()) {
				// The expiry time is only formatted for the log.
				Date expireTime = new Date(mAccessToken.getExpiresTime());
				String expireTimeStr = DateUtils.formator.format(expireTime);
				Log.v(LOG_TAG, "weibo token received, expire_in: " + expireTimeStr);

				SettingUtils.setSettingString(LoginActivity.this, SettingUtils.LOGIN_TYPE(),
											  LoginUtils.LOGIN_TYPE.weibo.getValue());
				WeiboAccessTokenKeeper.writeAccessToken(LoginActivity.this, mAccessToken);
				// 启动后台服务
				startService(new Intent(LoginActivity.this, ConnService.class));
			} else {
				String code = values.getString("code");
				String message = getString(R.string.weibosdk_toast_auth_failed);
				if (!TextUtils.isEmpty(code)) {
					message = message + "\nObtained the code: " + code;
				}
				mToast(message);
				Log.e(LOG_TAG, message);
			}
		}

		/**
		 * A cancel does nothing, so the loading dialog stays up until the user dismisses it.
		 */
		@Override
		public void onCancel() {

		}

		@Override
		public void onWeiboException(WeiboException e) {
			mToast("验证失败: " + e.getMessage());
			Log.e(LOG_TAG, "验证失败: " + e.getMessage());
		}
	}

	private class QQLoginListener implements IUiListener {
		@Override
		public void onCancel() {
		}

		@Override
		public void onComplete(Object response) {
			JSONObject resp = (JSONObject) response;
			Log.v(LOG_TAG, "QQ login ret: " + resp.optInt("ret", -1));
			// ret 0 means success; a missing ret reads as -1 and counts as failure.
			if (resp.optInt("ret", -1) == 0) {
				SettingUtils.setSettingString(LoginActivity.this, SettingUtils.LOGIN_TYPE(),
											  LoginUtils.LOGIN_TYPE.QQ.getValue());

				QQAccessTokenKeeper.QQAccessToken accessToken = new QQAccessTokenKeeper.QQAccessToken();
				accessToken.openID = resp.optString("openid");
				accessToken.accessToken = resp.optString("access_token");
				// expires_in is in seconds and becomes an absolute time in milliseconds; e.g.
				// 7776000 adds 7,776,000,000 ms to now. A missing value reads as 0, giving an
				// expiry of now.
				accessToken.expiresTime = System.currentTimeMillis() + resp.optLong("expires_in") * 1000;
				QQAccessTokenKeeper.writeAccessToken(LoginActivity.this, accessToken);

				// 启动后台服务
				startService(new Intent(LoginActivity.this, ConnService.class));
			} else {
				mToast(resp.optString("msg"));
				Log.e(LOG_TAG, resp.toString());
			}
		}

		@Override
		public void onError(UiError e) {
			// Unlike Weibo errors, QQ errors are only shown, not logged.
			mToast("验证失败: " + e.errorMessage);
		}
	}
}
