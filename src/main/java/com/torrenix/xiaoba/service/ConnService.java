/*
 * Logs the user in on a background thread with the saved Weibo, QQ or WeChat token, then updates
 * the profile and avatar on the app server and in local storage from that provider. Each
 * onStartCommand queues a LoginRunnable on a single-thread executor. The runnable reads the saved
 * login type, checks token expiry, refreshes the token or opens LoginActivity, and retries failed
 * logins. On success it fills the application's LoginResult, stores the UUID, broadcasts
 * "com.torrenix.xiaoba.loginSuccess", runs the matching updateUserInfo method and calls stopSelf.
 * The volatile flags isRunning and isWeiboRefreshing are shared by the main, worker and SDK
 * callback threads.
 */
package com.torrenix.xiaoba.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.torrenix.xiaoba.LoginActivity;
import com.torrenix.xiaoba.MiaoApplication;
import com.torrenix.xiaoba.R;
import com.torrenix.xiaoba.dao.UserInfoDAO;
import com.torrenix.xiaoba.dto.AvatarDTO;
import com.torrenix.xiaoba.dto.BaseResult;
import com.torrenix.xiaoba.dto.LoginResult;
import com.torrenix.xiaoba.dto.UserInfoDTO;
import com.torrenix.xiaoba.network.ConnParams;
import com.torrenix.xiaoba.network.LoginUtils;
import com.torrenix.xiaoba.network.UserInfoUtils;
import com.torrenix.xiaoba.util.ImageUtils;
import com.torrenix.xiaoba.util.MiaoUtils;
import com.torrenix.xiaoba.util.QQAccessTokenKeeper;
import com.torrenix.xiaoba.util.SettingUtils;
import com.torrenix.xiaoba.util.WechatAccessTokenKeeper;
import com.torrenix.xiaoba.util.WeiboAccessTokenKeeper;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.openapi.RefreshTokenApi;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.sina.weibo.sdk.openapi.models.User;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Background service that logs the user in with the stored Weibo, QQ or WeChat token and then
 * syncs profile and avatar. It stops itself once login succeeds, needs a fresh authorization, or a
 * "com.torrenix.xiaoba.finish" local broadcast arrives.
 */
public class ConnService extends Service {

    public static final String LOG_TAG = ConnService.class.getSimpleName();

    /**
     * The application's shared LoginResult. This field is never reassigned; a successful login
     * fills it in place with copyValuesFrom, so code holding the same object through
     * MiaoApplication sees the new values.
     */
    private LoginResult globalLoginResult;
    /**
     * Runs the LoginRunnable tasks queued by onStartCommand one at a time, in submission order, so
     * two login attempts never run on this executor at once.
     */
    private ExecutorService singleThreadPool = Executors.newSingleThreadExecutor();
    /**
     * Read by the worker loop and its waits, and written from the main thread in onDestroy and by
     * the worker when it hands off to LoginActivity. Volatile makes a cleared value visible across
     * these threads without locking.
     */
    private volatile boolean isRunning;

    /**
     * Holds the QQ token used by syncUserInfoQQ, which overwrites its open id and access token
     * before each user-info request.
     */
    private QQAuth mQQAuth;
    /**
     * Bound to the main looper in onCreate, so mToast can be called from the worker or callback
     * threads and still show its toast on the UI thread.
     */
    private Handler mHandler;

    /**
     * Set by the worker before the asynchronous Weibo refresh and cleared by either refresh
     * callback. The worker polls it to know when `result` is final.
     */
    private volatile boolean isWeiboRefreshing = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // Read once here, before any LoginRunnable is queued, so every task in this service
        // instance writes into the same object.
        globalLoginResult = ((MiaoApplication) getApplication()).getLoginResult();
        // Must be true before onStartCommand queues a task, or LoginRunnable.run would skip its
        // loop entirely.
        isRunning = true;
        mQQAuth = QQAuth.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        mHandler = new Handler(getMainLooper());

        // Registered for the whole life of the service and unregistered in onDestroy. A finish
        // broadcast therefore only has an effect while an instance exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter("com.torrenix.xiaoba.finish"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A worker past its running check may still toast through the handler, so the handler
        // stays; only what waits in its queue is dropped.
        mHandler.removeCallbacksAndMessages(null);

        // The worker thread is not interrupted. Its loop and the Weibo wait stop only at their
        // next check of this flag. A blocking login call already in progress still runs to its
        // end.
        isRunning = false;

        // shutdown lets the task that is running finish, but drops nothing already started. Later
        // submissions are rejected.
        singleThreadPool.shutdown();
        singleThreadPool = null;

        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start request queues a fresh attempt. Repeated starts while one attempt is still
        // running wait behind it on the single thread.
        singleThreadPool.execute(new LoginRunnable());

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started service only; binding is not supported.
        return null;
    }

    /**
     * Handles the "com.torrenix.xiaoba.finish" local broadcast registered in onCreate.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The service is never bound, so stopSelf leads to onDestroy, which clears isRunning
            // and ends the worker loop at its next check.
            stopSelf();
        }
    };

    /**
     * Retry loop for one login attempt. Inside the switch, `break` only leaves the switch, and the
     * `break` after it then ends the whole loop. Only the `continue` statements on failed logins
     * and failed WeChat refreshes lead to another try.
     */
    private class LoginRunnable implements Runnable {

        /**
         * One hour in milliseconds: 1000 * 60 * 60 = 3,600,000. A token that expires within this
         * window counts as expired. Example: 30 minutes left is 1,800,000 ms, which is less than
         * 3,600,000, so the refresh or re-login path is taken.
         */
        private final long validTime = 1000 * 60 * 60;

        /**
         * A field rather than a local so the Weibo refresh callback, running on another thread,
         * can store its login result for the worker to read after the wait.
         */
        private LoginResult result;
        /**
         * A fixed 500 ms pause between failed attempts. It never grows, so retries go on twice a
         * second until login succeeds or isRunning is cleared.
         */
        private int retryInterval = 500;

        @Override
        public void run() {
            while (isRunning) {
                // Read again on every pass, so a `continue` after a failed attempt picks up a
                // login type changed meanwhile.
                LoginUtils.LOGIN_TYPE loginType = SettingUtils.getLoginType(getApplicationContext());
                if (loginType == null) {
                    mToast("系统出错。请前往 设置 -> 应用 -> 喵喵 -> 清除缓存 后再操作");
                    // stopSelf only schedules the stop; the `break` is what ends this loop.
                    stopSelf();
                    break;
                }

                switch (loginType) {
                    case weibo: {
                        final Oauth2AccessToken token = WeiboAccessTokenKeeper.readAccessToken(ConnService.this);
                        // Treated as expired if already past its expiry time or less than
                        // validTime away from it. In both cases the refresh token is used instead
                        // of the stored access token.
                        if (System.currentTimeMillis() > token.getExpiresTime() || token.getExpiresTime() - System.currentTimeMillis() < validTime) {
                            mToast(R.string.authorization_expires);

                            // Set before the request starts, so a callback that returns quickly
                            // clears the flag after it was set, not before.
                            isWeiboRefreshing = true;
                            // Asynchronous. The worker goes on to the wait loop below, and the
                            // outcome arrives in onComplete or onWeiboException on an SDK thread.
                            RefreshTokenApi.create(getApplicationContext()).refreshToken("YOUR_WEIBO_APP_KEY", token.getRefreshToken(),
                                    new RequestListener() {
                                        @Override
                                        public void onComplete(final String response) {
                                            // As with the other SDK callbacks, the blocking login
                                            // runs through MiaoUtils.execute.
                                            MiaoUtils.execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Oauth2AccessToken mAccessToken = Oauth2AccessToken.parseAccessToken(response);

                                                    // An answer that is not a token leaves `result`
                                                    // as before, as a failed refresh does.
                                                    if (mAccessToken != null) {
                                                        // Copies into the existing token object rather than
                                                        // replacing it. The worker's `token` therefore holds
                                                        // the new values when it later calls
                                                        // updateUserInfoWeibo.
                                                        token.setExpiresTime(mAccessToken.getExpiresTime());
                                                        token.setRefreshToken(mAccessToken.getRefreshToken());
                                                        token.setToken(mAccessToken.getToken());
                                                        token.setUid(mAccessToken.getUid());

                                                        // Persists the refreshed token, so the next run
                                                        // finds a valid one and skips the refresh.
                                                        WeiboAccessTokenKeeper.writeAccessToken(ConnService.this, token);

                                                        // Written from the callback thread before the flag
                                                        // is cleared below, so the worker reads the new
                                                        // result only after this call returns.
                                                        result = LoginUtils.weiboLogin(token.getToken());
                                                    }

                                                    // Cleared only after the login call, whatever its
                                                    // outcome, so the worker never reads `result`
                                                    // halfway through the callback's work.
                                                    isWeiboRefreshing = false;
                                                }
                                            });
                                        }

                                        @Override
                                        public void onWeiboException(WeiboException e) {
                                            // On a refresh error `result` keeps its earlier value,
                                            // null on the first pass. The failure branch then
                                            // sleeps and retries, and the unchanged token triggers
                                            // another refresh.
                                            isWeiboRefreshing = false;
                                        }
                                    });
                        } else {
                            result = LoginUtils.weiboLogin(token.getToken());
                        }

                        // wait for the asynchronous token refresh to finish
                        while (isWeiboRefreshing && isRunning) {
                            try {
                                Thread.sleep(1000 * 2);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // Service stopped during the wait. The `break` leaves the switch, and the
                        // `break` after the switch ends the loop without using `result`.
                        if (!isRunning) {
                            break;
                        }

                        // A non-null result with error code 0 counts as success. Any other code,
                        // or a null result, goes to the retry branch.
                        if (result != null && result.getErrorCode() == 0) {
                            // Filled before the broadcast, so receivers of loginSuccess already
                            // find the new values in the shared LoginResult.
                            globalLoginResult.copyValuesFrom(result);
                            SettingUtils.setSettingString(ConnService.this, ConnParams.UUID(), result.getUUID());

                            LocalBroadcastManager.getInstance(ConnService.this).sendBroadcast(new Intent("com.torrenix.xiaoba.loginSuccess"));

                            // Runs on the worker thread before stopSelf. Its server calls
                            // therefore finish, or hand off to the SDK, before the stop is
                            // requested.
                            updateUserInfoWeibo(result, token);

                            stopSelf();
                            break;
                        } else {
                            // A null result is logged as a network timeout; otherwise the server's
                            // message is logged.
                            Log.e(LOG_TAG, "登录失败：" + (result == null ? "网络超时" : result.getMsg()));

                            try {
                                Thread.sleep(retryInterval);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            // Goes back to the top of the while loop, which rereads the login type
                            // and the stored token.
                            continue;
                        }
                    }

                    // QQ tokens are not refreshed here. An expired token, or one within validTime
                    // of expiry, sends the user to LoginActivity.
                    case QQ: {
                        QQAccessTokenKeeper.QQAccessToken token = QQAccessTokenKeeper.readAccessToken(ConnService.this);

                        if (System.currentTimeMillis() >= token.expiresTime || token.expiresTime - System.currentTimeMillis() < validTime) {
                            mToast(R.string.authorization_expires);

                            Intent intent = new Intent(ConnService.this, LoginActivity.class);
                            // Passes the QQ login type so LoginActivity knows which provider to
                            // authorize again.
                            intent.putExtra(SettingUtils.LOGIN_TYPE(), LoginUtils.LOGIN_TYPE.QQ.getValue());
                            // Required to start an activity from a Service context, which has no
                            // task of its own.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);

                            // Clears isRunning as well as stopping, so this loop and any
                            // LoginRunnable still queued on the executor exit without trying
                            // again.
                            isRunning = false;
                            stopSelf();
                            break;
                        }

                        // Blocking call on the worker thread.
                        result = LoginUtils.QQLogin(token);

                        // Checked after the blocking call, since onDestroy may have run while it
                        // was in progress.
                        if (!isRunning) {
                            break;
                        }

                        if (result != null && result.getErrorCode() == 0) {
                            globalLoginResult.copyValuesFrom(result);
                            SettingUtils.setSettingString(ConnService.this, ConnParams.UUID(), result.getUUID());

                            LocalBroadcastManager.getInstance(ConnService.this).sendBroadcast(new Intent("com.torrenix.xiaoba.loginSuccess"));

                            updateUserInfoQQ(result, token);

                            stopSelf();
                            break;
                        } else {
                            Log.e(LOG_TAG, "登录失败：" + (result == null ? "网络超时" : result.getMsg()));

                            try {
                                Thread.sleep(retryInterval);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            continue;
                        }
                    }

                    // WeChat uses two expiry times. If the access token is near expiry, it is
                    // refreshed while the refresh token still has more than validTime left;
                    // otherwise the user authorizes again.
                    case weixin: {
                        WechatAccessTokenKeeper.WechatAccessToken token = WechatAccessTokenKeeper.readAccessToken(ConnService.this);

                        if (System.currentTimeMillis() > token.expiresTime || token.expiresTime - System.currentTimeMillis() < validTime) {
                            if (System.currentTimeMillis() > token.refreshExpiresTime || token.refreshExpiresTime - System.currentTimeMillis() < validTime) {
                                mToast(R.string.authorization_expires);
                                Log.e(LOG_TAG, "token已过期，需重新授权");

                                Intent intent = new Intent(ConnService.this, LoginActivity.class);
                                intent.putExtra(SettingUtils.LOGIN_TYPE(), LoginUtils.LOGIN_TYPE.weixin.getValue());
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);

                                isRunning = false;
                                stopSelf();
                                break;
                            } else {
                                // Synchronous call on the worker thread. A failed request is tried
                                // again, as a failed login is.
                                BaseResult refreshTokenResult = UserInfoUtils.refreshWechatAccessToken("YOUR_WECHAT_APP_ID", "refresh_token", token.refreshToken);

                                // Non-zero here means the request itself failed. That is retried
                                // like a failed login. A refusal from WeChat arrives as a body
                                // holding "errcode" and is handled below.
                                if (refreshTokenResult.getErrorCode() != 0) {
                                    Log.e(LOG_TAG, "刷新微信access_token失败：" + refreshTokenResult.getMsg());

                                    try {
                                        Thread.sleep(retryInterval);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    continue;
                                } else {
                                    // The request succeeded, but the body may still be a WeChat
                                    // error object rather than a token.
                                    JSONObject resultObj = refreshTokenResult.getJSONObject();
                                    if (resultObj.has("errcode")) {
                                        Log.e(LOG_TAG, "刷新微信access_token失败：" + resultObj.optString("errormsg"));
                                        // WeChat refused the refresh token: the user authorizes
                                        // again, as for an expired one.
                                        mToast(R.string.authorization_expires);

                                        Intent intent = new Intent(ConnService.this, LoginActivity.class);
                                        intent.putExtra(SettingUtils.LOGIN_TYPE(), LoginUtils.LOGIN_TYPE.weixin.getValue());
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);

                                        // As in the QQ branch, this ends this loop and any queued
                                        // attempts before stopping.
                                        isRunning = false;
                                        stopSelf();
                                        break;
                                    } else {
                                        // A fresh token object replaces the old one, so only the
                                        // fields set below are used by wechatLogin and
                                        // updateUserInfoWechat.
                                        token = new WechatAccessTokenKeeper.WechatAccessToken();

                                        token.accessToken = resultObj.optString("access_token");
                                        token.refreshToken = resultObj.optString("refresh_token");
                                        token.openID = resultObj.optString("openid");
                                        // expires_in is in seconds. Example: 7200 gives now +
                                        // 7,200,000 ms. A missing field gives 0 and an expiry of
                                        // now, so the next run refreshes again.
                                        token.expiresTime = System.currentTimeMillis() + resultObj.optLong("expires_in") * 1000;
                                        // Thirty days in milliseconds: 3600 * 24 * 30 * 1000 =
                                        // 2,592,000,000. The long literal 3600L keeps the product
                                        // from overflowing int, whose maximum is 2,147,483,647.
                                        token.refreshExpiresTime = System.currentTimeMillis() + 3600L * 24 * 30 * 1000;

                                        WechatAccessTokenKeeper.writeAccessToken(token);
                                    }
                                }
                            }
                        }

                        // Reached with either the stored token, if it was still valid, or the one
                        // just refreshed.
                        result = LoginUtils.wechatLogin(token);
                        if (result != null && result.getErrorCode() == 0) {
                            globalLoginResult.copyValuesFrom(result);
                            SettingUtils.setSettingString(ConnService.this, ConnParams.UUID(), result.getUUID());

                            LocalBroadcastManager.getInstance(ConnService.this).sendBroadcast(new Intent("com.torrenix.xiaoba.loginSuccess"));

                            updateUserInfoWechat(result, token);

                            stopSelf();
                            break;
                        } else {
                            Log.e(LOG_TAG, "登录失败：" + (result == null ? "网络超时" : result.getMsg()));

                            try {
                                Thread.sleep(retryInterval);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            continue;
                        }
                    }

                    // Any other login type opens LoginActivity without a login-type extra.
                    // isRunning stays set here; stopSelf and the final `break` end this attempt.
                    default: {
                        Intent intent = new Intent(ConnService.this, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                        stopSelf();
                        break;
                    }
                }

                // Every path that leaves the switch with `break` ends here. Only `continue` skips
                // this line and starts another pass.
                break;
            }
        }
    }

    /**
     * Chooses what to sync after a Weibo login. A new user gets a blank UserInfoDTO filled from
     * Weibo, info and avatar. Otherwise the local record decides. If there is none, the server
     * copy is fetched, and Weibo fills the nickname when it is empty. If the local record is older
     * than loginResult's update time, it is refreshed from the server. In every case Weibo
     * supplies the avatar only when no avatar is known.
     */
    private void updateUserInfoWeibo(LoginResult loginResult, Oauth2AccessToken token) {
        if (loginResult.getIsNewUser() == 1) {
            syncUserInfoWeibo(loginResult, token, new UserInfoDTO(), true, true);
        } else {
            UserInfoDTO userInfo = UserInfoDAO.getUserInfoWithAvatars(loginResult.getUUID());
            if (userInfo == null) {
                BaseResult baseResult = UserInfoUtils.fetchUserInfo(loginResult.getToken());
                if (baseResult.getErrorCode() != 0) {
                    Log.e(LOG_TAG, "获取用户信息失败：" + baseResult.getMsg());
                } else {
                    userInfo = (UserInfoDTO) baseResult.getData();
                    userInfo.setUuid(loginResult.getUUID());
                    if (TextUtils.isEmpty(userInfo.getNickname())) {
                        // Example: a server record with an empty nickname and no avatars gives
                        // includeInfo true and includeAvatar true. With one avatar it gives
                        // includeAvatar false.
                        syncUserInfoWeibo(loginResult, token, userInfo, true, userInfo.getAvatarDTOs() == null || userInfo.getAvatarDTOs().size() <= 0);
                    } else {
                        // Stored locally under the login's UUID, matched by the "uuid = ?"
                        // condition.
                        userInfo.saveOrUpdate("uuid = ?", loginResult.getUUID());

                        if (userInfo.getAvatarDTOs() == null || userInfo.getAvatarDTOs().size() <= 0) {
                            syncUserInfoWeibo(loginResult, token, userInfo, false, true);
                        }
                    }
                }
            } else {
                // The local copy is behind the server's update time, so the server copy is
                // fetched.
                if (userInfo.getUpdateTime().before(loginResult.getUpdateTime())) {
                    BaseResult baseResult = UserInfoUtils.fetchUserInfo(loginResult.getToken());
                    if (baseResult.getErrorCode() != 0) {
                        Log.e(LOG_TAG, "获取用户信息失败：" + baseResult.getMsg());
                    } else {
                        UserInfoDTO userInfoServer = (UserInfoDTO) baseResult.getData();

                        // Server values are copied onto the loaded local object rather than saving
                        // the server object. The local record's own fields not set here stay as
                        // they were.
                        userInfo.setNickname(userInfoServer.getNickname());
                        userInfo.setEmail(userInfoServer.getEmail());
                        userInfo.setPcount(userInfoServer.getPcount());
                        userInfo.setBcount(userInfoServer.getBcount());
                        userInfo.setCcount(userInfoServer.getCcount());
                        userInfo.setLevel(userInfoServer.getLevel());
                        userInfo.setAvatarDTOs(userInfoServer.getAvatarDTOs());
                        userInfo.setLocation(userInfoServer.getLocation());
                        userInfo.setGender(userInfoServer.getGender());
                        userInfo.setUpdateTime(userInfoServer.getUpdateTime());
                        userInfo.save();

                        // Checks the avatar list just taken from the server, not the local one it
                        // replaced.
                        if (userInfo.getAvatarDTOs() == null || userInfo.getAvatarDTOs().size() <= 0) {
                            syncUserInfoWeibo(loginResult, token, userInfo, false, true);
                        }
                    }
                } else {
                    // Local data is current; only a missing avatar needs Weibo.
                    if (userInfo.getAvatarDTOs() == null || userInfo.getAvatarDTOs().size() <= 0) {
                        syncUserInfoWeibo(loginResult, token, userInfo, false, true);
                    }
                }
            }
        }
    }

    /**
     * Returns as soon as the Weibo request is sent. All syncing happens later in the callback,
     * through MiaoUtils.execute. A null token or record throws IllegalArgumentException before any
     * request.
     */
    private void syncUserInfoWeibo(final LoginResult loginResult, Oauth2AccessToken token, final UserInfoDTO userInfoDB, final boolean includeInfo, final boolean includeAvatar) {
        if (token == null || userInfoDB == null) {
            throw new IllegalArgumentException("参数不能为空");
        }

        final UsersAPI mUsersAPI = new UsersAPI(this, "YOUR_WEIBO_APP_KEY", token);
        // Throws NumberFormatException if the stored uid is not a decimal number.
        long uid = Long.parseLong(token.getUid());
        mUsersAPI.show(uid, new RequestListener() {
            @Override
            public void onComplete(final String response) {
                MiaoUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        // An empty response or one that does not parse ends the sync with only a
                        // log entry; nothing is retried.
                        if (TextUtils.isEmpty(response)) {
                            Log.e(LOG_TAG, "获取微博用户信息时，返回数据为空");
                        } else {
                            Log.v(LOG_TAG, response);
                            User user = User.parse(response);
                            if (user == null) {
                                Log.e(LOG_TAG, "解析微博用户数据失败");
                            } else {
                                if (includeInfo) {
                                    userInfoDB.setUuid(loginResult.getUUID());
                                    userInfoDB.setNickname(user.screen_name);
                                    // Maps Weibo's gender letter to the app's codes: "m" to 1, "f"
                                    // to 2, anything else to 0. The QQ and WeChat paths use the
                                    // same codes.
                                    switch (user.gender) {
                                        case "m":
                                            userInfoDB.setGender(1);
                                            break;
                                        case "f":
                                            userInfoDB.setGender(2);
                                            break;
                                        default:
                                            userInfoDB.setGender(0);
                                            break;
                                    }
                                    userInfoDB.setLocation(user.location);
                                    // The server is updated first. The local record is saved only
                                    // after the server accepts it, and a refusal returns before
                                    // the avatar step.
                                    BaseResult baseResult = UserInfoUtils.updateUserInfo(loginResult.getToken(), userInfoDB);
                                    if (baseResult.getErrorCode() != 0) {
                                        Log.e(LOG_TAG, "更新用户信息失败：" + baseResult.getMsg());
                                        return;
                                    } else {
                                        userInfoDB.saveOrUpdate("uuid = ?", loginResult.getUUID());
                                    }
                                }

                                if (includeAvatar) {
                                    String headImageURL = user.profile_image_url;
                                    if (TextUtils.isEmpty(headImageURL)) {
                                        Log.w(LOG_TAG, "微博用户未上传头像");
                                    } else {
                                        // Downloads into a fixed temporary name first. The file is
                                        // moved to its final place only after upload, when the
                                        // server URL that names that place is known.
                                        String path = ImageUtils.resolvePathFromName(ConnService.this, "headimageTmp");

                                        // A non-zero result means the download failed; the avatar
                                        // step then ends with a log entry.
                                        int res = ImageUtils.downloadImage(headImageURL, path);
                                        if (res != 0) {
                                            Log.e(LOG_TAG, "下载图片失败：" + headImageURL);
                                        } else {
                                            AvatarDTO userAvatar = new AvatarDTO();
                                            userAvatar.setType(AvatarDTO.TYPE.ADD);
                                            userAvatar.setImagePath(path);
                                            BaseResult avatarResult = UserInfoUtils.updateUserAvatar(loginResult.getToken(), userAvatar);
                                            if (avatarResult == null) {
                                                Log.e(LOG_TAG, "更新用户头像失败");
                                            } else if (avatarResult.getErrorCode() != 0) {
                                                Log.e(LOG_TAG, "更新用户头像失败：" + avatarResult.getMsg());
                                            } else {
                                                // Fills the local avatar record with the URL and
                                                // timestamps the server returned for the uploaded
                                                // image before saving it.
                                                AvatarDTO userAvatarServer = (AvatarDTO) avatarResult.getData();

                                                userAvatar.setUrl(userAvatarServer.getUrl());
                                                userAvatar.setCreateTime(userAvatarServer.getCreateTime());
                                                userAvatar.setUpdateTime(userAvatarServer.getUpdateTime());
                                                userAvatar.setAvatarType(0);
                                                userAvatar.setForeignUUID(loginResult.getUUID());
                                                userAvatar.saveOrUpdate("uuid = ?", userAvatar.getUuid());

                                                // Renames the temporary file to the path derived
                                                // from the server URL, so the local cache file lines
                                                // up with that URL. It is skipped if either path
                                                // could not be resolved.
                                                String avatarPath = ImageUtils.resolvePathFromURL(ConnService.this, userAvatar.getUrl());
                                                if (!(path == null || avatarPath == null)) {
                                                    new File(path).renameTo(new File(avatarPath));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                });

            }

            @Override
            public void onWeiboException(WeiboException e) {
                // Request errors are only printed; profile and avatar are left unchanged until the
                // next login.
                e.printStackTrace();
            }
        });
    }

    /**
     * Same decision steps as updateUserInfoWeibo, with syncUserInfoQQ supplying the provider's
     * data.
     */
    private void updateUserInfoQQ(LoginResult loginResult, QQAccessTokenKeeper.QQAccessToken token) {
        if (loginResult.getIsNewUser() == 1) {
            syncUserInfoQQ(loginResult, token, new UserInfoDTO(), true, true);
        } else {
            UserInfoDTO userInfo = UserInfoDAO.getUserInfoWithAvatars(loginResult.getUUID());
            if (userInfo == null) {
                BaseResult baseResult = UserInfoUtils.fetchUserInfo(loginResult.getToken());
                if (baseResult.getErrorCode() != 0) {
                    Log.e(LOG_TAG, "获取用户信息失败：" + baseResult.getMsg());
                } else {
                    userInfo = (UserInfoDTO) baseResult.getData();
                    userInfo.setUuid(loginResult.getUUID());
                    if (TextUtils.isEmpty(userInfo.getNickname())) {
                        syncUserInfoQQ(loginResult, token, userInfo, true, userInfo.getAvatarDTOs() == null || userInfo.getAvatarDTOs().size() <= 0);
                    } else {
                        userInfo.saveOrUpdate("uuid = ?", loginResult.getUUID());

                        if (userInfo.getAvatarDTOs() == null || userInfo.getAvatarDTOs().size() <= 0) {
                            syncUserInfoQQ(loginResult, token, userInfo, false, true);
                        }
                    }
                }
            } else {
                if (userInfo.getUpdateTime().before(loginResult.getUpdateTime())) {
                    BaseResult baseResult = UserInfoUtils.fetchUserInfo(loginResult.getToken());
                    if (baseResult.getErrorCode() != 0) {
                        Log.e(LOG_TAG, "获取用户信息失败：" + baseResult.getMsg());
                    } else {
                        UserInfoDTO userInfoServer = (UserInfoDTO) baseResult.getData();

                        userInfo.setNickname(userInfoServer.getNickname());
                        userInfo.setEmail(userInfoServer.getEmail());
                        userInfo.setPcount(userInfoServer.getPcount());
                        userInfo.setBcount(userInfoServer.getBcount());
                        userInfo.setCcount(userInfoServer.getCcount());
                        userInfo.setLevel(userInfoServer.getLevel());
                        userInfo.setAvatarDTOs(userInfoServer.getAvatarDTOs());
                        userInfo.setLocation(userInfoServer.getLocation());
                        userInfo.setGender(userInfoServer.getGender());
                        userInfo.setUpdateTime(userInfoServer.getUpdateTime());
                        userInfo.save();

                        if (userInfo.getAvatarDTOs() == null || userInfo.getAvatarDTOs().size() <= 0) {
                            syncUserInfoQQ(loginResult, token, userInfo, false, true);
                        }
                    }
                } else {
                    if (userInfo.getAvatarDTOs() == null || userInfo.getAvatarDTOs().size() <= 0) {
                        syncUserInfoQQ(loginResult, token, userInfo, false, true);
                    }
                }
            }
        }
    }

    /**
     * Same as syncUserInfoWeibo, with data from the QQ user-info request. The request uses the
     * token held by mQQAuth, which is given the stored `token` first.
     */
    private void syncUserInfoQQ(final LoginResult loginResult, QQAccessTokenKeeper.QQAccessToken token, final UserInfoDTO userInfoDB, final boolean includeInfo, final boolean includeAvatar) {
        if (token == null || userInfoDB == null) {
            throw new IllegalArgumentException("参数不能为空");
        }

        mQQAuth.getQQToken().setOpenId(token.openID);
        // The SDK takes the remaining lifetime in seconds. Example: 7,200,000 ms left gives 7200.
        mQQAuth.getQQToken().setAccessToken(token.accessToken, (token.expiresTime - System.currentTimeMillis()) / 1000);
        UserInfo mInfo = new UserInfo(this, mQQAuth.getQQToken());
        mInfo.getUserInfo(new IUiListener() {
            @Override
            public void onComplete(Object response) {
                // The user-info data arrives as a JSONObject; the work on it is handed to
                // MiaoUtils.execute, as in the Weibo path.
                final JSONObject resp = (JSONObject) response;
                MiaoUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (includeInfo) {
                            userInfoDB.setUuid(loginResult.getUUID());

                            userInfoDB.setNickname(resp.optString("nickname"));

                            // A missing gender gives an empty string, which falls through to 0.
                            String gender = resp.optString("gender", "");
                            if ("男".equals(gender)) {
                                userInfoDB.setGender(1);
                            } else if ("女".equals(gender)) {
                                userInfoDB.setGender(2);
                            } else {
                                userInfoDB.setGender(0);
                            }

                            // Joined with a space. When both fields are missing the location is a
                            // single space, not empty.
                            userInfoDB.setLocation(resp.optString("province") + " " + resp.optString("city"));

                            BaseResult baseResult = UserInfoUtils.updateUserInfo(loginResult.getToken(), userInfoDB);
                            if (baseResult.getErrorCode() != 0) {
                                Log.e(LOG_TAG, "更新用户信息失败：" + baseResult.getMsg());
                                return;
                            } else {
                                userInfoDB.saveOrUpdate("uuid = ?", loginResult.getUUID());
                            }
                        }

                        if (includeAvatar) {
                            // A missing field gives an empty string, which counts as no avatar.
                            String headImageURL = resp.optString("figureurl_qq_1", "");
                            if (TextUtils.isEmpty(headImageURL)) {
                                Log.w(LOG_TAG, "QQ用户未上传头像");
                            } else {
                                String path = ImageUtils.resolvePathFromName(ConnService.this, "headimageTmp");

                                int res = ImageUtils.downloadImage(headImageURL, path);
                                if (res != 0) {
                                    Log.e(LOG_TAG, "下载图片失败：" + headImageURL);
                                } else {
                                    AvatarDTO userAvatar = new AvatarDTO();
                                    userAvatar.setType(AvatarDTO.TYPE.ADD);
                                    userAvatar.setImagePath(path);
                                    BaseResult avatarResult = UserInfoUtils.updateUserAvatar(loginResult.getToken(), userAvatar);
                                    if (avatarResult == null) {
                                        Log.e(LOG_TAG, "更新用户头像失败");
                                    } else if (avatarResult.getErrorCode() != 0) {
                                        Log.e(LOG_TAG, "更新用户头像失败：" + avatarResult.getMsg());
                                    } else {
                                        AvatarDTO userAvatarServer = (AvatarDTO) avatarResult.getData();

                                        userAvatar.setUrl(userAvatarServer.getUrl());
                                        userAvatar.setCreateTime(userAvatarServer.getCreateTime());
                                        userAvatar.setUpdateTime(userAvatarServer.getUpdateTime());
                                        userAvatar.setAvatarType(0);
                                        userAvatar.setForeignUUID(loginResult.getUUID());
                                        userAvatar.saveOrUpdate("uuid = ?", userAvatar.getUuid());

                                        String avatarPath = ImageUtils.resolvePathFromURL(ConnService.this, userAvatar.getUrl());
                                        if (!(path == null || avatarPath == null)) {
                                            new File(path).renameTo(new File(avatarPath));
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            }

            // A failed request is ignored: no sync happens and nothing is logged.
            @Override
            public void onError(UiError uiError) {
            }

            // A cancelled request is ignored in the same way.
            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Same decision steps as updateUserInfoWeibo, with syncUserInfoWechat supplying the provider's
     * data.
     */
    private void updateUserInfoWechat(LoginResult loginResult, WechatAccessTokenKeeper.WechatAccessToken token) {
        if (loginResult.getIsNewUser() == 1) {
            syncUserInfoWechat(loginResult, token, new UserInfoDTO(), true, true);
        } else {
            UserInfoDTO userInfo = UserInfoDAO.getUserInfoWithAvatars(loginResult.getUUID());
            if (userInfo == null) {
                BaseResult baseResult = UserInfoUtils.fetchUserInfo(loginResult.getToken());
                if (baseResult.getErrorCode() != 0) {
                    Log.e(LOG_TAG, "获取用户信息失败：" + baseResult.getMsg());
                } else {
                    userInfo = (UserInfoDTO) baseResult.getData();
                    userInfo.setUuid(loginResult.getUUID());
                    if (TextUtils.isEmpty(userInfo.getNickname())) {
                        syncUserInfoWechat(loginResult, token, userInfo, true, userInfo.getAvatarDTOs() == null || userInfo.getAvatarDTOs().size() <= 0);
                    } else {
                        userInfo.saveOrUpdate("uuid = ?", loginResult.getUUID());

                        if (userInfo.getAvatarDTOs() == null || userInfo.getAvatarDTOs().size() <= 0) {
                            syncUserInfoWechat(loginResult, token, userInfo, false, true);
                        }
                    }
                }
            } else {
                if (userInfo.getUpdateTime().before(loginResult.getUpdateTime())) {
                    BaseResult baseResult = UserInfoUtils.fetchUserInfo(loginResult.getToken());
                    if (baseResult.getErrorCode() != 0) {
                        Log.e(LOG_TAG, "获取用户信息失败：" + baseResult.getMsg());
                    } else {
                        UserInfoDTO userInfoServer = (UserInfoDTO) baseResult.getData();

                        userInfo.setNickname(userInfoServer.getNickname());
                        userInfo.setEmail(userInfoServer.getEmail());
                        userInfo.setPcount(userInfoServer.getPcount());
                        userInfo.setBcount(userInfoServer.getBcount());
                        userInfo.setCcount(userInfoServer.getCcount());
                        userInfo.setLevel(userInfoServer.getLevel());
                        userInfo.setAvatarDTOs(userInfoServer.getAvatarDTOs());
                        userInfo.setLocation(userInfoServer.getLocation());
                        userInfo.setGender(userInfoServer.getGender());
                        userInfo.setUpdateTime(userInfoServer.getUpdateTime());
                        userInfo.save();

                        if (userInfo.getAvatarDTOs() == null || userInfo.getAvatarDTOs().size() <= 0) {
                            syncUserInfoWechat(loginResult, token, userInfo, false, true);
                        }
                    }
                } else {
                    if (userInfo.getAvatarDTOs() == null || userInfo.getAvatarDTOs().size() <= 0) {
                        syncUserInfoWechat(loginResult, token, userInfo, false, true);
                    }
                }
            }
        }
    }

    /**
     * Unlike the Weibo and QQ variants, this one is synchronous. It runs entirely on the calling
     * thread, the login worker, before stopSelf is reached.
     */
    private void syncUserInfoWechat(LoginResult loginResult, WechatAccessTokenKeeper.WechatAccessToken token, UserInfoDTO userInfoDB, boolean includeInfo, boolean includeAvatar) {
        BaseResult wechatUserResult = UserInfoUtils.getWechatUserInfo(token.accessToken, token.openID);
        if (wechatUserResult.getErrorCode() != 0) {
            Log.e(LOG_TAG, "获取微信用户信息失败：" + wechatUserResult.getMsg());
        } else {
            JSONObject resultObj = wechatUserResult.getJSONObject();
            // WeChat reports errors in the body, so a request with error code 0 can still carry an
            // "errcode" field.
            if (resultObj.has("errcode")) {
                Log.e(LOG_TAG, "获取微信用户信息失败：" + resultObj.optString("errormsg"));
            } else {
                if (includeInfo) {
                    userInfoDB.setUuid(loginResult.getUUID());
                    userInfoDB.setNickname(resultObj.optString("nickname"));
                    // The provider's "sex" value is stored as the gender as it is, defaulting to 0
                    // when missing.
                    userInfoDB.setGender(resultObj.optInt("sex", 0));
                    userInfoDB.setLocation(resultObj.optString("province") + " " + resultObj.optString("city"));
                    BaseResult baseResult = UserInfoUtils.updateUserInfo(loginResult.getToken(), userInfoDB);
                    if (baseResult.getErrorCode() != 0) {
                        Log.e(LOG_TAG, "更新用户信息失败：" + baseResult.getMsg());
                        return;
                    } else {
                        userInfoDB.saveOrUpdate("uuid = ?", loginResult.getUUID());
                    }
                }

                if (includeAvatar) {
                    String headImageURL = resultObj.optString("headimgurl");

                    if (TextUtils.isEmpty(headImageURL)) {
                        Log.w(LOG_TAG, "微信用户未上传头像");
                    } else {
                        // Replaces the last path segment of the image URL with "64". Example:
                        // ".../abc/0" becomes ".../abc/64". If the URL has no "/", lastIndexOf
                        // gives -1, the substring is empty, and the URL becomes just "64".
                        headImageURL = headImageURL.substring(0, headImageURL.lastIndexOf("/") + 1) + "64";
                        String path = ImageUtils.resolvePathFromName(this, "headimageTmp");

                        int res = ImageUtils.downloadImage(headImageURL, path);
                        if (res != 0) {
                            Log.e(LOG_TAG, "下载图片失败：" + headImageURL);
                        } else {
                            AvatarDTO userAvatar = new AvatarDTO();
                            userAvatar.setType(AvatarDTO.TYPE.ADD);
                            userAvatar.setImagePath(path);
                            // Uploads the downloaded file. A null result and a non-zero error code
                            // are logged separately, and both leave the temporary file in place.
                            BaseResult avatarResult = UserInfoUtils.updateUserAvatar(loginResult.getToken(), userAvatar);
                            if (avatarResult == null) {
                                Log.e(LOG_TAG, "更新用户头像失败");
                            } else if (avatarResult.getErrorCode() != 0) {
                                Log.e(LOG_TAG, "更新用户头像失败：" + avatarResult.getMsg());
                            } else {
                                AvatarDTO userAvatarServer = (AvatarDTO) avatarResult.getData();

                                userAvatar.setUrl(userAvatarServer.getUrl());
                                userAvatar.setCreateTime(userAvatarServer.getCreateTime());
                                userAvatar.setUpdateTime(userAvatarServer.getUpdateTime());
                                userAvatar.setAvatarType(0);
                                userAvatar.setForeignUUID(loginResult.getUUID());
                                userAvatar.saveOrUpdate("uuid = ?", userAvatar.getUuid());

                                // Moves the temporary download to the path derived from the
                                // returned URL, as in the Weibo and QQ paths.
                                String avatarPath = ImageUtils.resolvePathFromURL(ConnService.this, userAvatar.getUrl());
                                if (!(path == null || avatarPath == null)) {
                                    new File(path).renameTo(new File(avatarPath));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Can be called from the worker or callback threads; the toast itself is built and shown on
     * the main thread through mHandler.
     */
    private void mToast(final String text) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Resource-id variant of mToast; the string is resolved on the main thread when the toast is
     * built.
     */
    private void mToast(final int resID) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), resID, Toast.LENGTH_SHORT).show();
            }
        });
    }

}
