/*
 * Runs submitted Runnables one at a time on a single thread that starts itself in the constructor.
 * Tasks wait in a normal queue and, when onlyOneList is false, also in a priority queue that is
 * always drained first. When no task is ready, the loop waits on mLocker until submit, unpause or
 * terminate signals it. mSignal remembers a signal that arrived while the thread was busy, so that
 * signal is not lost.
 */
package com.galdador.c5photo.media;

import com.galdador.aop.debug.L;

import java.util.concurrent.locks.ReentrantLock;

public class TaskThread extends Thread {
	private ReentrantLock mLocker = new ReentrantLock();
	private boolean mSignal = false;
	private boolean mTerminate = false;
	private boolean mPause = false;

	private BlockingLinkedList<Runnable> mTaskList;
	private BlockingLinkedList<Runnable> mSpecTaskList;
	private volatile Runnable mRunningTask;
	
	private int mTreadPriority;

	public void setTaskList(BlockingLinkedList<Runnable> list) {
		mTaskList = list;
	}

	public BlockingLinkedList<Runnable> getTaskList() {
		return mTaskList;
	}

	public TaskThread(String name) {
		this(name, true, 0);
	}

	public TaskThread(String name, int threadPriority) {
		this(name, true, threadPriority);
	}

	public TaskThread(String name, boolean onlyOneList) {
		this(name, onlyOneList, 0);
	}

	/**
	 * All fields are assigned before start, so the new thread sees both queues and the priority.
	 */
	public TaskThread(String name, boolean onlyOneList, int threadPriority) {
		super(name);
		mTreadPriority = threadPriority;
		if (!onlyOneList) {
			mSpecTaskList = new BlockingLinkedList<Runnable>();
		}
		mTaskList = new BlockingLinkedList<Runnable>();

		// --> start this thread
		start();
	}

	public void run() {
		// The priority value goes straight to android.os.Process.setThreadPriority and is 0 by
		// default.
		android.os.Process.setThreadPriority(mTreadPriority);

		while (!mTerminate && !isInterrupted()) {
			Runnable task = getTask();
			mRunningTask = task;

			if (task == null) {
				await();
				continue;
			}
			task.run();
		}

		L.d("PhotoPlayer", getName() + " thread terminated.");
	}

	private Runnable getTask() {
		Runnable task = null;
		if (mSpecTaskList != null) {
			task = mSpecTaskList.poll();
			if (task != null) {
				return task;
			}
		}

		// Pause holds back only the normal queue; priority tasks above still run.
		synchronized (mLocker) {
			if (mPause) {
				return null;
			}
		}
		task = mTaskList.poll();

		return task;
	}

	public boolean isTerminate() {
		return mTerminate;
	}

	/**
	 * Only a CancelableRunnable can be cancelled; other running tasks are left to finish.
	 */
	public void cancelRunningTask() {
		Runnable task = mRunningTask;
		if (task != null) {
			if (task instanceof CancelableRunnable) {
				((CancelableRunnable) task).cancel();
				mRunningTask = null;
			}
		}
	}

	/**
	 * The queues are emptied and the flag is set, then the thread is woken so the loop sees the
	 * flag; a task that is already running still finishes its run first.
	 */
	public void terminate() {
		clearTask();
		cancelRunningTask();
		mTerminate = true;
		signal();
	}

	public void setPause(boolean pause) {
		synchronized (mLocker) {
			mPause = pause;
		}

		// Unpausing signals so a waiting thread polls again; pausing needs no wake-up.
		if (mPause == false) {
			signal();
		}
	}

	private void signal() {
		synchronized (mLocker) {
			mSignal = true;
			mLocker.notify();
		}
	}

	/**
	 * When a signal is already pending, returns false at once and clears it; the caller ignores
	 * the result and just loops.
	 */
	private boolean await() {
		synchronized (mLocker) {
			if (mSignal) {
				mSignal = false;
				return false;
			}
			try {
				mLocker.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return true;
		}
	}

	public void submit(Runnable r) {
		submit(r, false);
	}

	public void submitFirst(Runnable r) {
		submitFirst(r, false);
	}

	public void submit(Runnable r, boolean useSpecListDown) {
		if (useSpecListDown && mSpecTaskList != null) {
			mSpecTaskList.add(r);
		} else {
			mTaskList.add(r);
		}
		signal();
	}

	public void submitFirst(Runnable r, boolean useSpecListDown) {
		if (useSpecListDown && mSpecTaskList != null) {
			mSpecTaskList.addFirst(r);
		} else {
			mTaskList.addFirst(r);
		}
		signal();
	}

	public void clearTask() {
		if (mSpecTaskList != null) {
			mSpecTaskList.clear();
		}
		mTaskList.clear();
	}
}
