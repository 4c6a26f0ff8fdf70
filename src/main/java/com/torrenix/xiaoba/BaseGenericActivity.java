/*
 * Base for the app's activities: it sets a per-class log tag, takes the login result from the
 * application, and keeps an isRunning flag that background loops poll and onDestroy turns false.
 * It also offers toast helpers that can be called from any thread. Two local broadcasts steer
 * subclasses: the finish action closes each living instance, and the relogin action opens the
 * login screen from the resumed one.
 */
package com.torrenix.xiaoba;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.widget.Toast;

import com.torrenix.xiaoba.dto.LoginResult;
import com.torrenix.xiaoba.util.SettingUtils;

public abstract class BaseGenericActivity extends ActionBarActivity {
    public static final boolean DEBUG = true;
    protected String LOG_TAG;
    /**
     * Volatile because worker threads poll it to stop waiting and retrying after destruction.
     */
    protected volatile boolean isRunning = true;
    /**
     * Taken from the application in onCreate; subclasses' workers wait until its token is
     * non-empty before calling the server.
     */
    protected LoginResult loginResult;
    protected BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };
    /**
     * Passes the login type from the broadcast on to the login screen.
     */
    protected BroadcastReceiver reloginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String loginType = intent.getStringExtra(SettingUtils.LOGIN_TYPE());
            Intent loginIntent = new Intent(BaseGenericActivity.this, LoginActivity.class);
            loginIntent.putExtra(SettingUtils.LOGIN_TYPE(), loginType);
            startActivity(loginIntent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG_TAG = getClass().getSimpleName();
        // Stays registered from here until onDestroy, so activities in the back stack close on the
        // finish broadcast as well.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                finishReceiver,
                new IntentFilter("com.torrenix.xiaoba.finish")
        );

        MiaoApplication miaoApp = (MiaoApplication) getApplication();
        loginResult = miaoApp.getLoginResult();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isRunning = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so activities in the background do not
        // each start a login screen.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                reloginReceiver,
                new IntentFilter("com.torrenix.xiaoba.relogin")
        );
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reloginReceiver);
    }

    /**
     * Posts to the UI thread so worker threads can call it directly.
     */
    protected void mToast(final String s) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseGenericActivity.this, s, Toast.LENGTH_SHORT).show();
            }
        });
    }

    protected void mToast(final int resID) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseGenericActivity.this, resID, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
