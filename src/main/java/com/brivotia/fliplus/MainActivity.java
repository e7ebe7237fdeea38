package com.brivotia.fliplus;

import android.app.Activity;
import android.os.Bundle;

import com.brivotia.fliplus.interfaces.ExitListener;
import com.brivotia.fliplus.utils.Glog.GLog;
import com.brivotia.fliplus.widget.AppPrivacyCollectDialog;
import com.brivotia.fliplus.widget.ExitDialog;

/**
 * Launcher screen: shows the privacy summary on first start and asks before exiting on back press.
 */
public class MainActivity extends Activity implements ExitListener {

    private static final String TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            AppPrivacyCollectDialog privacyDialog = new AppPrivacyCollectDialog(this, R.style.GwsLoadingDialogStyle);
            privacyDialog.setClickListener(new AppPrivacyCollectDialog.ClickListener() {
                @Override
                public void onRejectClick() {
                    finish();
                }

                @Override
                public void onAgreeClick() {
                }

                @Override
                public void onPrivacyClick() {
                    // The app holds no policy text or address to open.
                    if (GLog.isColorLevel()) {
                        GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "privacy policy link tapped");
                    }
                }
            });
            privacyDialog.show();
        }
    }

    @Override
    public void onBackPressed() {
        // An empty message keeps the layout's own confirmation text.
        ExitDialog exitDialog = ExitDialog.newInstance(null, 0);
        exitDialog.setMsgListener(this);
        exitDialog.show(getFragmentManager(), "exit");
    }

    @Override
    public void onExitReslut(int position, boolean confirmed) {
        if (confirmed) {
            finish();
        }
    }
}
