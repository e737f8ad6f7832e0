/*
 * A Runnable that runs its doTask only if cancel has not been called before run begins. Calling
 * cancel after doTask has started does not stop it.
 */
package com.galdador.c5photo.media;

import java.util.concurrent.locks.ReentrantLock;

public abstract class CancelableRunnable implements Runnable
{
    private boolean mIsCanceled = false;
    private ReentrantLock   mReentrantLock = new ReentrantLock();


    @Override
    public final void run()
    {
        if(!isCanceled())
        {
            doTask();
        }
    }

    /**
     * Package-private, so only subclasses in this package can implement it.
     */
    abstract void doTask();

    public void onCancel()
    {

    }

    public final void cancel()
    {
        mReentrantLock.lock();
        try
        {
            mIsCanceled = true;
            // The hook runs while the lock is held, so isCanceled called from another thread waits
            // until it returns. Because the lock is reentrant, the same thread can still call
            // isCanceled from inside the hook.
            onCancel();
        }
        finally
        {
            mReentrantLock.unlock();
        }
    }

    public final boolean isCanceled()
    {
        mReentrantLock.lock();
        try
        {
            return mIsCanceled;
        }
        finally
        {
            mReentrantLock.unlock();
        }
    }

}
