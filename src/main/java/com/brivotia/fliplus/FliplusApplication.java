package com.brivotia.fliplus;

import android.app.Application;

import com.brivotia.fliplus.utils.Glog.FileLogImpl;
import com.brivotia.fliplus.utils.download.DownloadConfig;
import com.brivotia.fliplus.utils.download.DownloadService;

/**
 * Starts file logging under the app's external files folder and the download service.
 */
public class FliplusApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        FileLogImpl.init(this, String.valueOf(getExternalFilesDir(null)));
        DownloadService.getInstance().init(this, new DownloadConfig());
    }
}
