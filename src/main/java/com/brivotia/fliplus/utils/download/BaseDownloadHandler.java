package com.brivotia.fliplus.utils.download;

/**
 *  下载handler的抽象基类，负责处理下载得到的数据。
 *
 *  onStart 在下载开始时调用，用于准备资源；数据到达时调用 onDataArrived，由子类决定如何处理数据。
 *
 * @see FileDownloadHandler 文件下载handler
 * @see ContinuableDownloadHandler 可续传的下载handler
 */
public abstract class BaseDownloadHandler {

	/**
	 * 开始下载
	 *
	 *
	 * @throws DownloadException
	 *             下载失败
	 */
	protected abstract void onStart(DownloadReq downloadReq)
			throws DownloadException;

	/**
	 * 接收到数据
	 *
	 *
	 * @param data 数据
	 * @param offset 数据在data中的起始位置
	 * @param length 本次读取的数据长度
	 * @throws DownloadException
	 *             下载失败
	 */
	protected abstract void onDataArrived(DownloadReq downloadReq, byte[] data,
										  int offset, int length) throws DownloadException;

	/**
	 * Called after a download fails with one of the DownloadCodeConstants codes; release any
	 * resources opened in onStart here.
	 */
	protected abstract void onFailed(DownloadReq downloadReq, int errorCode);

	/**
	 * Called once the download completes; release any resources opened in onStart here.
	 */
	protected abstract void onSucceeded(DownloadReq downloadReq);

	/**
	 * cancelFlag is DownloadReq.CANCEL_FLAG_CANCEL or DownloadReq.CANCEL_FLAG_PAUSE, so a subclass
	 * can keep partial data on pause.
	 */
	protected abstract void onCancelled(DownloadReq downloadReq, int cancelFlag);

}
