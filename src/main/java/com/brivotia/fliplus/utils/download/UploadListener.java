/*
 * Upload counterpart of DownloadListener with the same six lifecycle callbacks, each given the
 * DownloadReq that describes the transfer.
 */
package com.brivotia.fliplus.utils.download;

public interface UploadListener {

	void onUploadStart(DownloadReq downloadReq);

	void onUploadProgress(DownloadReq downloadReq);

	void onUploadPause(DownloadReq downloadReq);

	void onUploadCancel(DownloadReq downloadReq);

	void onUploadSuccess(DownloadReq downloadReq);

	void onUploadFail(DownloadReq downloadReq);

}
