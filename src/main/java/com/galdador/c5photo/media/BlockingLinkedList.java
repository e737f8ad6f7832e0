/*
 * A LinkedList whose add, addFirst, poll and clear go through one ReentrantLock, so these four
 * calls from different threads never overlap. No other inherited method takes the lock. poll never
 * waits for an element: on an empty list it returns null straight away.
 */
package com.galdador.c5photo.media;

import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

public class BlockingLinkedList<E> extends LinkedList<E>
{
    private ReentrantLock   mReentrantLock = new ReentrantLock();

    @Override
    public boolean add(E object)
    {
        mReentrantLock.lock();
        try
        {
            // The superclass result is ignored, and the method always reports true.
            super.add(object);
        }
        finally
        {
            mReentrantLock.unlock();
        }

        return true;
    }

    @Override
    public void addFirst(E object)
    {
        mReentrantLock.lock();
        try
        {
            super.addFirst(object);
        }
        finally
        {
            mReentrantLock.unlock();
        }
    }

    @Override
    public E poll()
    {
        mReentrantLock.lock();
        try
        {
            return super.poll();
        }
        finally
        {
            mReentrantLock.unlock();
        }
    }

    @Override
    public void clear()
    {
        mReentrantLock.lock();
        try
        {
            super.clear();
        }
        finally
        {
            mReentrantLock.unlock();
        }
    }

}
