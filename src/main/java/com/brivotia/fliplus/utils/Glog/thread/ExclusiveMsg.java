/*
 * Base message type carrying one flag that tells an ExclusiveThread to run the message alone,
 * while every sibling thread is paused.
 */
package com.brivotia.fliplus.utils.Glog.thread;

public class ExclusiveMsg {

    protected boolean isExclusive = false;

    public boolean isExclusive() {
        return isExclusive;
    }

    public void setExclusive(boolean exclusive) {
        isExclusive = exclusive;
    }

    @Override
    public String toString() {
        return "ExclusiveMsg{" +
                "isExclusive=" + isExclusive +
                '}';
    }
}
