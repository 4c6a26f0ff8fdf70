/*
 * Gives image files their storage paths, downloads them, decodes them rotated and shrunk, and
 * blurs bitmaps. Paths come from the app's external pictures directory, with URL-keyed names being
 * the MD5 hex of the URL. The thumbnail path reads only the size first, picks a power-of-two
 * sample size, decodes, then rotates and scales with one matrix to the exact target size. The blur
 * copies the bitmap and runs a horizontal then a vertical sliding-window mean twice over one pixel
 * array, using a second array as the buffer between passes.
 */
package com.torrenix.xiaoba.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

/**
 * 图片文件的路径、下载、缩放、旋转与模糊
 */
public class ImageUtils extends MiaoUtils {

	/**
	 * Used for both the connect and the read timeout, in milliseconds.
	 */
	private static final int CONN_TIMEOUT = 15000;

	/**
	 * 应用图片目录下的文件路径；没有外部存储时返回null
	 */
	public static String resolvePathFromName(Context context, String name) {
		// This directory is null when external storage is not available, and callers then get null
		// instead of a path.
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (dir == null)
			return null;
		// The directory is created here so that a caller can write to the returned path straight
		// away.
		dir.mkdirs();
		return new File(dir, name).getAbsolutePath();
	}

	/**
	 * 以URL的MD5为文件名，同一URL总是得到同一路径
	 */
	public static String resolvePathFromURL(Context context, String url) {
		if (url == null)
			return null;
		try {
			StringBuilder sb = new StringBuilder();
			// Each of the 16 digest bytes becomes two hex digits; %02x prints a negative byte such
			// as -1 as "ff", so the name is always 32 characters.
			for (byte b : MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8")))
				sb.append(String.format("%02x", b));
			return resolvePathFromName(context, sb.toString());
		} catch (NoSuchAlgorithmException | IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 下载图片到指定路径
	 *
	 * @return 0 保存成功，-1 失败
	 */
	public static int downloadImage(String url, String path) {
		if (url == null || path == null)
			return -1;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONN_TIMEOUT);
			conn.setReadTimeout(CONN_TIMEOUT);
			// A non-200 reply returns before any file is opened, so an existing file at the path
			// is left as it was.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return -1;
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(path);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1)
					out.write(buf, 0, n);
			} finally {
				out.close();
				in.close();
			}
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			// Removes a partly written file so that a failed download leaves nothing to be read as
			// an image.
			new File(path).delete();
			return -1;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * 按EXIF方向读取图片，缩放到能放进 width x height 的大小；失败返回null
	 */
	public static Bitmap getImageThumbnail(String path, int width, int height) {
		return getImageThumbnail(path, readPictureDegree(path), width, height);
	}

	/**
	 * 读取图片并顺时针旋转rotation度，再保持比例缩放到能放进 width x height 的大小；失败返回null
	 */
	public static Bitmap getImageThumbnail(String path, int rotation, int width, int height) {
		int[] dimension = getImageDimension(path);
		// A size that is not positive means the file could not be read as an image.
		if (dimension[0] <= 0 || dimension[1] <= 0 || width <= 0 || height <= 0)
			return null;
		// For 90 or 270 degrees the width and height are swapped so that the fit is computed on
		// the upright picture.
		boolean swap = rotation % 180 != 0;
		int srcWidth = swap ? dimension[1] : dimension[0];
		int srcHeight = swap ? dimension[0] : dimension[1];
		// The smaller ratio keeps the aspect ratio. For a 4000x3000 file with rotation 90 and a
		// 500x500 box, the source is 3000x4000, scale = min(0.1667, 0.125) = 0.125, and the target
		// is 375x500.
		float scale = Math.min((float) width / srcWidth, (float) height / srcHeight);

		// 先按2的幂降采样，节省内存
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		// Doubles the sample size while the subsampled image still covers the target in both
		// directions. In the example, 3000/8 = 375 >= 375 and 4000/8 = 500 >= 500 give 8, while 16
		// would fall below it.
		while (srcWidth / (options.inSampleSize * 2) >= srcWidth * scale
				&& srcHeight / (options.inSampleSize * 2) >= srcHeight * scale) {
			options.inSampleSize *= 2;
		}
		Bitmap bm = BitmapFactory.decodeFile(path, options);
		if (bm == null)
			return null;

		int dstWidth = Math.max(1, Math.round(srcWidth * scale));
		int dstHeight = Math.max(1, Math.round(srcHeight * scale));
		Matrix matrix = new Matrix();
		matrix.postRotate(rotation);
		// Uses the decoded size rather than source/inSampleSize, so the scale step reaches
		// dstWidth x dstHeight exactly. In the example the decoded size is 500x375, and after
		// rotation the scale is 1:1.
		int rotatedWidth = swap ? bm.getHeight() : bm.getWidth();
		int rotatedHeight = swap ? bm.getWidth() : bm.getHeight();
		matrix.postScale((float) dstWidth / rotatedWidth, (float) dstHeight / rotatedHeight);
		Bitmap result = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
		// createBitmap can return the source itself when nothing changes, so it is only recycled
		// when it is a different object.
		if (result != bm)
			bm.recycle();
		return result;
	}

	/**
	 * 生成新的拍照图片路径；没有SD卡或同名文件已存在（同一秒内）时返回null
	 */
	public static String nextCapturedImagePath() {
		if (!isSDExisted())
			return null;
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		dir.mkdirs();
		File file = new File(dir, "IMG_" + DateUtils.imageNameFormator.format(new Date()) + ".jpg");
		// Returns null rather than a path that would overwrite an existing picture.
		if (file.exists())
			return null;
		return file.getAbsolutePath();
	}

	/**
	 * 图片文件的宽高 {width, height}，不解码像素
	 */
	public static int[] getImageDimension(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the header is read; outWidth and outHeight stay non-positive when decoding fails.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		return new int[]{options.outWidth, options.outHeight};
	}

	/**
	 * 读取图片EXIF中的旋转角度：0, 90, 180, 270
	 */
	public static int readPictureDegree(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			// Flip and transpose orientations are not matched and fall through to 0, as does a
			// read error.
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * 模糊后的副本：水平、垂直各做两遍半径为radius的均值模糊
	 */
	public static Bitmap fastblur(Context context, Bitmap bitmap, int radius) {
		// Works on a mutable ARGB_8888 copy, so the caller's bitmap is never changed; a radius
		// below 1 returns the plain copy.
		Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		if (radius < 1)
			return result;
		int w = result.getWidth();
		int h = result.getHeight();
		int[] pixels = new int[w * h];
		int[] temp = new int[w * h];
		result.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < 2; i++) {
			// The horizontal pass goes from pixels to temp with rows of w pixels, step 1. The
			// vertical pass goes back into pixels with columns of h pixels, step w. This leaves
			// the result in pixels after every round.
			boxBlur(pixels, temp, w, h, radius, 1, w);
			boxBlur(temp, pixels, h, w, radius, w, 1);
		}
		result.setPixels(pixels, 0, w, 0, 0, w, h);
		return result;
	}

	/**
	 * 沿一个方向的均值模糊：lines条线，每条length个像素，像素步长step，线间步长lineStep；边缘像素重复
	 */
	private static void boxBlur(int[] src, int[] dst, int length, int lines, int radius, int step, int lineStep) {
		// The window holds 2*radius+1 pixels; each channel sum stays at or below 255*div.
		int div = radius * 2 + 1;
		for (int line = 0; line < lines; line++) {
			int base = line * lineStep;
			int a = 0, r = 0, g = 0, b = 0;
			// Seeds the window for pixel 0, with indices below 0 clamped to the first pixel. For
			// radius 1 it sums p0, p0 and p1.
			for (int i = -radius; i <= radius; i++) {
				int p = src[base + Math.min(Math.max(i, 0), length - 1) * step];
				// An unsigned shift keeps alpha in the range 0 to 255 even when its top bit is
				// set.
				a += p >>> 24;
				r += (p >> 16) & 0xff;
				g += (p >> 8) & 0xff;
				b += p & 0xff;
			}
			for (int i = 0; i < length; i++) {
				dst[base + i * step] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div);
				// After writing pixel i, the window slides: pixel i-radius leaves and i+radius+1
				// enters, both clamped to the line. This keeps each line's cost linear in its
				// length, whatever the radius.
				int out = src[base + Math.max(i - radius, 0) * step];
				int in = src[base + Math.min(i + radius + 1, length - 1) * step];
				a += (in >>> 24) - (out >>> 24);
				r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
				g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
				b += (in & 0xff) - (out & 0xff);
			}
		}
	}
}
