/*
 * Decides on launch between the guide pages, the login screen and the home screen. If the stored
 * version code matches the installed one, a saved login type of QQ, weixin or weibo loads the
 * account from the database into the application-wide user object, starts ConnService and opens
 * MainActivity. With no saved type, or any other type, it opens LoginActivity. On a version
 * mismatch it stores the new code and shows full-screen guide images in a ViewPager, showing the
 * enter button only on the last page.
 */
package com.torrenix.xiaoba;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.torrenix.xiaoba.adapter.WelcomePagerAdapter;
import com.torrenix.xiaoba.dao.UserInfoDAO;
import com.torrenix.xiaoba.dto.UserInfoDTO;
import com.torrenix.xiaoba.network.LoginUtils;
import com.torrenix.xiaoba.service.ConnService;
import com.torrenix.xiaoba.util.MiaoUtils;
import com.torrenix.xiaoba.util.SettingUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 欢迎界面，引导页，检查账户数据
 */
public class WelcomeActivity extends Activity implements ViewPager.OnPageChangeListener {
    /**
     * Guide page images; their count also decides which page is the last.
     */
    private final int[] imageRes = new int[]{R.drawable.welcome1, R.drawable.welcome2, R.drawable.welcome3,
            R.drawable.welcome4};
    private Button enterBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //第一次进入显示、版本更新、服务启动、启动MAIN_ACTIVITY
        //检测版本
        int curVersionCode = MiaoUtils.getVersionCode(this);
        // -1 means the version lookup failed; the activity then shows only a toast, with no layout
        // and no navigation.
        if (curVersionCode == -1) {
            Toast.makeText(this, R.string.system_error, Toast.LENGTH_SHORT).show();
            return;
        }
        int localVersionCode = SettingUtils.getSettingInt(this, SettingUtils.VERSION_CODE);
        if (localVersionCode == curVersionCode) {
            //检测是否已登录过
            String loginType = SettingUtils.getSettingString(this, SettingUtils.LOGIN_TYPE());
            if (loginType == null) {
                navigateToLogin(null);
            } else {
                // valueOf throws IllegalArgumentException for a stored string that matches no
                // constant.
                LoginUtils.LOGIN_TYPE type = LoginUtils.LOGIN_TYPE.valueOf(loginType);
                switch (type) {
                    // Listing default first does not change matching; the three named types still
                    // reach their own case.
                    default:
                        navigateToLogin(null);
                        break;
                    case QQ:
                    case weixin:
                    case weibo: {
                        //开启service
                        initGlobalData();
                        startService(new Intent(this, ConnService.class));
                        //跳转界面
                        navigateToHome();
                    }
                }
            }
        } else {
            //更新数据
            SettingUtils.setSettingInt(this, SettingUtils.VERSION_CODE, curVersionCode);
            //全屏
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams
                    .FLAG_FULLSCREEN);
            setContentView(R.layout.welcome);
            //显示引导页面
            List<ImageView> images = new ArrayList<>();
            // A single params object is shared by all guide images.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            for (int aImageRes : imageRes) {
                ImageView iv = new ImageView(this);
                iv.setLayoutParams(params);
                iv.setImageResource(aImageRes);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                images.add(iv);
            }
            // enterBtn is set only on this path, the only path that registers the page listener
            // that uses it.
            enterBtn = (Button) findViewById(R.id.btn_enter_app);
            ViewPager viewPager = (ViewPager) findViewById(R.id.welcome_guide_pager);
            viewPager.setAdapter(new WelcomePagerAdapter(images));
            viewPager.addOnPageChangeListener(this);
        }
    }

    /**
     * 从数据库中获取账户数据放到全局变量中
     */
    private void initGlobalData() {
        UserInfoDTO globalUserInfo = ((MiaoApplication) getApplication()).getUserInfo();
        UserInfoDTO data = UserInfoDAO.getUserInfoWithAvatars(SettingUtils.getUserUUID(this));
        // With no stored record the shared object keeps whatever it already held.
        if (data != null) {
            globalUserInfo.setAvatarDTOs(data.getAvatarDTOs());
            globalUserInfo.setBcount(data.getBcount());
            globalUserInfo.setCcount(data.getCcount());
            globalUserInfo.setEmail(data.getEmail());
            globalUserInfo.setGender(data.getGender());
            globalUserInfo.setId(data.getId());
            globalUserInfo.setLevel(data.getLevel());
            globalUserInfo.setLocation(data.getLocation());
            globalUserInfo.setNickname(data.getNickname());
            globalUserInfo.setPcount(data.getPcount());
            globalUserInfo.setUpdateTime(data.getUpdateTime());
            globalUserInfo.setUuid(data.getUuid());
        }
    }

    /**
     * 为按钮提供跳方法
     *
     * @param v 触发的Button,对跳转无影响
     */
    public void navigateToLogin(View v) {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        // Finishing here keeps back from returning to the welcome screen.
        finish();
    }

    /**
     * 跳转到主界面
     */
    private void navigateToHome() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // With four images, the button appears only at position 3 and hides again when the user
        // swipes back.
        if (position == imageRes.length - 1) {
            enterBtn.setVisibility(View.VISIBLE);
        } else {
            enterBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
