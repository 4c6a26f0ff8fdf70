/*
 * Reads and writes app settings in the private "SystemSettings" preferences file, with a typed
 * getter and setter for each kind of value. Dates are kept as text through DateUtils.formator, and
 * login type as text turned back into the LoginUtils.LOGIN_TYPE enum. Camera flash mode and facing
 * are checked against the Camera constants before they are stored. Each setter commits
 * synchronously. Null contexts are handled in different ways: the string pair logs and returns,
 * the camera methods throw IllegalArgumentException, and the rest use the context directly.
 */
package com.torrenix.xiaoba.util;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.text.TextUtils;
import android.util.Log;

import com.torrenix.xiaoba.network.ConnParams;
import com.torrenix.xiaoba.network.LoginUtils;

import java.text.ParseException;
import java.util.Date;

public class SettingUtils extends MiaoUtils{
	
	final private static String LOG_TAG = SettingUtils.class.getSimpleName();

	public final static String SYSTEM_SETTINGS  = "SystemSettings";
	public final static String DISCOVER_UPDATE_TIME = "DiscoverUpdateTime";
	public final static String VERSION_CODE = "VersionCode";
	
	/**
	 * The fixed key for the login type, used by setLoginType, getLoginType and clearLoginType.
	 */
	public static String LOGIN_TYPE(){
		return "LoginType";
	}
	
	/**
	 * A null context is logged and gives null, the same result as a missing key.
	 */
	public static String getSettingString(Context context, String key) {
		String value = null;
		if (context == null) {
			Log.e(LOG_TAG, "参数Context不能为空");
		} else {
			value = context.getSharedPreferences(SYSTEM_SETTINGS, Context.MODE_PRIVATE).getString(key, null);
		}
		return value;
	}

	public static void setSettingString(Context context, String key, String value) {
		if (context == null) {
			Log.e(LOG_TAG, "参数Context不能为空");
		} else {
			context.getSharedPreferences(SYSTEM_SETTINGS, Context.MODE_PRIVATE).edit().putString(key, value).commit();
		}
	}

	/**
	 * Integer.MIN_VALUE marks a missing key, so callers can tell it apart from a stored 0.
	 */
	public static int getSettingInt(Context context, String key) {
		return context.getSharedPreferences(SYSTEM_SETTINGS, Context.MODE_PRIVATE).getInt(key, Integer.MIN_VALUE);
	}

	public static void setSettingInt(Context context, String key, int value) {
		context.getSharedPreferences(SYSTEM_SETTINGS, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
	}

	/**
	 * A null key, a missing entry, or text that formator cannot parse each give null. The parse
	 * error is only printed.
	 */
	public static Date getSettingDate(Context context, String key) {
		Date d = null;
		if (key != null) {
			String dateStr = context.getSharedPreferences(SYSTEM_SETTINGS, Context.MODE_PRIVATE).getString(key, null);
			if (dateStr != null) {
				try {
					d = DateUtils.formator.parse(dateStr);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
		return d;
	}

	public static void setSettingDate(Context context, String key, Date date) {
		if (key != null && date != null) {
			// The pattern has no milliseconds, so a date read back is cut down to the whole
			// second.
			String dateStr = DateUtils.formator.format(date);
			context.getSharedPreferences(SYSTEM_SETTINGS, Context.MODE_PRIVATE).edit().putString(key, dateStr).commit();
		}
	}

	/**
	 * A missing or empty entry gives null. Any other string goes to valueOf, which throws
	 * IllegalArgumentException if it names no constant.
	 */
	public static LoginUtils.LOGIN_TYPE getLoginType(Context context) {
		String loginTypeStr = SettingUtils.getSettingString(context, LOGIN_TYPE());
		LoginUtils.LOGIN_TYPE loginType = null;
		if (!TextUtils.isEmpty(loginTypeStr)) {
			loginType = LoginUtils.LOGIN_TYPE.valueOf(loginTypeStr);
		}
		return loginType;
	}

	public static void setLoginType(Context context, LoginUtils.LOGIN_TYPE loginType) {
		// loginType must not be null. getLoginType reads the stored text back with valueOf, which
		// matches constant names.
		SettingUtils.setSettingString(context, LOGIN_TYPE(), loginType.getValue());
	}
	
	public static String getUserUUID(Context context){
		// Reads the entry stored under the key that ConnParams.UUID() returns, or null if there is
		// none.
		return context.getSharedPreferences(SYSTEM_SETTINGS, Context.MODE_PRIVATE).getString(ConnParams.UUID(), null);
	}

	public static void clearLoginType(Context context) {
		// Removes only the login type entry; the UUID and other settings stay.
		context.getSharedPreferences(SYSTEM_SETTINGS, Context.MODE_PRIVATE).edit().remove(LOGIN_TYPE()).commit();
	}

	public static final String CAMERA_FLASH_MODE = "camera_flash_mode";
	/**
	 * @param mode Camera.Parameters.FLASH_MODE_*
	 * @see android.hardware.Camera.Parameters
	 * @see android.hardware.Camera.Parameters#FLASH_MODE_AUTO
	 * @see android.hardware.Camera.Parameters#FLASH_MODE_OFF
	 * @see android.hardware.Camera.Parameters#FLASH_MODE_ON
	 */
	public static void setCameraFlashMode(Context context, String mode) {
		if (context == null) {
			throw new IllegalArgumentException("参数不能为空");
		}
		
		// A null or empty mode skips the check. Empty text is stored as it is, while putString
		// with null removes the entry, so getCameraFlashMode then returns null.
		if (!TextUtils.isEmpty(mode)) {
			String[] modes = {Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_ON};
			int i = 0;
			// i ends equal to modes.length only when no constant matched.
			for (i = 0; i < modes.length; i++) {
				if (mode.equals(modes[i])) {
					break;
				}
			}
			if (i == modes.length) {
				throw new IllegalArgumentException("非法参数mode");
			}
		}
		
		context.getSharedPreferences(SYSTEM_SETTINGS, Context.MODE_PRIVATE).edit().putString(CAMERA_FLASH_MODE, mode).commit();
	}
	
	/**
	 * @return {@link android.hardware.Camera.Parameters#FLASH_MODE_AUTO},
	 * {@link android.hardware.Camera.Parameters#FLASH_MODE_OFF} or {@link android.hardware.Camera.Parameters#FLASH_MODE_ON}
	 * @see android.hardware.Camera.Parameters#FLASH_MODE_AUTO
	 * @see android.hardware.Camera.Parameters#FLASH_MODE_OFF
	 * @see android.hardware.Camera.Parameters#FLASH_MODE_ON
	 */
	public static String getCameraFlashMode(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("参数不能为空");
		}
		return context.getSharedPreferences(SYSTEM_SETTINGS, Context.MODE_PRIVATE).getString(CAMERA_FLASH_MODE, null);
	}

	public static final String CAMERA_FACING = "camera_facing";
	/**
	 * @param facing {@link android.hardware.Camera.CameraInfo#CAMERA_FACING_BACK} or {@link android.hardware.Camera.CameraInfo#CAMERA_FACING_FRONT}
	 * @see android.hardware.Camera.CameraInfo#CAMERA_FACING_BACK
	 * @see android.hardware.Camera.CameraInfo#CAMERA_FACING_FRONT
	 */
	public static void setCameraFacing(Context context, int facing) {
		if (context == null) {
			throw new IllegalArgumentException("参数不能为空");
		}
		
		// Only the back and front constants pass. Any other int leaves i at 2, which throws.
		int[] facings = {CameraInfo.CAMERA_FACING_BACK, CameraInfo.CAMERA_FACING_FRONT};
		int i = 0;
		for (i = 0; i < facings.length; i++) {
			if (facing == facings[i]) {
				break;
			}
		}
		if (i == facings.length) {
			throw new IllegalArgumentException("非法参数facing");
		}
		
		context.getSharedPreferences(SYSTEM_SETTINGS, Context.MODE_PRIVATE).edit().putInt(CAMERA_FACING, facing).commit();
	}
	
	/**
	 * @return {@link android.hardware.Camera.CameraInfo#CAMERA_FACING_BACK} or {@link android.hardware.Camera.CameraInfo#CAMERA_FACING_FRONT}
	 * @see android.hardware.Camera.CameraInfo#CAMERA_FACING_BACK
	 * @see android.hardware.Camera.CameraInfo#CAMERA_FACING_FRONT
	 */
	public static int getCameraFacing(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("参数不能为空");
		}
		// Defaults to the back camera when nothing was stored.
		return context.getSharedPreferences(SYSTEM_SETTINGS, Context.MODE_PRIVATE).getInt(CAMERA_FACING, CameraInfo.CAMERA_FACING_BACK);
	}
	
}
