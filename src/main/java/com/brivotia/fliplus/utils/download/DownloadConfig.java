/*
 * Global defaults for transfers: retry count, thread counts, connect, read and write timeouts, the
 * default handler classes with their constructor parameter types, and an optional OkHttpClient.
 */
package com.brivotia.fliplus.utils.download;

import okhttp3.OkHttpClient;

public class DownloadConfig {
    /**
     * 下载重试次数
     */
    public int retryCount = 2;

    /**
     * 下载线程数
     */
    public int downloadThreadNum = 3;
    /**
     * 默认的单独图片下载线程数
     */
    public int imageDownloadThreadNum = 2;

    /**
     * http连接超时时间
     */
    public long connectionTimeout = 10000;

    /**
     * 读取http响应超时时间
     */
    public long readTimeout = 10000;

    /**
     * 写http请求超时时间
     */
    public long writeTimeout = 10000;

    public Class<? extends BaseDownloadHandler> defDownloadHandlerClass = FileDownloadHandler.class;

    /**
     * Constructor parameter types for the default download handler; {String.class} matches
     * FileDownloadHandler(String destPath), so changing the class means updating this array.
     */
    public Class<?>[] defDownloadHandlerConstructorArgClasses = {String.class};

    public Class<? extends BaseUploadHandler> defUploadHandlerClass = FileUploadHandler.class;

    public Class<?>[] defUploadHandlerConstructorArgClasses = {String.class};

    public OkHttpClient okHttpClient;
}
