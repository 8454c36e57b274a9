package com.calvafen.internet.http;

import com.calvafen.internet.ITask;
import com.calvafen.internet.ITaskListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * HttpImageTask
 * 
 */
public class HttpImageTask extends Thread implements ITask {

    private String url;
    private ITaskListener listener;
    private Thread waitThread;
    private HttpClient client;

    private byte[] data;

    /**
     * The worker counts this down once, when the body is complete; the count-down also makes data
     * visible to the watcher.
     */
    private CountDownLatch latch;
    private int timeOut;
    private volatile boolean isTimeout = false;
    private volatile boolean isException = false;
    private volatile boolean isStop = false;

    public HttpImageTask() {

    }

    @Override
    public void execute(String url, ITaskListener listener) {
        // A call without a time limit gets 60 seconds.
        this.timeOut = 60;
        execute(timeOut, url, listener);
    }

    @Override
    public void execute(int timeOut, String url, ITaskListener listener) {
        this.listener = listener;
        this.url = url;
        this.timeOut = timeOut;
        execute(timeOut, url, "", listener);
    }

    @Override
    public void execute(int timeOut, String url, String sessionId, ITaskListener listener) {
        this.listener = listener;
        this.url = url;
        this.timeOut = timeOut;

        latch = new CountDownLatch(1);

        // Watches the request and reports a timeout if no data arrives in time
        waitThread = new Thread() {
            @Override
            public void run() {
                try {
                    // The limit covers the whole request, connecting and reading together. With
                    // timeOut 30, a reply still arriving at 30 seconds counts as a timeout.
                    if (latch.await(HttpImageTask.this.timeOut, TimeUnit.SECONDS)) {
                        if (!isException)
                            HttpImageTask.this.listener.onReciveResponse(null, data);
                    } else {
                        // A worker that failed never counts down, so the watcher reaches this
                        // branch when the limit runs out. isException stops it from adding
                        // onTimeOut after the worker's onException.
                        if (!isException) {
                            isTimeout = true;
                            // Shutting down the connection manager breaks a blocked read. The
                            // worker's resulting exception is not reported because isTimeout is
                            // already set.
                            client.getConnectionManager().shutdown();
                            HttpImageTask.this.listener.onTimeOut();
                            HttpImageTask.this.interrupt();
                        }
                    }
                } catch (InterruptedException e) {
                } catch (Exception e) {
                }
            }
        };
        waitThread.setDaemon(true);
        waitThread.start();

        setDaemon(true);
        start();
    }

    @Override
    public void run() {
        client = new DefaultHttpClient();
        // This only closes idle pooled connections; the time limit itself comes from the watcher
        // thread.
        client.getConnectionManager().closeIdleConnections(timeOut, TimeUnit.SECONDS);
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
            while ((ch = is.read(buf)) > 0) {
                baos.write(buf, 0, ch);
                // The chunk is written before the flags are checked. On timeout the loop ends and
                // the body is discarded. On stop the worker returns without counting down.
                if (isTimeout)
                    break;
                if (isStop)
                    return;
            }

            if (!isTimeout) {
                data = baos.toByteArray();
                latch.countDown();
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();

            isException = true;
            if (!isTimeout) {
                listener.onException(new Exception("网络不可用！"));
            }
        } catch (IOException e) {
            e.printStackTrace();

            isException = true;
            if (!isTimeout) {
                listener.onException(new Exception("网络不可用！"));
            }
        } catch (Exception e) {
            e.printStackTrace();

            isException = true;
            if (!isTimeout) {
                listener.onException(new Exception("网络不可用！"));
            }
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Interrupting the watcher ends its wait through the InterruptedException it ignores, so
     * neither the body nor a timeout is delivered. The worker sees isStop only after its next read
     * returns.
     */
    public void stopTask() {
        waitThread.interrupt();
        isStop = true;
        listener.onStopTask();
    }
}
