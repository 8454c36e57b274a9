package com.calvafen.internet.http;

import com.calvafen.internet.IFileDownloadTask;
import com.calvafen.internet.IFileDownloadTaskListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * HttpFileDownloadTask
 * 
 * 文件下载Http任务
 * 
 */
public class HttpFileDownloadTask extends Thread implements IFileDownloadTask {

    private String url;
    private IFileDownloadTaskListener listener;

    private HttpClient client;

    /**
     * Set in stopDownload on the caller's thread and read by the download thread, so it is
     * volatile.
     */
    private volatile boolean isStop = false;
    private int timeOut;

    public HttpFileDownloadTask() {

    }

    @Override
    public void execute(String url, IFileDownloadTaskListener listener) {
        // With a limit of 0, HttpClient waits without limit both for the connection and for each
        // read.
        execute(0, url, listener);
    }

    @Override
    public void execute(int timeOut, String url, IFileDownloadTaskListener listener) {
        this.listener = listener;
        this.url = url;
        execute(timeOut, url, "", listener);
    }

    @Override
    public void execute(int timeOut, String url, String sessionId, IFileDownloadTaskListener listener) {
        this.listener = listener;
        this.url = url;
        this.timeOut = timeOut;
        isStop = false;

        setDaemon(true);
        start();
    }

    public void run() {
        client = new DefaultHttpClient();
        // Seconds become milliseconds, so 30 gives 30000. The limit applies to connecting and to
        // each read separately, not to the whole download.
        HttpConnectionParams.setConnectionTimeout(client.getParams(), timeOut * 1000);
        HttpConnectionParams.setSoTimeout(client.getParams(), timeOut * 1000);
        HttpGet httpGet = new HttpGet(url);

        try {
            HttpResponse response = client.execute(httpGet);

            HttpEntity entity = response.getEntity();
            if (entity == null) {
                throw new Exception();
            }

            InputStream is = entity.getContent();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[500];
            int ch = -1;
            // Each read takes up to 500 bytes. The stop flag is checked only after a read returns,
            // so a stop takes effect between chunks and the partial data is dropped with no
            // callback from this thread.
            while ((ch = is.read(buf)) > 0) {
                if (isStop)
                    return;
                baos.write(buf, 0, ch);
                // The total is whatever the entity reports, which is negative when the server
                // sends no length.
                listener.onDownload(entity.getContentLength(), baos.size());
            }

            listener.onReciveResponse(null, baos.toByteArray());
        } catch (InterruptedIOException e) {
            listener.onTimeOut();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            listener.onException(new Exception("网络不可用！"));
        } catch (IOException e) {
            e.printStackTrace();
            listener.onException(new Exception("网络不可用！"));
        } catch (Exception e) {
            e.printStackTrace();
            listener.onException(new Exception("网络不可用！"));
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    public void stopDownload() {
        isStop = true;
        listener.onStopTask();
    }
}
