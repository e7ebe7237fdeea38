/*
 * Callbacks for a download's lifecycle; each one receives the DownloadReq, whose
 * downloadResultInfo carries progress, sizes and the error code.
 */
package com.brivotia.fliplus.utils.download;

/**
 * 下载监听器,用来监听下载的状态
 */
public interface DownloadListener {

    void onDownloadStart(DownloadReq downloadReq);

    void onDownloadProgress(DownloadReq downloadReq);

    void onDownloadPause(DownloadReq downloadReq);

    void onDownloadCancel(DownloadReq downloadReq);

    void onDownloadSuccess(DownloadReq downloadReq);

    void onDownloadFail(DownloadReq downloadReq);
}
