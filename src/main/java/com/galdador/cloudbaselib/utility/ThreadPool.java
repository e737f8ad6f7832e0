package com.galdador.cloudbaselib.utility;

import java.util.ArrayList;

/**
 * Keeps track of the worker threads a component started, in a list the component owns, so they
 * can be checked and stopped together. Every call locks the list.
 */
public final class ThreadPool {

    private ThreadPool() {
    }

    public static void addThread(ArrayList<Thread> threads, Thread thread) {
        if (threads == null || thread == null) {
            return;
        }
        synchronized (threads) {
            if (!threads.contains(thread)) {
                threads.add(thread);
            }
        }
    }

    public static void removeThread(ArrayList<Thread> threads, Thread thread) {
        if (threads == null || thread == null) {
            return;
        }
        synchronized (threads) {
            threads.remove(thread);
        }
    }

    /**
     * True when any tracked thread is still running.
     */
    public static boolean isThreadAlive(ArrayList<Thread> threads) {
        if (threads == null) {
            return false;
        }
        synchronized (threads) {
            for (Thread t : threads) {
                if (t != null && t.isAlive()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Interrupts every tracked thread and empties the list.
     */
    public static void destroyThread(ArrayList<Thread> threads) {
        if (threads == null) {
            return;
        }
        synchronized (threads) {
            for (Thread t : threads) {
                if (t != null && t.isAlive()) {
                    t.interrupt();
                }
            }
            threads.clear();
        }
    }
}
