/*
 * Holds process-wide helpers shared by its subclasses: a lazily created five-thread pool, a way to
 * show toasts on the main thread, and package and storage queries. init must run first, because it
 * stores the Context that subclasses read through mContext and builds the Handler that mToast
 * posts to. execute and shutdown use the pool field under the class lock, and after shutdown
 * clears it the next execute builds a new pool.
 */
package com.torrenix.xiaoba.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.torrenix.xiaoba.R;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MiaoUtils {
	
	public static final boolean DEBUG = true;

	private static final int TOAST_STR = 1;
	private static final int TOAST_RES = 2;

	/**
	 * Null until the first execute, and null again after shutdown.
	 */
	private static ExecutorService fixedThreadPool;

	/**
	 * A null runnable is ignored. The 5-thread pool is created lazily on first use, and the
	 * double-checked lock ensures that concurrent first calls create only one pool. execute and
	 * shutdown hold the class lock, so a task never meets a pool being shut down or cleared.
	 */
	public static synchronized void execute(Runnable runnable) {
		if (runnable == null)
			return;
		if (fixedThreadPool == null) {
			synchronized (MiaoUtils.class) {
				if (fixedThreadPool == null)
					fixedThreadPool = Executors.newFixedThreadPool(5);
			}
		}
		// Runs inside the class lock, so the pool cannot be cleared between the null check and
		// this submit.
		fixedThreadPool.execute(runnable);
	}

	/**
	 * Row 0 and column 0 hold 0, so rows 1 to 3 and columns 1 to 4 pick a drawable. For example,
	 * bubbleStyleResId[2][3] is bubble_2_3, and any index of 0 gives 0.
	 */
	public static final int[][] bubbleStyleResId = new int[][] {
	//@formatter:off
		{0                , 0                      , 0, 0, 0},
		{0, R.drawable.bubble_1_1, R.drawable.bubble_1_2, R.drawable.bubble_1_3, R.drawable.bubble_1_4,},
		{0, R.drawable.bubble_2_1, R.drawable.bubble_2_2, R.drawable.bubble_2_3, R.drawable.bubble_2_4,},
		{0, R.drawable.bubble_3_1, R.drawable.bubble_3_2, R.drawable.bubble_3_3, R.drawable.bubble_3_4,},
	//@formatter:on
	};

	/** 通用随机值 */
	public final static Random r = new Random();

	/**
	 * Set only by init. WechatAccessTokenKeeper reads it to open preferences without being passed
	 * a Context.
	 */
	protected static Context mContext;

	public static void init(Context c) {
		mContext = c;
		
		// Bound to the context's main looper, so toasts requested from pool threads are shown on
		// the UI thread.
		_handler = new Handler(mContext.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what){
				case TOAST_STR:
					Toast.makeText(mContext, (String)msg.obj, Toast.LENGTH_SHORT).show();
					break;
				case TOAST_RES:
					// The boxed Integer is unboxed, so the resource-id overload of makeText is
					// chosen.
					Toast.makeText(mContext, (int)msg.obj, Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};
	}

	/**
	 * 判断SD卡是否存在
	 */
	public static boolean isSDExisted() {
		final String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * 获取版本号
	 */
	public static int getVersionCode(Context context) {
		// Stays -1 when the package lookup throws NameNotFoundException.
		int versionCode = -1;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * 获取版本名
	 */
	public static String getVersionName(Context context) {
		String versionName = null;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * 强制显示Overflow
	 */
	public static void showOverflowCompulsively(Context context) {
		try {
			ViewConfiguration config = ViewConfiguration.get(context);
			// Sets the private static sHasPermanentMenuKey to false through reflection. Any
			// failure, such as the field not existing, is printed and ignored.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null until init runs, so calling mToast before init throws NullPointerException.
	 */
	private static Handler _handler;
	
	public static void mToast(String str){
		_handler.sendMessage(_handler.obtainMessage(TOAST_STR, str));
	}
	
	public static void mToast(int strRes){
		_handler.sendMessage(_handler.obtainMessage(TOAST_RES, strRes));
	}

	public static synchronized void shutdown() {
		if (fixedThreadPool != null){
			fixedThreadPool.shutdown();
			fixedThreadPool = null;
		}
	}

}
