/*
 * Writes a download's bytes into one file at the destination path. onStart creates missing parent
 * directories and opens the file, onDataArrived writes each chunk to that stream in turn, and
 * onSucceeded, onFailed or onCancelled close it. The stream field is shared across these calls, so
 * onStart must succeed before data arrives. A cancel deletes the file, while a pause leaves it on
 * disk.
 */
package com.brivotia.fliplus.utils.download;

import com.brivotia.fliplus.utils.Glog.GLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 把下载的数据写入到指定路径文件的handler
 */
public class FileDownloadHandler extends ContinuableDownloadHandler {

	private String mDestPath;

	private FileOutputStream mFos;

	public FileDownloadHandler(String destPath) {
		this.mDestPath = destPath;
	}

	@Override
	protected void onStart(DownloadReq downloadReq) throws DownloadException {

		if (GLog.isColorLevel()) {
			GLog.log(DownloadService.TAG, GLog.COLOR_LOG_LEVEL,
					"onStart() is called,downloadReq=" + downloadReq
							+ ",mDestPath=" + mDestPath);
		}

		File destFile = new File(mDestPath);
		File parentFile = destFile.getParentFile();
		// getParentFile is null for a bare file name, and in that case no directories are made.
		if (parentFile != null && !parentFile.exists()) {
			boolean ok = parentFile.mkdirs();
			if (!ok) {
				if (GLog.isColorLevel()) {
					GLog.log(DownloadService.TAG, GLog.COLOR_LOG_LEVEL,
							"make dirs failed");
				}
				throw new DownloadException(DownloadCodeConstants.DOWNLOAD_CODE_MK_DIR_FAIL,
					"make dirs failed");
			}
		}
		try {
			// With append set to false, any existing file at the path is truncated to zero length
			// when the stream opens.
			mFos = new FileOutputStream(destFile, false);
		} catch (FileNotFoundException e) {
			throw new DownloadException(DownloadCodeConstants.DOWNLOAD_CODE_FILE_NOT_EXIST,
				e.getMessage(), e);
		}
	}

	@Override
	protected long getExistContentLength() {
		// File.length is 0 when the file is missing, giving a range that starts at byte 0.
		return new File(mDestPath).length();
	}

	@Override
	protected void onDataArrived(DownloadReq downloadReq, byte[] data,
			int offset, int length) throws DownloadException {
		try {
			// Writes length bytes starting at offset; an IOException becomes WRITE_FILE_FAIL.
			mFos.write(data, offset, length);
		} catch (IOException e) {
			throw new DownloadException(DownloadCodeConstants.DOWNLOAD_CODE_WRITE_FILE_FAIL,
				e.getMessage(), e);
		}
	}

	@Override
	protected void onFailed(DownloadReq downloadReq, int errorCode) {

		if (GLog.isColorLevel()) {
			GLog.log(DownloadService.TAG, GLog.COLOR_LOG_LEVEL,
					"onFailed() is called,downloadReq=" + downloadReq
							+ ",errorCode=" + errorCode);
		}
		closeOutputStream(mFos);
	}

	/**
	 * Accepts a null stream, as when onStart threw before opening it; errors on close are ignored.
	 */
	private void closeOutputStream(OutputStream os) {
		if (os != null) {
			try {
				os.close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	protected void onSucceeded(DownloadReq downloadReq) {

		if (GLog.isColorLevel()) {
			GLog.log(DownloadService.TAG, GLog.COLOR_LOG_LEVEL,
					"onSucceeded() is called,downloadReq=" + downloadReq);
		}
		closeOutputStream(mFos);
	}

	@Override
	protected void onCancelled(DownloadReq downloadReq, int cancelFlag) {

		if (GLog.isColorLevel()) {
			GLog.log(DownloadService.TAG, GLog.COLOR_LOG_LEVEL,
					"onCancelled() is called,downloadReq=" + downloadReq
							+ ",cancelFlag=" + cancelFlag);
		}
		closeOutputStream(mFos);

		switch (cancelFlag) {
		case DownloadReq.CANCEL_FLAG_CANCEL: {// 取消则删除文件
			new File(mDestPath).delete();
		}
			break;
		case DownloadReq.CANCEL_FLAG_PAUSE: {
            // 暂停时保留文件
		}
			break;
		}
	}
}
