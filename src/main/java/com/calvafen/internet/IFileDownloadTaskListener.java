/*
 * Callbacks for a download: received bytes with a session id, progress as total and downloaded
 * lengths, timeout, exception, or stop.
 */
package com.calvafen.internet;

/**
 * IFileDownloadTaskListener
 * 
 * 文件下载返回数据通用接口
 * 
 */
public interface IFileDownloadTaskListener {
    void onReciveResponse(String sessionId, byte[] data);

    void onDownload(long totalLength, long downloadLength);

    void onTimeOut();

    void onException(Exception e);

    void onStopTask();
}
