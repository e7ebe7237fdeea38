/*
 * Holds the status constants used by DownloadReq and the figures of one transfer: bytes moved,
 * total length, progress, error code, response headers and upload result.
 */
package com.brivotia.fliplus.utils.download;

import java.util.List;
import java.util.Map;

/**
 * 下载结果信息，包括状态常量、传输大小、错误码及响应头等
 */
public class DownloadResultInfo {
	/**
	 * Each send state has a receive counterpart 1000 higher, for example SEND_PAUSE 1007 and
	 * RECV_PAUSE 2007; DownloadReq.isCancelable treats the finished, error, cancel and pause
	 * states of both as terminal.
	 */
	public static final int STATUS_INITIAL = 1000;//任务初始化
	public static final int STATUS_SEND_REQUEST = 1001;//发送请求
	public static final int STATUS_SEND_START = 1002;//发送开始
	public static final int STATUS_SEND_PROCESS = 1003;//发送过程中
	public static final int STATUS_SEND_FINISHED = 1004;//发送完成
	public static final int STATUS_SEND_ERROR = 1005;//发送出错
	public static final int STATUS_SEND_CANCEL = 1006;//发送被取消
	public static final int STATUS_SEND_PAUSE = 1007;//发送被暂停

	public static final int STATUS_RECV_REQUEST = 2001;//接收请求
	public static final int STATUS_RECV_START = 2002;//接收开始
	public static final int STATUS_RECV_PROCESS = 2003;//接收过程中
	public static final int STATUS_RECV_FINISHED = 2004;//接收完成
	public static final int STATUS_RECV_ERROR = 2005;//接收出错
	public static final int STATUS_RECV_CANCEL = 2006;//接收被取消
	public static final int STATUS_RECV_PAUSE = 2007;//接收被暂停



	public String uploadResult;
	public String downloadTempFilePath;
	public long transferSize;
	public long contentLength;
	/**
	 * 下载错误码
	 */
	public int errorCode;
	/**
	 * 传输进度
	 */
	public int progress;

	public Map<String, List<String>> respHeaderMap;
}
