/*
 * Empty subclass that inherits all its behavior from the Umeng library's WeChat callback activity.
 */
package com.brivotia.fliplus.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
