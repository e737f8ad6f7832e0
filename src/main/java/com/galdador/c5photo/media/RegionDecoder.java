/*
 * Decodes square tiles of a large image at power-of-two sample levels through a
 * BitmapRegionDecoder opened from a stream or a file path. Both constructors record the image size
 * and fill one shared BitmapFactory.Options, which each tile call updates with inSampleSize and
 * inBitmap before decoding. A tile whose requested area runs past the image edge is decoded from
 * the overlapping part only and painted into a fresh tileLength-square bitmap. After
 * recycleDecoder cancels and frees the decoder, both tile methods return null.
 */
package com.galdador.c5photo.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class RegionDecoder {

	private BitmapRegionDecoder mBitmapRegionDecoder;
	private final Rect mIntersectRect = new Rect();
	private final Rect mRegionRect = new Rect();
	private InputStream mInputStream;
	private BitmapFactory.Options mOptions;
	private Bitmap mReusedBitmap;

	private int mImageWidth;
	private int mImageHeight;

	/**
	 * The stream is kept so recycleDecoder can close it; options must be non-null because
	 * initOptions writes into it.
	 */
	public RegionDecoder(InputStream inputStream, Bitmap reusedBitmap,
			BitmapFactory.Options options) throws IOException {
		mBitmapRegionDecoder = BitmapRegionDecoder.newInstance(inputStream,
				false);
		mReusedBitmap = reusedBitmap;
		mOptions = options;
		mInputStream = inputStream;
		initOptions();
	}

	/**
	 * No stream is stored here, so recycleDecoder has nothing to close for a decoder opened from a
	 * path.
	 */
	public RegionDecoder(String fPath, Bitmap reusedBitmap,
			BitmapFactory.Options options) throws IOException {
		mBitmapRegionDecoder = BitmapRegionDecoder.newInstance(fPath, false);
		mReusedBitmap = reusedBitmap;
		mOptions = options;
		initOptions();
	}

	private void initOptions() {
		if (mBitmapRegionDecoder != null) {
			mImageWidth = mBitmapRegionDecoder.getWidth();
			mImageHeight = mBitmapRegionDecoder.getHeight();
		}

		mOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		mOptions.inPreferQualityOverSpeed = true;
		mOptions.inPurgeable = true;
		if (Globfunc.isSupportAPI(11)) { // Build.VERSION_CODES.HONEYCOMB
			mOptions.inBitmap = mReusedBitmap;
		}
	}

	/**
	 * Builds fresh options when none exist or after recycleDecoder has requested cancel, because a
	 * cancelled Options object keeps mCancel set.
	 */
	public BitmapFactory.Options getOptions() {
		if (mOptions == null || mOptions.mCancel) {
			mOptions = new BitmapFactory.Options();
			mOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
			mOptions.inPreferQualityOverSpeed = true;
			mOptions.inPurgeable = true;
			if (Globfunc.isSupportAPI(11)) { // Build.VERSION_CODES.HONEYCOMB
				mOptions.inBitmap = mReusedBitmap;
			}
		}
		return mOptions;
	}

	/**
	 * Writes the size into the caller's Point and returns that same object, so reuse must not be
	 * null.
	 */
	public Point getImageSize(Point reuse) {
		Point imageSize = reuse;
		imageSize.set(mImageWidth, mImageHeight);

		return imageSize;
	}

	/**
	 * Example: level 2, tileLength 256, x 1024, y 0 asks for image pixels 1024 to 2048 in width
	 * and 0 to 1024 in height, with inSampleSize 4. On an image 1500 wide the overlap is 1024 to
	 * 1500, which decodes to about 119 pixels across and is drawn at offset (1024 - 1024) >> 2 = 0
	 * into a 256-square bitmap.
	 */
	public Tile getTileUsingRecycledBitmap(int level, int x, int y,
			int tileLength) {
		if (mBitmapRegionDecoder == null || mBitmapRegionDecoder.isRecycled()) {
			return null;
		}

		mOptions.inSampleSize = (1 << level);
		// Both rects are scratch fields that every call overwrites.
		Rect wantRegion = mRegionRect;
		Rect availableRegion = mIntersectRect;
		wantRegion.set(x, y, x + (tileLength << level), y
				+ (tileLength << level));

		availableRegion.set(0, 0, mImageWidth, mImageHeight);
		if (!availableRegion.intersect(wantRegion)) {
			return null;
		}

		// The reused bitmap is offered only when the whole tile lies inside the image, since a
		// clipped region decodes to a smaller bitmap than a full tile.
		if (!availableRegion.equals(wantRegion)) {
			mOptions.inBitmap = null;
		} else {
			mOptions.inBitmap = mReusedBitmap;
		}

		// Decode the bitmap
		Bitmap bmp = null;
		// Locking on the decoder makes recycleDecoder wait for a running decode before it frees
		// the decoder.
		synchronized (mBitmapRegionDecoder) {
			try {
				bmp = mBitmapRegionDecoder.decodeRegion(availableRegion,
						mOptions);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (bmp == null) {
			Log.e("PhotoPlayer", "Region Decode fail");
			return null;
		}

		if (availableRegion.equals(wantRegion)) {
			return new Tile(bmp, x, y, level, mImageWidth, mImageHeight,
					mReusedBitmap != bmp);
		}
		
		Bitmap cropBitmap = Bitmap.createBitmap(tileLength, tileLength,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(cropBitmap);
		canvas.drawBitmap(bmp, (availableRegion.left - wantRegion.left) >> level,
				(availableRegion.top - wantRegion.top) >> level, null);
		// The reused bitmap was supplied by the caller and stays alive; only a freshly allocated
		// decode is recycled after it has been copied.
		if (bmp != mReusedBitmap) {
			bmp.recycle();
		}

		return new Tile(cropBitmap, x, y, level, mImageWidth, mImageHeight, true);
	}

	/**
	 * Follows the same steps as getTileUsingRecycledBitmap, except that inBitmap keeps whatever
	 * the last call or initOptions left, and exceptions from decodeRegion are not caught.
	 */
	public synchronized Tile getTile(int level, int x, int y, int tileLength) {
		if (mBitmapRegionDecoder == null || mBitmapRegionDecoder.isRecycled()) {
			return null;
		}

		mOptions.inSampleSize = (1 << level);
		Rect wantRegion = mRegionRect;
		Rect availableRegion = mIntersectRect;
		wantRegion.set(x, y, x + (tileLength << level), y
				+ (tileLength << level));

		availableRegion.set(0, 0, mImageWidth, mImageHeight);
		if (!availableRegion.intersect(wantRegion)) {
			return null;
		}

		// Decode the bitmap
		Bitmap bmp = null;
		synchronized (mBitmapRegionDecoder) {
			bmp = mBitmapRegionDecoder.decodeRegion(availableRegion, mOptions);
		}

		if (bmp == null) {
			Log.e("PhotoPlayer", "Region Decode fail");
			return null;
		}

		if (availableRegion.equals(wantRegion)) {
			return new Tile(bmp, x, y, level, mImageWidth, mImageHeight,
					mReusedBitmap != bmp);
		} else {
			Bitmap cropBitmap = Bitmap.createBitmap(tileLength, tileLength,
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(cropBitmap);
			canvas.drawBitmap(bmp,
					(availableRegion.left - wantRegion.left) >> level,
					(availableRegion.top - wantRegion.top) >> level, null);

			if (bmp != mReusedBitmap) {
				bmp.recycle();
			}

			return new Tile(cropBitmap, x, y, level, mImageWidth, mImageHeight,
					true);
		}
	}

	public void recycleDecoder() {
		if (mBitmapRegionDecoder != null) {
			synchronized (mBitmapRegionDecoder) {
                mOptions.requestCancelDecode();
				mBitmapRegionDecoder.recycle();
			}
			if (mInputStream != null) {
				try {
					mInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
