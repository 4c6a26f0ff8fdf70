/*
 * Shows a picture, scaled to the screen and optionally rotated, behind a crop box. The user can
 * drag it up and down, and the rows inside the box are saved as a JPEG before AddBubbleActivity
 * opens with the new path. onCreate checks the intent first; initViews then loads the bitmap, and
 * a one-shot layout listener centers it. The touch listener and clipPhoto share the matrix field:
 * dragging writes its Y translation, and clipPhoto reads that translation to map the box edges
 * onto bitmap rows.
 */
package com.torrenix.xiaoba;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.torrenix.xiaoba.util.ImageUtils;
import com.torrenix.xiaoba.view.ClipView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ClipPhotoActivity extends BaseActivity implements View.OnClickListener {

	private ClipView    mClipView;
	private ImageView   mImageView;
	private Bitmap      mBitmap;
	private String      imagePath;
	/**
	 * Rotation sent by the caller, or -1 when the extra is absent; -1 selects the thumbnail
	 * overload that takes no rotation argument.
	 */
	private int         rotation;

	/**
	 * Current image placement, written by the centering listener and by each drag and read by
	 * clipPhoto; savedMatrix and startPointF hold the placement and finger position at
	 * ACTION_DOWN.
	 */
	private Matrix      matrix      = new Matrix();
	private Matrix      savedMatrix = new Matrix();
	private PointF      startPointF = new PointF();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clip_photo);

		if (!checkParams()) {
			mToast("非法启动Activity");
			finish();
		} else {
			initViews();    // 初始化View
		}
	}

	private boolean checkParams() {
		boolean isValid = false;
		Intent intent = getIntent();
		if (intent == null) {
			Log.e(LOG_TAG, "非法启动Activity");
		} else {
			// The extra key is the decimal text of R.string.activityResultPath; the sender must use the
			// same key or the activity finishes at once.
			if (!intent.hasExtra(R.string.activityResultPath + "")) {
				Log.e(LOG_TAG, "缺少参数：图片路径");
			} else {
				imagePath = intent.getStringExtra(R.string.activityResultPath + "");
				if (TextUtils.isEmpty(imagePath)) {
					Log.e(LOG_TAG, "缺少参数：图片路径");
				} else {
					File imageFile = new File(imagePath);
					if (!imageFile.exists()) {
						Log.e(LOG_TAG, "图片文件不存在");
					} else {
						isValid = true;
						rotation = intent.getIntExtra("rotation", -1);
					}
				}
			}
		}
		return isValid;
	}

	private void initViews() {
		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}
		findViewById(R.id.clip_cancel).setOnClickListener(this);
		findViewById(R.id.clip_done).setOnClickListener(this);

		mClipView = (ClipView) findViewById(R.id.clip_box);
		mImageView = (ImageView) findViewById(R.id.clip_image);
		mImageView.setOnTouchListener(new ImageTouchListener());
		// Registered before the bitmap is decoded, but it only runs at the first layout pass,
		// after initViews has set mBitmap. It removes itself so centering happens once and later
		// layouts do not undo a drag.
		mImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
			public void onGlobalLayout() {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					mImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} else {
					mImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}

				matrix.set(mImageView.getImageMatrix());
				// Integer halves of the size difference; e.g. a 1080-wide view and 720-wide bitmap
				// give a 180 px offset. mBitmap is non-null here: a failed load closes the screen.
				matrix.postTranslate((mImageView.getWidth() - mBitmap.getWidth()) / 2,
									 (mImageView.getHeight() - mBitmap.getHeight()) / 2);
				mImageView.setImageMatrix(matrix);
			}
		});

		int dstWidth = getResources().getDisplayMetrics().widthPixels;
		int dstHeight = getResources().getDisplayMetrics().heightPixels;
		if (rotation == -1) {
			mBitmap = ImageUtils.getImageThumbnail(imagePath, dstWidth, dstHeight);
		} else {
			mBitmap = ImageUtils.getImageThumbnail(imagePath, rotation, dstWidth, dstHeight);
		}
		if (mBitmap == null) {
			mToast("读取图片出错，请返回重试");
			finish();
		} else {
			mImageView.setImageBitmap(mBitmap);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.clip_cancel:
				finish();
				break;
			case R.id.clip_done:
				clipPhoto();
				break;
		}
	}

	/**
	 * Keeps the full bitmap width and crops only rows, since dragging moves the image only
	 * vertically. Only the Y translation is read, so bitmap rows and view pixels are taken one to
	 * one. E.g. a box top of 400 and height of 600, with translation 250 and bitmap height 1200,
	 * gives rows 150 to 750, which is 600 rows.
	 */
	private void clipPhoto() {
		// 计算有效图片区域
		final int boxTop = mClipView.getClipTopMargin();
		final int boxBottom = mClipView.getClipTopMargin() + mClipView.getClipHeight();
		float[] matrixValues = new float[9];
		matrix.getValues(matrixValues);

		// 起始位置
		int dstImageTop = 0;
		// An image top already below the box edge keeps row 0; likewise an image bottom above the
		// box edge keeps the full bitmap height.
		if (matrixValues[Matrix.MTRANS_Y] < boxTop) {
			dstImageTop = (int) (boxTop - matrixValues[Matrix.MTRANS_Y]);
		}
		// 结束位置
		int dstImageBottom = mBitmap.getHeight();
		if (matrixValues[Matrix.MTRANS_Y] + mBitmap.getHeight() > boxBottom) {
			dstImageBottom = (int) (boxBottom - matrixValues[Matrix.MTRANS_Y]);
		}

		Bitmap cropedBm = Bitmap.createBitmap(mBitmap, 0, dstImageTop,
											  mBitmap.getWidth(), dstImageBottom - dstImageTop);

		// Keeps asking the helper for a fresh output path, on the UI thread, until it returns one.
		do {
			imagePath = ImageUtils.nextCapturedImagePath();
		} while (imagePath == null);

		try {
			FileOutputStream fos = new FileOutputStream(imagePath);
			// Full-quality JPEG; on IOException the user is told and stays on this screen to try
			// again.
			cropedBm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
			mToast("截取图片出错，请重试");
			return;
		}
		Intent intent = new Intent(this, AddBubbleActivity.class);
		intent.putExtra(R.string.activityResultPath + "", imagePath);
		startActivity(intent);
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Rebuilds each move from the matrix saved at ACTION_DOWN plus the total finger offset since
	 * then, so small moves do not add up rounding drift.
	 */
	private class ImageTouchListener implements View.OnTouchListener {

		private float[] matrixValues = new float[9];

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					savedMatrix.set(mImageView.getImageMatrix());
					startPointF.set(event.getX(), event.getY());
					break;
				case MotionEvent.ACTION_MOVE:
					matrix.set(savedMatrix);
					matrix.postTranslate(0, event.getY() - startPointF.y);
					// 获取移动距离，控制贴图的中心点到达边界后不能继续移动
					matrix.getValues(matrixValues);
					// Holds the translation between half the view height minus the bitmap height
					// and half the view height, so the bitmap always spans the view's middle line;
					// e.g. a 1920 px view and a 1200 px bitmap allow -240 to 960.
					if (matrixValues[Matrix.MTRANS_Y] < mImageView.getHeight() / 2 - mBitmap.getHeight()) {
						matrixValues[Matrix.MTRANS_Y] = mImageView.getHeight() / 2 - mBitmap.getHeight();
					} else if (matrixValues[Matrix.MTRANS_Y] > mImageView.getHeight() / 2) {
						matrixValues[Matrix.MTRANS_Y] = mImageView.getHeight() / 2;
					}
					matrix.setValues(matrixValues);
					break;
			}
			// Applied on every event, and returning true claims the whole gesture so MOVE events
			// keep arriving.
			mImageView.setImageMatrix(matrix);
			return true;
		}
	}
}
