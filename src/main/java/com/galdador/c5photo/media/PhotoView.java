/*
 * Shows one photo in a custom View by drawing a single bitmap through a transform matrix, and
 * swaps in sharper bitmaps as they arrive. A thumbnail or file-cache bitmap comes in through
 * setBitmap. A background task then builds a mutable screen-sized copy, and the UI thread installs
 * it. Region decoding then paints source tiles into that copy through mCanvas, or replaces it
 * outright. Gestures and animations edit mMatrix directly. When an animation ends, the view snaps
 * to a multiple of 90 degrees, refits the scale and pulls edges back inside the view. A bit-flag
 * field, mMainBitmapState, records load progress and gates each step. The value -1 in it marks the
 * view as destroyed.
 */
package com.galdador.c5photo.media;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;

import com.galdador.aop.debug.L;
import com.galdador.c5photo.frag.uicmp.AdapterItem;
import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;

public class PhotoView extends View {

    public static final String TAG                       = "PhotoView";

    /**
     * Durations in milliseconds, passed as the duration of the scale, rotate and translate
     * animations built below.
     */
    public static final long   ANIMATION_TIME_SCALE      = 500;

    public static final long   ANIMATION_TIME_ROTATE     = 500;

    public static final long   ANIMATION_TIME_TRANSLATE  = 100;

    /**
     * Pixel slack allowed between the view's visible rect and the display edges before
     * getMovableGap refuses to compute any offset.
     */
    private static final int   TRANSLATE_MOVE_GAP        = 10;

    /**
     * Bit flags OR-ed into mMainBitmapState; isPassed tests whether any bit of a mask is set, so
     * several stages can be recorded at once.
     */
    private static final int   BITMAP_STATUS_NONE        = 0;

    private static final int   BITMAP_STATUS_THUMBNAIL   = 1 << 0;

    private static final int   BITMAP_STATUS_FILE_CACHE  = 1 << 1;

    private static final int   BITMAP_STATUS_REGION_DECODE_START  = 1 << 2;

    private static final int   BITMAP_STATUS_REGION_DECODE_END  = 1 << 3;

    private static final int   BITMAP_STATUS_SCREEN_SIZE_CREATED    = 1 << 4;

    private static final int   BITMAP_STATUS_SCREEN_SIZE_CREATING   = 1 << 5;


    /** 屏幕中心点 */
    private static PointF      sViewCenterPoint        = new PointF();


    /**
     * Used by the region callbacks to paint tiles onto mCanvas; onDraw uses mDrawPaint instead.
     */
    private Paint              mPaint                  = new Paint(
                                                               Paint.FILTER_BITMAP_FLAG);

    private Paint              mDrawPaint              = new Paint(
                                                               Paint.FILTER_BITMAP_FLAG);

    /**
     * The bitmap onDraw renders; replaced in stages (caller bitmap, screen-size copy,
     * region-decoded bitmap) and recycled by reset only once the screen-size copy exists.
     */
    private Bitmap             mMainBmp                = null;

    /**
     * Canvas over the mutable screen-size bitmap; non-null only after that bitmap is installed,
     * and startRegionDecode does nothing while it is null.
     */
    private Canvas             mCanvas;

    private RegionDecoder      mRegionDecoder;

    /** 屏幕宽度 */
    private float              mViewWidth;

    private float              mViewHeight;

    /** 视图角度 */
    private int                mViewDegree;

    /**
     * Fit scale for the current orientation; getCurrentScale divides the matrix scale by it, so a
     * zoom of 1 means the bitmap exactly fits the view.
     */
    private float              mDefualtScale;

    private String             mImagePath;

    private TileProducer       mTileProducer;
    private PhotoPlayer        mPhotoPlayer;

    private PhotoInfoHelper    mPhotoInfoHelper;


    private TaskThread         mExecutorService;

    private Point              mImageSize;

    private RegionCallBack     mRegionCallBack;

    private AnimationProducer  mAnimationProducer;

    private AnimationCallBack  mAnimationCallBack;

    private Matrix             mMatrix;

    /**
     * Scratch buffer refreshed by getCurrentScale and getCurrentDegree; getLeftTopPoint and
     * isOverEdge read the translation from it, so one of those calls must come first.
     */
    private float[]            mValues                 = new float[9];

    private MessageManager     mMessageManager;

    private AnimationSet       mAnimationSet;

    /**
     * Progress bits built from the BITMAP_STATUS_* flags, or -1 once onDestory runs; -1 has every
     * bit set, so isPassed is then true for all masks.
     */
    private int                mMainBitmapState        = BITMAP_STATUS_NONE;

    private float              mVerGap                 = 0;                //ImageView与边框的空位(边与View距离保持相对位置)

    private float              mHorGap                 = 0;

    /**
     * Tiles drawn since region decoding started; reset to 0 at start and handed to the tile
     * producer on each request.
     */
    private int                mCount                  = 0;

    /**
     * Reused result object returned by getLeftTopPoint; callers get the same instance each time,
     * so its values change on the next call.
     */
    private PointF             mLeftTopPoint           = new PointF();

    /**
     * Set before an animation starts so that onAnimationEnd runs one corrective translate; cleared
     * before that translate starts, so its own end does not repeat it.
     */
    private boolean            mIsNeedToFit            = false;

    /**
     * Marks that the snapped angle changed, so onAnimationEnd stores the new degree through the
     * info helper and recomputes the gaps.
     */
    private boolean            mIsNeedToUpdateThumbnail= false;

    /**
     * Guards against requesting a second region decoder while one is being built; cleared in
     * setRegionDecoder.
     */
    private boolean            mIsInitingRegionDecoder = false;

    private boolean            mIsParsePhotoWithSoundEnd = false;

    private AdapterPhotoItem   mAdapterPhotoItem;

    private LoadBitmapCallable mLoadBitmapCallable;

    /**
     * 构造函数,需要先在xml中声明mPhotoView
     *
     * @param context
     * @param attrs
     */
    public PhotoView(Context context, AttributeSet attrs) {
        // The hosting context must be a PhotoPlayer, since the cast fails otherwise; the player
        // supplies the shared helper, tile producer, message manager and executor.
        super(context, attrs);
        mPhotoPlayer = (PhotoPlayer) context;
        mPhotoInfoHelper = mPhotoPlayer.getPhotoInfoHelper();

        mAnimationCallBack = new AnimationCallBack();

        mRegionCallBack = new RegionCallBack();

        mMatrix = new Matrix();

        mAnimationProducer = AnimationProducer.getInstance();

        mTileProducer = mPhotoPlayer.getTileProducer();

        mMessageManager = mPhotoPlayer.getMessageManager();

        mExecutorService = mPhotoPlayer.getExecutorService();

        mAnimationSet = new AnimationSet(true);
        // Slideshow effect: zoom from 1 to 1.2 over 5000 ms, with a fade to transparent starting
        // at 4750 ms and lasting 2500 ms; startSlideShow resets and reuses this set.
        Animation animation = mAnimationProducer.getScaleAnimation(mAnimationCallBack, 1f, 1.2f, null, 5000);
        mAnimationSet.addAnimation(animation);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f,0.0f);
        alphaAnimation.setDuration(2500);
        alphaAnimation.setStartOffset(4750);
        alphaAnimation.setFillAfter(false);
        mAnimationSet.addAnimation(alphaAnimation);
        mAnimationSet.setFillBefore(false);


    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws nothing until a live bitmap is set; the matrix carries the translation, rotation
        // and scale that fit and gestures have applied.
        if (mMainBmp != null && !mMainBmp.isRecycled()) {
            if (canvas != null) {
                canvas.drawBitmap(mMainBmp, mMatrix, mDrawPaint);
            }
        }
    }

    /** 设置当前要显示的图片对应Item */
    public void setAdaptPhotoItem(AdapterPhotoItem adapterItem) {
        // Reads the display size before fitting, because adjustView centers and scales against
        // mViewWidth and mViewHeight.
        Point point = mPhotoPlayer.getDisplaySize();
        mViewWidth = point.x;
        mViewHeight = point.y;
        sViewCenterPoint.x = mViewWidth / 2;
        sViewCenterPoint.y = mViewHeight / 2;
        mAdapterPhotoItem = adapterItem;
        adjustView(mViewDegree, true);
    }

    public AdapterItem getAdapterItem() {
        return mAdapterPhotoItem;
    }

    /**
     * Takes the orientation from the info helper instead of assuming upright, then refits and
     * redraws.
     */
    public void setBitmap(Bitmap bitmap) {
        mMainBmp = bitmap;
        mViewDegree = mPhotoInfoHelper.getBitmapOrientation(mAdapterPhotoItem);
        adjustView(mViewDegree, true);
        invalidate();
    }

    /**
     * Ignores bitmaps for an item other than the current one. The first bitmap becomes mMainBmp
     * and records whether it was a thumbnail (shown at 0 degrees) or a file-cache image (shown at
     * its stored orientation, hiding the loading view). While no screen-size copy exists or is
     * being made, each call schedules LoadBitmapCallable. That task is given mMainBmp, which may
     * be an earlier bitmap rather than the argument. Once a copy exists or is in progress, later
     * calls only start region decoding if it has not begun.
     */
    public void setBitmap(Bitmap bitmap, boolean isThumbnail, AdapterItem adapterItem) {
        if(bitmap == null || bitmap.isRecycled() || mAdapterPhotoItem != adapterItem){
            return;
        }
        if(mMainBmp == null || !isPassed(BITMAP_STATUS_SCREEN_SIZE_CREATED | BITMAP_STATUS_SCREEN_SIZE_CREATING)){
            Log.d(TAG, "isThumbnail:" + isThumbnail);
            if (mMainBmp == null) {
                mMainBmp = bitmap;
                if (isThumbnail) {
                    //缩略图默认正放
                    mViewDegree = 0;
                    mMainBitmapState |= BITMAP_STATUS_THUMBNAIL;
                } else {
                    mViewDegree = mPhotoInfoHelper.getBitmapOrientation(mAdapterPhotoItem);
                    mMainBitmapState |= BITMAP_STATUS_FILE_CACHE;
                    mPhotoPlayer.setLoadingViewVisibility(View.GONE);
            }
                adjustView(mViewDegree, true);
            }
            mMainBitmapState |= BITMAP_STATUS_SCREEN_SIZE_CREATING;
            mLoadBitmapCallable = new LoadBitmapCallable();
            mLoadBitmapCallable.mBitmap = mMainBmp;
            mLoadBitmapCallable.mIsThumbnail = isThumbnail;
            mLoadBitmapCallable.mLoadAdapterItem = mAdapterPhotoItem;
            mExecutorService.submit(mLoadBitmapCallable);
        }else if(!isPassed(BITMAP_STATUS_REGION_DECODE_START)){
            triggerRegionDecode();
        }
    }

    /**
     * Background task that turns the current bitmap into a mutable, enlarged copy capped at 2000
     * px per side, then installs it on the UI thread.
     */
    class LoadBitmapCallable extends CancelableRunnable{

        public Bitmap mBitmap;
        public Boolean mIsThumbnail;
        public AdapterItem mLoadAdapterItem;

        /**
         * Clears the creating bit so that a later setBitmap can schedule a new copy; the XOR runs
         * only when the bit is set, so it cannot turn the bit back on.
         */
        @Override
        public void onCancel() {
            super.onCancel();
            if(isPassed(BITMAP_STATUS_SCREEN_SIZE_CREATING)){
                mMainBitmapState ^= BITMAP_STATUS_SCREEN_SIZE_CREATING;
            }

        }

        /**
         * Picks an integer scale from the larger of the two orientation fits, rounded up, then
         * steps down by 1 until neither side exceeds 2000. For example, 500x300 on a 1080x1920
         * display gives fits of 2.16 and 3.6, so ceil gives 4 and the copy is 2000x1200. For
         * 3000x2000 the fit ceils to 1, steps to 0, and falls back to 2000/3000, about 0.667.
         * Thumbnails are also pre-rotated by the negative of their stored orientation.
         */
        @Override
        public void doTask() {

            if(mBitmap == null || mBitmap.isRecycled() || mLoadAdapterItem != mAdapterPhotoItem){
                return;
            }
            Point point = ((PhotoPlayer) getContext()).getDisplaySize();
            mViewWidth = point.x;
            mViewHeight = point.y;
            float scaleX = Math.min(mViewWidth / mBitmap.getWidth(), mViewHeight/ mBitmap.getHeight());
            float scaleY = Math.min(mViewHeight / mBitmap.getWidth(), mViewWidth / mBitmap.getHeight());
            float scale = (float) Math.ceil(Math.max(scaleX, scaleY));
            while (mBitmap.getWidth() * scale > 2000f
                    || mBitmap.getHeight() * scale > 2000f) {
                scale = scale - 1;
            }
            if (scale <= 0) {
                scale = 2000f / Math.max(mBitmap.getWidth(), mBitmap.getHeight());
            }
            mDefualtScale = scale;
            Matrix matrix = new Matrix();
            if (mIsThumbnail) {
                mViewDegree = mPhotoInfoHelper.getBitmapOrientation(mLoadAdapterItem);
                matrix.postRotate(mViewDegree * -1);
            }
            matrix.postScale(scale, scale);
            // Re-checks before the costly createBitmap: the source may have been recycled, the
            // task cancelled, or reset may have cleared both source flags.
            if (mBitmap.isRecycled() || isCanceled() || !isPassed(BITMAP_STATUS_THUMBNAIL | BITMAP_STATUS_FILE_CACHE)) {
                return;
            }
            Bitmap screenSizeBitmap;
            try {
                screenSizeBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
                // createBitmap can return the source itself when no transform applies, or an
                // immutable bitmap; both are copied into a mutable one because mCanvas later draws
                // tiles into it.
                if (screenSizeBitmap == mBitmap) {
                    screenSizeBitmap = mBitmap.copy(mBitmap.getConfig(), true);
                } else if (!screenSizeBitmap.isMutable()) {
                    Bitmap bitmap = screenSizeBitmap.copy(mBitmap.getConfig(), true);
                    screenSizeBitmap.recycle();
                    screenSizeBitmap = bitmap;
                }
            } catch (Exception e) {
                Message decodeFailedMessage = mMessageManager.obtainMessage(10016, mLoadAdapterItem);
                mMessageManager.sendMsg(decodeFailedMessage);
                L.e("PhotoPlayer", "thumbnail bitmap is illegal", e);
                return;
            } catch (OutOfMemoryError error) {
                Message decodeFailedMessage = mMessageManager.obtainMessage(10016, mLoadAdapterItem);
                mMessageManager.sendMsg(decodeFailedMessage);
                L.e("PhotoPlayer", "OutofMemory", error);
                return;
            }
            final Bitmap largeBitmap = screenSizeBitmap;
            mPhotoPlayer.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // -1 表示PhotoView已经销毁
                    if (mMainBitmapState == -1) {
                        largeBitmap.recycle();
                    } else {
                        // Installing the copy, creating mCanvas and setting the created bit happen
                        // together, so region decoding can start as soon as the canvas exists.
                        mMainBmp = largeBitmap;
                        mCanvas = new Canvas(mMainBmp);
                        mMainBitmapState |= BITMAP_STATUS_SCREEN_SIZE_CREATED;
                        if(isPassed(BITMAP_STATUS_SCREEN_SIZE_CREATING)){
                            mMainBitmapState ^= BITMAP_STATUS_SCREEN_SIZE_CREATING;
                        }
                        adjustView(mViewDegree, true);
                        if(!mIsThumbnail){
                            mPhotoPlayer.setLoadingViewVisibility(View.GONE);
                        }
                        // Region decoding starts unless the task was cancelled and the item is no
                        // longer the player's current one.
                        if(!isCanceled() || mPhotoPlayer.getCurrentItem() == mAdapterPhotoItem){
                            triggerRegionDecode();
                        }
                    }
                }
            });
        }
    }

    /**
     * Stores the path used for region decoding; while an animation is still running, decoding is
     * left for a later trigger such as setBitmap.
     */
    public void setRegionDecodeImagePath(String imagePath){
        mImagePath = imagePath;
        if(getAnimation() == null || getAnimation().hasEnded()){
            triggerRegionDecode();
        }
    }

    /**
     * 横竖屏转换时调用
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-reads the display size after a rotation and refits; a running animation is cleared
        // unless the player is in slideshow mode, where the slideshow set keeps running.
        Point point = mPhotoPlayer.retreatDisplaySize();
        mViewWidth = point.x;
        mViewHeight = point.y;
        sViewCenterPoint.x = mViewWidth/ 2;
        sViewCenterPoint.y = mViewHeight/ 2;
        if(getAnimation() != null && !mPhotoPlayer.isSlideShowMode()){
            clearAnimation();
        }
        adjustView(mViewDegree,true);
    }


    /**
     * Cancels a pending screen-size copy so that it does not install a bitmap into a detached
     * view.
     */
    @Override
    protected void onDetachedFromWindow() {
        if(mLoadBitmapCallable != null){
            mLoadBitmapCallable.cancel();
            mLoadBitmapCallable = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * 将图片放入View的可视范围内
     *
     * @param mainThread 是主线程调
     */
    private void adjustView(int degrees,boolean mainThread) {
        // Rebuilds the matrix from scratch. It centers the bitmap, rotates it about the view
        // center, then scales it about the center by the smaller axis fit, with the axes swapped
        // at 90 or 270 degrees. For example, a 2000x1200 bitmap in a 1080x1920 view at 0 degrees
        // gets fits 0.54 and 1.6, so the scale is 0.54, mHorGap is 0 and mVerGap is (1920-648)/2 =
        // 636. The mainThread flag picks invalidate or postInvalidate.
        if (mMainBmp != null) {
            mMatrix.reset();
            mViewDegree = degrees;
            float dx = ( mViewWidth - mMainBmp.getWidth()) / 2;
            float dy = ( mViewHeight - mMainBmp.getHeight()) / 2;
            mMatrix.postTranslate(dx, dy);
            Log.d(TAG, "adjustView.degrees:" + degrees);
            mMatrix.postRotate(degrees, mViewWidth / 2, mViewHeight / 2);
            float scaleX;
            float scaleY;
            if(degrees % 180 == 0){
                scaleX = mViewWidth / mMainBmp.getWidth();
                scaleY = mViewHeight / mMainBmp.getHeight();
            } else{
                scaleX = mViewHeight / mMainBmp.getWidth();
                scaleY = mViewWidth / mMainBmp.getHeight();
            }
            Log.d(TAG, "mMainBmp.getWidth():"+mMainBmp.getWidth() +",mMainBmp.getHeight():"+mMainBmp.getHeight());
            Log.d(TAG, "scaleX:"+scaleX +",scaleY:"+scaleY);
            mDefualtScale = Math.min(scaleX, scaleY);
            if(degrees % 180 == 0){
                mHorGap = ( mViewWidth - mMainBmp.getWidth() * mDefualtScale) / 2;
                mVerGap = (mViewHeight- mMainBmp.getHeight() * mDefualtScale) / 2;
            } else{
                mHorGap = ( mViewWidth - mMainBmp.getHeight() * mDefualtScale) / 2;
                mVerGap = (mViewHeight- mMainBmp.getWidth() * mDefualtScale) / 2;
            }
            //以屏幕中心点为中心缩放
            mMatrix.postScale(mDefualtScale, mDefualtScale, mViewWidth / 2, mViewHeight / 2);
            if(mainThread){
                invalidate();
            } else{
                postInvalidate();
            }
        }

    }

    /**
     * 屏幕缩放调用
     *
     * @param deltaFactor 缩放系数
     * @param centerPoint 缩放中心点 如果传null 则以屏幕中心为中心缩放
     */
    public void scale(float deltaFactor, PointF centerPoint) {
        // Refuses any step that would leave the zoom (relative to the fit) outside 0.8 to 5.2; for
        // example, at zoom 5 a delta of 1.1 would give 5.5 and is dropped.
        if(getCurrentScale() * deltaFactor < 0.8f ||
                getCurrentScale() * deltaFactor > 5.2f){
            return;
        }
        if (centerPoint == null) {
            centerPoint = sViewCenterPoint;
        }
        mMatrix.postScale(deltaFactor, deltaFactor, centerPoint.x, centerPoint.y);
        invalidate();
    }

    /**
     * 屏幕旋转调用
     *
     * @param deltaAngle  旋转角度(顺时针)
     * @param centerPoint 旋转中心点 如果传null 则以屏幕中心为中心旋转
     */
    public void rotate(float deltaAngle, PointF centerPoint) {
        // Rotates about the given point, or about the view center computed from the current size
        // when the point is null.
        if (centerPoint != null) {
            mMatrix.postRotate(deltaAngle, centerPoint.x, centerPoint.y);
        } else {
            mMatrix.postRotate(deltaAngle, mViewWidth / 2, mViewHeight / 2);
        }
        invalidate();
    }


    /**
     * 屏幕平移调用
     *
     * @param dx x轴移动距离
     * @param dy y轴移动距离
     */
    public void translate(float dx, float dy) {
        mMatrix.postTranslate(dx, dy);
        invalidate();
    }


    /**
     * 获取缩放动画
     */
    public Animation getScaleAnimation(float dstFactor, PointF centerPoint, long duration) {
        // Builds a scale animation from the current relative zoom to dstFactor, so a target of 1
        // returns the image to its fitted size.
        mMatrix.getValues(mValues);
        float currentFactor = getCurrentScale();
        Animation animation = mAnimationProducer.getScaleAnimation(mAnimationCallBack, currentFactor, dstFactor, centerPoint, duration);
        return animation;
    }


    /**
     * 获取缩放动画
     * @param dstFactor 缩放系数
     * @param currentFactor 当前系数
     * @return
     */
    public Animation getScaleAnimation(float dstFactor, float currentFactor, PointF centerPoint, long duration) {
        // Same as above, but the caller supplies the starting zoom instead of reading it from the
        // matrix.
        Animation animation = mAnimationProducer.getScaleAnimation(mAnimationCallBack, currentFactor, dstFactor, centerPoint, duration);
        return animation;
    }


    /**
     * 获取旋转动画
     */
    public Animation getRotateAnimation(float dstDegree, PointF centerPoint, long duration) {
        // Starts the rotate animation from the matrix's present angle, so the animation only
        // covers the remaining turn.
        float currentDegree = getCurrentDegree();
        Animation animation = mAnimationProducer.getRotateAnimation(mAnimationCallBack, currentDegree, dstDegree, centerPoint, duration);
        return animation;
    }


    /**
     * 获取平移动画
     */
    public Animation getTransalteAnimation(float deltaX, float deltaY, long duration) {
        // Animates a relative move from 0,0 by the given deltas; AnimationCallBack.translate
        // applies each offset it receives to the matrix.
        return mAnimationProducer.getMoveAnimation(mAnimationCallBack, 0, 0, deltaX, deltaY, duration);
    }


    /**
     * 返回当前的旋转角度
     *
     * @return
     */
    private float getCurrentDegree() {
        mMatrix.getValues(mValues);
        // A clockwise rotation by t stores cos t in MSCALE_X and -sin t in MSKEW_X, so atan2
        // yields -t and negating it gives t. Results are wrapped into 0 to 360; for example, a 90
        // degree turn gives atan2(-1, 0) = -90, which becomes 90.
        float currentDegree = (-1) * (float) (Math.atan2(mValues[Matrix.MSKEW_X], mValues[Matrix.MSCALE_X]) * 180 / Math.PI);
        if (currentDegree < 0) {
            currentDegree += 360;
        }
        return currentDegree;
    }

    /**
     * 返回当前的缩放系数
     *
     * @return
     */
    public float getCurrentScale() {
        mMatrix.getValues(mValues);
        // The length of the first matrix column is the absolute scale whatever the rotation;
        // dividing by the fit scale gives the relative zoom, so 1.0 means fitted.
        return (float) Math.sqrt(mValues[Matrix.MSCALE_X] * mValues[Matrix.MSCALE_X] + mValues[Matrix.MSKEW_Y] * mValues[Matrix.MSKEW_Y]) / mDefualtScale;
    }

    /**
     * 计算平移后是否超出该图片父控件的边框
     *
     * @return
     */
    public boolean isOverEdge(float distanceX) {
        // Answers true (treat as over the edge) when the view does not span the full width or has
        // no bitmap. Otherwise it finds the image's horizontal extent from the translation, using
        // the snapped angle. At 90 and 180 degrees the bitmap origin sits on the right, so the
        // width is subtracted to get the left edge. The result is true when moving right would
        // open a gap at the left, or moving left would open a gap at the right.
        Rect rect = new Rect();
        getGlobalVisibleRect(rect);
        int newDegree = 0;
        if (rect.left <= 0 && rect.right >= mViewWidth) {
            if (mMainBmp == null) {
                return true;
            }
            float scale = getCurrentScale() * mDefualtScale;
            float nowPositionLeft = mValues[Matrix.MTRANS_X];
            float nowPositionRight;
            newDegree = Math.round(getCurrentDegree() / 90) * 90;
            switch (newDegree) {
                case 0:
                case 360:
                    nowPositionRight = nowPositionLeft + (mMainBmp.getWidth() * scale);
                    break;
                case 90:
                    nowPositionLeft -= (mMainBmp.getHeight() * scale);
                    nowPositionRight = nowPositionLeft + (mMainBmp.getHeight() * scale);
                    break;
                case 180:
                    nowPositionLeft -= (mMainBmp.getWidth() * scale);
                    nowPositionRight = nowPositionLeft + (mMainBmp.getWidth() * scale);
                    break;
                case 270:
                    nowPositionRight = nowPositionLeft + (mMainBmp.getHeight() * scale);
                    break;
                default:
                    nowPositionRight = nowPositionLeft + (mMainBmp.getWidth() * scale);
                    break;
            }
            nowPositionLeft += distanceX;
            nowPositionRight += distanceX;
            return (distanceX > 0 && nowPositionLeft > 0) ||
                    (distanceX < 0 && nowPositionRight < mViewWidth);
        }
        return true;
    }

    /**
     * 获取当前图片可以移动的距离
     * @param newPoint
     * @return
     */
    public PointF getMovableGap(PointF newPoint){
        // Returns null when there is no bitmap or the view's visible rect is off the display by
        // more than the gap. Otherwise it clamps the requested move so that no image edge crosses
        // inward past the view border. For example, with the right edge at 1500 in a 1080 view, a
        // move of -600 becomes -420. Each axis stays 0 when the image does not extend past that
        // side.
        PointF offsetPoint = null;
        if(mMainBmp != null){
            Rect rect = new Rect();
            getGlobalVisibleRect(rect);
            int newDegree = 0;
            if (rect.left > TRANSLATE_MOVE_GAP || rect.right < mViewWidth - TRANSLATE_MOVE_GAP){
                return offsetPoint;
            }
            newDegree = Math.round(getCurrentDegree() / 90 ) * 90;
            float scale = getCurrentScale() * mDefualtScale;
            PointF leftTop = getLeftTopPoint(newDegree, scale);
            float right;
            float bottom;
            if(newDegree == 90 || newDegree == 270){
                right = (leftTop.x + mMainBmp.getHeight() * scale);
                bottom = leftTop.y + mMainBmp.getWidth() * scale;
            } else{
                right = (leftTop.x + mMainBmp.getWidth() * scale);
                bottom = leftTop.y + mMainBmp.getHeight() * scale;
            }
            offsetPoint = new PointF();
            if(newPoint.x < 0 && right > mViewWidth){
                if(right - mViewWidth > -newPoint.x){
                    offsetPoint.x = newPoint.x;
                } else{
                    offsetPoint.x = mViewWidth - right;
                }
            } else if(newPoint.x > 0 && leftTop.x < 0){
                if(0 - leftTop.x > newPoint.x){
                    offsetPoint.x = newPoint.x;
                } else{
                    offsetPoint.x = 0 - leftTop.x;
                }
            }
            if(newPoint.y < 0 && bottom > mViewHeight){
                if(bottom - mViewHeight > -newPoint.y){
                    offsetPoint.y = newPoint.y;
                } else{
                    offsetPoint.y = mViewHeight - bottom;
                }
            } else if(newPoint.y > 0 && leftTop.y < 0){
                if(0 - leftTop.y > newPoint.y){
                    offsetPoint.y = newPoint.y;
                } else{
                    offsetPoint.y = 0 - leftTop.y;
                }
            }
        }
        return offsetPoint;
    }

    /**
     * MTRANS holds where bitmap pixel 0,0 landed, and the rotation moves that pixel off the
     * top-left corner. At 90 degrees it is top-right, at 180 bottom-right and at 270 bottom-left,
     * so the scaled size is subtracted on the matching axes. The translation is read from mValues,
     * so the caller must refresh that buffer first.
     */
    private PointF getLeftTopPoint(int newDegree,float scale){
        float nowPositionX = mValues[Matrix.MTRANS_X];
        float nowPositionY = mValues[Matrix.MTRANS_Y];
        if(newDegree == 180){
            nowPositionX -= mMainBmp.getWidth() * scale;
            nowPositionY -= mMainBmp.getHeight() * scale;
        }
        if(newDegree == 90){
            nowPositionX -= mMainBmp.getHeight() * scale;
        }
        if(newDegree == 270){
            nowPositionY -= mMainBmp.getWidth() * scale;
        }
        mLeftTopPoint.x = nowPositionX;
        mLeftTopPoint.y = nowPositionY;
        return mLeftTopPoint;
    }
    /**
     * 检查动画停止后，图像位置是否需要修正
     */
    public void checkViewState(){
        // Runs after a gesture. It snaps the angle to the nearest 90 degrees; for example, 100/90
        // rounds to 1, giving 90, and 350 rounds to 4, giving 360, which matches 0 by the modulo
        // test. If the angle changed, the fit scale is recomputed when the axes swap, and the zoom
        // animates back to 1. Otherwise the zoom is clamped into 1 to 4.333333. mIsNeedToFit makes
        // onAnimationEnd recenter afterwards.
        if(mMainBmp == null || mMainBmp.isRecycled()){
            return;
        }

        AnimationSet animationSet = new AnimationSet(true);
        //调整需要旋转到的角度
        int newDegree = Math.round(getCurrentDegree() / 90) * 90;

        //计算该角度需要的口缩放系数
        if(mViewDegree % 360 != newDegree % 360){
            mIsNeedToUpdateThumbnail = true;
        }
        Animation rotateAnimation = getRotateAnimation(newDegree, sViewCenterPoint, ANIMATION_TIME_ROTATE);
        animationSet.addAnimation(rotateAnimation);
        float scale = getCurrentScale();
        if(mIsNeedToUpdateThumbnail){
            if(mViewDegree % 180 != newDegree % 180){
                float scaleX;
                float scaleY;
                if(newDegree % 180 == 0){
                    scaleX = mViewWidth / mMainBmp.getWidth();
                    scaleY = mViewHeight / mMainBmp.getHeight();
                } else{
                    scaleX = mViewHeight / mMainBmp.getWidth();
                    scaleY = mViewWidth / mMainBmp.getHeight();
                }
                mDefualtScale = Math.min(scaleX, scaleY);
          }
            //旋转后需要把图像还原到刚刚进入View时的尺寸
            Animation scaleAnimation = getScaleAnimation(1f, scale, sViewCenterPoint, ANIMATION_TIME_SCALE);
            animationSet.addAnimation(scaleAnimation);
        } else if(scale > 4.333333f){
            //图片存在该角度下缩放过的情况需要调整缩放大小
            Animation scaleAnimation = getScaleAnimation(4.333333f, scale, sViewCenterPoint, ANIMATION_TIME_SCALE);
            animationSet.addAnimation(scaleAnimation);
        } else if(scale < 1){
            Animation scaleAnimation = getScaleAnimation(1, scale, sViewCenterPoint, ANIMATION_TIME_SCALE);
            animationSet.addAnimation(scaleAnimation);
        }
        mIsNeedToFit = true;
        startAnimation(animationSet);
    }

    /**
     * 启动幻灯片
     * @return
     * 图片是否可以进入幻灯片
     */
    public synchronized boolean startSlideShow(){
        // Synchronized, and starts only when region decoding has finished, the player is in
        // slideshow mode and no animation is running; reset() makes the shared set play again from
        // its start.
        if(canSlideShow() && mPhotoPlayer.isSlideShowMode() && (getAnimation() == null ||
                getAnimation().hasEnded())){
            mAnimationSet.reset();
            startAnimation(mAnimationSet);
            return true;
        }
        return false;
    }

    /**
     * 终止幻灯片
     */
    public void stopSlideShow(){
        // Clears any running slideshow or gesture animation, and refits because the animation may
        // have left the matrix zoomed or shifted.
        if(getAnimation() != null){
            clearAnimation();
        }
        adjustView(mViewDegree,true);
    }

    /**
     * Called by View when an animation finishes. If the angle changed, the new snapped degree and
     * the old one are stored through the helper before mViewDegree is overwritten. If a fit is
     * pending, one translate is computed: axes smaller than the view are centered, and axes larger
     * than it have any inner gap closed. For example, with the left edge at 200 and the right at
     * 800 in a 1080 view, dx is 40. With the left at 100 and the right at 1300, dx is -100.
     */
    @Override
    protected void onAnimationEnd() {
        if(mIsNeedToUpdateThumbnail){
            mPhotoInfoHelper.updatePhotoDegree(mAdapterPhotoItem, Math.round(getCurrentDegree() / 90) * 90, mViewDegree);
            mViewDegree = Math.round(getCurrentDegree() / 90) * 90;
        }
        if(mIsNeedToFit){
            mIsNeedToFit = false;
            // getCurrentScale refreshes mValues, which getLeftTopPoint reads on the next line.
            float scale = getCurrentScale() * mDefualtScale;
            PointF leftTop = getLeftTopPoint(mViewDegree, scale);
            float right;
            float bottom;
            if(mViewDegree == 90 || mViewDegree == 270){
                right = (leftTop.x + mMainBmp.getHeight() * scale);
                bottom = leftTop.y + mMainBmp.getWidth() * scale;
            } else{
                right = (leftTop.x + mMainBmp.getWidth() * scale);
                bottom = leftTop.y + mMainBmp.getHeight() * scale;
            }
            //需要调整图片水平和垂直方向位置时的平移距离
            float dx = -1 * (leftTop.x + right - mViewWidth) / 2;
            float dy = -1 * (leftTop.y + bottom - mViewHeight) / 2;
            if(right - leftTop.x > mViewWidth){
                if(leftTop.x > 0){
                    dx = -leftTop.x;
                } else if(right < mViewWidth){
                    dx = mViewWidth - right;
                } else {
                    dx = 0;
                }
            }
            if(bottom - leftTop.y > mViewHeight){
                if(leftTop.y > 0){
                    dy = -leftTop.y;
                } else if(bottom < mViewHeight){
                    dy = mViewHeight - bottom;
                } else {
                    dy = 0;
                }
            }
            if(mIsNeedToUpdateThumbnail){
                mHorGap = ( mViewWidth - (right - leftTop.x)) / 2;
                mVerGap = (mViewHeight- (bottom - leftTop.y)) / 2;
            }
            Animation animation = getTransalteAnimation(dx, dy, ANIMATION_TIME_TRANSLATE);
            startAnimation(animation);
        }
        // Cleared here on every animation end, so the translate started above ends without storing
        // the degree again.
        mIsNeedToUpdateThumbnail = false;
    }

    /**
     * 旋转一次90度
     *
     * @param clockwise
     */
    public void rotate(boolean clockwise) {
        // Turns a further 90 degrees from the snapped angle, which can reach -90 or 450. The fit
        // for the new orientation is set before the scale animation is built, so getScaleAnimation
        // measures the present size against the new fit and animates it to 1.
        if (mMainBmp == null) {
            return;
        }
        int degree = Math.round(getCurrentDegree() / 90) * 90;
        if(clockwise){
            degree += 90;
        } else {
            degree -= 90;
        }
        mIsNeedToUpdateThumbnail = true;
        AnimationSet animationSet = new AnimationSet(true);
        Animation animation = getRotateAnimation(degree, null, ANIMATION_TIME_ROTATE);
        animationSet.addAnimation(animation);
        float scaleX;
        float scaleY;
        if(degree % 180 == 0){
            scaleX = mViewWidth / mMainBmp.getWidth();
            scaleY = mViewHeight / mMainBmp.getHeight();
        } else{
            scaleX = mViewHeight / mMainBmp.getWidth();
            scaleY = mViewWidth / mMainBmp.getHeight();
        }
        mDefualtScale = Math.min(scaleX, scaleY);
        mIsNeedToFit = true;
        animation =  getScaleAnimation(1f, null, ANIMATION_TIME_SCALE);
        animationSet.addAnimation(animation);
        startAnimation(animationSet);
    }

    /**
     * 清空PhotoView中加载的图片等信息
     */
    public void reset(){
        // Recycles the main bitmap only once the screen-size copy exists, since before that
        // mMainBmp is a bitmap handed in by setBitmap. The decoder is released, and all progress
        // flags and paths are cleared so that a new item can load.
        if(isPassed(BITMAP_STATUS_SCREEN_SIZE_CREATED) && mMainBmp != null && !mMainBmp.isRecycled()){
            mMainBmp.recycle();
        }
        mMainBitmapState = BITMAP_STATUS_NONE;
        mCanvas = null;
        mMainBmp = null;
        if(mRegionDecoder != null){
            mRegionDecoder.recycleDecoder();
            mRegionDecoder = null;
        }
        mImagePath = null;
        mImageSize = null;
        mCanvas = null;
        mIsInitingRegionDecoder = false;
    }

    /**
     * 真正销毁PhotoView
     */
    public void onDestory(){
        // After reset, the state is set to -1 so that a screen-size copy still in flight recycles
        // itself rather than installing.
        reset();
        mMainBitmapState = -1;
        mPaint = null;
        mDrawPaint = null;
    }

    /**
     * Synchronized. It starts only with a path, an item whose mediaType is not 2 (or no item), and
     * no finished decode. With a known size and either a decoder or a false
     * Globfunc.isSupportAPI(10), it decodes the whole image, from 0,0 to size-1. Otherwise it asks
     * the tile producer for a decoder once, and the answer arrives through setRegionDecoder.
     */
    public synchronized void triggerRegionDecode(){
        if(mImagePath != null && (mAdapterPhotoItem == null || mAdapterPhotoItem.mediaType != 2 )
                && !isPassed(BITMAP_STATUS_REGION_DECODE_END)){
            if(mImageSize != null && mImageSize.x >= 0 && mImageSize.y >= 0 &&
                    (mRegionDecoder != null || !Globfunc.isSupportAPI(10))){
                startRegionDecode(0, 0,mImageSize.x - 1,mImageSize.y - 1);
            } else if(!mIsInitingRegionDecoder){
                mIsInitingRegionDecoder = true;
                mTileProducer.initRegionDecoder(mImagePath, mRegionCallBack);
            }
        }
    }

    /**
     * True if any bit of the mask is set, so a combined mask such as THUMBNAIL | FILE_CACHE passes
     * when either flag is present.
     */
    private boolean isPassed(int status){
        return (mMainBitmapState & (status)) != 0;
    }

    /**
     * Receives results from the tile producer and writes them into this view's state.
     */
    class RegionCallBack {

         /**
          * Tile positions are in source pixels; dividing by 2 to the power of the level gives the
          * units of mCanvas, which startRegionDecode scaled. For example, at level 1 a tile at
          * left 1024 is drawn at 512. A tile whose far edge reaches the source width and height
          * ends the decode. The tile's bitmap reference is dropped, and postInvalidate is used
          * because it may be called off the UI thread.
          */
         public void drawTile(Tile tile){
            if (mMainBmp == null || tile.mBitmap.isRecycled()) {
                return;
            }
            float translate_x = (float) tile.mLeft / (1 << tile
                    .mLevel);
            float translate_y = (float) tile.mTop / (1 << tile
                    .mLevel);
            mCanvas.drawBitmap(tile.mBitmap, translate_x,
                    translate_y, mPaint);
            mCount += 1;
            if ((tile.mBitmap.getWidth() << tile.mLevel)
                    + tile.mLeft >= tile.mSrcImageWidth
                    && (tile.mBitmap.getHeight() << tile.mLevel)
                            + tile.mTop >= tile.mSrcImageHeight) {
                onRegionDecodeEnd();
            }
            if (tile.mRecycleAfterDraw) {
                tile.mBitmap.recycle();
            }
            tile.mBitmap = null;
            postInvalidate();
        }

        /**
         * Replaces the shown bitmap with the decoded one and recycles the old one. When the width
         * matches, the existing matrix still fits, so only a redraw is posted. Otherwise the view
         * refits with postInvalidate.
         */
        public void drawMainBitmap(Tile tile){
            if (tile.mBitmap.isRecycled()) {
                return;
            }
            boolean isSameSize = false;
            if (mMainBmp != null && !mMainBmp.isRecycled()) {
                isSameSize = mMainBmp.getWidth() == tile.mBitmap.getWidth();
                mMainBmp.recycle();
            }
            mMainBmp = tile.mBitmap;
            if (isSameSize) {
                postInvalidate();
            } else {
                adjustView(mViewDegree,false);
            }
            onRegionDecodeEnd();
        }

        /**
         * Marks the decode as finished, which enables the slideshow, and posts message 10009, plus
         * 10004 when the player is in slideshow mode.
         */
        private void onRegionDecodeEnd(){
            mMainBitmapState |= BITMAP_STATUS_REGION_DECODE_END;
            mPhotoPlayer.getMessageManager().sendMsg(10009);
            if (mPhotoPlayer.isSlideShowMode()) {
                mPhotoPlayer.getMessageManager().sendMsg(10004);
            }
        }


        /**
         * Lets the tile producer request further regions through the outer view.
         */
        public void startRegionDecode(int left,int top, int right,int bottom)
        {
            PhotoView.this.startRegionDecode(left, top, right, bottom);
        }

        /**
         * 设置或重新设置分块解码器
         *
         * @param regionDecoder
         * 分块解码器
         * @param imageSize
         * 图片的实际大小（不替换成旋转后大小）
         * @param imagePath
         * 图片路径
         */
        public void setRegionDecoder(RegionDecoder regionDecoder, Point imageSize,
                                     String imagePath) {
            // Keeps the decoder only if imagePath is the same String instance as mImagePath
            // (compared with ==) and an item is set. A size that is null or not positive is
            // treated as failure: the decoder is recycled and message 10016 is sent with the item.
            // A decoder for a stale path is recycled.
            mIsInitingRegionDecoder = false;
            if (imagePath == mImagePath && mAdapterPhotoItem != null) {
                if (imageSize != null && imageSize.x > 0 && imageSize.y > 0) {
                    mRegionDecoder = regionDecoder;
                    mImageSize = imageSize;
                } else {
                    if (regionDecoder != null) {
                        regionDecoder.recycleDecoder();
                    }
                    Message decodeFailedMessage = mMessageManager.obtainMessage(
                            10016, mAdapterPhotoItem);
                    mMessageManager.sendMsg(decodeFailedMessage);
                }
            }else{
                if (regionDecoder != null) {
                    regionDecoder.recycleDecoder();
                }
            }
        }

    }

    /**
     * Needs mCanvas, which exists only after the screen-size copy is installed, and runs only for
     * the player's current item.
     */
    public void startRegionDecode(int left, int top, int right,int bottom) {
        if (mCanvas == null || mAdapterPhotoItem != mPhotoPlayer.getCurrentItem()) {
            return;
        }
        if (mRegionDecoder != null) {
            Point visibleRegion = new Point(right - left + 1,
                    bottom - top + 1);
            int level = calculateLevel(visibleRegion);
            if (!isPassed(BITMAP_STATUS_REGION_DECODE_START)) {
                // Scales mCanvas once so that source pixels divided by 2 to the power of the level
                // land on the screen-size bitmap. For example, a 2000-wide bitmap, a 4000-wide
                // image and level 1 give (2000<<1)/4000 = 1.
                float scale_x = (float) (mMainBmp.getWidth() << level)
                        / mImageSize.x;
                float scale_y = (float) (mMainBmp.getHeight() << level)
                        / mImageSize.y;

                mCanvas.scale(scale_x, scale_y);
                mMainBitmapState |= BITMAP_STATUS_REGION_DECODE_START;
                mCount = 0;
            }
            mTileProducer.createAndDrawTiles(left, top, visibleRegion,
                    level, mRegionCallBack, mRegionDecoder, mCount);
        } else {
            // Without a region decoder, the producer renders the file at the bitmap's size and
            // returns it through drawMainBitmap.
            mMainBitmapState |= BITMAP_STATUS_REGION_DECODE_START;
            mTileProducer.drawTile(mMainBmp.getWidth(),
                    mMainBmp.getHeight(), mRegionCallBack,mImagePath);
        }
    }

    /**
     * 计算分块解码的层级
     *
     * @param srcImage
     *           解码区域的大小
     * @return 使2的层级次方不小于区域与图片之比的最小层级
     */
    private int calculateLevel(Point srcImage) {
        // Both divisions are between ints, so the ratio is truncated before it becomes float. For
        // example, a 4000-wide region over a 2000-wide bitmap gives 2, so level 1. The loop
        // returns the first power of two at or above the ratio, or 31 when none below that is
        // enough.
        float scale_x = srcImage.x / mMainBmp.getWidth();
        float scale_y = srcImage.y / mMainBmp.getHeight();
        int i;
        float scale = Math.max(scale_x, scale_y);
        for (i = 0; i < 31; i++) {
            if ((1 << i) >= scale) {
                break;
            }
        }
        return i;
    }

    /**
     * Driven by the animations from AnimationProducer; each call edits mMatrix and redraws.
     */
    class AnimationCallBack {

        public void translate(float dx, float dy) {
            mMatrix.postTranslate(dx, dy);
            invalidate();
        }

        /**
         * The incoming factor is an absolute zoom relative to the fit; it is clamped to 0.8 to 5.2
         * and then divided by the current zoom to give the step to apply. For example, at zoom 2 a
         * factor of 1 applies 0.5. A zero zoom is treated as 1 to avoid dividing by zero.
         */
        public void scale(float factor, PointF centerPoint) {
            mMatrix.getValues(mValues);
            float currentScale = getCurrentScale();
            if(currentScale == 0){
                currentScale = 1;
            }
            if(factor > 5.2f){
                factor = 5.2f / currentScale;
            } else if(factor < 0.8f){
                factor = 0.8f / currentScale;
            } else{
                factor = factor / currentScale;
            }
            if (centerPoint == null) {
                centerPoint = sViewCenterPoint;
            }
            mMatrix.postScale(factor, factor, centerPoint.x, centerPoint.y);
            invalidate();
        }

        /**
         * Applies the angle step about the given point, or about the shared view center when the
         * point is null.
         */
        public void rotate(float degree, PointF centerPoint) {
            if (centerPoint == null) {
                centerPoint = sViewCenterPoint;
            }
            mMatrix.postRotate(degree, centerPoint.x, centerPoint.y);
            invalidate();
        }
    }

    /**
     * 判断触摸点是否在图片上
     *
     * @param newPoint
     * @return
     */
    public boolean isOnImage(PointF newPoint){
        // Tests the point against the image's axis-aligned bounds at the snapped angle;
        // getCurrentScale refreshes mValues before getLeftTopPoint reads it.
        if(mMainBmp == null || mMainBmp.isRecycled()){
            return false;
        }
        //调整需要旋转到的角度
        int newDegree = Math.round(getCurrentDegree() / 90) * 90;
        //计算图片左上角
        float scale = getCurrentScale() * mDefualtScale;
        PointF leftTop = getLeftTopPoint(newDegree, scale);
        float right;
        float bottom;
        if(newDegree == 90 || newDegree == 270){
            right = (leftTop.x + mMainBmp.getHeight() * scale);
            bottom = leftTop.y + mMainBmp.getWidth() * scale;
        } else{
            right = (leftTop.x + mMainBmp.getWidth() * scale);
            bottom = leftTop.y + mMainBmp.getHeight() * scale;
        }
        //判断触摸点是否在图片范围外
        if(newPoint.x < leftTop.x || newPoint.y < leftTop.y
                || newPoint.x > right || newPoint.y > bottom){
            return false;
        }
        return true;
    }

    /**
     * 计算图的的中心点
     * @param point
     * @return
     */
    public PointF getCenterPoint(PointF point) {
        // Writes the image's on-screen center into the given point and returns it; with no live
        // bitmap the point is returned unchanged.
        if(mMainBmp == null || mMainBmp.isRecycled()){
            return point;
        }
        int newDegree = Math.round(getCurrentDegree() / 90) * 90;
        float scale = getCurrentScale() * mDefualtScale;
        PointF leftTop = getLeftTopPoint(newDegree, scale);
        float right;
        float bottom;
        if(newDegree == 90 || newDegree == 270){
            right = (leftTop.x + mMainBmp.getHeight() * scale);
            bottom = leftTop.y + mMainBmp.getWidth() * scale;
        } else{
            right = (leftTop.x + mMainBmp.getWidth() * scale);
            bottom = leftTop.y + mMainBmp.getHeight() * scale;
        }
        point.x = (leftTop.x + right)/2;
        point.y = (leftTop.y + bottom)/2;
        return point;
    }

    /**
     * 计算该图片放大过程中的缩放中心点
     * @param zoomInPoint
     * @return
     */
    public PointF getZoomInPoint(PointF zoomInPoint){
        // Returns null while an animation runs. When mHorGap holds the fitted gap, 2*mHorGap -
        // mViewWidth equals minus the fitted width, so the denominator is the width the zoom
        // added. The ratio is the share of that extra width lying left of the fitted edge, mapped
        // onto the fitted image. For example, a view 1080 wide fitted at gap 0 and zoomed 2x to a
        // left edge of -540 gives 540/1080, so x = 540.
        if(mMainBmp == null || mMainBmp.isRecycled() || (getAnimation() != null && !getAnimation().hasEnded())){
            return null;
        }
        //调整需要旋转到的角度
        int newDegree = Math.round(getCurrentDegree() / 90) * 90;
        //计算图片左上角
        float scale = getCurrentScale() * mDefualtScale;
        PointF leftTop = getLeftTopPoint(newDegree, scale);
        float width;
        float height;
        if(newDegree == 90 || newDegree == 270){
            width = mMainBmp.getHeight();
            height = mMainBmp.getWidth();
        } else{
            width = mMainBmp.getWidth();
            height = mMainBmp.getHeight();
        }
        float leftDistance = mHorGap - leftTop.x;
        float upDistance = mVerGap - leftTop.y;
        zoomInPoint.x = mHorGap + mDefualtScale * width * (leftDistance / (mHorGap * 2 - mViewWidth + scale * width));
        zoomInPoint.y = mVerGap + mDefualtScale * height * (upDistance / (mVerGap * 2 - mViewHeight + scale * height));
        return zoomInPoint;
    }

    /**
     * 计算缩小过程中缩放中心点
     * @param zoomOutPoint
     * @return
     */
    public PointF getZoomOutPoint(PointF zoomOutPoint, float factor){
        // Returns null while an animation runs. For each axis, shrinking by factor about the point
        // is projected. If that would leave a gap on one side while the other side stays past its
        // border, the pivot is re-solved so that one edge lands exactly on its border. If dxLeft
        // exceeds dxRight, the far edge is pinned to the view size; otherwise the near edge is
        // pinned to 0. A pivot outside the fitted gap band falls back to the view center.
        if(mMainBmp == null || mMainBmp.isRecycled() || (getAnimation() != null && !getAnimation().hasEnded())){
            return null;
        }
        int newDegree = mViewDegree;
        //计算图片左上角
        float scale = getCurrentScale() * mDefualtScale;
        PointF leftTop = getLeftTopPoint(newDegree, scale);
        float right;
        float bottom;
        if(newDegree == 90 || newDegree == 270){
            right = (leftTop.x + mMainBmp.getHeight() * scale);
            bottom = leftTop.y + mMainBmp.getWidth() * scale;
        } else{
            right = (leftTop.x + mMainBmp.getWidth() * scale);
            bottom = leftTop.y + mMainBmp.getHeight() * scale;
        }
        float zoomOutLeft = zoomOutPoint.x - (zoomOutPoint.x - leftTop.x) * factor;
        float zoomOutRight = zoomOutPoint.x + (right - zoomOutPoint.x) * factor;
        float dxRight;
        float dxLeft;
        if(zoomOutLeft > 0 && zoomOutRight > mViewWidth || zoomOutRight < mViewWidth && zoomOutLeft < 0){
            dxRight = Math.abs(zoomOutRight - mViewWidth);
            dxLeft = Math.abs(zoomOutLeft);
            if(dxLeft > dxRight){
                zoomOutPoint.x = (mViewWidth - right* factor)/(1 - factor);
            } else{
                zoomOutPoint.x = leftTop.x * factor/(factor - 1);
            }
        }
        zoomOutLeft = zoomOutPoint.y - (zoomOutPoint.y - leftTop.y) * factor;
        zoomOutRight = zoomOutPoint.y + (bottom - zoomOutPoint.y) * factor;
        if(zoomOutLeft > 0 && zoomOutRight > mViewHeight || zoomOutRight < mViewHeight && zoomOutLeft < 0){
            dxRight = Math.abs(zoomOutRight - mViewHeight);
            dxLeft = Math.abs(zoomOutLeft);
            if(dxLeft > dxRight){
                zoomOutPoint.y = (mViewHeight - bottom* factor)/(1 - factor);
            } else{
                zoomOutPoint.y = leftTop.y * factor/(factor - 1);
            }
        }
        if(zoomOutPoint.x < mHorGap || zoomOutPoint.x > mViewWidth - mHorGap){
            zoomOutPoint.x = mViewWidth/2;
        }
        if(zoomOutPoint.y < mVerGap || zoomOutPoint.y > mViewHeight - mVerGap){
            zoomOutPoint.y = mViewHeight/2;
        }
        return zoomOutPoint;
    }

    /**
     * 判断图是否可以成功加载，并启动幻灯片
     * @return
     */
    public boolean canSlideShow(){
        // Slideshow waits until region decoding has finished for this photo.
        return isPassed(BITMAP_STATUS_REGION_DECODE_END);
    }

    /**
     * 判断是否可以隐藏loadingview
     *
     * remote: 这张图必须是远程图片并且不是播放视频；
     * mpo:判断是否是mpo立体效果图；
     * mpo+remote: 远程图片，必须有本地路径;
     * remote + !mpo: 远程图片，渲染成功;
     * others: 可以立即隐藏
     * @return
     */
    public boolean canHideLoadingView(){
        // Items that are not remote, or whose mediaType is 2, can hide the loading view at once.
        // Remote MPO items also need the image path, and remote photos with audio need the audio
        // parse flag. Other remote photos need either the file-cache bitmap or a finished decode,
        // since the mask passes on either bit.
        if(mPhotoInfoHelper.isRemoteContent(mAdapterPhotoItem) && mAdapterPhotoItem.mediaType != 2){
            if(mAdapterPhotoItem instanceof AdapterPhotoItem && mAdapterPhotoItem.isMpoForamt()){
                return isPassed(BITMAP_STATUS_REGION_DECODE_END) && mImagePath != null;
            } else if(mAdapterPhotoItem instanceof AdapterPhotoItem && mAdapterPhotoItem.isPhotoWithAudio()){
                return isPassed(BITMAP_STATUS_REGION_DECODE_END) && mIsParsePhotoWithSoundEnd;
            } else{
                return isPassed(BITMAP_STATUS_FILE_CACHE | BITMAP_STATUS_REGION_DECODE_END);
            }
        }
        return true;
    }

    /**
     * 判断当前的item是否可以调入BD处理Mpo视差效果
     * @return
     */
    public boolean canDoMpoRender(){
        // A local MPO item qualifies at once; a remote one must first finish region decoding and
        // have a local image path.
        if(mAdapterPhotoItem == null){
            return false;
        } else if(mAdapterPhotoItem instanceof AdapterPhotoItem && mAdapterPhotoItem.isMpoForamt()){
            if(mPhotoInfoHelper.isRemoteContent(mAdapterPhotoItem)){
                return isPassed(BITMAP_STATUS_REGION_DECODE_END) && mImagePath != null;
            }
            return true;
        }
        return false;
    }

    public String getImagePath() {
        return mImagePath;
    }

    /**
     * Set by the player once parsing of a photo with audio finishes; canHideLoadingView reads it
     * for such items.
     */
    public void setParsePhotoWithSoundEnd(boolean isParse){
        mIsParsePhotoWithSoundEnd = isParse;
    }
}
