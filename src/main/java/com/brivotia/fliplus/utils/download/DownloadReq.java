/*
 * Describes one transfer, either a download or an upload, and carries its state between caller,
 * handlers and listeners: the URL, the handler that consumes or supplies the bytes, request
 * headers, free-form attributes, the OkHttp Call and the result info. Cancellation uses a status
 * field plus a cancel flag, and the flag is recorded only while the status is not terminal.
 * Identity rests on id alone.
 */
package com.brivotia.fliplus.utils.download;

import android.app.Activity;
import android.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

public class DownloadReq {

	public static final String RANGE = "Range";

	public static final int DOWNLOAD_TYPE_DOWNLOAD = 1;
	public static final int DOWNLOAD_TYPE_UPLOAD = 2;
	public int downloadType = DOWNLOAD_TYPE_DOWNLOAD;

	/**
	 * Passed to the handlers' onCancelled: FileDownloadHandler deletes its file on CANCEL and
	 * keeps it on PAUSE.
	 */
	public static final int CANCEL_FLAG_PAUSE = 1;
	public static final int CANCEL_FLAG_CANCEL = 2;

	public BaseDownloadHandler downloadHandler;

	public BaseUploadHandler uploadHandler;

	public Object[] defDownloadHandlerConstructorArgs;

	public Object[] defUploadHandlerConstructorArgs;

	public String mediaType = "application/octet-stream";

    /**
     * 重试次数
     */
	public int retryCount = -1;

	public String id;

	/**
	 * 请求url
	 */

	public String realUrl;

	public String listenKey;

	public DownloadReq(String id, String realUrl, Activity activity,
					   BaseDownloadHandler downloadHandler) {
		this.realUrl = realUrl;
		this.id = id;
		// The listen key is the canonical class name of the Activity, so every request made from
		// instances of the same Activity class shares one key.
		this.listenKey = activity.getClass().getCanonicalName();
		this.downloadHandler = downloadHandler;
	}
	
	public DownloadReq(String id, String realUrl, Fragment fragment,
			BaseDownloadHandler downloadHandler) {
		this.realUrl = realUrl;
		this.id = id;
		this.listenKey = fragment.getClass().getCanonicalName();
		this.downloadHandler = downloadHandler;
	}

	public DownloadReq(String id, String realUrl, String listenKey,
			BaseDownloadHandler downloadHandler) {
		this.realUrl = realUrl;
		this.id = id;
		this.listenKey = listenKey;
		this.downloadHandler = downloadHandler;
	}
	
    /**
     * Stays null until the first addHeader call, so getHeaders returns null for a request with no
     * headers.
     */
    private ArrayList<Pair<String,String>> headerList = null;
    
    /**
     * 本次下载的结果信息
     */
	public DownloadResultInfo downloadResultInfo;

	/**
	 * 本次请求对应的okhttp的Call对象
	 */
	Call okCall;
	int tempCancelFlag;
	
	/**
	 * 设定requestHeader，同名的header会被覆盖
	 */
    public void addHeader(String name, String value) {
        // Names that are null or only whitespace are ignored without notice.
        if (name == null || name.trim().length() == 0) {
            return;
        }
        
        if (headerList == null) {
        	headerList = new ArrayList<Pair<String,String>>();
        }
        
        // The linear scan compares names case-sensitively, and a match has its value replaced in
        // place, so "Range" set twice keeps one entry holding the later value.
        for (Pair<String,String> header : headerList) {
        	if (header.first.equals(name)) {
        		header.second = value;
        		return;
        	}
        }
        
        Pair<String,String> header = new Pair<String,String>(name, value);
        headerList.add(header);
    }
    
    /**
     * 得到所有设置过的headers
     */
    public List<Pair<String,String>> getHeaders() {
    	return headerList;
    }
    
    /**
     * Created lazily like headerList; getAttr returns null both when the map is absent and when
     * the key is missing.
     */
    private HashMap<String, Object> attrMap;

    public void addAttr(String key, Object value) {
        if (attrMap == null) {
        	attrMap = new HashMap<>();
        }
        attrMap.put(key, value);
    }

	public Object getAttr(String key) {
		if (attrMap == null) {
			return null;
		}
		return attrMap.get(key);
	}

	public void addAttrs(Map<String, Object> attrMaps) {
		if (attrMaps == null || attrMaps.size() == 0) {
			return;
		}
		if (attrMap == null) {
			attrMap = new HashMap<>();
		}
		attrMap.putAll(attrMaps);
	}

	public Map<String, Object> getAttrs() {
		return attrMap;
	}

	private boolean mCancel = false;//用于任务下载之中的取消
	private int mStatus = DownloadResultInfo.STATUS_INITIAL;
	/**
	 * 设置取消标志，只有当前状态可取消时才会设置mCancel
	 * @param isForce 取消标志
	 * @return 当前状态是否可取消
	 */
	boolean setCancelLocked(boolean isForce){
		// On a terminal status the flag is left unchanged and false is returned.
		boolean ret = isCancelable(mStatus);
		if (ret){
			mCancel = isForce;
		}
		return ret;
	}

	/**
	 *
	 * 根据status状态，判断是否可以取消：已结束、出错、取消或暂停的状态不可取消
	 * @param status 当前状态
	 * @return 是否可取消
	 */
	private boolean isCancelable(int status){
		// The eight finished, error, cancel and pause states of both directions; any status not
		// listed, STATUS_INITIAL included, counts as cancelable. The array is sorted because
		// binarySearch needs sorted input.
		int statusArray[] = {
				DownloadResultInfo.STATUS_SEND_CANCEL,
				DownloadResultInfo.STATUS_SEND_ERROR,
				DownloadResultInfo.STATUS_SEND_FINISHED,
				DownloadResultInfo.STATUS_SEND_PAUSE,
				DownloadResultInfo.STATUS_RECV_CANCEL,
				DownloadResultInfo.STATUS_RECV_ERROR,
				DownloadResultInfo.STATUS_RECV_FINISHED,
				DownloadResultInfo.STATUS_RECV_PAUSE
				};
		Arrays.sort(statusArray);
		int index = Arrays.binarySearch(statusArray,status);
		// binarySearch gives a negative index when the status is absent; for example,
		// STATUS_RECV_PROCESS (2003) is not listed, so it is cancelable.
		return index < 0;
	}

	/**
	 * 获取取消标志
	 */
	boolean isCancelLocked(){
			return mCancel;
	}
	void setStatusLocked(int status){
		mStatus = status;
	}
	int getStatusLocked(){
		return mStatus;
	}

	/**
	 * 只根据id来确定是否是同一个对象
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DownloadReq)) {
			return false;
		}
		DownloadReq that = (DownloadReq) obj;
		return id == that.id
				|| (id != null && id.equals(that.id));
	}

	/**
	 * hashcode的实现
	 */
	@Override
	public int hashCode() {
		if (id == null) {
			return 0;
		}
		return id.hashCode();
	}

	/**
	 * 用于调试的toString
	 */
	@Override
	public String toString() {
		return "DownloadReq{"+
				"downloadType=" + downloadType +
				",id=" + id +
				",url=" + realUrl +
				",listenKey=" + listenKey +
				",mCancel=" + mCancel +
				",mStatus=" + mStatus +
				"}";
	}
}
