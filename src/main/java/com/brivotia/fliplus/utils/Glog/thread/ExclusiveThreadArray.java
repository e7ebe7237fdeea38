/*
 * Owns a fixed set of ExclusiveThread workers and the shared state that lets one of them run a
 * message while all others are parked. The constructor creates each worker through the subclass
 * factory and starts it at once. A worker that takes an exclusive message calls pauseOtherThread,
 * then waits on the response lock until isOtherEnterPauseLocked sees every sibling paused.
 * Siblings report through enterPauseLocked, then sleep on the request lock until resumeOtherThread
 * clears every flag and wakes them. cancel only raises a flag, which workers check at the top of
 * their loop.
 */
package com.brivotia.fliplus.utils.Glog.thread;

import com.brivotia.fliplus.utils.Glog.GLog;

import java.util.Arrays;

public abstract class ExclusiveThreadArray {

    static final String TAG = "ExclusiveThreadArray";

    private ExclusiveThread[] mExclusiveThreads;

    ExclusiveThread mCurrRunningThread;

    boolean mCancel = false;

    boolean mPause = false;

    /**
     * Request lock: guards the global pause flag and is where paused workers sleep until they are
     * resumed.
     */
    Object mReqPauseLock = new Object();

    /**
     * Response lock: paused workers notify it so the exclusive worker can re-check whether all
     * siblings have stopped.
     */
    Object mRespPauseLock = new Object();

    public ExclusiveThreadArray(int threadNum) {

        if (threadNum <= 0) {

            throw new IllegalArgumentException("threadNum must be greater than 0");

        }

        mExclusiveThreads = new ExclusiveThread[threadNum];

        for (int i = 0; i < mExclusiveThreads.length; i++) {

            // Called from this constructor, so a subclass implementation runs before the
            // subclass's own constructor body and field initializers.
            mExclusiveThreads[i] = createExclusiveThread(this);

            // CREATE AND RUN THREADS
            mExclusiveThreads[i].setName("ExclusiveThrad" + (i + 1));
            mExclusiveThreads[i].start();

        }

    }

    /**
     * Exit all threads, no mater what its current state is, after they are cancelled
     * {@link #isCancel()} method returns true
     */
    public void cancel() {

        // Threads exit only when they next reach the top of their loop; a thread sleeping in a
        // wait keeps waiting until it is notified or interrupted.
        mCancel = true;
    }

    public boolean isCancel() {

        return mCancel;
    }


    /**
     * Create specific {@link ExclusiveThread} which is owned by current ExclusiveThreadArray
     * <b>NOTE</b>NEVER try to start this thread instance in this method's body, otherwise,
     * proper parameters may not haven't be initialized at that time (e.g. {@link #mExclusiveThreads} )
     *
     * @param eta
     * @return
     */
    protected abstract ExclusiveThread createExclusiveThread(ExclusiveThreadArray eta);

    /**
     * Check threads which are not exclusive thd ( known as currRunningThread ), If the
     * other threads are all in paused status, returns true, othersize, false.
     * NOTICE: This method may be called many times when waiting for the other threads
     * to be in paused status, thus ,<b>DO NOT</b> update threads status in this method
     *
     * @param thd
     * @return
     */

    boolean isOtherEnterPauseLocked(ExclusiveThread thd) {

        if (GLog.isColorLevel()) {
            GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "isOtherEnterPauseLocked() is called");
        }

        boolean otherPause = true;

        try {

            // Returns true when every thread except thd has its pause flag set; with threadNum 1
            // the loop finds no other thread and returns true.
            for (int i = 0; i < mExclusiveThreads.length; i++) {

                if (mExclusiveThreads[i] != thd) {

                    if (!mExclusiveThreads[i].isPause()) {

                        otherPause = false;
                        break;

                    }

                }

            }

        } catch (Throwable throwable) {

            if (GLog.isColorLevel()) {

                GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "otherPause =true" +
                        ",mCurrRunningThread=" + mCurrRunningThread +
                        ",mExclusiveThreadArray=" + Arrays.toString(mExclusiveThreads));

            }

            // Logs the array state, then rethrows the same throwable unchanged.
            throw throwable;

        }

        if (!otherPause) {

            if (GLog.isColorLevel()) {

                GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "otherPause =false" +
                        ",mCurrRunningThread=" + mCurrRunningThread +
                        ",mExclusiveThreadArray=" + Arrays.toString(mExclusiveThreads));

            }

            return false;

        }

        if (GLog.isColorLevel()) {

            GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "otherPause =true" +
                    ",mCurrRunningThread=" + mCurrRunningThread +
                    ",mExclusiveThreadArray=" + Arrays.toString(mExclusiveThreads));

        }

        return true;

    }

    /**
     * Set pause status as true for specific exclusiveThread and notify lock
     *
     * @param exclusiveThread
     */
    void enterPauseLocked(ExclusiveThread exclusiveThread) {

        if (GLog.isColorLevel()) {
            GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "enterPauseLocked() is called,exclusiveThread=" + exclusiveThread);
        }

        exclusiveThread.setPause(true);

        // Callers must hold the response lock, otherwise notifyAll throws
        // IllegalMonitorStateException.
        getRespPauseLock().notifyAll();

    }

    Object getRespPauseLock() {

        return mRespPauseLock;

    }

    /**
     * Set pause status as false for other threads
     */
    void resumeOtherThread(ExclusiveThread currThread) {

        synchronized (getReqPauseLock()) {

            if (GLog.isColorLevel()) {
                GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "resumeOtherThread() is called,currThread=" + currThread);
            }

            mPause = false;

            for (int i = 0; i < mExclusiveThreads.length; i++) {

                // Clears every thread's flag, including the caller's, while holding the request
                // lock, so the parked workers woken below see both the global flag and their own
                // flag reset.
                mExclusiveThreads[i].setPause(false);

            }

            getReqPauseLock().notifyAll();

        }

    }

    Object getReqPauseLock() {

        return mReqPauseLock;

    }

    /**
     * Get pause status
     *
     * @return
     */
    boolean isPauseLocked() {

        return mPause;
    }

    /**
     * Set pause status to <b>TRUE</b>
     */
    void pauseOtherThread(ExclusiveThread runningThread, ExclusiveMsg exclusiveMsg) {

        synchronized (getReqPauseLock()) {

            if (GLog.isColorLevel()) {
                GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "pauseOtherThread() is called,runningThread=" + runningThread + ",exclusiveMsg=" + exclusiveMsg);
            }

            // Set under the request lock that paused workers wait on; mCurrRunningThread is only
            // recorded here and is read only for logging.
            mPause = true;

            mCurrRunningThread = runningThread;

        }

    }

}
