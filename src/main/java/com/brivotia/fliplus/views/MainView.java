/*
 * Callback contract through which a view receives one String when loading the app version
 * succeeds.
 */
package com.brivotia.fliplus.views;

public interface MainView {

    void onLoadAppVersionSuccess(String err);
}
