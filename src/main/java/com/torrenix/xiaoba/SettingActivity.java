/*
 * Shows a settings list of the app-wide user info, the user's miao records and a feedback entry,
 * and routes each row's clicks to other screens or dialogs. The miao records start empty:
 * initViews starts a worker that polls for a login token, fetches records from the server, stores
 * them through the DAO and reads them back. If the list is still empty after that, it loads what
 * the DAO already holds. Workers touch only the network and DAO and post the list swap to the UI
 * thread. A confirmed delete calls the server, then reruns the same fetch.
 */
package com.torrenix.xiaoba;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.torrenix.xiaoba.adapter.SettingAdapter;
import com.torrenix.xiaoba.dao.UserInfoDAO;
import com.torrenix.xiaoba.dto.BaseResult;
import com.torrenix.xiaoba.dto.MiaoInfoDTO;
import com.torrenix.xiaoba.dto.UserInfoDTO;
import com.torrenix.xiaoba.network.UserInfoUtils;
import com.torrenix.xiaoba.util.MiaoUtils;
import com.torrenix.xiaoba.util.SettingUtils;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends BaseActivity {

    RecyclerView mRecyclerView;
    SettingAdapter mAdapter;

    /**
     * Read by the adapter, so it is refilled only on the UI thread, with what the workers load.
     */
    private final List<MiaoInfoDTO> miaoInfos = new ArrayList<>();
    /**
     * Plain setting labels for the adapter; onCreate adds only the feedback label, which
     * settingItemClickListener matches by its text.
     */
    private final List<String> settingItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_main);

        // 设置标题栏
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.settings);
        }

        // The adapter keeps the application's user info; onActivityResult only redraws item 0
        // after a successful edit, so that row shows whatever the object holds then.
        MiaoApplication miaoApp = (MiaoApplication) getApplication();
        UserInfoDTO globalUserInfo = miaoApp.getUserInfo();

        settingItems.add(getString(R.string.setting_feedback));

        // Every listener is set before initViews attaches the adapter, so no row is bound without
        // its handlers.
        mAdapter = new SettingAdapter(globalUserInfo, miaoInfos, settingItems);
        mAdapter.setUserInfoClickListener(userInfoClickListener);
        mAdapter.setMiaoInfoClickListener(miaoInfoClickListener);
        mAdapter.setMiaoInfoLongClickListener(miaoInfoLongClickListener);
        mAdapter.setAddMiaoClickListener(addMiaoClickListener);
        mAdapter.setSettingItemClickListener(settingItemClickListener);
        mAdapter.setLogoutBtnClickListener(logoutBtnClickListener);

        initViews();
    }

    public void initViews() {
        mRecyclerView = (RecyclerView) findViewById(R.id.setting_main_list);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mAdapter);

        // Both runnables block on sleeps, network and the DAO, so they run off the UI thread;
        // calling run() directly keeps them in order on this one worker. The local fallback runs
        // only when miaoInfos is still empty when checked, e.g. when no token came within the wait
        // or every request failed.
        MiaoUtils.execute(new Runnable() {
            @Override
            public void run() {
                new getMiaoInfoRunnable().run();
                if (miaoInfos.size() == 0) {
                    new loadMiaoInfoRunnable().run();
                }
            }
        });
    }

    /**
     * Request code matched in onActivityResult to recognise UserInfoActivity's answer.
     */
    private final int REQUEST_USER_INFO = 0;
    private View.OnClickListener userInfoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(SettingActivity.this, UserInfoActivity.class);
            startActivityForResult(intent, REQUEST_USER_INFO);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK from the user-info screen redraws item 0; any other result goes to the
        // superclass.
        if (requestCode == REQUEST_USER_INFO && resultCode == RESULT_OK) {
            mAdapter.notifyItemChanged(0);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private SettingAdapter.OnMiaoInfoClickListener miaoInfoClickListener = new SettingAdapter.OnMiaoInfoClickListener() {
        @Override
        public void onClick(View v, int position, String miaoUUID) {
            Intent intent = new Intent(SettingActivity.this, MiaoInfoActivity.class);
            // MiaoInfoActivity gets the clicked record's UUID under "uuid"; addMiaoClickListener
            // opens the same screen without it.
            intent.putExtra("uuid", miaoUUID);
            startActivity(intent);
        }
    };

    private SettingAdapter.OnMiaoInfoLongClickListener miaoInfoLongClickListener = new SettingAdapter.OnMiaoInfoLongClickListener() {
        @Override
        public boolean onLongClick(View v, int position, final String miaoUUID) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
            builder.setTitle(R.string.delete);
            builder.setMessage("确认删除？");
            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The network delete runs on a worker; the list refreshes only if the server
                    // reports success.
                    MiaoUtils.execute(new DeleteMiaoRunnable(miaoUUID));
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
            // Returning true consumes the long press, so no plain click follows it.
            return true;
        }
    };

    private View.OnClickListener addMiaoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(SettingActivity.this, MiaoInfoActivity.class);
            startActivity(intent);
        }
    };

    private SettingAdapter.OnSettingItemClickListener settingItemClickListener = new SettingAdapter.OnSettingItemClickListener() {
        @Override
        public void onClick(View v, int position, String itemName) {
            // Compared by label text, so it must equal the string added in onCreate.
            if (itemName.equals(getString(R.string.setting_feedback))) {
                Intent intent = new Intent(SettingActivity.this, FeedbackActivity.class);
                startActivity(intent);
            }
        }
    };

    private View.OnClickListener logoutBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
            builder.setTitle("确认退出");
            builder.setMessage("退出后若要继续使用喵喵，需要重新登录。确认退出？");
            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clears the saved login type and sends the finish action through the local
                    // broadcast manager so registered receivers can react, then opens the login
                    // screen.
                    SettingUtils.clearLoginType(SettingActivity.this);
                    Intent intent = new Intent("com.torrenix.xiaoba.finish");
                    LocalBroadcastManager.getInstance(SettingActivity.this).sendBroadcast(intent);
                    startActivity(new Intent(SettingActivity.this, LoginActivity.class));
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
        }
    };


    /**
     * Blocking fetch for the current user. A failure is a null result (logged as a timeout) or a
     * nonzero error code. Any wait stops early once isRunning turns false.
     */
    private class getMiaoInfoRunnable implements Runnable {
        @Override
        public void run() {
            // 最多等待2秒登录完成
            int loop = 4;
            // Each pass sleeps 500 ms and uses one of four tries; e.g. a token that appears after
            // 700 ms ends the wait after the second sleep.
            while (TextUtils.isEmpty(loginResult.getToken()) && isRunning && loop > 0) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                loop--;
            }

            if (!isRunning) return;

            if (TextUtils.isEmpty(loginResult.getToken())) {
                Log.w(LOG_TAG, "请求喵咪数据时，未登录成功");
                return;
            }

            loop = 4;
            BaseResult result;
            // The do-while always sends at least one request; loop counts attempts, so at most
            // four calls are made, each failure followed by a 500 ms sleep.
            do {
                result = UserInfoUtils.getAllMiaoInfo(loginResult.getToken());
                if (result == null || result.getErrorCode() != 0) {
                    Log.e(LOG_TAG, "获取数据失败：" + (result == null ? "网络超时" : result.getMsg()));
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                loop--;
            } while ((result == null || result.getErrorCode() != 0) && isRunning && loop > 0);

            if (!isRunning) return;

            if (result != null && result.getErrorCode() == 0) {
                // A successful result with a null data list leaves miaoInfos as it was.
                if (result.getDataList() != null) {
                    List<MiaoInfoDTO> infos = (List<MiaoInfoDTO>) result.getDataList();
                    // Writes the server list through the DAO under the current user's UUID, then
                    // reads that user's whole set back, so the UI shows the DAO's view.
                    UserInfoDAO.incrementUpdateMiaoInfos(SettingUtils.getUserUUID(SettingActivity.this), infos);
                    final List<MiaoInfoDTO> miaoInfosDB = UserInfoDAO.getAllMiaoInfos(SettingUtils.getUserUUID(SettingActivity.this));

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing and refilling keeps the same list object the adapter was
                            // built with.
                            miaoInfos.clear();
                            miaoInfos.addAll(miaoInfosDB);
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }
            } else {
                Log.e(LOG_TAG, "请求喵咪数据失败：" + (result == null ? "网络超时" : result.getMsg()));
            }
        }
    }

    private class loadMiaoInfoRunnable implements Runnable {
        @Override
        public void run() {
            // Local-only load with no network; it posts only when records exist, so an empty DAO
            // leaves the list unchanged.
            final List<MiaoInfoDTO> miaoInfosDB = UserInfoDAO.getAllMiaoInfos(SettingUtils.getUserUUID(SettingActivity.this));

            if (miaoInfosDB.size() > 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        miaoInfos.clear();
                        miaoInfos.addAll(miaoInfosDB);
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Deletes one record, identified by the UUID captured when the dialog was confirmed.
     */
    private class DeleteMiaoRunnable implements Runnable {

        private String miaoUUID;

        public DeleteMiaoRunnable(String miaoUUID) {
            this.miaoUUID = miaoUUID;
        }

        @Override
        public void run() {
            // 等待登录完成
            while (TextUtils.isEmpty(loginResult.getToken()) && isRunning) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Unlike the fetch, the token wait above has no try limit; it ends only on a token or
            // when isRunning turns false.
            if (!isRunning) return;

            BaseResult result = UserInfoUtils.deleteMiaoInfo(loginResult.getToken(), miaoUUID);
            if (result != null && result.getErrorCode() == 0) {
                // On success, reruns the full fetch on this same worker so the list is rebuilt
                // from the server and DAO.
                new getMiaoInfoRunnable().run();
            } else {
                Log.e(LOG_TAG, "请求操作失败：" + (result == null ? "网络超时" : result.getMsg()));
                mToast("请求操作失败");
            }
        }
    }
}
