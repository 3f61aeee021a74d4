/*
 * Holds an image's key, its decoded bitmap and its uploaded flag, as ImageDb returns them. scale
 * replaces the bitmap with a resized copy.
 */
package com.elvifen;

import android.graphics.Bitmap;

public class LabelImage {
	private String mGuid;
	private Bitmap mBitmap;
	private boolean mUploaded;
	
	public LabelImage(String guid, Bitmap bm, boolean uploaded) {
		mGuid = guid;
		mBitmap = bm;
		mUploaded = uploaded;
	}

	public String getGuid() {
		return mGuid;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	/**
	 * Returns the uploaded flag, which ImageDb fills from the UPLOADED column.
	 */
	public boolean isUploaded() { return mUploaded; }

	public String getDebugInfo() {
		return toString();
	}

	@Override
	public String toString() {
		String bmno = (mBitmap == null ? "null" : "not null");
		return "LabelImage [mGuid=" + mGuid + ", mBitmap=" + bmno + ", mUploaded=" + mUploaded + "]";
	}

	/**
	 * Keeps the aspect ratio: a 400x300 bitmap scaled to width 200 gives a factor of 0.5 and a
	 * height of 150. The height is truncated, not rounded.
	 */
	public void scale(int targetWidth) {
		float scalingFactor = targetWidth / (float)mBitmap.getWidth();
		int targetHeight = (int)(mBitmap.getHeight() * scalingFactor);

		// build a scaled thumbnail
		mBitmap = Bitmap.createScaledBitmap(mBitmap, targetWidth, targetHeight, true);
	}
}
