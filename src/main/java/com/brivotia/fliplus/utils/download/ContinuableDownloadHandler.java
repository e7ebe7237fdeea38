/*
 * Asks the server only for the bytes not yet held, by putting a Range header built from
 * getExistContentLength on the request in onStart.
 */
package com.brivotia.fliplus.utils.download;

/**
 * 可续传的下载handler。
 * 
 *  开始时通过Range请求头，从已存在的内容长度处继续下载
 *
 *@see FileDownloadHandler
 */
public abstract class ContinuableDownloadHandler extends BaseDownloadHandler {

	@Override
	protected void onStart(DownloadReq downloadReq) throws DownloadException {
		// With 500 bytes already present, the header becomes "bytes=500-", an open-ended range
		// running to the end.
		downloadReq.addHeader(DownloadReq.RANGE, "bytes=" + getExistContentLength() + "-");
	}
	protected abstract long getExistContentLength();
}
