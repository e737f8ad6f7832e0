/*
 * Shows an MPO multi-frame photo on a SurfaceView inside a PhotoPlayer activity. The user moves
 * between frames by dragging or with the seek bar; for free-focus files, a tap switches to the
 * frame that getBestShot picks for that point. When the surface is created, the current item's
 * path is resolved and InitMpoFileTask parses the file in the background while a loading image
 * shows progress. On success it sets the seek bar range, drag step and display matrix, then queues
 * the first frame. Frames are drawn by LoadBitmapCallable tasks on the activity's TaskThread, and
 * tap animations run on their own thread. Both draw through the shared mSurfaceHolder, and
 * mLastMpoIndex holds the current frame index.
 */
package com.galdador.c5photo.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.galdador.aop.debug.L;
import com.galdador.c5photo.R;
import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;
import com.galdador.c5photo.media.player.support.MpoFileWrapper;
import com.galdador.cloudbaselib.component.fragment.FragUtils;

public class MpoFragment extends Fragment implements Callback, OnClickListener, FragUtils {

    private static final String TAG = "MpoFragment";
    /**
     * Full opacity for Paint.setAlpha, used to draw frames and the notify square fully opaque.
     */
    private static final int ALPHA_MAX = 255;
    private GestureDetector mGestureDetector;
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private Point mScreenSize;
    private Matrix mMpoMatrix;
    private SeekBar mSeekBar;
    private ImageView mLoadView;
    /**
     * Divisor from loading percentage to image level, so 0..100 percent maps to levels 0..12.
     */
    private static final int LOADING_VIEW_MAX_LEVEL = 8;
    /**
     * Milliseconds each blink phase lasts when a tap keeps the same frame; one blink is square on,
     * then off.
     */
    private static final int MPO_NOTIFY_ANIMATION_TIME_DIVIDE = 100;
    /**
     * Length in milliseconds of the crossfade to a newly chosen free-focus frame.
     */
    private static final int MPO_NOTIFY_ANIMATION_TIME_THRESHOLD = 1000;
    /**
     * Number of blinks when the tapped frame is already shown; 3 blinks of 2 x 100 ms take about
     * 600 ms.
     */
    private static final int MPO_NOTIFY_ANIMATION_UNCHANGE_REPEAT_TIMES = 3;
    /**
     * Side in pixels of the square drawn around a tap, and the starting size of the shrinking
     * square.
     */
    private static final int MPO_NOTIFY_RECT_WIDTH = 80;
    private static final int MPO_NOTIFY_RECTANGLE_STROKE_LENGTH = 3;
    /**
     * Side in pixels the square shrinks to as the crossfade nears its end.
     */
    private static final int MPO_NOTIFY_RECT_WIDTH_MIN = 20;
    /**
     * True while a tap animation thread runs; it is read and written only under the
     * MpoFragment.class lock, so a tap during an animation is ignored.
     */
    private boolean mIsAnimation = false;


    /**
     * Queue runner taken from the activity; every frame draw is submitted here.
     */
    private TaskThread mLoadBitmapTaskThread;
    private CancelableRunnable mLoadBitmapTask;
    private Paint mMpoPaint;
    private Paint mStokePaint;
    /**
     * Set from the parser after a free-focus file loads and cleared on every single tap.
     */
    private Point mFreeFocusNotifyPoint;
    /**
     * Rotation in degrees read in doInBackground; resetMatrix swaps the fit axes when it is not a
     * multiple of 180.
     */
    private int mOrientation;
    private PhotoPlayer mPhotoPlayer;
    private AdapterPhotoItem mAdapterPhotoItem;
    /**
     * Index of the frame currently shown; drags, surface changes and tap animations read and
     * update it.
     */
    private int mLastMpoIndex;
    private MpoFileWrapper mMpoFileParser;
    private PhotoInfoHelper mPhotoInfoHelper;
    private PhotoPlayerMenu mPhotoPlayerMenu;
    /**
     * Message sent after each frame draw to re-enable the photo indicator button disabled in
     * onPreExecute.
     */
    private static final int MSG_ENABLE_PLAY_INDICATOR = 700;
    private OnSeekBarChangeListener  mSeekBarChangeListener = new OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar arg0) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar arg0) {

        }

        @Override
        public void onProgressChanged(SeekBar v, int progress, boolean fromUser) {
            // Programmatic changes such as setProgress(0) in onPostExecute arrive with fromUser
            // false, so they do not trigger a redraw.
            if (mMpoFileParser == null || !mMpoFileParser.isLoaded() || !fromUser) {
                return;
            }

            if (mLoadBitmapTask != null) {
                mLoadBitmapTask.cancel();
            }

            // The indicator bar is hidden as soon as the user leaves the first frame.
            if (progress != 0)
                mPhotoPlayerMenu.setMpoIndicatorBarVisibility(View.GONE);

            // Pending draws are dropped first so that fast dragging of the bar does not queue
            // every intermediate frame.
            mLoadBitmapTaskThread.clearTask();
            LoadBitmapCallable bitmapCallable = new LoadBitmapCallable();
            bitmapCallable.progress = progress;
            mLoadBitmapTaskThread.submit(bitmapCallable);
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host activity must be a PhotoPlayer, otherwise this cast throws.
        mPhotoPlayer = (PhotoPlayer) getActivity();
        mLoadBitmapTaskThread = mPhotoPlayer.getExecutorService();
        mPhotoPlayerMenu =  mPhotoPlayer.getPhotoPlayerMenu();
        mPhotoInfoHelper = mPhotoPlayer.getPhotoInfoHelper();
        mScreenSize = mPhotoPlayer.getDisplaySize();
        mMpoMatrix = new Matrix();
        mSurfaceView = (SurfaceView) mPhotoPlayer.findViewById(R.id.surfaceView);
        mSurfaceView.getHolder().addCallback(this);// 为SurfaceView添加状态监听
        // Touches on the surface go to this detector, which drives drag and tap handling.
        mGestureDetector = new GestureDetector(mPhotoPlayer, new MpoOnTouchListener());
        mSurfaceView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector == null ? false : mGestureDetector.onTouchEvent(event);
            }
        });
        mSeekBar = (SeekBar) mPhotoPlayer.findViewById(R.id.mpoSeekBar);
        mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
        mLoadView = (ImageView) mPhotoPlayer.findViewById(R.id.mpoLoadingView);
        mMpoPaint = new Paint();
        // White 3-pixel outline paint for the notify square; its alpha is changed during
        // animations.
        mStokePaint = new Paint(Paint.FILTER_BITMAP_FLAG);

        mStokePaint.setColor(Color.WHITE);
        mStokePaint.setStrokeWidth(MPO_NOTIFY_RECTANGLE_STROKE_LENGTH);
        mStokePaint.setStyle(Style.STROKE);

        mPhotoPlayer.setCurrentFrag(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        L.i(TAG);
        return inflater.inflate(R.layout.photo_player_main_mpo, container, false);
    }

    @Override
    public void surfaceChanged(SurfaceHolder arg0, int format, int width, int height) {

        L.i(TAG);

        // The size is stored even before the file loads, so onPostExecute later fits the image to
        // the current surface.
        mScreenSize.x = width;
        mScreenSize.y = height;

        if (mMpoFileParser == null || !mMpoFileParser.isLoaded())
            return;

        Point imageSize = mMpoFileParser.getImageSize();

        // mMpoMatrix is based on the full image size and is used later to map taps back into image
        // coordinates.
        resetMatrix(mMpoMatrix, imageSize.x, imageSize.y);

        int index = 0;
        if (mMpoFileParser.isSupportFreeFocus()) {
            index = mLastMpoIndex;
        } else {
            index = mLastMpoIndex;
        }

        if (mLoadBitmapTask != null) {
            mLoadBitmapTask.cancel();
        }

        // The current frame is redrawn for the new surface size.
        mLoadBitmapTaskThread.clearTask();
        LoadBitmapCallable bitmapCallable = new LoadBitmapCallable();
        bitmapCallable.progress = index;
        mLoadBitmapTaskThread.submit(bitmapCallable);
    }

    /**
     * Fits the image to the screen: translate its centre to the screen centre, rotate about that
     * centre, then scale. Example: screen 1080x1920, image 4000x3000, orientation 0 gives scale
     * min(0.27, 0.64) = 0.27 and translation (-1460, -540). At orientation 90 the scale is
     * min(1920/4000, 1080/3000) = 0.36. The halves use integer division.
     */
    private void resetMatrix(Matrix matrix, int imageWidth, int imageHeight) {
        float scale = 1.0f;

        matrix.reset();

        if (mOrientation % 180 == 0) {
            scale = Math.min((float) mScreenSize.x / imageWidth, (float) mScreenSize.y / imageHeight);
        } else {
            scale = Math.min((float) mScreenSize.y / imageWidth, (float) mScreenSize.x / imageHeight);
        }

        matrix.postTranslate((mScreenSize.x - imageWidth) / 2, (mScreenSize.y - imageHeight) / 2);
        matrix.postRotate(mOrientation, mScreenSize.x / 2, mScreenSize.y / 2 );
        matrix.postScale(scale, scale, mScreenSize.x / 2, mScreenSize.y / 2);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        L.i(TAG);

        // Kept so the draw task and animation threads can lock canvases on it.
        mSurfaceHolder = holder;

        // A surface recreated while the parser is still loaded keeps that parse; onDestroyView
        // nulls the parser so a new view parses again.
        if (mMpoFileParser != null && mMpoFileParser.isLoaded()) {
            return;
        }

        loadingMpoFile();
    }

    /**
     * Picks a local path from the current item and starts parsing; with no item or no path,
     * nothing is loaded.
     */
    private void loadingMpoFile() {
        String localPath = null;
        AdapterPhotoItem photoItem = mPhotoPlayer.getCurrentItem();

        if (photoItem != null) {
            mAdapterPhotoItem = photoItem;
            // Remote content is used only when the gallery view reports it can render MPO; source
            // values 10 and 9 use the item's local copy, and all others use the bitmap URL.
            if (mPhotoInfoHelper.isRemoteContent(mAdapterPhotoItem)) {
                SinglePhotoLayout layout = mPhotoPlayer.getCurrentGalleryView();
                if (layout != null && layout.canDoMpoRender()) {
                    localPath = layout.getImagePath();
                }
            } else if (mAdapterPhotoItem.source == 10 ||
                    mAdapterPhotoItem.source == 9) {
                localPath = mAdapterPhotoItem.localCopyPath;
            } else {
                localPath = mPhotoInfoHelper.getBitmapURL(mAdapterPhotoItem);
            }
        }

        if (localPath != null) {
            L.d(TAG, "localPath:" + localPath);
            // The field is set before the task runs, so the listeners see a parser that is not yet
            // loaded and return early until init finishes.
            mMpoFileParser = new MpoFileWrapper(localPath);
            new InitMpoFileTask().execute(new MpoFileWrapper[]{mMpoFileParser});
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        L.i(TAG);

        if (mLoadBitmapTask != null) {
            mLoadBitmapTask.cancel();
        }

        // Queued draws are dropped because their canvas would come from a destroyed surface.
        mLoadBitmapTaskThread.clearTask();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        L.i(TAG);

        // Clearing these makes the next surfaceCreated parse again and read a fresh orientation.
        mMpoFileParser = null;
        mAdapterPhotoItem = null;
        mOrientation = 0;
        mPhotoPlayerMenu.setMpoIndicatorBarVisibility(View.GONE);
    }

    /**
     * Turns drags into frame steps for multi-angle files and taps into free-focus changes.
     */
    private class MpoOnTouchListener extends SimpleOnGestureListener {

        private float mMoveDistance;
        private PointF mAnimationPoint = new PointF();

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            // Returning true for the down event makes the detector go on to deliver scroll and tap
            // events.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            // Free-focus files ignore drags; they change frame only by tapping.
            if (mMpoFileParser == null || !mMpoFileParser.isLoaded() || mMpoFileParser.isSupportFreeFocus()) {
                return true;
            }

            if (mLoadBitmapTask != null) {
                mLoadBitmapTask.cancel();
            }
            // distanceX is positive when the finger moves left. Example: with a gap of 120, a
            // total of 130 steps the index up once and leaves 10, and a total of -130 steps it
            // down and leaves -10.
            mMoveDistance += distanceX;
            if (mMoveDistance > mImgaeChangeGap && mLastMpoIndex < mSeekBar.getMax()) {
                mLastMpoIndex++;
                mMoveDistance %= mImgaeChangeGap;
            } else if (mMoveDistance < -mImgaeChangeGap && mLastMpoIndex > 0) {
                mLastMpoIndex--;
                mMoveDistance %= mImgaeChangeGap;
            } else {
                // At either end of the range, or under one gap, the remainder is kept and nothing
                // is redrawn.
                mMoveDistance %= mImgaeChangeGap;
                return true;
            }
            mLoadBitmapTaskThread.clearTask();
            LoadBitmapCallable bitmapCallable = new LoadBitmapCallable();
            bitmapCallable.progress = mLastMpoIndex;
            L.i(TAG, "mav index:" + bitmapCallable.progress);
            mLoadBitmapTaskThread.submit(bitmapCallable);
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {

            mPhotoPlayer.changeMenuState();
            // Clearing this on every tap means later frame draws skip the notify-point block in
            // LoadBitmapCallable.
            mFreeFocusNotifyPoint = null;

            if (mMpoFileParser == null || !mMpoFileParser.isSupportFreeFocus()) {
                return false;
            }

            // Check-and-set under the class lock, so only one animation thread runs at a time.
            synchronized(MpoFragment.class) {
                if (mIsAnimation) {
                    return true;
                }
                mIsAnimation = true;
                mAnimationPoint.x = motionEvent.getX();
                mAnimationPoint.y = motionEvent.getY();
            }
            // The thread keeps this reference, so it can finish even if onDestroyView nulls the
            // field.
            final MpoFileWrapper mpoFileParser = mMpoFileParser;
            new Thread(new Runnable() {

                Matrix imageMatrix;

                @Override
                public void run() {
                    // Loads the shown frame at full size, so imageMatrix fits it the same way
                    // mMpoMatrix fits the image.
                    Bitmap backgroundBitmap = mpoFileParser.getBitmap(mLastMpoIndex);
                    if (null == backgroundBitmap) {
                        synchronized(MpoFragment.class) {
                            mIsAnimation = false;
                        }
                        return;
                    }
                    float touchedPoint[] =  new float[2];
                    touchedPoint[0] = mAnimationPoint.x;
                    touchedPoint[1] = mAnimationPoint.y;
                    imageMatrix = new Matrix();
                    resetMatrix(imageMatrix, backgroundBitmap.getWidth(),
                            backgroundBitmap.getHeight());
                    // invert writes into the copy only when mMpoMatrix is invertible; the inverse
                    // maps the tap from screen to image coordinates for getBestShot.
                    Matrix inverseMapMatrix = new Matrix(mMpoMatrix);
                    mMpoMatrix.invert(inverseMapMatrix);
                    inverseMapMatrix.mapPoints(touchedPoint);
                    int newFreeFocusIndex = mpoFileParser.getBestShot((int)touchedPoint[0], (int)touchedPoint[1]);

                    // -1 from getBestShot means no frame was chosen, so the animation ends without
                    // drawing.
                    if (newFreeFocusIndex == -1) {
                        synchronized(MpoFragment.class) {
                            mIsAnimation = false;
                        }
                        if (null != backgroundBitmap) {
                            backgroundBitmap.recycle();
                        }
                        return;
                    } else {
                        L.i(TAG, "free focus index:" + newFreeFocusIndex);
                    }
                    if (newFreeFocusIndex != mLastMpoIndex) {
                        onFreeFocusIndexChanged(backgroundBitmap, newFreeFocusIndex);
                    }else {
                        onFreeFocusIndexUnchanged(backgroundBitmap);
                    }
                    if (null != backgroundBitmap) {
                        backgroundBitmap.recycle();
                    }
                    synchronized(MpoFragment.class) {
                        mIsAnimation = false;
                    }
                }

                // Blinks the notify square over the unchanged frame. Example: a tap at (500, 300)
                // gives the square 460..540 by 260..340. If any canvas lock fails, it returns at
                // once.
                private void onFreeFocusIndexUnchanged(Bitmap backgroundBitmap) {
                    if (null == backgroundBitmap) {
                        return;
                    }
                    for(int i = 0; i < MPO_NOTIFY_ANIMATION_UNCHANGE_REPEAT_TIMES; i++) {
                        Canvas canvas = mSurfaceHolder.lockCanvas();
                        if (canvas == null) {
                            return;
                        }

                        mMpoPaint.setAlpha(ALPHA_MAX);
                        canvas.drawBitmap(backgroundBitmap, imageMatrix, mMpoPaint);

                        int left = (int) (mAnimationPoint.x - MPO_NOTIFY_RECT_WIDTH / 2);
                        int right = left + MPO_NOTIFY_RECT_WIDTH;
                        int top = (int) (mAnimationPoint.y - MPO_NOTIFY_RECT_WIDTH / 2);
                        int bottom = top + MPO_NOTIFY_RECT_WIDTH;

                        mStokePaint.setAlpha(ALPHA_MAX);
                        canvas.drawRect(left, top, right, bottom, mStokePaint);

                        mSurfaceHolder.unlockCanvasAndPost(canvas);

                        try {
                            Thread.sleep(MPO_NOTIFY_ANIMATION_TIME_DIVIDE);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        canvas = mSurfaceHolder.lockCanvas();

                        if (canvas == null) {
                            return;
                        }

                        canvas.drawBitmap(backgroundBitmap, imageMatrix, mMpoPaint);
                        mSurfaceHolder.unlockCanvasAndPost(canvas);

                        try {
                            Thread.sleep(MPO_NOTIFY_ANIMATION_TIME_DIVIDE);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Crossfades from the shown frame to the chosen one over 1000 ms. Each pass draws
                // black, the old frame opaque, and the new frame at an alpha proportional to the
                // elapsed time. At 250 ms that is alpha 63, and the square is (int)(20 + 60 *
                // 0.75) / 2 = 32 half-width at stroke alpha 192.
                private void onFreeFocusIndexChanged(Bitmap backgroundBitmap, int newFreeFocusIndex) {
                    Bitmap replaceBitmap = mpoFileParser.getBitmap(newFreeFocusIndex);

                    long startTime = System.currentTimeMillis();
                    long nowTime = startTime;
                    if (replaceBitmap != null) {
                        while (nowTime - startTime < MPO_NOTIFY_ANIMATION_TIME_THRESHOLD) {
                            nowTime = System.currentTimeMillis();
                            double percent = (double)(nowTime - startTime) / MPO_NOTIFY_ANIMATION_TIME_THRESHOLD;

                            Canvas canvas = mSurfaceHolder.lockCanvas();

                            if (null == canvas) {
                                return;
                            }

                            canvas.drawColor(Color.BLACK);
                            if (null != backgroundBitmap) {
                                mMpoPaint.setAlpha(ALPHA_MAX);
                                canvas.drawBitmap(backgroundBitmap, imageMatrix, mMpoPaint);
                            }

                            int alpha = (int) (percent * ALPHA_MAX);
                            // The last pass can run a little past 1000 ms, making percent just
                            // above 1; the clamp keeps alpha within 0..255.
                            alpha = Math.min(alpha, 255);
                            alpha = Math.max(0, alpha);

                            mMpoPaint.setAlpha(alpha);
                            canvas.drawBitmap(replaceBitmap, imageMatrix, mMpoPaint);

                            if (percent < 1.0) {
                                int rectHalfLength = (int) (MPO_NOTIFY_RECT_WIDTH_MIN + (MPO_NOTIFY_RECT_WIDTH - MPO_NOTIFY_RECT_WIDTH_MIN) * (1.0 - percent)) / 2;

                                int left = (int) (mAnimationPoint.x - rectHalfLength);
                                int right = left + 2 * rectHalfLength;
                                int top = (int) (mAnimationPoint.y - rectHalfLength);
                                int bottom = top + 2 * rectHalfLength;

                                mStokePaint.setAlpha(ALPHA_MAX - alpha);
                                canvas.drawRect(left, top, right, bottom, mStokePaint);
                            }

                            mSurfaceHolder.unlockCanvasAndPost(canvas);
                        }

                        // A final pass draws the new frame fully opaque, whatever alpha the last
                        // pass reached.
                        Canvas canvas = mSurfaceHolder.lockCanvas();
                        if (canvas != null) {
                            canvas.drawColor(Color.BLACK);
                            mMpoPaint.setAlpha(ALPHA_MAX);
                            canvas.drawBitmap(replaceBitmap, imageMatrix, mMpoPaint);
                            mSurfaceHolder.unlockCanvasAndPost(canvas);
                        }

                        replaceBitmap.recycle();
                    }
                    // Reached when the fade completes or the new frame did not load; a failed
                    // canvas lock inside the loop returns first and leaves the index as it was.
                    mLastMpoIndex = newFreeFocusIndex;
                }
            }).start();
            return true;
        }
    }

    /**
     * Horizontal drag distance in pixels per frame step; it is 100 until a load sets it to the
     * shorter screen side divided by the frame count, for example 1080 / 9 = 120.
     */
    private float mImgaeChangeGap = 100;

    /**
     * Parses the file off the UI thread, reports progress through onLoading, then sets up the UI
     * and draws the first frame.
     */
    public class InitMpoFileTask extends AsyncTask<MpoFileWrapper, Integer, Integer>
            implements MpoFileWrapper.LoadingCallBack {

        @Override
        protected void onPreExecute() {
            // The button is re-enabled only through MSG_ENABLE_PLAY_INDICATOR after a frame is
            // drawn.
            mPhotoPlayerMenu.setPhotoIndicatorButtonEnable(false);
            if (mLoadView != null) {
                mLoadView.setVisibility(View.VISIBLE);
                mLoadView.setImageLevel(0);
            }
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(MpoFileWrapper... params) {
            // The orientation is read here, before any matrix is built in onPostExecute.
            mOrientation = mPhotoInfoHelper.getBitmapOrientation(mAdapterPhotoItem);
            MpoFileWrapper mpoFileParser = params[0];

            int count = -1;
            try {
                // init returns the frame count; any exception leaves -1, which onPostExecute
                // treats as failure.
                count = mpoFileParser.init(this);
            } catch (Exception e) {
                L.e(TAG, "parse mpo file error:" + e.getMessage());
            }

            return count;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (mLoadView != null && values.length > 0) {
                mLoadView.setImageLevel(values[0] / LOADING_VIEW_MAX_LEVEL);
            }
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // On failure, the loading view stays visible and nothing is drawn.
            if (result == -1) {
                L.w("PhotoPlayer", "Parse mpo file error");
            } else {
                if (mLoadView != null) {
                    mLoadView.setVisibility(View.GONE);
                }

                if (mMpoFileParser != null && mMpoFileParser.isLoaded()) {
                    if (mMpoFileParser.isSupportFreeFocus()) {
                        if (mSeekBar != null) {
                            mSeekBar.setVisibility(View.GONE);
                            // Seek bar progress maps directly to frame indexes, so 4 frames give a
                            // maximum of 3.
                            mSeekBar.setMax(result - 1);
                        }

                        mFreeFocusNotifyPoint = mMpoFileParser.getNotifyPoint();

                        mPhotoPlayerMenu.showMpoIndicatorBarVisibility(R.string.mpo_free_focus);
                    } else {
                        if (mSeekBar != null) {
                            mSeekBar.setVisibility(View.GONE);
                            mSeekBar.setMax(result - 1);
                            mSeekBar.setEnabled(true);
                            mSeekBar.setProgress(0);
                        }

                        mPhotoPlayerMenu.showMpoIndicatorBarVisibility(R.string.mpo_multi_angle_view);
                    }

                    mImgaeChangeGap = Math.min(mScreenSize.x, mScreenSize.y) / result;

                    Point imageSize = mMpoFileParser.getImageSize();

                    resetMatrix(mMpoMatrix, imageSize.x, imageSize.y);

                    LoadBitmapCallable bitmapCallable = new LoadBitmapCallable();
                    // The starting frame comes from the activity, and mLastMpoIndex is set to
                    // match so drags and taps continue from it.
                    bitmapCallable.progress = mPhotoPlayer.getFreeFocusIndex();
                    mLastMpoIndex = mPhotoPlayer.getFreeFocusIndex();
                    L.d("TAG", "mLastMpoIndex:" + mLastMpoIndex);
                    mLoadBitmapTaskThread.submit(bitmapCallable);
                }
                super.onPostExecute(result);
            }
        }

        /**
         * Called by the parser during init on the background thread; publishProgress passes the
         * percentage to onProgressUpdate on the UI thread.
         */
        @Override
        public void onLoading(int percentage) {
            this.publishProgress(percentage);
        }
    }

    /**
     * Draws one frame, chosen by progress, to the surface on the TaskThread.
     */
    private class LoadBitmapCallable extends CancelableRunnable {
        public int progress = 0;

        @Override
        void doTask() {
            // A local snapshot, so onDestroyView nulling the field mid-task does not affect this
            // draw.
            MpoFileWrapper mpoFileParser = mMpoFileParser;
            if (mpoFileParser == null) {
                return;
            }
            // The canvas is locked before decoding and is always posted at the end, even when no
            // bitmap is drawn.
            Canvas canvas = mSurfaceHolder.lockCanvas();

            if (canvas == null) {
                return;
            }

            Bitmap bitmap = null;
            // This overload takes the screen size, so the bitmap here is sized for display, unlike
            // the full-size bitmaps in the tap thread.
            bitmap = mpoFileParser.getBitmap(progress, mScreenSize);
            if (null != bitmap && !bitmap.isRecycled()) {
                Log.i("TAG", "drawBitmap" + bitmap.toString());
                if (mFreeFocusNotifyPoint != null) {
                    // An immutable bitmap is replaced by a mutable copy, and the original is
                    // recycled.
                    if (!bitmap.isMutable()) {
                        Bitmap copyBitmap = bitmap.copy(bitmap.getConfig(), true);
                        bitmap.recycle();
                        bitmap = copyBitmap;
                    }
                    BitmapFactory
                            .decodeResource(getResources(), R.drawable.ico_photo_freefocus_f);
                    new Canvas(bitmap);
                    float notifyPointInOriginalBitmap[]  = new float[2];
                    notifyPointInOriginalBitmap[0] = mFreeFocusNotifyPoint.x;
                    notifyPointInOriginalBitmap[1] = mFreeFocusNotifyPoint.y;
                    Point imageSize = mpoFileParser.getImageSize();
                    float scale = 1.0f;

                    // Scale from full image size to the decoded bitmap, with axes swapped when the
                    // image is turned 90 or 270 degrees.
                    if (mOrientation % 180 == 0) {
                        scale = Math.min((float) bitmap.getWidth() / imageSize.x, (float) bitmap.getHeight() / imageSize.y);
                    } else {
                        scale = Math.min((float) bitmap.getWidth() / imageSize.y, (float) bitmap.getHeight() / imageSize.x);
                    }

                    Matrix scaleMatirx = new Matrix();
                    scaleMatirx.setScale(scale, scale);
                    scaleMatirx.mapPoints(notifyPointInOriginalBitmap);
                }
                Matrix matrix = new Matrix();
                // This matrix is fitted to the decoded bitmap's own size, not taken from
                // mMpoMatrix.
                resetMatrix(matrix, bitmap.getWidth(), bitmap.getHeight());
                canvas.drawBitmap(bitmap, matrix, mMpoPaint);

                bitmap.recycle();
            }
            mSurfaceHolder.unlockCanvasAndPost(canvas);
            // The handler enables the indicator button from its own thread rather than this task
            // thread.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_ENABLE_PLAY_INDICATOR));
        }
    }

    @Override
    public void onClick(View v) {
        mPhotoPlayer.onBackPressed();
    }

    /**
     * Only free-focus parsers are asked to write the current index back to their file.
     */
    public void writeIndexToFreeFocusFile() {
        if (mMpoFileParser == null || !mMpoFileParser.isSupportFreeFocus()) {
            return;
        }
        mMpoFileParser.wirteIndexToFreeFocusFile();
    }

    /**
     * Lets the activity read the frame index currently shown.
     */
    public int getLastMpoIndex() {
        return mLastMpoIndex;
    }

    @Override
    public Long attachFragInfo(FragmentActivity fragmentActivity, Handler handler) {
        return null;
    }

    @Override
    public Long detachFragInfo(FragmentActivity fragmentActivity, Handler handler) {
        return null;
    }

    @Override
    public void sdcardStatusChanged(String storageDescription) {
        Log.d(TAG, "receiver sdcard change message"+storageDescription);
    }

    /**
     * Handles MSG_ENABLE_PLAY_INDICATOR; other message codes are ignored.
     */
    Handler  mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_ENABLE_PLAY_INDICATOR:
                mPhotoPlayerMenu.setPhotoIndicatorButtonEnable(true);
                break;
            default:
                break;
            }
        }
    };
}
