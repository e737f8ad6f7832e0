/*
 * Routes touch events on a Gallery's selected photo to zooming and panning. onTouch records the
 * first-finger down point and passes every event to a GestureDetector, which handles the
 * double-tap zoom toggle and sends message 10001 on a single tap. For items accepted by
 * IsSupportScale, it also feeds a ScaleGestureDetector and pans the PhotoView by the movement
 * since the last event. mLastTouchPoint is shared state: onTouch updates it and onDoubleTap reads
 * it as the zoom anchor.
 */
package com.galdador.c5photo.media;

import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Gallery;

import com.galdador.aop.debug.L;
import com.galdador.c5photo.frag.uicmp.AdapterItem;
import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;

public class TouchListener extends GestureDetector.SimpleOnGestureListener implements ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener{
    private Gallery mGallery;
    /**
     * Position of pointer 0 at the last down or move; each move's delta is measured from it.
     */
    private PointF mLastTouchPoint = new PointF(); 
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;
    /**
     * Keeps the anchor of the last zoom-in so that the zoom-out branch can pass it to
     * getZoomInPoint.
     */
    private PointF mZoomPoint = new PointF();
    private static final float ROTATE_THRESHOLD = 1.0f;
    /**
     * NaN means no two-finger angle baseline has been set yet.
     */
    private float mCurrentDegree = Float.NaN;
    private PointF mTransPoint = new PointF();
    private MessageManager mMessageManager;

    public TouchListener(Gallery gallery, MessageManager messageManager) {
        mGallery = gallery;
        mMessageManager = messageManager;
        mGestureDetector = new GestureDetector(gallery.getContext(), this);
        mScaleGestureDetector = new ScaleGestureDetector(gallery.getContext(), this);
    }
    
    
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        PhotoView photoView = ((SinglePhotoLayout)mGallery.getSelectedView()).getPhotoView();
        
        // Returning true makes the detector measure the next factor from this event.
        photoView.scale(detector.getScaleFactor(), null);
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    	
    }
    
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (IsSupportScale((AdapterItem) mGallery.getSelectedItem())) {
            PhotoView photoView = ((SinglePhotoLayout)mGallery.getSelectedView()).getPhotoView();
            
            // Toggle between the normal scale and the zoomed-in scale
            float newScale = photoView.getCurrentScale() > 1.2f ? 1.0f : 2.5f;
            PointF zoomPoint;
            // A current scale of 1.1 gives 2.5, anchored at the last down point; 2.0 gives 1.0.
            if (newScale == 2.5f) {
                mZoomPoint.x = mLastTouchPoint.x;
                mZoomPoint.y = mLastTouchPoint.y;
                zoomPoint = photoView.getZoomOutPoint(mZoomPoint, newScale);
            } else {
                zoomPoint = photoView.getZoomInPoint(mZoomPoint);
            }
    
            // A null point skips the 500 ms animation.
            if (zoomPoint != null) {
                photoView.startAnimation(photoView.getScaleAnimation(newScale, zoomPoint, 500L));
            }
        }
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
    	// Fires only after the double-tap timeout passes without a second tap, so it never
    	// competes with the zoom toggle.
    	mMessageManager.sendMsg(10001);
        return true;
    }
    
    /**
     * Angle of the line from pointer 1 to pointer 0, in -180..180 degrees. For example, (0,10)
     * minus (0,0) gives 90. Needs two pointers.
     */
    private float detectAngle(MotionEvent motionEvent) {
        double delta_x = (motionEvent.getX(0) - motionEvent.getX(1));
        double delta_y = (motionEvent.getY(0) - motionEvent.getY(1));

        double radians = Math.atan2(delta_y, delta_x);

        return (float) Math.toDegrees(radians);
    }

    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
    	AdapterItem adapterItem = (AdapterItem) mGallery.getSelectedItem();
    	SinglePhotoLayout sPhotoLayout = (SinglePhotoLayout)mGallery.getSelectedView();
    	// Returning false leaves the event unconsumed, so the Gallery handles it.
    	if(sPhotoLayout == null){
    		return false;
    	}
        PhotoView photoView = sPhotoLayout.getPhotoView();
        
        if (adapterItem == null || photoView == null) {
            return false;
        }
        // Sets the anchor on first contact so the first move delta starts from there.
        if(motionEvent.getPointerCount() == 1 && motionEvent.getAction() == MotionEvent.ACTION_DOWN){
        	mLastTouchPoint.x = motionEvent.getX(0);
    		mLastTouchPoint.y = motionEvent.getY(0);
    		mMessageManager.removeMessages(10007);
        }
        // Detector exceptions are logged and swallowed so the event still reaches the code below.
        try {
            mGestureDetector.onTouchEvent(motionEvent);
        } catch (Exception e) {
            L.e("PhotoPlayer", "mGestureDetector event error happened", e);
        }
        if (IsSupportScale(adapterItem)) {
            try {
                mScaleGestureDetector.onTouchEvent(motionEvent);
            } catch (Exception e) {
                L.e("PhotoPlayer", "Touch event error happened", e);
            }
            if (MotionEvent.ACTION_MOVE == motionEvent.getAction()) {
                if (motionEvent.getPointerCount() == 2) {
                    // The first two-finger move sets the baseline, and later moves measure change
                    // from it.
                    if (Float.isNaN(mCurrentDegree)) {
                        mCurrentDegree = detectAngle(motionEvent);
                    } else {
                        float newDegree = detectAngle(motionEvent);
                        float delta = newDegree - mCurrentDegree;
                    }
                }
                // With the last point at (100,200) and now (130,190), the delta is (30,-10).
                // getMovableGap turns it into an allowed offset or null.
                mTransPoint.x = motionEvent.getX(0) - mLastTouchPoint.x; 
                mTransPoint.y = motionEvent.getY(0) - mLastTouchPoint.y;
                
                PointF offset = photoView.getMovableGap(mTransPoint);
                
                // Updated before translating so that the next move is relative to this one.
                mLastTouchPoint.set(motionEvent.getX(0), motionEvent.getY(0));
                if (null != offset) {
                    photoView.translate(offset.x, offset.y);
                    //VerticalSlide
                    if(Math.abs(offset.y)>Math.abs(offset.x)){
                    	// Mostly vertical drags are consumed so the Gallery does not page.
                    	return true;
                    }
                }
                
                // Leaves the event unconsumed when isOverEdge reports a horizontal move past the
                // edge, letting the Gallery swipe.
                return photoView.isOverEdge(mTransPoint.x) ? false : true;
            } else if ((motionEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
                // A count of two includes the lifting pointer, so one finger remains.
                if (motionEvent.getPointerCount() == 2) {
                    mCurrentDegree = Float.NaN;                
                    photoView.checkViewState();
                }
                // Message 10007 was removed on down and is re-sent 5000 ms after each pointer-up.
                mMessageManager.sendMsg(10007, 5000L);
            }
        }
        return false;
    }

    /**
     * Returns false for null, for a non-zero mediaType, for a non-AdapterPhotoItem, or when
     * isMpoForamt is true.
     */
    private boolean IsSupportScale(AdapterItem adapterItem) {
        boolean supported = adapterItem != null && adapterItem.mediaType == 0;
        return supported && adapterItem instanceof AdapterPhotoItem && !((AdapterPhotoItem)adapterItem).isMpoForamt();
    }
}
