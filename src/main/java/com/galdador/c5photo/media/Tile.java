/*
 * Holds one decoded bitmap piece with its left and top offset in the source image, its level, the
 * source image's size and whether it should be recycled after drawing. Fields are package-private
 * so other classes in this package read them directly. toString builds a debug line that includes
 * the bitmap's size or null.
 */
package com.galdador.c5photo.media;

import android.graphics.Bitmap;

public class Tile
{
	int mTop;
	int mLeft;
	int mLevel;
	int mSrcImageWidth;
	int mSrcImageHeight;
	Bitmap mBitmap;
	boolean mRecycleAfterDraw;

	public Tile(Bitmap bitmap, int left, int top, int level, int srcImageWidth, int srcImageHeight,
			boolean recycleAfterDraw)
	{
		mLeft = left;
		mTop = top;
		mLevel = level;
		mSrcImageHeight = srcImageHeight;
		mSrcImageWidth = srcImageWidth;
		mBitmap = bitmap;
		mRecycleAfterDraw = recycleAfterDraw;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer("Tile@" + this.hashCode());
		sb.append(" ,left:").append(mLeft);
		sb.append(" ,top:").append(mTop);
		sb.append(" ,level:").append(mLevel);
		sb.append(" ,srcImageHeight:").append(mSrcImageHeight);
		sb.append(" ,srcImageWidth:").append(mSrcImageWidth);
		if (mBitmap == null)
			sb.append(" ,Bitmap:").append("null");
		else
			sb.append(" ,Bitmap:").append(mBitmap.getWidth() + "/" + mBitmap.getHeight());
		return sb.toString();
	}
}
