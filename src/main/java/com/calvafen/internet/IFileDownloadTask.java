/*
 * Contract for downloading a file from a URL to a listener, with overloads adding a timeout and a
 * session id; stopDownload stops it.
 */
package com.calvafen.internet;

/**
 * IFileDownloadTask
 * 
 * 文件下载任务通用接口
 * 
 */
public interface IFileDownloadTask {
    void execute(String url, IFileDownloadTaskListener listener);

    void execute(int timeOut, String url, IFileDownloadTaskListener listener);

    void execute(int timeOut, String url, String sessionId, IFileDownloadTaskListener listener);

    void stopDownload();
}
