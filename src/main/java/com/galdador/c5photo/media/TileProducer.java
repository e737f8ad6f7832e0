/*
 * Runs image decoding for the photo view on one TaskThread at display priority and delivers
 * results through a RegionCallBack. initRegionDecoder clears and cancels earlier work, then queues
 * a task that builds a RegionDecoder, or on API levels below 10 only reads the image size. That
 * task hands the decoder and size to the callback and then asks it to start decoding the whole
 * image. createAndDrawTiles and the drawTile methods queue tile or whole-bitmap decodes. On API 11
 * and above, one 256x256 bitmap is shared with every RegionDecoder built here until
 * releaseResource recycles it.
 */
package com.galdador.c5photo.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Point;
import android.net.Uri;
import android.os.Process;
import android.util.Log;

import com.galdador.aop.debug.L;
import com.galdador.c5photo.media.PhotoView.RegionCallBack;
import com.galdador.c5photo.util.BitmapDecoderUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class TileProducer
{
	public static final int TILE_LENGTH = 256;
	private TaskThread mExecutorService;
	private PhotoPlayer mPhotoPlayer;
	/**
	 * Sentinel size returned when the image cannot be read; its negative values fail the
	 * positive-size check in onFetchImageSizeEnd, so no decode starts.
	 */
	public Point mErrPoint = new Point(-TILE_LENGTH, -TILE_LENGTH);
	/**
	 * Null below API 11, which makes the sample size fall back to TILE_LENGTH in
	 * initDecoderObject.
	 */
	private Bitmap mReusedBitmap;

	public TileProducer(PhotoPlayer photoPlayer)
	{
		mExecutorService = new TaskThread("RegionDeocderService", Process.THREAD_PRIORITY_DISPLAY);
		mPhotoPlayer = photoPlayer;
		if (Globfunc.isSupportAPI(11))
		{
			mReusedBitmap = Bitmap.createBitmap(TILE_LENGTH, TILE_LENGTH, Bitmap.Config.ARGB_8888);
		}
	}

	/**
	 * Synchronized so two calls cannot interleave their clearing with another call's submit.
	 */
	public synchronized void initRegionDecoder(String imagePath, RegionCallBack regionCallBack)
	{
		mExecutorService.clearTask();
		mExecutorService.cancelRunningTask();
		InitRegionDecodeCallable initRegionCallable;
		// Below API 10 InitDecodeCallable only reads the size, so the callback receives a null
		// decoder.
		if (Globfunc.isSupportAPI(10))
		{
			initRegionCallable = new InitRegionDecodeCallable(imagePath, regionCallBack);
		}
		else
		{
			initRegionCallable = new InitDecodeCallable(imagePath, regionCallBack);
		}
		mExecutorService.submit(initRegionCallable);
	}

	class InitRegionDecodeCallable extends CancelableRunnable
	{
		protected RegionDecoder mRegionDecoder;
		protected Point mImageSize = new Point();
		protected String mImagePath;
		protected RegionCallBack mRegionCallBack;
		protected Options mOptions;

		public InitRegionDecodeCallable(String imagePath, RegionCallBack regionCallBack)
		{
			mImagePath = imagePath;
			mRegionCallBack = regionCallBack;
		}

		@Override
		public void doTask()
		{
			initDecoderObject();
			mRegionCallBack.setRegionDecoder(mRegionDecoder, mImageSize, mImagePath);
			onFetchImageSizeEnd();
		}

		protected void initDecoderObject()
		{
			try
			{
				mOptions = new BitmapFactory.Options();
				if (mImagePath.startsWith("content://"))
				{
					InputStream stream = mPhotoPlayer.getContentResolver().openInputStream(Uri.parse(mImagePath));
					try
					{
						mRegionDecoder = new RegionDecoder(stream, mReusedBitmap, mOptions);
					}
					finally
					{
						// The stream is closed here only when no decoder was built; on success it
						// is left open and handed to the RegionDecoder.
						if (mRegionDecoder == null && stream != null)
						{
							try
							{
								stream.close();
							}
							catch (IOException closeError)
							{
								closeError.printStackTrace();
							}
						}
					}
				}
				else
				{
					Point max_size = BitmapDecoderUtil.getInstance().fetchBitmapSize(mImagePath);
					// 我們的切圖是TILE_LENGTH*TILE_LENGTH大小，所以使用TILE_LENGTH*TILE_LENGTH最為初始值
					if (mReusedBitmap == null)
					{
						mOptions.inSampleSize = BitmapDecoderUtil.getInstance().calculateSampleSize(max_size,
								TILE_LENGTH, TILE_LENGTH);
					}
					else
					{
						// The shared bitmap is also TILE_LENGTH square, so this yields the same
						// sample size as the branch above.
						mOptions.inSampleSize = BitmapDecoderUtil.getInstance().calculateSampleSize(max_size,
								mReusedBitmap.getWidth(), mReusedBitmap.getHeight());
					}
					mRegionDecoder = new RegionDecoder(mImagePath, mReusedBitmap, mOptions);
				}
				mImageSize = mRegionDecoder.getImageSize(mImageSize);
			}
			catch (FileNotFoundException e)
			{
				// A missing file leaves the sentinel size, so onFetchImageSizeEnd starts no
				// decode.
				L.e("PhotoPlayer", "Can't find the file:" + mImagePath);
				mRegionDecoder = null;
				mImageSize = mErrPoint;
			}
			catch (IOException e)
			{
				// Decoder construction failed but the size is still read, so the callback gets a
				// real size with a null decoder and decoding is still started.
				Log.e("PhotoPlayer", "Can't init regionDecoder:" + mImagePath, e);
				mRegionDecoder = null;
				mOptions = new BitmapFactory.Options();
				if (mImagePath.startsWith("content://"))
				{
					mImageSize = getSizeFromStream(Uri.parse(mImagePath), mOptions);
				}
				else
				{
					mImageSize = BitmapDecoderUtil.getInstance().fetchBitmapSize(mImagePath, mOptions);
				}
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onCancel()
		{
			// Also asks an in-progress BitmapFactory decode that uses these options to stop early.
			super.onCancel();
			if (mOptions != null)
			{
				mOptions.requestCancelDecode();
			}
		}

		private void onFetchImageSizeEnd()
		{
			// Example: a 4000x3000 image requests the region (0, 0, 3999, 2999); the sentinel
			// (-256, -256) requests nothing.
			if (mImageSize != null && mImageSize.x > 0 && mImageSize.y > 0)
			{
				if (!isCanceled())
				{
					mRegionCallBack.startRegionDecode(0, 0, mImageSize.x - 1, mImageSize.y - 1);
				}
			}
		}
	}

	class InitDecodeCallable extends InitRegionDecodeCallable
	{
		public InitDecodeCallable(String imagePath, RegionCallBack regionCallBack)
		{
			super(imagePath, regionCallBack);
		}

		/**
		 * Skips building a RegionDecoder and only fills mImageSize and mOptions.
		 */
		@Override
		public void initDecoderObject()
		{
			mOptions = new BitmapFactory.Options();
			if (mImagePath.startsWith("content://"))
			{
				mImageSize = getSizeFromStream(Uri.parse(mImagePath), mOptions);
			}
			else
			{
				mImageSize = BitmapDecoderUtil.getInstance().fetchBitmapSize(mImagePath, mOptions);
			}
		}
	}

	/**
	 * Queues a decode of a single tile; with a null decoder the task does nothing.
	 */
	public void drawTile(final int level, final int left, final int top, final int length,
			final RegionCallBack regionCallBack, final RegionDecoder regionDecoder)
	{
		CancelableRunnable getTileCallable = new CancelableRunnable()
		{
			@Override
			void doTask()
			{
				if (regionDecoder != null)
				{
					Tile tile;
					if (Globfunc.isSupportAPI(11))
						tile = regionDecoder.getTileUsingRecycledBitmap(level, left, top, length);
					else
						tile = regionDecoder.getTile(level, left, top, length);

					if (tile != null)
						regionCallBack.drawTile(tile);
				}
			}
		};
		mExecutorService.submit(getTileCallable);
	}

	/**
	 * Queues a sampled decode of the whole image sized for width by height, delivered as a level-0
	 * tile marked recycle-after-draw.
	 */
	public void drawTile(final int width, final int height, final RegionCallBack regionCallBack, final String imagePath)
	{
		CancelableRunnable getTileCallable = new CancelableRunnable()
		{
			private Options mOptions;

			@SuppressWarnings("deprecation")
			@Override
			public void doTask()
			{
				mOptions = new Options();
				Bitmap bitmap = null;
				BitmapDecoderUtil instance = BitmapDecoderUtil.getInstance();
				if (imagePath.startsWith("content://"))
				{
					InputStream stream = null;
					try
					{
						Uri uri = Uri.parse(imagePath);
						stream = mPhotoPlayer.getContentResolver().openInputStream(uri);
						Point max_size = instance.fetchBitmapSize(stream);
						// The size read consumes the stream, so it is closed and reopened for the
						// real decode.
						stream.close();
						Options option = mOptions;
						option.inSampleSize = instance.calculateSampleSize(max_size, width, height);
						stream = mPhotoPlayer.getContentResolver().openInputStream(uri);
						bitmap = instance.getBitmap(stream, option);
					}
					catch (FileNotFoundException e)
					{
						e.printStackTrace();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					finally
					{
						if (stream != null)
						{
							try
							{
								stream.close();
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
						}
					}
				}
				else
				{
					bitmap = instance.getBitmap(imagePath, width, height, mOptions);
				}
				// Only a non-empty bitmap is passed on; on any failure the callback is never
				// called.
				if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0)
				{
					Tile tile = new Tile(bitmap, 0, 0, 0, bitmap.getWidth(), bitmap.getHeight(), true);
					if (tile != null)
						regionCallBack.drawMainBitmap(tile);
				}
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onCancel()
			{
				super.onCancel();
				if (mOptions != null)
				{
					mOptions.requestCancelDecode();
				}
			}

		};
		mExecutorService.submit(getTileCallable);
	}

	/**
	 * The thread is terminated before the shared bitmap is recycled; later tile requests cannot
	 * use it.
	 */
	public void releaseResource()
	{
		if (mExecutorService != null)
			mExecutorService.terminate();
		if (mReusedBitmap != null && !mReusedBitmap.isRecycled())
			mReusedBitmap.recycle();
	}

	/**
	 * Returns mErrPoint when the stream cannot be opened or is null.
	 */
	private Point getSizeFromStream(Uri uri, Options options)
	{
		Point max_size = mErrPoint;
		InputStream stream = null;
		try
		{
			stream = mPhotoPlayer.getContentResolver().openInputStream(uri);
			if (stream != null)
			{
				max_size = BitmapDecoderUtil.getInstance().fetchBitmapSize(stream, options);
			}
		}
		catch (FileNotFoundException e)
		{
			L.e("PhotoPlayer", "Can't find the file:" + uri.getPath());
		}
		finally
		{
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return max_size;
	}

	/**
	 * Nothing is queued for a null decoder or a visible region with a zero or negative side.
	 */
	public void createAndDrawTiles(int left, int top, Point visibleRegion, int level,
			RegionCallBack regionCallBack, RegionDecoder regionDecoder, int skipCount)
	{
		if (regionDecoder != null)
		{
			if (visibleRegion.x > 0 && visibleRegion.y > 0)
			{
				DoRegionDecoderCallable regionDecoderCallable;
				if (Globfunc.isSupportAPI(11))
					regionDecoderCallable = new DoRegionDecoderWithRecycleBitmapCallable();
				else
					regionDecoderCallable = new DoRegionDecoderCallable();

				regionDecoderCallable.mLeft = left;
				regionDecoderCallable.mTop = top;
				regionDecoderCallable.mLevel = level;
				regionDecoderCallable.mRegionDecoder = regionDecoder;
				regionDecoderCallable.mRegionCallBack = regionCallBack;
				regionDecoderCallable.mVisibleRegion = visibleRegion;
				regionDecoderCallable.mSkipCount = skipCount;
				mExecutorService.submit(regionDecoderCallable);
			}
		}
	}

	/**
	 * Used on API 11 and above to decode into the recycled bitmap instead of a new one.
	 */
	class DoRegionDecoderWithRecycleBitmapCallable extends DoRegionDecoderCallable
	{
		@Override
		protected Tile getTile(int gridSize, int translateX, int translateY)
		{
			return mRegionDecoder.getTileUsingRecycledBitmap(mLevel, translateX, translateY, TILE_LENGTH);
		}
	}

	class DoRegionDecoderCallable extends CancelableRunnable
	{
		public int mLeft;
		public int mTop;
		public int mLevel;
		public RegionDecoder mRegionDecoder;
		public Options options;
		public Point mVisibleRegion;
		public RegionCallBack mRegionCallBack;
		public int mSkipCount;

		@Override
		public void doTask()
		{
			if (mRegionDecoder != null)
			{
				options = mRegionDecoder.getOptions();
				Tile tile;
				// Each tile spans TILE_LENGTH << level source pixels; at level 2 that is 1024, and
				// a 2000x1500 visible region gives 2000/1024+1 = 2 columns and 2 rows, four tiles
				// in all.
				int gridSize = TILE_LENGTH << mLevel;
				int skipCount = 0;
				for (int x = 0; x < mVisibleRegion.x / gridSize + 1; x++)
				{
					for (int y = 0; y < mVisibleRegion.y / gridSize + 1; y++)
					{
						// Checked before every tile so a cancelled walk stops at the next tile.
						if (isCanceled())
						{
							return;
						}
						// The counter is incremented before the comparison, so the first
						// mSkipCount-1 tiles are skipped: 3 skips two, while 0 or 1 skips none.
						skipCount++;
						if (skipCount >= mSkipCount)
						{
							// Tile origins are the region's left and top plus whole grid steps, in
							// source pixels.
							tile = getTile(gridSize, mLeft + x * gridSize, mTop + y * gridSize);
							if (tile != null)
								mRegionCallBack.drawTile(tile);
						}
					}
				}
			}
		}

		protected Tile getTile(int gridSize, int translateX, int translateY)
		{
			return mRegionDecoder.getTile(mLevel, translateX, translateY, TILE_LENGTH);
		}
	}
}
