package com.daldeza.samy.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public class BitmapUtil {

	/**
	 * Decodes the stored image bytes; null for no data or data that is not an image. The width
	 * and height are only the stored size and are not applied, so the image keeps its proportions.
	 */
	public static Bitmap ByteArrayToBitmap(byte[] data, int width, int height)
	{
		if (data == null || data.length == 0) {
			return null;
		}
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/**
	 * PNG bytes of the bitmap; null gives null.
	 */
	public static byte[] BitmapToByteArray(Bitmap bmp)
	{
		if (bmp == null) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality of 100 has no effect.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}
}
