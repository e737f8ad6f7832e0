/*
 * Builds framework Animation objects that report each frame to a PhotoView.AnimationCallBack
 * instead of changing the Transformation the framework passes in. A single lazily created producer
 * hands out scale, move and rotate animations, each backed by one of the inner subclasses, plus a
 * plain fade. The scale subclass reports an absolute factor on every frame. The move and rotate
 * subclasses keep the value they reported last and send only the change since then, so the
 * receiver has to add the values up itself.
 */
package com.galdador.c5photo.media;

import android.graphics.PointF;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

public class AnimationProducer
{
    private static AnimationProducer  sAnimationProducer = null;

    private AnimationProducer()
    {
    }

    /**
     * The first check returns without locking once the instance exists. The second check, inside
     * the lock, makes two threads racing on the first call create only one producer.
     */
    public static AnimationProducer getInstance()
    {
        if(null != sAnimationProducer)
        {
            return sAnimationProducer;
        }

        synchronized(AnimationProducer.class)
        {
            if(null == sAnimationProducer)
            {
                sAnimationProducer = new AnimationProducer();
            }
        }

        return sAnimationProducer;
    }

    /**
     * The linear interpolator makes the factor change evenly over time. Fill-after keeps the
     * animation applied once it ends, and it plays once.
     */
    public Animation getScaleAnimation(PhotoView.AnimationCallBack animationCallBack, float fFromFactor, float fToFactor , PointF pivotPoint, long durationMillis)
    {
        Animation scaleAnimation = new ScaleAnimationExt(animationCallBack, fFromFactor, fToFactor, pivotPoint);
        scaleAnimation.setInterpolator(new LinearInterpolator());
        scaleAnimation.setDuration(durationMillis);
        scaleAnimation.setRepeatCount(0);
        scaleAnimation.setFillAfter(true);

        return scaleAnimation;
    }

    /**
     * With accelerate-decelerate timing, the steps are small near the start and end and larger in
     * the middle. Unlike scale and rotate, fill-after is off.
     */
    public Animation getMoveAnimation(PhotoView.AnimationCallBack animationCallBack, float fromX, float fromY, float toX, float toY, long durationMillis)
    {
        Animation moveAnimation = new TranslateAnimationExt(animationCallBack,fromX, fromY, toX, toY);
        moveAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        moveAnimation.setDuration(durationMillis);
        moveAnimation.setRepeatCount(0);
        moveAnimation.setFillAfter(false);

        return moveAnimation;
    }

    public Animation getRotateAnimation(PhotoView.AnimationCallBack animationCallBack, float fromDegree, float toDegree , PointF pivotPoint, long durationMillis)
    {
        Animation rotateAnimation = new RotateAnimationExt(animationCallBack, fromDegree, toDegree, pivotPoint);

        rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        rotateAnimation.setDuration(durationMillis);
        rotateAnimation.setRepeatCount(0);
        rotateAnimation.setFillAfter(true);

        return rotateAnimation;
    }

    /**
     * A standard AlphaAnimation that changes the view's own transparency. It uses no callback and
     * keeps the framework's default interpolator.
     */
    public Animation getAlphaAnimation(final View scope, float from, float to, long durationMillis)
    {
         Animation alphaAnimation = new AlphaAnimation(from, to);

         alphaAnimation.setDuration(durationMillis);
         alphaAnimation.setRepeatCount(0);

         return alphaAnimation;
    }

    public class ScaleAnimationExt extends ScaleAnimation
    {

         public ScaleAnimationExt( PhotoView.AnimationCallBack animationCallBack, float fromFactor,  float toFactor,  PointF pivotPoint)
         {
             // The superclass gets all zeros because the override below never writes to t, so the
             // base scale values never take effect.
             super(0.0f, 0.0f, 0.0f, 0.0f);
             mAnimationCallBack = animationCallBack;
             mFromFactor = fromFactor;
             mToFactor = toFactor;
             mCenterPoint = pivotPoint;
         }

         @Override
         protected void applyTransformation(float interpolatedTime, Transformation t) {

         if(mAnimationCallBack != null)
         {
             // Linear interpolation between the two factors, for example from 1 to 2 at
             // interpolatedTime 0.5 gives 1.5.
             float factor = mFromFactor + (mToFactor - mFromFactor) * interpolatedTime;

             mAnimationCallBack.scale(factor, mCenterPoint);
         }
         }

        private PhotoView.AnimationCallBack mAnimationCallBack = null;

        private float   mFromFactor;
        private float   mToFactor;
        private PointF  mCenterPoint;

    }

    public class TranslateAnimationExt extends TranslateAnimation
    {

        public TranslateAnimationExt(PhotoView.AnimationCallBack animationCallBack, float fromX, float fromY, float toX, float toY)
        {
            // The superclass offsets are zero and unused, because the override reports movement
            // through the callback only.
            super(0.0f, 0.0f, 0.0f, 0.0f);
            mAnimationCallBack = animationCallBack;
            mPreX = 0.0f;
            mPreY = 0.0f;
            mFromX = fromX;
            mFromY = fromY;
            mToX = toX;
            mToY = toY;
        }

        @Override
        protected void applyTransformation( float interpolatedTime, Transformation t)
        {

          if(mAnimationCallBack != null)
          {
              // This is the offset from the start position. Only the difference between to and
              // from matters, so from 10 to 110 behaves like from 0 to 100.
              float curX = (mToX -mFromX) * interpolatedTime;
              float curY = (mToY -mFromY) * interpolatedTime;

              // Sends the step since the last frame. For a travel of 100, times 0.3 then 0.5 give
              // steps of 30 then 20, and the steps add up to 100 at time 1.
              float x = curX - mPreX;
              float y = curY - mPreY;

              mPreX = curX;
              mPreY = curY;

              mAnimationCallBack.translate(x, y);

          }

        }

        private PhotoView.AnimationCallBack mAnimationCallBack = null;

        /**
         * The offset reported so far, which starts at zero in the constructor.
         */
        private float   mPreX;
        private float   mPreY;

        private float   mFromX;
        private float   mFromY;

        private float   mToX;
        private float   mToY;

    }

    public class RotateAnimationExt extends RotateAnimation
    {
        public RotateAnimationExt(PhotoView.AnimationCallBack animationCallBack, float fromDegree, float toDegree, PointF pivotPoint)
        {
            // The override never reads these superclass angles or its default pivot, because it
            // works out its own rotation.
            super(fromDegree, toDegree);

            mAnimationCallBack = animationCallBack;
            mFromDegrees = fromDegree;
            mToDegree = toDegree;
            mCenterPoint = pivotPoint;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {

            if(mAnimationCallBack != null)
            {
                // This is the angle turned since the start, so only toDegree minus fromDegree
                // matters.
                float fCurrentDegree = (mToDegree - mFromDegrees) * interpolatedTime;

                // For 0 to 90, time 0.5 sends 45, and then time 1.0 sends the remaining 45.
                float fChangeDegree = fCurrentDegree - mPreDegree;
                mPreDegree = fCurrentDegree;

                mAnimationCallBack.rotate(fChangeDegree,mCenterPoint);
            }
        }

        private PhotoView.AnimationCallBack mAnimationCallBack = null;

        private float   mFromDegrees = 0.0f;
        private float   mToDegree = 0.0f;

        private float   mPreDegree = 0.0f;
        private PointF  mCenterPoint;
    }
}
