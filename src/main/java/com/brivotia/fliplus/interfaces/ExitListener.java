package com.brivotia.fliplus.interfaces;

/**
 * Receives the answer of an ExitDialog: the caller's position and whether the user confirmed.
 */
public interface ExitListener {

    void onExitReslut(int position, boolean confirmed);
}
