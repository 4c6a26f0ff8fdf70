/*
 * Shows the signed-in user's profile as a list and lets the user change the avatar, nickname,
 * location and gender. A tap on a row sets mTarget and opens either the bottom text input or a
 * dialog. Confirming builds a partial UserInfoDTO and hands it to a background task. That task
 * polls loginResult for a token and retries the upload every 500 ms until the server returns error
 * code 0 or isRunning turns false. It then writes the value into the application-wide user object
 * and refreshes rows on the UI thread. Avatar changes follow the same pattern, with imagePath
 * carried from the picker or camera into updateAvatar; menuType swaps in a loading menu while an
 * upload runs.
 */
package com.torrenix.xiaoba;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.torrenix.xiaoba.adapter.UserInfoAdapter;
import com.torrenix.xiaoba.dto.AvatarDTO;
import com.torrenix.xiaoba.dto.BaseResult;
import com.torrenix.xiaoba.dto.UserInfoDTO;
import com.torrenix.xiaoba.network.UserInfoUtils;
import com.torrenix.xiaoba.util.ImageUtils;
import com.torrenix.xiaoba.util.MiaoUtils;
import com.torrenix.xiaoba.util.SettingUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 用户详情界面
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes that let onActivityResult tell a gallery pick from a camera capture.
     */
    private static final int REQUEST_SELECT = 1;
    private static final int REQUEST_CAPTURE = 2;

    private UserInfoAdapter mAdapter;

    private EditText contentET;

    /**
     * Field that the confirm button edits, set by infoClickListener; while it is still null,
     * confirm does nothing.
     */
    private TARGET mTarget;

    /**
     * The same object MiaoApplication holds, also given to the adapter and written from background
     * threads; avatar writes lock on it.
     */
    private UserInfoDTO globalUserInfo;

    /**
     * Order of the info rows handed to the adapter; its length also sets how many rows updateInfo
     * refreshes.
     */
    private final Integer[] resIDs = {R.string.nickname, R.string.level, R.string.gender, R.string.location};

    /**
     * List view backed by resIDs, passed to the adapter.
     */
    private final List<Integer> itemResIDs = Arrays.asList(resIDs);

    private View inputLayout;

    /**
     * Read by onCreateOptionsMenu; loading while an upload is in flight, none otherwise.
     */
    private MenuType menuType;

    /**
     * Path of the image to upload. For the camera it is chosen before launch, so
     * onSaveInstanceState keeps it across re-creation.
     */
    private String imagePath;

    /**
     * avatar点击监听器
     */
    private View.OnClickListener avatarItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showDialogForAvatar();
        }
    };

    /**
     * avatar点击监听器
     */
    private View.OnClickListener avatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the first avatar opens full-size, passed as the "url" extra; with a null or
            // empty list the tap does nothing.
            if (globalUserInfo.getAvatarDTOs() != null && globalUserInfo.getAvatarDTOs().size() > 0) {
                Intent intent = new Intent(UserInfoActivity.this, AvatarViewerActivity.class);
                intent.putExtra("url", globalUserInfo.getAvatarDTOs().get(0).getUrl());
                startActivity(intent);
            }
        }
    };

    /**
     * info 点击监听器
     */
    private UserInfoAdapter.OnInfoClickListener infoClickListener = new UserInfoAdapter.OnInfoClickListener() {
        @Override
        public void onClick(View v, int position, int resID) {
            // The level row has no case, so tapping it does nothing.
            switch (resID) {
                case R.string.gender://修改性别
                    mTarget = TARGET.gender;
                    selectGender();
                    break;
                case R.string.nickname://修改昵称
                    mTarget = TARGET.nickname;
                    // The field is cleared on each open so text typed for one field is not carried
                    // into the other.
                    contentET.setText("");
                    contentET.setHint(R.string.enter_nickname);
                    showInputLayout();
                    break;
                case R.string.location://修改地址
                    mTarget = TARGET.location;
                    contentET.setText("");
                    contentET.setHint(R.string.enter_location);
                    showInputLayout();
                    break;
            }
        }
    };

    /**
     * Zero-based index into the gender dialog, or -1 for none; the stored gender is this plus one,
     * so 0 means unset.
     */
    private int singleChoice = -1;//性别单选

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_info);
        // A screen re-created while the camera was open gets its picture's path back.
        if (savedInstanceState != null) {
            imagePath = savedInstanceState.getString("imagePath");
        }
        MiaoApplication miaoApp = (MiaoApplication) getApplication();
        globalUserInfo = miaoApp.getUserInfo();
        mAdapter = new UserInfoAdapter(getResources(), globalUserInfo, itemResIDs);
        mAdapter.setAvatarItemClickListener(avatarItemClickListener);
        mAdapter.setAvatarClickListener(avatarClickListener);
        mAdapter.setInfoClickListener(infoClickListener);
        initViews();
        // Set after the adapter and views exist; the first menu build then sees none and inflates
        // no loading item.
        menuType = MenuType.none;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("imagePath", imagePath);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the loading state inflates a menu; each supportInvalidateOptionsMenu call rebuilds
        // it from menuType.
        if (menuType.equals(MenuType.loading)) {
            getMenuInflater().inflate(R.menu.action_loading, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    private void initViews() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.user_info);
        }

        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.user_info_list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);
        inputLayout = findViewById(R.id.user_info_input_layout);
        // A click on the input container itself routes to onClick and closes it.
        inputLayout.setOnClickListener(this);
        contentET = (EditText) findViewById(R.id.user_info_edit_text);
        ImageView confirmBtn = (ImageView) findViewById(R.id.user_info_confirm_btn);
        confirmBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_info_input_layout:
                hideInputLayout();
                break;
            case R.id.user_info_confirm_btn:
                // Gender has no branch here because it is confirmed through its own dialog. Empty
                // text shows a prompt instead of uploading.
                if (mTarget != null)
                    switch (mTarget) {
                        case nickname:
                            if (TextUtils.isEmpty(contentET.getText())) {
                                mToast(R.string.enter_nickname);
                            } else {
                                updateInfo(mTarget, contentET.getText().toString());
                            }
                            break;
                        case location:
                            if (TextUtils.isEmpty(contentET.getText())) {
                                mToast(R.string.enter_location);
                            } else {
                                updateInfo(mTarget, contentET.getText().toString());
                            }
                            break;
                    }
                break;
            // Any other clicked view only shows a not-yet-available toast.
            default://DEMO
            {
                mToast(R.string.system_building);
            }
        }
    }

    /**
     * 修改头像
     */
    private void showDialogForAvatar() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(R.array.showup_picture_source, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the index into R.array.showup_picture_source: 0 starts the gallery
                // picker, 1 the custom camera.
                switch (which) {
                    case 0://图库选择
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.setType("image/*");
                        startActivityForResult(intent, REQUEST_SELECT);
                        break;
                    case 1://相机拍摄
                        takePictureCustom();
                        break;
                }
            }
        }).show();
    }

    /**
     * 自定义相机拍照
     */
    private void takePictureCustom() {
        // The target path is fixed before the camera starts. The capture result is read from this
        // field, not from the returned Intent. A null path shows an error and launches nothing.
        imagePath = ImageUtils.nextCapturedImagePath();
        if (imagePath == null) {
            Log.e(LOG_TAG, "生成图片路径出错");
            mToast("生成图片路径出错");
        } else {
            File file = new File(imagePath);
            Intent intent = new Intent(this, CameraActivity.class);
            // EXTRA_OUTPUT carries the file URI that CameraActivity is handed as its output
            // location.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            startActivityForResult(intent, REQUEST_CAPTURE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and other request codes fall through both branches and are ignored.
        if (requestCode == REQUEST_SELECT && resultCode == RESULT_OK) {
            if (data == null) {
                Log.e(LOG_TAG, "选择图片返回data为空");
            } else {
                Uri imageURI = data.getData();
                String[] columns = {MediaStore.Images.Media.DATA};
                // Looks up the file path of the picked content URI through its DATA column; the
                // first row is taken as the image. A provider without such a row gives no path.
                Cursor cursor = getContentResolver().query(imageURI, columns, null, null, null);
                String path = null;
                if (cursor != null) {
                    int columnIndex = cursor.getColumnIndex(columns[0]);
                    if (cursor.moveToFirst() && columnIndex >= 0) {
                        path = cursor.getString(columnIndex);
                    }
                    cursor.close();
                }
                if (TextUtils.isEmpty(path)) {
                    Log.e(LOG_TAG, "选择的图片没有文件路径");
                } else {
                    imagePath = path;
                    Log.v(LOG_TAG, "imagePath: " + imagePath);
                    updateAvatar();
                }
            }
        } else if (requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK) {
            // The camera returns no path; the one set in takePictureCustom, or restored in
            // onCreate, is uploaded.
            Log.v(LOG_TAG, "imagePath: " + imagePath);
            updateAvatar();
        }
    }

    /**
     * 上传头像文件
     */
    private void updateAvatar() {
        // The loading menu is shown on the UI thread before the background task starts.
        menuType = MenuType.loading;
        supportInvalidateOptionsMenu();
        MiaoUtils.execute(new Runnable() {
            @Override
            public void run() {
                // Blocks the worker thread until a token exists; checking isRunning lets the wait
                // end once the screen stops running.
                while (TextUtils.isEmpty(loginResult.getToken()) && isRunning)
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                if (!isRunning)
                    return;
                //更新数据
                final AvatarDTO data = new AvatarDTO();
                data.setAvatarType(0);
                data.setForeignUUID(SettingUtils.getUserUUID(UserInfoActivity.this));
                data.setImagePath(imagePath);
                data.setType(AvatarDTO.TYPE.ADD);
                BaseResult result;
                // Retries with no cap: a null result is logged as a network timeout and a non-zero
                // code with its message, then the loop sleeps 500 ms. It leaves only on error code
                // 0 or when isRunning turns false.
                do {
                    result = UserInfoUtils.updateUserAvatar(loginResult.getToken(), data);
                    if (result == null || result.getErrorCode() != 0) {
                        Log.e(LOG_TAG, "上传数据失败：" + (result == null ? "网络超时" : result.getMsg()));
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } while ((result == null || result.getErrorCode() != 0) && isRunning);
                if (!isRunning)
                    return;
                // Saved locally only after the server has accepted the upload.
                data.save();
                // Under the lock, the first avatar is replaced, or a one-element list is created
                // when there is none.
                synchronized (globalUserInfo) {
                    if (globalUserInfo.getAvatarDTOs() == null || globalUserInfo.getAvatarDTOs().size() == 0) {
                        List<AvatarDTO> avatars = new ArrayList<>();
                        avatars.add(data);
                        globalUserInfo.setAvatarDTOs(avatars);
                    } else {
                        globalUserInfo.getAvatarDTOs().set(0, data);
                    }
                }
                // Marks the profile as changed for the calling activity.
                setResult(RESULT_OK);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Position 0 is the row left out of updateInfo's refresh range, so this
                        // redraws it with the new avatar.
                        mAdapter.notifyItemChanged(0);
                        menuType = MenuType.none;
                        supportInvalidateOptionsMenu();
                    }
                });
            }
        });
    }

    /**
     * 更新全局用户信息
     */
    private void updateInfo(final TARGET target, final String content) {
        // Only the uuid and the one edited field are filled in; content is null for gender.
        final UserInfoDTO data = new UserInfoDTO();
        data.setUuid(SettingUtils.getUserUUID(this));
        switch (target) {
            case nickname:
                data.setNickname(content);
                break;
            case location:
                data.setLocation(content);
                break;
            case gender:
                // singleChoice is read here on the UI thread and read again after the upload when
                // the global copy is written.
                data.setGender(singleChoice + 1);
                break;
        }
        menuType = MenuType.loading;
        supportInvalidateOptionsMenu();
        MiaoUtils.execute(new Runnable() {
            @Override
            public void run() {
                while (TextUtils.isEmpty(loginResult.getToken()) && isRunning)
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                if (!isRunning)
                    return;
                BaseResult result;
                do {
                    result = UserInfoUtils.updateUserInfo(loginResult.getToken(), data);
                    if (result == null || result.getErrorCode() != 0) {
                        Log.e(LOG_TAG, "上传数据失败：" + (result == null ? "网络超时" : result.getMsg()));
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } while ((result == null || result.getErrorCode() != 0) && isRunning);
                if (!isRunning)
                    return;
                // Only a nickname change sets RESULT_OK for the caller; location and gender only
                // update the shared object.
                switch (target) {
                    case nickname:
                        globalUserInfo.setNickname(content);
                        setResult(RESULT_OK);
                        break;
                    case location:
                        globalUserInfo.setLocation(content);
                        break;
                    case gender:
                        globalUserInfo.setGender(singleChoice + 1);
                        break;
                }
                // Persists the shared object under its own id after the in-memory update.
                globalUserInfo.update(globalUserInfo.getId());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        menuType = MenuType.none;
                        supportInvalidateOptionsMenu();
                        // With four resIDs this refreshes positions 1 to 4, the info rows after
                        // position 0.
                        mAdapter.notifyItemRangeChanged(1, resIDs.length);
                        // Also runs after a gender update, when the input layout may already be
                        // hidden.
                        hideInputLayout();
                        mToast("更新成功");
                    }
                });
            }
        });
    }

    /**
     * 修改性别
     */
    private void selectGender() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_gender);
        // Stored gender 2 preselects index 1. Gender 0 or no user object leaves -1, so nothing is
        // preselected.
        int checkedItem = -1;
        if (globalUserInfo != null && globalUserInfo.getGender() != 0) {
            checkedItem = globalUserInfo.getGender() - 1;
        }
        // Reset on each opening so a choice from an earlier dialog is not reused.
        singleChoice = checkedItem;
        builder.setSingleChoiceItems(R.array.gender_selection, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                singleChoice = which;
            }
        });
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel uploads nothing, but any choice made stays in singleChoice until the next
                // opening resets it.
                updateInfo(TARGET.gender, null);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * 显示输入框
     */
    private void showInputLayout() {
        inputLayout.setVisibility(View.VISIBLE);
        // Focus goes to the EditText before showSoftInput so the keyboard attaches to it.
        contentET.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(contentET, 0);
    }

    /**
     * 隐藏输入框
     */
    private void hideInputLayout() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden through the EditText's window token before the layout goes away.
        imm.hideSoftInputFromWindow(contentET.getWindowToken(), 0);
        inputLayout.setVisibility(View.GONE);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Any back key event while the input layout is visible closes it and is consumed, so the
        // activity stays open.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (inputLayout.getVisibility() == View.VISIBLE) {
                hideInputLayout();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Same rule for the onBackPressed path: the first back closes the input, a later one
        // leaves.
        if (inputLayout.getVisibility() == View.VISIBLE) {
            hideInputLayout();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up button likewise closes the input layout first.
        if (item.getItemId() == android.R.id.home) {
            if (inputLayout.getVisibility() == View.VISIBLE) {
                hideInputLayout();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Which profile field the pending edit applies to.
     */
    private enum TARGET {
        nickname,
        gender,
        location
    }

    /**
     * Which options menu onCreateOptionsMenu builds.
     */
    private enum MenuType {
        none,
        loading
    }
}
