/*
 * An Android screen that adds a new cat profile or shows and edits an existing one, chosen by
 * whether a "uuid" extra arrives in the launching intent. The profile lives in one shared
 * MiaoInfoDTO that the list adapter renders, with the avatar in row 0 and the four info fields in
 * the rows after it. Tapping a row opens either a bottom input layout or a gender dialog, and
 * confirming runs updateInfo. For a new cat, edits and the avatar stay local until the done button
 * calls addMiao, which uploads the record and then the avatar. For an existing cat, each edit is
 * uploaded at once on a background thread that retries every 500 ms while isRunning holds, and the
 * action-bar menu shows a loading item until it finishes.
 */
package com.torrenix.xiaoba;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.MenuItemCompat;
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
import android.widget.TextView;

import com.torrenix.xiaoba.adapter.MiaoInfoAdapter;
import com.torrenix.xiaoba.dao.UserInfoDAO;
import com.torrenix.xiaoba.dto.AvatarDTO;
import com.torrenix.xiaoba.dto.BaseResult;
import com.torrenix.xiaoba.dto.MiaoInfoDTO;
import com.torrenix.xiaoba.network.UserInfoUtils;
import com.torrenix.xiaoba.util.ImageUtils;
import com.torrenix.xiaoba.util.MiaoUtils;
import com.torrenix.xiaoba.util.SettingUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MiaoInfoActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Selects the menu that onCreateOptionsMenu inflates: none adds nothing, done adds the button
	 * that calls addMiao, and loading adds a progress item. Every change is followed by
	 * supportInvalidateOptionsMenu so the menu is rebuilt.
	 */
	private MenuType menuType;

	/**
	 * Let onActivityResult tell a gallery pick from a camera capture.
	 */
	private static final int REQUEST_SELECT = 1;
	private static final int REQUEST_CAPTURE = 2;

	private MiaoInfoAdapter mAdapter;

	/**
	 * Empty or null means a new cat is being added and edits stay local. Once set, by the intent
	 * or by addMiao after a successful upload, updateInfo and updateAvatar upload each change
	 * directly.
	 */
	private String miaoUUID;

	/**
	 * Path of the chosen or captured picture. takePictureCustom sets it before the camera starts
	 * and onActivityResult sets it for gallery picks. addMiao also checks it to decide whether an
	 * avatar upload must follow the record upload.
	 */
	private String imagePath;

	/**
	 * The adapter and the background threads hold this same object, so it is only changed in place
	 * and never replaced.
	 */
	private final MiaoInfoDTO miaoInfo = new MiaoInfoDTO();
	private final Integer[] resIDs = {
			R.string.nickname,
			R.string.breed,
			R.string.gender,
			R.string.age
	};
	/**
	 * The order of these IDs sets the order of the info rows after the avatar row; resIDs.length,
	 * 4 here, is the number of rows refreshed from position 1.
	 */
	private final List<Integer> itemResIDs = Arrays.asList(resIDs);

	private View.OnClickListener avatarItemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showDialogForAvatar();
		}
	};

	/**
	 * Set only when viewing an existing cat; it opens the viewer on the first avatar's URL and
	 * does nothing when there are no avatars.
	 */
	private View.OnClickListener avatarClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (miaoInfo.getAvatars() != null && miaoInfo.getAvatars().size() > 0) {
				Intent intent = new Intent(MiaoInfoActivity.this, AvatarViewerActivity.class);
				intent.putExtra("url", miaoInfo.getAvatars().get(0).getUrl());
				startActivity(intent);
			}
		}
	};

	private MiaoInfoAdapter.OnInfoClickListener infoClickListener = new MiaoInfoAdapter.OnInfoClickListener() {

		@Override
		public void onClick(View v, int position, int resID) {
			// mTarget is recorded so the shared confirm button, or the gender dialog, knows which
			// field the entered value belongs to. Text fields also clear old input before the
			// layout is shown.
			switch (resID) {
				case R.string.nickname:
					mTarget = TARGET.nickname;
					contentET.setText("");
					contentET.setHint(R.string.enter_nickname);
					showInputLayout();
					break;
				case R.string.breed:
					mTarget = TARGET.breed;
					contentET.setText("");
					contentET.setHint(R.string.enter_breed);
					showInputLayout();
					break;
				case R.string.gender:
					mTarget = TARGET.gender;
					selectGender();
					break;
				case R.string.age:
					mTarget = TARGET.age;
					contentET.setText("");
					contentET.setHint(R.string.enter_age);
					showInputLayout();
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A screen re-created while the camera was open gets its picture's path back.
		if (savedInstanceState != null) {
			imagePath = savedInstanceState.getString("imagePath");
		}
		// Without an intent the screen cannot tell add from view, so it closes before any layout
		// is set.
		if (!checkParams()) {
			finish();
			return;
		}
		setContentView(R.layout.miao_info);

		mAdapter = new MiaoInfoAdapter(miaoInfo, itemResIDs);
		mAdapter.setAvatarItemClickListener(avatarItemClickListener);
		mAdapter.setInfoClickListener(infoClickListener);

		if (!TextUtils.isEmpty(miaoUUID)) {
			//查看喵喵详情
			menuType = MenuType.none;
			// Fields are copied one by one into the existing miaoInfo rather than replacing it,
			// because the adapter created below keeps that reference. If no row is found, the
			// model stays blank.
			MiaoInfoDTO data = UserInfoDAO.getMiaoInfo(miaoUUID, SettingUtils.getUserUUID(this));
			if (data != null) {
				miaoInfo.setAge(data.getAge());
				// Avatars come from a separate query keyed only by the cat's UUID.
				miaoInfo.setAvatars(UserInfoDAO.getMiaoAvatars(miaoUUID));
				miaoInfo.setGender(data.getGender());
				miaoInfo.setId(data.getId());
				miaoInfo.setKind(data.getKind());
				miaoInfo.setNickname(data.getNickname());
				miaoInfo.setUpdateTime(data.getUpdateTime());
				miaoInfo.setUuid(data.getUuid());
				miaoInfo.setUuuid(data.getUuuid());
			}
			mAdapter.setAvatarClickListener(avatarClickListener);
		} else {
			menuType = MenuType.done;
		}

		initViews();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("imagePath", imagePath);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		switch (menuType) {
			case loading:
				getMenuInflater().inflate(R.menu.action_loading, menu);
				break;
			case done:
				getMenuInflater().inflate(R.menu.action_done, menu);
				// The done button is a custom action view, so its click goes to its inner TextView
				// and never reaches onOptionsItemSelected.
				TextView doneBtn = (TextView) MenuItemCompat.getActionView(menu.findItem(R.id.action_done)).findViewById(R.id.action_layout_done);
				doneBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						addMiao();
					}
				});
				break;
		}
		return super.onCreateOptionsMenu(menu);
	}

	/** 校验启动参数 */
	private boolean checkParams() {
		Intent intent = getIntent();
		if (intent == null) {
			Log.e(LOG_TAG, "非法启动Activity");
			return false;
		} else {
			// A missing extra yields null, which later counts as adding a new cat.
			miaoUUID = intent.getStringExtra("uuid");
		}
		return true;
	}

	/** 初始化视图 */
	private void initViews() {
		if (getSupportActionBar() != null) {
			if (TextUtils.isEmpty(miaoUUID)) {
				getSupportActionBar().setTitle(R.string.add_miao);
			} else {
				getSupportActionBar().setTitle(R.string.miao_info);
			}
		}
		RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.miao_info_list);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		mRecyclerView.setAdapter(mAdapter);

		inputLayout = findViewById(R.id.miao_info_input_layout);
		// Clicks on the input layout itself close it, through onClick.
		inputLayout.setOnClickListener(this);
		contentET = (EditText) findViewById(R.id.miao_info_edit_text);
		ImageView confirmBtn = (ImageView) findViewById(R.id.miao_info_confirm_btn);
		confirmBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Gender never reaches here, because it is set through the selectGender dialog. An
			// empty field shows its prompt as a toast instead of saving.
			case R.id.miao_info_confirm_btn:
				// mTarget stays null until a row has been tapped, so confirming before that does
				// nothing.
				if (mTarget != null) {
					switch (mTarget) {
						case nickname:
							if (TextUtils.isEmpty(contentET.getText())) {
								mToast(R.string.enter_nickname);
							} else {
								updateInfo(mTarget, contentET.getText().toString());
							}
							break;
						case breed:
							if (TextUtils.isEmpty(contentET.getText())) {
								mToast(R.string.enter_breed);
							} else {
								updateInfo(mTarget, contentET.getText().toString());
							}
							break;
						case age:
							if (TextUtils.isEmpty(contentET.getText())) {
								mToast(R.string.enter_age);
							} else {
								updateInfo(mTarget, contentET.getText().toString());
							}
							break;
					}
				}
				break;
			case R.id.miao_info_input_layout:
				hideInputLayout();
				break;
			default:
				mToast(R.string.system_building);
		}
	}

	/** 选择头像弹窗 */
	private void showDialogForAvatar() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(R.array.showup_picture_source, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The index follows the order of R.array.showup_picture_source: 0 opens the
				// gallery picker and 1 opens the in-app camera.
				switch (which) {
					case 0:
						Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						intent.setType("image/*");
						startActivityForResult(intent, REQUEST_SELECT);
						break;
					case 1:
						takePictureCustom();
						break;
				}
			}
		}).show();
	}

	private void takePictureCustom() {
		// The path is kept in a field because the capture result is later read from imagePath, not
		// from the returned intent.
		imagePath = ImageUtils.nextCapturedImagePath();
		if (imagePath != null) {
			File file = new File(imagePath);
			Intent intent = new Intent(this, CameraActivity.class);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			startActivityForResult(intent, REQUEST_CAPTURE);
		} else {
			Log.e(LOG_TAG, "生成图片路径出错");
			mToast("生成图片路径出错，请重试");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK, such as a cancelled pick, are ignored.
		if (requestCode == REQUEST_SELECT && resultCode == RESULT_OK) {
			if (data == null) {
				Log.e(LOG_TAG, "选择图片返回data为空");
			} else {
				Uri imageURI = data.getData();
				// Querying MediaStore's DATA column turns the content URI into a file path that
				// the upload code can read.
				String[] columns = {MediaStore.Images.Media.DATA};
				// A provider without such a row gives no path.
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
			Log.v(LOG_TAG, "imagePath: " + imagePath);
			updateAvatar();
		}
	}

	/** 添加喵喵 */
	private void addMiao() {
		// The nickname is the only required field; without it nothing is uploaded and its label is
		// shown as a toast.
		if (TextUtils.isEmpty(miaoInfo.getNickname())) {
			mToast(R.string.nickname);
		} else {
			menuType = MenuType.loading;
			this.supportInvalidateOptionsMenu();
			MiaoUtils.execute(new Runnable() {
				@Override
				public void run() {
					// The upload needs the login token, so this polls every 500 ms until it exists
					// or the screen stops running.
					while (TextUtils.isEmpty(loginResult.getToken()) && isRunning) {
						try {
							Thread.sleep(500l);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if (isRunning) {
						BaseResult result;
						// Retries every 500 ms until the server reports error code 0. It logs the
						// message, or a timeout note when the result is null, and exits early only
						// when isRunning turns false.
						do {
							result = UserInfoUtils.updateMiaoInfo(loginResult.getToken(), miaoInfo);
							if (result == null || result.getErrorCode() != 0) {
								Log.e(LOG_TAG, "上传数据失败：" + (result == null ? "网络超时" : result.getMsg()));
								try {
									Thread.sleep(500l);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						} while ((result == null || result.getErrorCode() != 0) && isRunning);
						if (isRunning) {
							// From now on miaoUUID is set, so later edits on this screen go
							// through the direct-upload paths.
							miaoUUID = miaoInfo.getUuid();
							miaoInfo.setUuuid(SettingUtils.getUserUUID(MiaoInfoActivity.this));
							miaoInfo.save();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mAdapter.notifyItemRangeChanged(1, resIDs.length);
									hideInputLayout();
									// With an avatar still pending, the menu stays in loading
									// until the avatar upload below finishes.
									if (!TextUtils.isEmpty(imagePath)) {
										mToast("添加喵咪成功，正在上传头像...");
									} else {
										menuType = MenuType.none;
										MiaoInfoActivity.this.supportInvalidateOptionsMenu();
										mToast("添加喵咪成功");
									}
								}
							});
							if (!TextUtils.isEmpty(imagePath)) {
								//添加头像
								AvatarDTO avatar = new AvatarDTO();
								// The avatar is linked to the cat through the UUID just stored in
								// miaoUUID, so this step must follow the record upload.
								avatar.setAvatarType(1);
								avatar.setForeignUUID(miaoUUID);
								avatar.setType(AvatarDTO.TYPE.ADD);
								avatar.setImagePath(imagePath);
								do {
									result = UserInfoUtils.updateMiaoAvatar(loginResult.getToken(), avatar);
									if (result == null || result.getErrorCode() != 0) {
										Log.e(LOG_TAG, "上传数据失败：" + (result == null ? "网络超时" : result.getMsg()));
										try {
											Thread.sleep(500l);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
								} while ((result == null || result.getErrorCode() != 0) && isRunning);
								if (isRunning) {
									avatar.save();
									List<AvatarDTO> avatars = new ArrayList<AvatarDTO>();
									avatars.add(avatar);
									// The local avatar list is replaced by the uploaded avatar,
									// which now carries the type and foreign UUID set above.
									miaoInfo.setAvatars(avatars);
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mAdapter.notifyItemChanged(0);
											menuType = MenuType.none;
											MiaoInfoActivity.this.supportInvalidateOptionsMenu();
										}
									});
								}
							}
						}
					}
				}
			});
		}
	}

	/** 添加头像 */
	private void updateAvatar() {
		// For a cat not yet added, the picture is only held in the model for display; addMiao
		// uploads it after the record.
		if (TextUtils.isEmpty(miaoUUID)) {
			AvatarDTO avatar = new AvatarDTO();
			avatar.setImagePath(imagePath);
			List<AvatarDTO> avatarDTOs = new ArrayList<AvatarDTO>();
			avatarDTOs.add(avatar);
			miaoInfo.setAvatars(avatarDTOs);
			mAdapter.notifyItemChanged(0);
		} else {
			menuType = MenuType.loading;
			this.supportInvalidateOptionsMenu();
			MiaoUtils.execute(new Runnable() {
				@Override
				public void run() {
					while (TextUtils.isEmpty(loginResult.getToken()) && isRunning) {
						try {
							Thread.sleep(500l);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if (isRunning) {
						AvatarDTO avatar = new AvatarDTO();
						avatar.setAvatarType(1);
						avatar.setForeignUUID(miaoUUID);
						avatar.setImagePath(imagePath);
						avatar.setType(AvatarDTO.TYPE.ADD);
						BaseResult result;
						do {
							result = UserInfoUtils.updateMiaoAvatar(loginResult.getToken(), avatar);
							if (result == null || result.getErrorCode() != 0) {
								Log.e(LOG_TAG, "上传数据失败：" + (result == null ? "网络超时" : result.getMsg()));
								try {
									Thread.sleep(500l);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						} while ((result == null || result.getErrorCode() != 0) && isRunning);
						if (isRunning) {
							avatar.save();
							// Locking on miaoInfo keeps this list change from interleaving with
							// other background work that uses the same object.
							synchronized (miaoInfo) {
								if (miaoInfo.getAvatars() == null || miaoInfo.getAvatars().size() == 0) {
									List<AvatarDTO> avatars = new ArrayList<AvatarDTO>();
									avatars.add(avatar);
									miaoInfo.setAvatars(avatars);
								} else {
									// An existing avatar list keeps its other entries; only the
									// first one, which the viewer opens, is replaced.
									miaoInfo.getAvatars().set(0, avatar);
								}
							}
							if (isRunning) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mAdapter.notifyItemChanged(0);
										menuType = MenuType.none;
										MiaoInfoActivity.this.supportInvalidateOptionsMenu();
									}
								});
							}
						}
					}
				}
			});
		}
	}

	/** 更新喵喵信息项 */
	private void updateInfo(TARGET target, final String content) {
		// data carries only the UUID and the changed field, so the server receives a partial
		// record while miaoInfo keeps the full one.
		final MiaoInfoDTO data = new MiaoInfoDTO();
		data.setUuid(miaoUUID);
		switch (target) {
			case nickname:
				miaoInfo.setNickname(content);
				data.setNickname(content);
				break;
			case breed:
				miaoInfo.setKind(content);
				data.setKind(content);
				break;
			case gender:
				// The dialog index is zero-based and the stored gender is one higher: picking the
				// first option, index 0, stores gender 1.
				miaoInfo.setGender(singleChoice + 1);
				data.setGender(singleChoice + 1);
				break;
			case age:
				miaoInfo.setAge(content);
				data.setAge(content);
				break;
		}
		// A new cat only needs its rows redrawn here; the values are uploaded later by addMiao.
		if (TextUtils.isEmpty(miaoUUID)) {
			mAdapter.notifyItemRangeChanged(1, resIDs.length);
			hideInputLayout();
		} else {
			menuType = MenuType.loading;
			this.supportInvalidateOptionsMenu();
			MiaoUtils.execute(new Runnable() {
				@Override
				public void run() {
					while (TextUtils.isEmpty(loginResult.getToken()) && isRunning) {
						try {
							Thread.sleep(500l);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if (isRunning) {
						BaseResult result;
						do {
							result = UserInfoUtils.updateMiaoInfo(loginResult.getToken(), data);
							if (result == null || result.getErrorCode() != 0) {
								Log.e(LOG_TAG, "上传数据失败：" + (result == null ? "网络超时" : result.getMsg()));
								try {
									Thread.sleep(500l);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						} while ((result == null || result.getErrorCode() != 0) && isRunning);
						// The loop can end because isRunning turned false, so the local row is
						// updated only when the last attempt succeeded.
						if (result != null && result.getErrorCode() == 0) {
							miaoInfo.update(miaoInfo.getId());
						}
						if (isRunning) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									menuType = MenuType.none;
									MiaoInfoActivity.this.supportInvalidateOptionsMenu();
									mAdapter.notifyItemRangeChanged(1, resIDs.length);
									hideInputLayout();
									mToast("更新成功");
								}
							});
						}
					}
				}
			});
		}
	}

	/**
	 * Index picked in the gender dialog, read by updateInfo when confirmed.
	 */
	private int singleChoice = -1;

	/** 选择性别 */
	private void selectGender() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.select_gender);
		// Reverses the offset used in updateInfo. For example, stored gender 2 preselects item 1.
		int checkedItem = miaoInfo.getGender() - 1;
		// 默认保留当前选中项
		singleChoice = checkedItem;
		builder.setSingleChoiceItems(R.array.miao_gender_selection, checkedItem, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				singleChoice = which;
			}
		});
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// content is null because the gender case reads singleChoice instead.
				updateInfo(mTarget, null);
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	private enum TARGET {
		nickname, age, breed, gender
	}

	private TARGET mTarget;

	private EditText contentET;
	private View inputLayout;

	/** 显示输入框 */
	private void showInputLayout() {
		inputLayout.setVisibility(View.VISIBLE);
		contentET.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(contentET, 0);
	}

	/** 隐藏输入框 */
	private void hideInputLayout() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// The keyboard is hidden using the edit text's window token before the layout is removed.
		imm.hideSoftInputFromWindow(contentET.getWindowToken(), 0);
		inputLayout.setVisibility(View.GONE);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// While the input layout is open, the back key only closes it and the event is consumed.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && inputLayout.getVisibility() == View.VISIBLE) {
			hideInputLayout();
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	@Override
	public void onBackPressed() {
		if (inputLayout.getVisibility() == View.VISIBLE) {
			hideInputLayout();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action-bar Up button likewise closes an open input layout before it can leave the
		// screen.
		if (item.getItemId() == android.R.id.home && inputLayout.getVisibility() == View.VISIBLE) {
			hideInputLayout();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private enum MenuType {
		none, done, loading
	}
}
