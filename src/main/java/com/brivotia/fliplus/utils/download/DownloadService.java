/*
 * Runs a singleton transfer service that queues download and upload requests and hands them to
 * fixed-size pools of worker threads. One pool serves general requests and one serves image
 * requests, and each pool blocks on its own list. Every live request is tracked by id in a map
 * guarded by mDownloadLock. A second start with the same id merges attributes and reports the
 * current status instead of queuing again, and the id is freed when a worker finishes the request
 * or a still-queued request is cancelled. Workers move bytes over OkHttp through a per-request
 * handler and publish each status change, on the main thread, to the listeners registered under
 * the request's listen key. init must run first, because it creates the threads, the main-thread
 * handler and the HTTP client.
 */
package com.brivotia.fliplus.utils.download;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.brivotia.fliplus.utils.Glog.GLog;
import com.brivotia.fliplus.utils.Glog.utils.DiskUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;

/**
 * 文件下载服务类，提供文件断点续传下载功能，提供文件上传功能
 */
public class DownloadService {
    public static final String TAG = "DownloadService";

    /**
     * Created lazily by getInstance. The lock object guards only that creation, not any transfer
     * state.
     */
    private static DownloadService sInstance = null;
    private static Object lock = new Object();

    //down，用于同步
    private Object mDownloadLock = new Object();
    /**
     * Set once by init. It supplies the pool sizes, the timeouts, the default retry count and the
     * default handler classes with their constructor argument types.
     */
    private DownloadConfig mConfig;
    private Context mContext;

    /**
     * FIFO queue drained by the general workers. The list itself is the monitor for wait and
     * notifyAll, so producers and workers must synchronize on this exact object.
     */
    private ArrayList<DownloadReq> mDownloadReqList = new ArrayList<DownloadReq>();
    /**
     * Stays null until init runs. stopRun checks for null, so calling it before init does nothing.
     */
    private DownloadThread[] mDownloadThreadArray = null;
    /**
     * Same queue protocol as mDownloadReqList, but only ImageDownloadThread workers drain it.
     */
    private ArrayList<DownloadReq> mImageDownloadReqList = new ArrayList<DownloadReq>();
    private ImageDownloadThread[] mImageDownloadThreadArray = null;
    /**
     * Every request that is queued or running, keyed by id and guarded by mDownloadLock. An entry
     * is added on the first start and removed either in a worker's finally block or by a cancel
     * that pulls the request out of its queue. isDownloading reads it.
     */
    private HashMap<String, DownloadReq> mTotalDownloadReqMap = new HashMap<String, DownloadReq>();


    /**
     * Bound to the main looper, so a worker thread can post listener callbacks that then run on
     * the UI thread.
     */
    private Handler mUiHandler;
    /**
     * Listener lists keyed by listen key, using the map as their monitor. Dispatch iterates a
     * copy, so a callback may register or unregister without disturbing the loop in progress.
     */
    private HashMap<String, List<DownloadListener>> mDownloadListenerMap = new HashMap<String, List<DownloadListener>>();
    private HashMap<String, List<UploadListener>> mUploadListenerMap = new HashMap<String, List<UploadListener>>();

    /**
     * Makes init one-shot. A later call with another config or context is ignored, and stopped
     * threads are not recreated by it.
     */
    private boolean mInitialized = false;

    private static final int MSG_TRANS_ERROR = 1;
    private static final int MSG_TRANS_SUCCESS = 2;
    private static final int MSG_TRANS_PROGRESS = 3;

    /**
     * Shared by every worker. It is either the client supplied in the config, used as is, or one
     * built from the configured timeouts.
     */
    private OkHttpClient mOkHttpClient;

    private DownloadService() {

    }

    /**
     * Double-checked creation. The second null test inside the lock stops two racing callers from
     * each building an instance.
     */
    public static DownloadService getInstance() {
        if (sInstance == null) {
            synchronized (lock) {
                if (sInstance == null) {
                    sInstance = new DownloadService();
                }
            }
        }
        return sInstance;
    }

    public void init(Context ctx, DownloadConfig downloadConfig) {
        synchronized (this) {
            if (mInitialized)
                return;
            mInitialized = true;
            this.mContext = ctx;
            this.mConfig = downloadConfig;
            // Posting to this handler from any thread lands the runnable on the main thread.
            // notifyDownloadListeners and notifyUploadListeners depend on it once they run off the
            // main thread.
            this.mUiHandler = new Handler(Looper.getMainLooper());
            // A count of zero creates no workers of that kind. startImageDownload rejects requests
            // when the image count is not positive, because nothing would ever take them from the
            // image queue.
            mDownloadThreadArray = new DownloadThread[mConfig.downloadThreadNum];
            for (int i = 0; i < mDownloadThreadArray.length; i++) {
                mDownloadThreadArray[i] = new DownloadThread();
                mDownloadThreadArray[i].setName("DownloadThread" + i);
                mDownloadThreadArray[i].start();
            }
            mImageDownloadThreadArray = new ImageDownloadThread[mConfig.imageDownloadThreadNum];
            for (int i = 0; i < mImageDownloadThreadArray.length; i++) {
                mImageDownloadThreadArray[i] = new ImageDownloadThread();
                mImageDownloadThreadArray[i].setName("ImageDownloadThread" + i);
                mImageDownloadThreadArray[i].start();
            }
            // A client from the config keeps its own settings, and the three timeout fields below
            // are then not applied.
            if (downloadConfig.okHttpClient != null) {
                mOkHttpClient = downloadConfig.okHttpClient;
            } else {
                //构建okHttp
                OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
                // All three config timeouts are read as milliseconds, so a value of 15000 means
                // fifteen seconds.
                okHttpClientBuilder.connectTimeout(mConfig.connectionTimeout, TimeUnit.MILLISECONDS);
                okHttpClientBuilder.readTimeout(mConfig.readTimeout, TimeUnit.MILLISECONDS);
                okHttpClientBuilder.writeTimeout(mConfig.writeTimeout, TimeUnit.MILLISECONDS);
                mOkHttpClient = okHttpClientBuilder.build();
            }
        }
    }

    /**
     * A null or blank key and a null listener are silently ignored. The list for a key is created
     * on first use, and a listener already in it (by equals) is not added twice, so it is called
     * once per event.
     */
    public void registerDownloadListener(String listenKey, DownloadListener downloadListener) {
        if (GLog.isColorLevel()) {
            GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "registerDownloadListener() is called,listenKey=" + listenKey);
        }
        if (listenKey == null || listenKey.trim().length() == 0 || downloadListener == null)
            return;
        synchronized (mDownloadListenerMap) {
            List<DownloadListener> listeners = mDownloadListenerMap.get(listenKey);
            if (listeners == null) {
                listeners = new ArrayList<DownloadListener>();
                mDownloadListenerMap.put(listenKey, listeners);
            }
            if (!listeners.contains(downloadListener)) {
                listeners.add(downloadListener);
            }
        }
    }

    /**
     * Removing the last listener leaves an empty list under the key. Dispatch treats an empty list
     * the same as a missing one.
     */
    public void unregisterDownloadListener(String listenKey, DownloadListener downloadListener) {
        if (GLog.isColorLevel()) {
            GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "unregsiterDownloadListener() is called,listenKey=" + listenKey);
        }
        if (listenKey == null || listenKey.trim().length() == 0 || downloadListener == null)
            return;
        synchronized (mDownloadListenerMap) {
            List<DownloadListener> listeners = mDownloadListenerMap.get(listenKey);
            if (listeners != null) {
                listeners.remove(downloadListener);
            }
        }
    }

    /**
     * Keys listeners by the Activity's class canonical name, so every instance of that class
     * shares one list. A request reaches them only if its listenKey holds the same string.
     * Anonymous classes have no canonical name, and the null key is then ignored.
     */
    public void registerDownloadListener(Activity act, DownloadListener downloadListener) {
        registerDownloadListener(act.getClass().getCanonicalName(), downloadListener);
    }

    public void unregisterDownloadListener(Activity act, DownloadListener downloadListener) {
        unregisterDownloadListener(act.getClass().getCanonicalName(), downloadListener);
    }

    /**
     * Same keying as the Activity overload, using the support-library Fragment's class canonical
     * name.
     */
    public void registerDownloadListener(Fragment frag, DownloadListener downloadListener) {
        registerDownloadListener(frag.getClass().getCanonicalName(), downloadListener);
    }

    public void unregisterDownloadListener(Fragment frag, DownloadListener downloadListener) {
        unregisterDownloadListener(frag.getClass().getCanonicalName(), downloadListener);
    }

    /**
     * Takes a snapshot of the key's listeners under the map lock, then maps the status to one
     * callback per listener. For example STATUS_RECV_PROCESS calls onDownloadProgress on each
     * listener in registration order. A status outside the six RECV values calls nothing.
     */
    void notifyDownloadListeners(final String listenKey, final int status, final DownloadReq downloadReq) {
        if (GLog.isColorLevel()) {
            GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "notifyDownloadListeners() is called,listenKey is:" + listenKey + ",status is:" + status + ",downloadReq=" + downloadReq);
        }
        List<DownloadListener> listenersCopy = null;
        synchronized (mDownloadListenerMap) {
            List<DownloadListener> listeners = mDownloadListenerMap.get(listenKey);
            if (listeners != null && listeners.size() > 0) {
                // The copy lets the dispatch below run outside the map lock while other threads
                // register or unregister.
                listenersCopy = new ArrayList<DownloadListener>(listeners);
            }
        }
        if (listenersCopy != null && listenersCopy.size() > 0) {
            final List<DownloadListener> finalListenersCopy = listenersCopy;
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    for (DownloadListener listener : finalListenersCopy) {
                        if (status == DownloadResultInfo.STATUS_RECV_START) {
                            listener.onDownloadStart(downloadReq);
                        } else if (status == DownloadResultInfo.STATUS_RECV_PROCESS) {
                            listener.onDownloadProgress(downloadReq);
                        } else if (status == DownloadResultInfo.STATUS_RECV_ERROR) {
                            listener.onDownloadFail(downloadReq);
                        } else if (status == DownloadResultInfo.STATUS_RECV_PAUSE) {
                            listener.onDownloadPause(downloadReq);
                        } else if (status == DownloadResultInfo.STATUS_RECV_CANCEL) {
                            listener.onDownloadCancel(downloadReq);
                        } else if (status == DownloadResultInfo.STATUS_RECV_FINISHED) {
                            listener.onDownloadSuccess(downloadReq);
                        }
                    }
                }
            };
            // On the main thread the callbacks run at once, before this method returns. From a
            // worker they are posted and run later, so a listener may see a request object whose
            // fields have moved on since the event.
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                r.run();
            } else {
                mUiHandler.post(r);
            }
        } else {
            if (GLog.isColorLevel()) {
                GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "listenersCopy is empty,listenKey is:" + listenKey);
            }
        }
    }

    /**
     * Same rules as registerDownloadListener: blank keys and null listeners are ignored and
     * duplicates are stored once, but against the separate upload map.
     */
    public void registerUploadListener(String listenKey, UploadListener uploadListener) {
        if (GLog.isColorLevel()) {
            GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "registerUploadListener() is called,listenKey=" + listenKey);
        }
        if (listenKey == null || listenKey.trim().length() == 0 || uploadListener == null)
            return;
        synchronized (mUploadListenerMap) {
            List<UploadListener> listeners = mUploadListenerMap.get(listenKey);
            if (listeners == null) {
                listeners = new ArrayList<UploadListener>();
                mUploadListenerMap.put(listenKey, listeners);
            }
            if (!listeners.contains(uploadListener)) {
                listeners.add(uploadListener);
            }
        }
    }

    public void unregisterUploadListener(String listenKey, UploadListener uploadListener) {
        if (GLog.isColorLevel()) {
            GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "unregsiterUploadListener() is called,listenKey=" + listenKey);
        }
        if (listenKey == null || listenKey.trim().length() == 0 || uploadListener == null)
            return;
        synchronized (mUploadListenerMap) {
            List<UploadListener> listeners = mUploadListenerMap.get(listenKey);
            if (listeners != null) {
                listeners.remove(uploadListener);
            }
        }
    }

    public void registerUploadListener(Activity act, UploadListener uploadListener) {
        registerUploadListener(act.getClass().getCanonicalName(), uploadListener);
    }

    public void unregisterUploadListener(Activity act, UploadListener uploadListener) {
        unregisterUploadListener(act.getClass().getCanonicalName(), uploadListener);
    }

    public void registerUploadListener(Fragment frag, UploadListener uploadListener) {
        registerUploadListener(frag.getClass().getCanonicalName(), uploadListener);
    }

    public void unregisterUploadListener(Fragment frag, UploadListener uploadListener) {
        unregisterUploadListener(frag.getClass().getCanonicalName(), uploadListener);
    }

    /**
     * Mirrors notifyDownloadListeners for the six SEND statuses, with the same snapshot and
     * main-thread delivery but without the empty-list log.
     */
    void notifyUploadListeners(final String listenKey, final int status, final DownloadReq downloadReq) {
        List<UploadListener> listenersCopy = null;
        synchronized (mUploadListenerMap) {
            List<UploadListener> listeners = mUploadListenerMap.get(listenKey);
            if (listeners != null && listeners.size() > 0) {
                listenersCopy = new ArrayList<UploadListener>(listeners);
            }
        }
        if (listenersCopy != null && listenersCopy.size() > 0) {
            final List<UploadListener> finalListenersCopy = listenersCopy;
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    for (UploadListener listener : finalListenersCopy) {
                        if (status == DownloadResultInfo.STATUS_SEND_START) {
                            listener.onUploadStart(downloadReq);
                        } else if (status == DownloadResultInfo.STATUS_SEND_PROCESS) {
                            listener.onUploadProgress(downloadReq);
                        } else if (status == DownloadResultInfo.STATUS_SEND_ERROR) {
                            listener.onUploadFail(downloadReq);
                        } else if (status == DownloadResultInfo.STATUS_SEND_PAUSE) {
                            listener.onUploadPause(downloadReq);
                        } else if (status == DownloadResultInfo.STATUS_SEND_CANCEL) {
                            listener.onUploadCancel(downloadReq);
                        } else if (status == DownloadResultInfo.STATUS_SEND_FINISHED) {
                            listener.onUploadSuccess(downloadReq);
                        }
                    }
                }
            };
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                r.run();
            } else {
                mUiHandler.post(r);
            }
        }
    }

    /**
     * 开始文件下载/上传
     *
     * @param downloadReq 下载/上传请求对象
     */
    public void startDownload(DownloadReq downloadReq) {
        // A null request is ignored. Uploads and downloads share the general queue, and the worker
        // picks the upload or download path from downloadType.
        if (downloadReq == null)
            return;
        if (GLog.isColorLevel()) {
            GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "startDownload() is called,downloadReq=" + downloadReq);
        }
        _realStartDownload(downloadReq, mDownloadReqList);
    }

    /**
     * Works in two phases. Under mDownloadLock it either merges into an existing request with the
     * same id or registers the new one with its start status and a fresh result object. Only
     * afterwards, and only for a new request, does it take the queue lock to enqueue. The two
     * locks are therefore never held together here.
     */
    private void _realStartDownload(DownloadReq downloadReq, List<DownloadReq> addToDownloadQueue) {
        DownloadReq oldDownloadReq;
        synchronized (mDownloadLock) {
            oldDownloadReq = mTotalDownloadReqMap.get(downloadReq.id);
            // Example: a request with id "a" is started while an earlier "a" is still queued. The
            // new object is not queued, its attrs are merged into the old one, and listeners under
            // the new listenKey receive the old request's current status together with the old
            // object.
            if (oldDownloadReq != null) {
                //合并参数
                oldDownloadReq.addAttrs(downloadReq.getAttrs());
                int status = oldDownloadReq.getStatusLocked();
                if (GLog.isColorLevel()) {
                    GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "exist old downloadreq,oldDownloadReq=" + oldDownloadReq);
                }
                // The listener family is chosen from the old request's type, not from the newly
                // passed request.
                int downloadType = oldDownloadReq.downloadType;
                if (downloadType == DownloadReq.DOWNLOAD_TYPE_DOWNLOAD) {
                    notifyDownloadListeners(downloadReq.listenKey, status, oldDownloadReq);
                } else {
                    notifyUploadListeners(downloadReq.listenKey, status, oldDownloadReq);
                }
            } else {
                int status = DownloadResultInfo.STATUS_RECV_START;
                int downloadType = downloadReq.downloadType;
                // Any type other than DOWNLOAD_TYPE_DOWNLOAD starts in STATUS_SEND_START and is
                // announced to upload listeners.
                if (downloadType != DownloadReq.DOWNLOAD_TYPE_DOWNLOAD)
                    status = DownloadResultInfo.STATUS_SEND_START;
                //初始化状态值
                downloadReq.setStatusLocked(status);
                mTotalDownloadReqMap.put(downloadReq.id, downloadReq);
                if (GLog.isColorLevel()) {
                    GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "not exist old downloadreq,add download queue");
                }
                // Created before the request is queued, so the worker can write transferSize,
                // progress and errorCode into it without a null check.
                downloadReq.downloadResultInfo = new DownloadResultInfo();
                if (downloadType == DownloadReq.DOWNLOAD_TYPE_DOWNLOAD) {
                    notifyDownloadListeners(downloadReq.listenKey, status, downloadReq);
                } else {
                    notifyUploadListeners(downloadReq.listenKey, status, downloadReq);
                }
            }
        }
        // notifyAll wakes every waiting worker. Only one wins remove(0), and the others see an
        // empty list in their wait loop and go back to waiting.
        if (oldDownloadReq == null) {
            synchronized (addToDownloadQueue) {
                addToDownloadQueue.add(downloadReq);
                addToDownloadQueue.notifyAll();
            }
        }
    }

    public void startImageDownload(DownloadReq downloadReq) {
        if (downloadReq == null)
            return;
        if (GLog.isColorLevel()) {
            GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "startImageDownload() is called,downloadReq=" + downloadReq);
        }
        // Reading mConfig here assumes init has already run.
        if (mConfig.imageDownloadThreadNum <= 0) {
            throw new IllegalStateException("no config image download thread,please config first.");
        }
        _realStartDownload(downloadReq, mImageDownloadReqList);
    }

    /**
     * 取消/暂停文件下载/上传
     *
     * @param id         下载/上传请求ID
     * @param cancelFlag 取消标志，1为暂停，其他为取消
     * @Note 如果取消标志为暂停，则下载仅支持使用ContinuableDownloadHandler作为下载处理程序
     */
    public boolean cancelDownload(String id, int cancelFlag) {
        if (GLog.isColorLevel()) {
            GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "cancelDownload() is called,id=" + id + ",cancelFlag=" + cancelFlag);
        }
        // A null or blank id returns false without touching the map or either queue.
        if (id == null || id.trim().length() == 0)
            return false;
        return _realCancelDownload(id, cancelFlag, mDownloadReqList);
    }

    /**
     * Marks the request cancelled under mDownloadLock, aborts its HTTP call, records the flag for
     * the handler, and reports PAUSE or CANCEL to listeners. A pause on a download whose handler
     * is set but is not a ContinuableDownloadHandler throws IllegalArgumentException before
     * anything changes. The result is setCancelLocked's answer, and it is false for an unknown id.
     */
    public boolean _realCancelDownload(String id, int cancelFlag, List<DownloadReq> removeFromDownloadQueue) {
        boolean retValue = false;
        DownloadReq oldDownloadReq;
        synchronized (mDownloadLock) {
            oldDownloadReq = mTotalDownloadReqMap.get(id);
            if (GLog.isColorLevel()) {
                GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "downloadReq=" + oldDownloadReq);
            }
            if (oldDownloadReq != null) {
                if (cancelFlag == DownloadReq.CANCEL_FLAG_PAUSE && oldDownloadReq.downloadType == DownloadReq.DOWNLOAD_TYPE_DOWNLOAD) {
                    //目前仅支持ContinuableDownloadHandler的下载暂停
                    if (oldDownloadReq.downloadHandler != null && !(oldDownloadReq.downloadHandler instanceof ContinuableDownloadHandler)) {
                        throw new IllegalArgumentException("only support pause on " + ContinuableDownloadHandler.class.getCanonicalName());
                    }
                }
                // The block below runs only when setCancelLocked reports true. The queue removal
                // further down happens whenever the id is known, whatever this value is.
                retValue = oldDownloadReq.setCancelLocked(true);
                if (retValue) {
                    // okCall is set by the worker just before execute, so it is null while the
                    // request waits in its queue. Cancelling a live call makes the worker's
                    // blocked execute or stream read fail, and the worker then finds the cancel
                    // flag set.
                    if (oldDownloadReq.okCall != null) {
                        if (!oldDownloadReq.okCall.isCanceled()) {
                            oldDownloadReq.okCall.cancel();
                        }
                    }
                    // Read later in the worker's finally block and passed to handler.onCancelled,
                    // so the handler can tell a pause from a cancel.
                    oldDownloadReq.tempCancelFlag = cancelFlag;
                    int downloadType = oldDownloadReq.downloadType;
                    int status;
                    // Example: a download with CANCEL_FLAG_PAUSE gets STATUS_RECV_PAUSE, while an
                    // upload with any other flag gets STATUS_SEND_CANCEL.
                    if (downloadType == DownloadReq.DOWNLOAD_TYPE_DOWNLOAD) {
                        if (cancelFlag == DownloadReq.CANCEL_FLAG_PAUSE) {
                            status = DownloadResultInfo.STATUS_RECV_PAUSE;
                        } else {
                            status = DownloadResultInfo.STATUS_RECV_CANCEL;
                        }
                    } else {
                        if (cancelFlag == DownloadReq.CANCEL_FLAG_PAUSE) {
                            status = DownloadResultInfo.STATUS_SEND_PAUSE;
                        } else {
                            status = DownloadResultInfo.STATUS_SEND_CANCEL;
                        }
                    }
                    oldDownloadReq.setStatusLocked(status);
                    if (downloadType == DownloadReq.DOWNLOAD_TYPE_DOWNLOAD) {
                        notifyDownloadListeners(oldDownloadReq.listenKey, status, oldDownloadReq);
                    } else {
                        notifyUploadListeners(oldDownloadReq.listenKey, status, oldDownloadReq);
                    }
                }
            }
        }
        // A request still waiting in the queue is removed so that no worker picks it up, and its id
        // is freed as a worker frees it after a run. A request a worker already took is stopped
        // through the cancel flag and the closed call.
        if (oldDownloadReq != null) {
            boolean dequeued;
            synchronized (removeFromDownloadQueue) {
                dequeued = removeFromDownloadQueue.remove(oldDownloadReq);
            }
            if (dequeued) {
                synchronized (mDownloadLock) {
                    mTotalDownloadReqMap.remove(id);
                }
            }
        }
        return retValue;
    }

    /**
     * Must name the pool the request was started in. Otherwise the removal finds nothing, and the
     * request stays queued until a worker takes it, runs it as far as the first cancel check after
     * handler.onStart, and reports onCancelled to the handler.
     */
    public boolean cancelImageDownload(String id, int cancelFlag) {
        if (GLog.isColorLevel()) {
            GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "cancelImageDownload() is called,id=" + id + ",cancelFlag=" + cancelFlag);
        }
        if (id == null || id.trim().length() == 0)
            return false;
        return _realCancelDownload(id, cancelFlag, mImageDownloadReqList);
    }


    /**
     * Returns true from the first start until a worker finishes the request or a queued cancel
     * frees it, so a paused or cancelled request still in flight counts as downloading.
     */
    public boolean isDownloading(String id) {
        synchronized (mDownloadLock) {
            return mTotalDownloadReqMap.containsKey(id);
        }
    }

    /**
     * Sets each worker's stop flag, then interrupts it. The interrupt breaks a worker out of its
     * queue wait, and it exits on the next flag check. A worker in the middle of a transfer
     * finishes that request first, although the interrupt can cut short a retry sleep.
     */
    public void stopRun() {
        if (mDownloadThreadArray != null) {
            for (int i = 0; i < mDownloadThreadArray.length; i++) {
                mDownloadThreadArray[i].stopRun();
                mDownloadThreadArray[i].interrupt();
            }
        }
        if (mImageDownloadThreadArray != null) {
            for (int i = 0; i < mImageDownloadThreadArray.length; i++) {
                mImageDownloadThreadArray[i].stopRun();
                mImageDownloadThreadArray[i].interrupt();
            }
        }
    }

    /**
     * Returns url unchanged, and the flag is not consulted.
     */
    private String addSessionInfo(String url, boolean addSessionInfo) {
        return url;
    }

    private void _download(DownloadReq downloadReq) {
        // A retryCount of -1 means "use the config default". It is written back into the request,
        // so the retry loop reads one fixed value.
        if (downloadReq.retryCount == -1) {
            downloadReq.retryCount = mConfig.retryCount;
        }
        int downloadType = downloadReq.downloadType;
        long beginTime = System.currentTimeMillis();
        if (GLog.isColorLevel()) {
            GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "begin download,downloadReq=" + downloadReq);
        }
        // Only DOWNLOAD_TYPE_UPLOAD takes the upload path, and every other type is downloaded.
        if (downloadType == DownloadReq.DOWNLOAD_TYPE_UPLOAD) {
            _realUpload(downloadReq);
        } else {
            _realDownload(downloadReq);
        }
        if (GLog.isColorLevel()) {
            GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "end download,downloadReq=" + downloadReq + ",cost time is:" + (System.currentTimeMillis() - beginTime));
        }
    }


    /**
     * Builds a default handler by reflection when none is set, calls onStart, then posts a
     * multipart form whose file part streams bytes from the handler. The request is executed once
     * with no retry, and the response body is stored as a string in uploadResult. The finally
     * block reports the outcome to the handler and listeners under mDownloadLock.
     */
    private void _realUpload(DownloadReq downloadReq) {
        // 1001 means success throughout; any other value set before the finally block turns into a
        // failure callback. If the handler cannot be built the method returns before the try, so
        // no handler callback runs and listeners get the failure with CREATE_HANDLER_FAIL.
        int errorCode = DownloadCodeConstants.DOWNLOAD_CODE_SUCCESS;
        if (downloadReq.uploadHandler == null) {
            try {
                // Argument types come from the config and argument values from the request. A
                // count or type mismatch throws, and the catch below handles it.
                Constructor<? extends BaseUploadHandler> handlerConstructor = mConfig.defUploadHandlerClass.getDeclaredConstructor(mConfig.defUploadHandlerConstructorArgClasses);
                downloadReq.uploadHandler = handlerConstructor.newInstance(downloadReq.defUploadHandlerConstructorArgs);
            } catch (Exception ex) {
                if (GLog.isColorLevel())
                    GLog.log(TAG, GLog.COLOR_LOG_LEVEL, ex.getMessage(), ex);
                synchronized (mDownloadLock) {
                    // A request already cancelled gets no failure notification, because the cancel
                    // path has reported its own status.
                    if (!downloadReq.isCancelLocked()) {
                        downloadReq.downloadResultInfo.errorCode = DownloadCodeConstants.DOWNLOAD_CODE_CREATE_HANDLER_FAIL;
                        downloadReq.setStatusLocked(DownloadResultInfo.STATUS_SEND_ERROR);
                        notifyUploadListeners(downloadReq.listenKey, DownloadResultInfo.STATUS_SEND_ERROR, downloadReq);
                    }
                }
                return;
            }
        }
        final BaseUploadHandler handler = downloadReq.uploadHandler;
        try {
            String urlStr = downloadReq.realUrl;
            try {
                handler.onStart(downloadReq);
            } catch (Exception ex) {
                if (GLog.isColorLevel())
                    GLog.log(TAG, GLog.COLOR_LOG_LEVEL, ex.getMessage(), ex);
                // A DownloadException thrown by onStart carries its own code into the final
                // failure report, and any other exception becomes START_FAIL.
                if (ex instanceof DownloadException) {
                    errorCode = ((DownloadException) ex).getCode();
                } else {
                    errorCode = DownloadCodeConstants.DOWNLOAD_CODE_START_FAIL;
                }
                return;
            }
            // Returning here still passes through finally, which finds the cancel flag and calls
            // only handler.onCancelled.
            if (_isDownloadCancel(downloadReq))
                return;
            Request.Builder okReqBuilder = new Request.Builder();
            //创建一个RequestBody
            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            // Streams the upload straight from the handler rather than loading it into memory. The
            // media type falls back to application/octet-stream when mediaType is null or blank,
            // and the length comes from the handler.
            RequestBody requestBody = new RequestBody() {
                @Override
                public MediaType contentType() {
                    String uploadMediaType = "application/octet-stream";
                    if (downloadReq.mediaType != null && downloadReq.mediaType.trim().length() > 0) {
                        uploadMediaType = downloadReq.mediaType;
                    }
                    return MediaType.parse(uploadMediaType);
                }

                @Override
                public long contentLength() throws IOException {
                    return handler.getContentLength();
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    // Opens a fresh stream each time OkHttp calls writeTo and closes it in the
                    // finally block below, even when a cancel makes the loop return early.
                    InputStream uploadInputStream = handler.openInputStream(downloadReq);
                    long contentLength = handler.getContentLength();
                    if (GLog.isColorLevel()) {
                        GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "writeTo() is called,contentLength=" + contentLength);
                    }
                    byte[] tempBytes = new byte[50 * 1024];
                    int readByteNum = 0;
                    long transferByteNum = 0;
                    try {
                        while ((readByteNum = uploadInputStream.read(tempBytes)) != -1) {
                            // Each 50 KiB chunk is written under mDownloadLock, so a cancel cannot
                            // interleave with a chunk. Returning on cancel ends the body early,
                            // and the call aborted by the cancel makes execute fail.
                            synchronized (mDownloadLock) {
                                if (downloadReq.isCancelLocked())
                                    return;
                                sink.write(tempBytes, 0, readByteNum);
                                downloadReq.setStatusLocked(DownloadResultInfo.STATUS_SEND_PROCESS);
                                transferByteNum += readByteNum;
                                downloadReq.downloadResultInfo.transferSize = transferByteNum;
                                // Example: 153,600 of 614,400 bytes sent gives 0.25 × 100 = 25.
                                // When the handler reports a length of zero or less, progress is
                                // left unchanged.
                                if (contentLength > 0) {
                                    downloadReq.downloadResultInfo.progress = (int) ((double) transferByteNum / (double) contentLength * 100);
                                }
                                notifyUploadListeners(downloadReq.listenKey, DownloadResultInfo.STATUS_SEND_PROCESS, downloadReq);
                            }
                        }
                    } finally {
                        if (uploadInputStream != null) {
                            try {
                                uploadInputStream.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            };
            // The file is sent in the form field "file" with the file name "uploadFile", whatever
            // the handler's source is.
            multipartBuilder.addFormDataPart("file", "uploadFile", requestBody);
            okReqBuilder.post(multipartBuilder.build());
            okReqBuilder.url(urlStr);
            // addHeader keeps repeated names, so two pairs with the same header name are both
            // sent.
            List<Pair<String, String>> headerList = downloadReq.getHeaders();
            if (headerList != null && headerList.size() > 0) {
                int headerSize = headerList.size();
                for (int i = 0; i < headerSize; i++) {
                    Pair<String, String> pair = headerList.get(i);
                    okReqBuilder.addHeader(pair.first, pair.second);
                }
            }
            Request okRequest = okReqBuilder.build();
            Response response = null;
            try {
                if (_isDownloadCancel(downloadReq))
                    return;
                // Stored before execute so that a cancel from another thread can abort this
                // blocking call.
                Call okCall = mOkHttpClient.newCall(okRequest);
                downloadReq.okCall = okCall;
                response = okCall.execute();
                // Closing the response on cancel releases its connection, since no code below
                // reads it.
                if (_isDownloadCancel(downloadReq)) {
                    response.close();
                    return;
                }
            } catch (Exception ex) {
                if (GLog.isColorLevel())
                    GLog.log(TAG, GLog.COLOR_LOG_LEVEL, ex.getMessage(), ex);
                if (_isDownloadCancel(downloadReq)) {
                    errorCode = DownloadCodeConstants.DOWNLOAD_CODE_CANCEL;
                } else {
                    errorCode = DownloadCodeConstants.DOWNLOAD_CODE_CONNECTION_FAIL;
                }
            }
            if (_isDownloadCancel(downloadReq))
                return;
            // response is null only after a connection failure, and errorCode is then not success,
            // so response is dereferenced only when this test passes.
            if (errorCode == DownloadCodeConstants.DOWNLOAD_CODE_SUCCESS) { //请求成功
                int respCode = response.code();
                if (GLog.isColorLevel()) {
                    GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "respCode is:" + respCode + ",current thread name is:" + Thread.currentThread().getName());
                }
                if (!response.isSuccessful()) {
                    // Any status outside 200–299 is mapped by getHttpClassCode, and the body is
                    // discarded.
                    errorCode = getHttpClassCode(respCode);
                    response.close();
                } else {
                    //读取返回的结果数据
                    try {
                        // string() reads the whole body into memory and closes it. A failure while
                        // reading becomes READ_DATA_FAIL, or CANCEL if the request was cancelled
                        // meanwhile.
                        String respStr = response.body().string();
                        downloadReq.downloadResultInfo.uploadResult = respStr;
                        if (GLog.isColorLevel()) {
                            GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "respStr=" + respStr);
                        }
                    } catch (Exception ex) {
                        if (GLog.isColorLevel()) {
                            GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "read data fail,exception is:", ex);
                        }
                        if (_isDownloadCancel(downloadReq)) {
                            errorCode = DownloadCodeConstants.DOWNLOAD_CODE_CANCEL;
                        } else {
                            errorCode = DownloadCodeConstants.DOWNLOAD_CODE_READ_DATA_FAIL;
                        }
                    }
                }
            }
        } finally {
            // This is the single place that reports the final outcome. A cancelled request gets
            // only handler.onCancelled with the stored flag and no listener event, since cancel
            // already notified. Otherwise errorCode is recorded, and the status, the handler
            // callback and the listener event follow in that order.
            synchronized (mDownloadLock) {
                boolean bCancel = downloadReq.isCancelLocked();
                if (bCancel) {
                    handler.onCancelled(downloadReq, downloadReq.tempCancelFlag);
                } else {
                    downloadReq.downloadResultInfo.errorCode = errorCode;
                    if (errorCode != DownloadCodeConstants.DOWNLOAD_CODE_SUCCESS) {
                        downloadReq.setStatusLocked(DownloadResultInfo.STATUS_SEND_ERROR);
                        handler.onFailed(downloadReq, errorCode);
                        notifyUploadListeners(downloadReq.listenKey, DownloadResultInfo.STATUS_SEND_ERROR, downloadReq);
                    } else {
                        downloadReq.setStatusLocked(DownloadResultInfo.STATUS_SEND_FINISHED);
                        handler.onSucceeded(downloadReq);
                        notifyUploadListeners(downloadReq.listenKey, DownloadResultInfo.STATUS_SEND_FINISHED, downloadReq);
                    }

                }
            }
        }
    }

    /**
     * Reads the cancel flag under the same lock that _realCancelDownload uses to set it.
     */
    private boolean _isDownloadCancel(DownloadReq downloadReq) {
        synchronized (mDownloadLock) {
            return downloadReq.isCancelLocked();
        }
    }

    /**
     * Follows the same path as _realUpload, with three differences. Connection failures are
     * retried, free disk space is checked before reading, and each chunk is pushed to
     * handler.onDataArrived instead of being read into a string.
     */
    private void _realDownload(DownloadReq downloadReq) {
        int errorCode = DownloadCodeConstants.DOWNLOAD_CODE_SUCCESS;
        if (downloadReq.downloadHandler == null) {
            try {
                Constructor<? extends BaseDownloadHandler> handlerConstructor = mConfig.defDownloadHandlerClass.getDeclaredConstructor(mConfig.defDownloadHandlerConstructorArgClasses);
                downloadReq.downloadHandler = handlerConstructor.newInstance(downloadReq.defDownloadHandlerConstructorArgs);
            } catch (Exception ex) {
                if (GLog.isColorLevel())
                    GLog.log(TAG, GLog.COLOR_LOG_LEVEL, ex.getMessage(), ex);
                synchronized (mDownloadLock) {
                    if (!downloadReq.isCancelLocked()) {
                        downloadReq.downloadResultInfo.errorCode = DownloadCodeConstants.DOWNLOAD_CODE_CREATE_HANDLER_FAIL;
                        downloadReq.setStatusLocked(DownloadResultInfo.STATUS_RECV_ERROR);
                        notifyDownloadListeners(downloadReq.listenKey, DownloadResultInfo.STATUS_RECV_ERROR, downloadReq);
                    }
                }
                return;
            }
        }
        final BaseDownloadHandler handler = downloadReq.downloadHandler;
        try {
            String urlStr = downloadReq.realUrl;
            try {
                handler.onStart(downloadReq);
            } catch (Exception ex) {
                if (GLog.isColorLevel())
                    GLog.log(TAG, GLog.COLOR_LOG_LEVEL, ex.getMessage(), ex);
                if (ex instanceof DownloadException) {
                    errorCode = ((DownloadException) ex).getCode();
                } else {
                    errorCode = DownloadCodeConstants.DOWNLOAD_CODE_START_FAIL;
                }
                return;
            }
            if (_isDownloadCancel(downloadReq))
                return;
            Request.Builder okReqBuilder = new Request.Builder();
            okReqBuilder.url(urlStr);
            List<Pair<String, String>> headerList = downloadReq.getHeaders();
            if (headerList != null && headerList.size() > 0) {
                int headerSize = headerList.size();
                for (int i = 0; i < headerSize; i++) {
                    Pair<String, String> pair = headerList.get(i);
                    okReqBuilder.addHeader(pair.first, pair.second);
                }
            }
            Request okRequest = okReqBuilder.build();
            Response response = null;
            // tryCount starts at -1 and rises after each attempt, so a retryCount of R gives R + 1
            // attempts. Example R = 2: attempts leave tryCount at 0, 1 and 2, the test 2 < 2 fails
            // after the third, and each gap is a one-second sleep. Only exceptions are retried,
            // not HTTP error statuses.
            int tryCount = -1;
            do {
                // Reset on each attempt so that a failure from an earlier try does not survive a
                // later successful one.
                errorCode = DownloadCodeConstants.DOWNLOAD_CODE_SUCCESS;
                try {
                    if (_isDownloadCancel(downloadReq))
                        return;
                    Call okCall = mOkHttpClient.newCall(okRequest);
                    downloadReq.okCall = okCall;
                    response = okCall.execute();
                    if (_isDownloadCancel(downloadReq)) {
                        response.close();
                        return;
                    }
                } catch (Exception ex) {
                    if (GLog.isColorLevel())
                        GLog.log(TAG, GLog.COLOR_LOG_LEVEL, ex.getMessage(), ex);
                    // A cancel that aborted execute ends the loop at once with no retry, and
                    // finally then reports onCancelled.
                    if (_isDownloadCancel(downloadReq)) {
                        errorCode = DownloadCodeConstants.DOWNLOAD_CODE_CANCEL;
                        return;
                    } else {
                        errorCode = DownloadCodeConstants.DOWNLOAD_CODE_CONNECTION_FAIL;
                    }
                }
                tryCount++;
                if (errorCode != DownloadCodeConstants.DOWNLOAD_CODE_SUCCESS && tryCount < downloadReq.retryCount) {
                    try {
                        // An interrupt during the pause is swallowed, and the next attempt runs
                        // straight away.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
                if (errorCode == DownloadCodeConstants.DOWNLOAD_CODE_SUCCESS) {
                    break;
                } else {
                    if (tryCount < downloadReq.retryCount)
                        continue;
                    else
                        break;
                }
            } while (true);
            if (_isDownloadCancel(downloadReq))
                return;
            // As in the upload path, response is non-null whenever this test passes.
            if (errorCode == DownloadCodeConstants.DOWNLOAD_CODE_SUCCESS) { //请求成功
                int respCode = response.code();
                if (GLog.isColorLevel()) {
                    GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "respCode is:" + respCode + ",current thread name is:" + Thread.currentThread().getName());
                }
                if (!response.isSuccessful()) {
                    errorCode = getHttpClassCode(respCode);
                    response.close();
                } else {
                    InputStream is = null;
                    //读取返回的结果数据
                    try {
                        ResponseBody respBody = response.body();
                        Headers respHeaders = response.headers();
                        long contentLength = respBody.contentLength();
                        //50M判断
                        boolean hasEnoughSdSpace = DiskUtil.hasEnoughSdSpace(mContext, contentLength, 50 * 1024 * 1024);
                        if (!hasEnoughSdSpace) {//无足够空间
                            throw new NoSpaceException("No Space Left");
                        }
                        is = respBody.byteStream();
                        byte[] buff = new byte[1024 * 40];
                        Map<String, List<String>> respHeaderMap = respHeaders.toMultimap();
                        if (GLog.isColorLevel()) {
                            GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "respHeaderMap" + respHeaderMap);
                        }
                        // Stored before reading, so handlers and progress listeners can already
                        // see the headers and length during the first chunk.
                        downloadReq.downloadResultInfo.respHeaderMap = respHeaderMap;
                        downloadReq.downloadResultInfo.contentLength = contentLength;
                        int readByteNum = 0;
                        long transferByteNum = 0;
                        if (GLog.isColorLevel()) {
                            GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "begin read data,url is:" + urlStr);
                        }
                        // The 40 KiB buffer is reused on every read, so onDataArrived must consume
                        // or copy bytes within the call. Each chunk is handled under
                        // mDownloadLock: cancel check, handler, counters, progress, listener
                        // event.
                        while ((readByteNum = is.read(buff)) != -1) {
                            synchronized (mDownloadLock) {
                                // Setting CANCEL here has no visible effect, because finally sees
                                // the cancel flag and skips errorCode.
                                if (downloadReq.isCancelLocked()) {
                                    errorCode = DownloadCodeConstants.DOWNLOAD_CODE_CANCEL;
                                    return;
                                }
                                // A DownloadException thrown by the handler is caught below, and
                                // its own code becomes the reported error.
                                handler.onDataArrived(downloadReq, buff, 0, readByteNum);
                                downloadReq.setStatusLocked(DownloadResultInfo.STATUS_RECV_PROCESS);
                                transferByteNum += readByteNum;
                                downloadReq.downloadResultInfo.transferSize = transferByteNum;
                                if (contentLength > 0) {
                                    downloadReq.downloadResultInfo.progress = (int) ((double) transferByteNum / (double) contentLength * 100);
                                }
                                notifyDownloadListeners(downloadReq.listenKey, DownloadResultInfo.STATUS_RECV_PROCESS, downloadReq);
                            }
                        }
                        if (GLog.isColorLevel()) {
                            GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "finish read data,url is:" + urlStr);
                        }
                    } catch (Exception ex) {
                        if (GLog.isColorLevel()) {
                            GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "read data fail,exception is:", ex);
                        }
                        // Example mapping: a cancel during reading gives CANCEL, a
                        // NoSpaceException gives NO_SPACE, a DownloadException gives its code, and
                        // anything else gives READ_DATA_FAIL.
                        if (_isDownloadCancel(downloadReq)) {
                            errorCode = DownloadCodeConstants.DOWNLOAD_CODE_CANCEL;
                        } else {
                            if (ex instanceof NoSpaceException) {//sd空间不足
                                errorCode = DownloadCodeConstants.DOWNLOAD_CODE_NO_SPACE;
                            } else if (ex instanceof DownloadException) {
                                errorCode = ((DownloadException) ex).getCode();
                            } else {
                                errorCode = DownloadCodeConstants.DOWNLOAD_CODE_READ_DATA_FAIL;
                            }
                        }
                        return;
                    } finally {
                        // Closing the byte stream also releases the response body, on success as
                        // well as on error or cancel.
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            }
        } finally {
            // Same final reporting as the upload path, with RECV statuses and download listeners.
            synchronized (mDownloadLock) {
                boolean bCancel = downloadReq.isCancelLocked();
                if (bCancel) {
                    handler.onCancelled(downloadReq, downloadReq.tempCancelFlag);
                } else {
                    downloadReq.downloadResultInfo.errorCode = errorCode;
                    if (errorCode != DownloadCodeConstants.DOWNLOAD_CODE_SUCCESS) {
                        downloadReq.setStatusLocked(DownloadResultInfo.STATUS_RECV_ERROR);
                        handler.onFailed(downloadReq, errorCode);
                        notifyDownloadListeners(downloadReq.listenKey, DownloadResultInfo.STATUS_RECV_ERROR, downloadReq);
                    } else {
                        downloadReq.setStatusLocked(DownloadResultInfo.STATUS_RECV_FINISHED);
                        handler.onSucceeded(downloadReq);
                        notifyDownloadListeners(downloadReq.listenKey, DownloadResultInfo.STATUS_RECV_FINISHED, downloadReq);
                    }
                }
            }
        }
    }

    /**
     * Reached only for responses outside 200–299. Examples: 404 maps to HTTP_CODE_404, 503 to
     * HTTP_CODE_5XX, 401 to HTTP_CODE_4XX, and 302 or any other status below 400 to
     * HTTP_CODE_OTHER.
     */
    private int getHttpClassCode(int httpCode) {
        int ret = DownloadCodeConstants.DOWNLOAD_CODE_HTTP_CODE_OTHER;
        if (httpCode == 404) {
            ret = DownloadCodeConstants.DOWNLOAD_CODE_HTTP_CODE_404;
        } else if (httpCode >= 500) {
            ret = DownloadCodeConstants.DOWNLOAD_CODE_HTTP_CODE_5XX;
        } else if (httpCode >= 400) {
            ret = DownloadCodeConstants.DOWNLOAD_CODE_HTTP_CODE_4XX;
        }
        return ret;
    }

    /**
     * Loops until stopped, taking the head of mDownloadReqList and running it. Exceptions from a
     * transfer are logged and do not end the thread. The finally block frees the id in every case,
     * so the same id can be started again afterwards.
     */
    class DownloadThread extends Thread {
        /**
         * volatile because stopRun writes it from another thread while run reads it on each pass.
         */
        volatile boolean shouldStop = false;

        public void run() {
            if (GLog.isColorLevel()) {
                GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "thread " + Thread.currentThread().getName() + " started");
            }
            while (!shouldStop) {
                DownloadReq downloadReq = null;
                synchronized (mDownloadReqList) {
                    try {
                        // The loop re-checks size after each wake, because notifyAll wakes all
                        // workers and only one of them gets the new request.
                        while (mDownloadReqList.size() == 0) {
                            mDownloadReqList.wait();
                        }
                    } catch (InterruptedException e) {
                    }
                    // After an interrupt the list may still be empty. The request then stays null,
                    // and the outer loop re-checks shouldStop.
                    if (mDownloadReqList.size() > 0) {
                        downloadReq = mDownloadReqList.remove(0);
                    }
                }
                if (downloadReq != null) {
                    try {
                        _download(downloadReq);
                    } catch (Exception ex) {
                        if (GLog.isColorLevel())
                            GLog.log(TAG, GLog.COLOR_LOG_LEVEL, ex.getMessage(), ex);
                    } finally {
                        synchronized (mDownloadLock) {
                            mTotalDownloadReqMap.remove(downloadReq.id);
                        }
                    }
                }
            }
        }

        /**
         * Only sets the flag. A worker waiting on an empty queue also needs the interrupt that
         * DownloadService.stopRun sends.
         */
        public void stopRun() {
            shouldStop = true;
        }
    }

    /**
     * Works like DownloadThread, but drains mImageDownloadReqList. It therefore runs only requests
     * started through startImageDownload.
     */
    class ImageDownloadThread extends Thread {
        volatile boolean shouldStop = false;

        public void run() {
            ConnectivityManager mConnService = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            while (!shouldStop) {
                DownloadReq downloadReq = null;
                synchronized (mImageDownloadReqList) {
                    try {
                        while (mImageDownloadReqList.size() == 0) {
                            mImageDownloadReqList.wait();
                        }
                    } catch (InterruptedException e) {
                    }
                    if (mImageDownloadReqList.size() > 0) {
                        downloadReq = mImageDownloadReqList.remove(0);
                    }
                }
                if (downloadReq != null) {
                    try {
                        _download(downloadReq);
                    } catch (Exception ex) {
                        if (GLog.isColorLevel())
                            GLog.log(TAG, GLog.COLOR_LOG_LEVEL, ex.getMessage(), ex);
                    } finally {
                        synchronized (mDownloadLock) {
                            // Frees the id even when the transfer threw, so isDownloading turns
                            // false and a later startImageDownload with this id queues afresh.
                            mTotalDownloadReqMap.remove(downloadReq.id);
                        }
                    }
                }
            }
        }

        public void stopRun() {
            shouldStop = true;
        }
    }
}
