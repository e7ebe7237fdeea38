/*
 * Stand-in for the Umeng share SDK's WeChat callback Activity, which no registry here serves. It
 * takes the callback intent it is opened with and finishes, returning to the caller; the real SDK
 * would hand that intent on to WeChat's API.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
