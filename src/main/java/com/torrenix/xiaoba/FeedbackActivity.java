/*
 * Sends the user's typed text as feedback from a worker thread, behind a loading dialog. The
 * worker first waits for a login token. It then retries the upload every 500 ms until the server
 * answers with error code 0, the activity stops running, or the user cancels the dialog, which
 * sets isCancelled.
 */
package com.torrenix.xiaoba;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.torrenix.xiaoba.dto.BaseResult;
import com.torrenix.xiaoba.network.SettingUtils;
import com.torrenix.xiaoba.util.MiaoUtils;
import com.torrenix.xiaoba.view.LoadingDialog;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

	EditText      contentET;
	LoadingDialog dialog;
	boolean       isCancelled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(R.string.setting_feedback);
		}
		contentET = (EditText) findViewById(R.id.feedback_content);
		findViewById(R.id.feedback_submit_btn).setOnClickListener(this);
		dialog = new LoadingDialog(this);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				isCancelled = true;
			}
		});
	}

	public void sendFeedback() {
		if (TextUtils.isEmpty(contentET.getText())) {
			Log.w(LOG_TAG, getString(R.string.setting_feedback_hint));
			mToast(R.string.setting_feedback_hint);
			return;
		}
		dialog.show();
		dialog.setCustomMessage(R.string.sending);
		// Reset before each send, so a cancel from an earlier attempt does not stop this one.
		isCancelled = false;
		MiaoUtils.execute(new feedbackRunnable());
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.feedback_submit_btn) {
			sendFeedback();
		}
	}

	private class feedbackRunnable implements Runnable {
		@Override
		public void run() {
			// Polls every 500 ms until the inherited loginResult holds a token.
			while (TextUtils.isEmpty(loginResult.getToken()) && isRunning && !isCancelled) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			BaseResult result;
			if (isRunning && !isCancelled) {
				do {
					result = SettingUtils.feedback(loginResult.getToken(), contentET.getText().toString());
					// A null result is treated as a timeout and retried like a server error.
					if (result == null || result.getErrorCode() != 0) {
						Log.e(LOG_TAG, "上传数据失败：" + (result == null ? "网络超时" : result.getMsg()));
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} while ((result == null || result.getErrorCode() != 0)
						&& isRunning && !isCancelled);
				// On success a toast is shown, then the dialog is dismissed and the screen closed
				// on the UI thread; a cancel or stop skips this and leaves the screen open.
				if (isRunning && !isCancelled) {
					mToast(getString(R.string.send_success) + "。感谢您的反馈！");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
							finish();
						}
					});
				}
			}
		}
	}
}
