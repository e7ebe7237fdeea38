package com.brivotia.fliplus.utils.download;

import java.io.InputStream;

/**
 * @description 上传Handler,用于实现具体上传逻辑,比如上传哪些文件,如何处理等
 * @see FileUploadHandler
 */
public abstract class BaseUploadHandler {

	/**
	 * 上传开始时调用,可用于准备资源等
	 * 
	 * @param uploadReq
	 *            上传请求对象
	 */
	protected abstract void onStart(DownloadReq uploadReq)
			throws DownloadException;
	
	/**
	 * 上传取消时调用，可用于释放资源等
	 * 
	 * @param downloadReq
	 *            上传请求实例
	 * @param cancelFlag
	 *            取消标记, {@link DownloadReq#CANCEL_FLAG_CANCEL} or
	 *            {@link DownloadReq#CANCEL_FLAG_PAUSE}
	 */
	protected abstract void onCancelled(DownloadReq downloadReq, int cancelFlag);

	/**
	 * 打开要上传的数据流
	 * 
	 * @param uploadReq
	 *            上传请求对象
	 * @throws DownloadException 
	 */
	protected abstract InputStream openInputStream(DownloadReq uploadReq) throws DownloadException;

	/**
	 * 获取将要上传的文件的长度
	 * 
	 * @throws DownloadException 
	 */
	protected abstract long getContentLength() throws DownloadException;

	/**
	 * 成功后调用,处理成功事件
	 * 
	 * @param downloadReq
	 *            上传请求实例
	 */
	protected abstract void onSucceeded(DownloadReq downloadReq);

	/**
	 * 失败后调用，处理失败事件
	 * 
	 * @param downloadReq
	 *            上传请求实例
	 * @param errorCode
	 *            错误代码
	 */
	protected abstract void onFailed(DownloadReq downloadReq, int errorCode);

}
