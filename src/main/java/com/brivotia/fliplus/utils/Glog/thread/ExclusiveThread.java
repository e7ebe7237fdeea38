/*
 * Worker thread that takes messages from a list shared with its siblings and hands each one to
 * processMsg, which subclasses override. When a taken message has its flag set, it runs alone: the
 * taking thread raises the array's pause flag and wakes waiters on the list. It then blocks until
 * every other thread has marked itself paused, processes the message, and clears all pause flags.
 * While the pause flag is up, threads park on the array's request lock; when the list is empty,
 * they wait on the list's own monitor, so whoever adds messages must notify that monitor.
 */
package com.brivotia.fliplus.utils.Glog.thread;

import java.util.List;

/**
 * <p/>
 * This class is used with {@link ExclusiveThreadArray} class for running thread
 * exclusively. Before constructing an ExclusiveThread instance,
 * MUST construct the responding {@link ExclusiveThreadArray} instance
 *
 *
 */
public class ExclusiveThread<M extends ExclusiveMsg> extends Thread {

    private ExclusiveThreadArray mExclusiveThreadArray;

    /**
     * Shared queue that also serves as its own monitor; the head is index 0, so messages are
     * handled in list order.
     */
    private List<M> mExclusiveMsgList;

    private boolean mPause = false;

    public ExclusiveThread(ExclusiveThreadArray exclusiveThreadArray, List<M> exclusiveMsgList) {

        mExclusiveThreadArray = exclusiveThreadArray;
        mExclusiveMsgList = exclusiveMsgList;

    }

    @Override
    public final void run() {

        while (!mExclusiveThreadArray.isCancel()) {

            M exclusiveMsg = null;

            try {

                synchronized (mExclusiveThreadArray.getReqPauseLock()) {

                    // While paused, the thread marks itself paused and wakes the exclusive thread,
                    // then sleeps on the request lock until resumeOtherThread notifies it; the
                    // loop re-checks the flag after every wakeup.
                    while (mExclusiveThreadArray.isPauseLocked()) {

                        synchronized (mExclusiveThreadArray.getRespPauseLock()) {

                            mExclusiveThreadArray.enterPauseLocked(this);

                        }

                        mExclusiveThreadArray.getReqPauseLock().wait();

                    }

                }

                synchronized (mExclusiveMsgList) {

                    if (!mExclusiveThreadArray.isPauseLocked()) {

                        // EMPTY QUEUE, WAIT.
                        while (mExclusiveMsgList.size() == 0) {

                            // If a pause is raised while this thread waits for work, it breaks out
                            // here, so on the next pass it parks in the block above instead of
                            // taking a message.
                            if (mExclusiveThreadArray.isPauseLocked()) {

                                break;
                            }
                            mExclusiveMsgList.wait();
                        }

                        if (!mExclusiveThreadArray.isPauseLocked()) {

                            // NOT NULL MESSAGE
                            if (mExclusiveMsgList.size() > 0) {

                                exclusiveMsg = mExclusiveMsgList.remove(0);

                                if (exclusiveMsg.isExclusive()) {

                                    // The flag goes up while the list monitor is still held, so no
                                    // sibling can take a message between this removal and the
                                    // pause.
                                    mExclusiveThreadArray.pauseOtherThread(this, exclusiveMsg);

                                }

                            }

                        }

                    }

                }

                // NO MESSAGE TAKEN, CHECK CANCEL STATUS AND TRY AGAIN
                if (exclusiveMsg == null) {
                    continue;
                }

                if (exclusiveMsg.isExclusive()) {

                    synchronized (mExclusiveMsgList) {

                        // MAKE OTHER THREAD KNOW WHEN TO ENTER PAUSE STATUS
                        mExclusiveMsgList.notifyAll();
                    }

                    // BLOCKED, UNTIL ALL OTHER THREADS ENTER PAUSE STATUS
                    synchronized (mExclusiveThreadArray.getRespPauseLock()) {

                        // Re-checked on each notify, because every sibling that parks notifies
                        // this lock; with a single thread the check passes at once.
                        while (!mExclusiveThreadArray.isOtherEnterPauseLocked(this)) {

                            mExclusiveThreadArray.getRespPauseLock().wait();

                        }

                    }

                    processMsg(exclusiveMsg);

                    // MAKE OTHER THREADS RESUME RUNNING
                    mExclusiveThreadArray.resumeOtherThread(this);

                } else {

                    // NORMAL MESSAGE PROCESS
                    processMsg(exclusiveMsg);
                }

            } catch (InterruptedException e) {

                // Interrupted while waiting so can terminate
                return;

            }

        }

    }

    /**
     * Process message, sub class must override this method to implement its own logic
     *
     * @param msg
     */
    protected void processMsg(M msg) {
    }

    void setPause(boolean p) {
        mPause = p;
    }

    boolean isPause() {
        return mPause;
    }

    @Override
    public String toString() {
        return getName() + "{" +
                "mPause=" + mPause +
                '}';
    }
}
