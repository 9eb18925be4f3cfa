package com.jalderen.sdk;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

/**
 * Bitmap and id helpers for share requests.
 */
public class Utils {
	// Longer side of a shared image; keeps its JPEG far below the SDK's size limit.
	private static final int MAX_IMAGE_SIDE = 1280;

	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 85, output);
		if (needRecycle) {
			bmp.recycle();
		}
		return output.toByteArray();
	}

	/**
	 * Always a new bitmap, so the caller can recycle it and the original separately.
	 */
	public static Bitmap comp(Bitmap bmp) {
		int w = bmp.getWidth(), h = bmp.getHeight();
		float ratio = Math.min(1f, (float) MAX_IMAGE_SIDE / Math.max(w, h));
		if (ratio == 1f) {
			return bmp.copy(bmp.getConfig(), false);
		}
		return Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(w * ratio)), Math.max(1, Math.round(h * ratio)), true);
	}

	public static String buildTransaction(String type) {
		return type + UUID.randomUUID().toString();
	}
}
