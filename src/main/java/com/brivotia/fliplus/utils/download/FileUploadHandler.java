/*
 * Supplies a single file at a fixed path as upload content: onStart checks that the file exists,
 * openInputStream opens it, and getContentLength reports its size. The completion callbacks do
 * nothing, so closing the returned stream falls to the code that received it.
 */
package com.brivotia.fliplus.utils.download;

import com.brivotia.fliplus.utils.Glog.GLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * @description 默认的上传实现,仅上传一个文件
 */
public class FileUploadHandler extends BaseUploadHandler {

	private String mUploadPath;

	public FileUploadHandler(String uploadPath) {
		this.mUploadPath = uploadPath;
	}

	@Override
	protected void onStart(DownloadReq uploadReq) throws DownloadException {
		if (GLog.isColorLevel()) {
			GLog.log(DownloadService.TAG, GLog.COLOR_LOG_LEVEL,
					"onStart() is called,downloadReq=" + uploadReq
							+ ",mUploadPath=" + mUploadPath);
		}
		File file = new File(mUploadPath);
		// Failing here raises FILE_NOT_EXIST before any stream is opened; the file can still
		// vanish afterwards, and openInputStream reports that with the same code.
		if (!file.exists()) {
			throw new DownloadException(DownloadCodeConstants.DOWNLOAD_CODE_FILE_NOT_EXIST, "file not found");
		}
	}

	@Override
	protected InputStream openInputStream(DownloadReq downloadReq) throws DownloadException {
		if (GLog.isColorLevel()) {
			GLog.log(DownloadService.TAG, GLog.COLOR_LOG_LEVEL,
					"openInputStream() is called");
		}
		try {
			return new FileInputStream(mUploadPath);
		} catch (FileNotFoundException e) {
			if (GLog.isColorLevel()) {
				GLog.log(DownloadService.TAG, GLog.COLOR_LOG_LEVEL, e.getMessage(), e);
			}
			throw new DownloadException(DownloadCodeConstants.DOWNLOAD_CODE_FILE_NOT_EXIST, e.getMessage());
		}
	}

	@Override
	protected long getContentLength() throws DownloadException {
		// File.length returns 0 for a missing file instead of throwing.
		return new File(mUploadPath).length();
	}

	@Override
	protected void onCancelled(DownloadReq downloadReq, int cancelFlag) {

	}

	@Override
	protected void onFailed(DownloadReq downloadReq, int errorCode) {

	}

	@Override
	protected void onSucceeded(DownloadReq downloadReq) {

	}
}
