package com.calvafen.internet.http;

import android.util.Log;

import com.calvafen.internet.ITask;
import com.calvafen.internet.ITaskListener;
import com.calvafen.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * @ClassName: HttpTask
 */
public class HttpTask extends Thread implements ITask {

    private String url;
    private ITaskListener listener;
    private String sessionId;
    /**
     * The worker sets this before the count-down, so the watcher sees it when it delivers the
     * body.
     */
    private String jSessionId;
    private Thread waitThread;
    private HttpClient client;

    private byte[] data;

    private CountDownLatch latch;
    private int timeOut;
    private volatile boolean isTimeout = false;
    private volatile boolean isException = false;
    private volatile boolean isStop = false;

    public HttpTask() {

    }

    @Override
    public void execute(String url, ITaskListener listener) {
        this.timeOut = 60;
        execute(timeOut, url, listener);
    }

    @Override
    public void execute(int timeOut, String url, ITaskListener listener) {
        this.listener = listener;
        this.url = url;
        this.timeOut = timeOut;
        // An empty session id means no cookie is sent.
        execute(timeOut, url, "", listener);
    }

    @Override
    public void execute(int timeOut, String url, String sessionId, ITaskListener listener) {
        this.listener = listener;
        this.url = url;
        this.timeOut = timeOut;
        this.sessionId = sessionId;

        latch = new CountDownLatch(1);

        // Watches the request and reports a timeout if no data arrives in time
        waitThread = new Thread() {
            @Override
            public void run() {
                Log.i(ITask.LOG_TAG, "http task wait thread starting...");
                try {
                    // The wait bounds the whole request, connection and body together. With
                    // timeOut 30, a reply that is unfinished after 30 seconds is a timeout, even
                    // if bytes are still arriving.
                    if (latch.await(HttpTask.this.timeOut, TimeUnit.SECONDS)) {
                        if (!isException)
                            HttpTask.this.listener.onReciveResponse(jSessionId, data);
                    } else {
                        // isException means the worker has already called onException, so no
                        // timeout is reported on top of it.
                        if (!isException) {
                            isTimeout = true;
                            client.getConnectionManager().shutdown();
                            HttpTask.this.listener.onTimeOut();
                            HttpTask.this.interrupt();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.i(ITask.LOG_TAG, "http task wait thread stoping...");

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
        client.getConnectionManager().closeIdleConnections(timeOut, TimeUnit.SECONDS);
        HttpGet httpGet = new HttpGet(url);

        // A null or blank session id sends no cookie. Otherwise the session id is sent by hand in
        // a Cookie header.
        if (!StringUtils.isNullOrBlank(sessionId)) {
            HttpClientParams.setCookiePolicy(httpGet.getParams(), CookiePolicy.BROWSER_COMPATIBILITY);
            httpGet.setHeader("Cookie", "JSESSIONID=" + sessionId);
        }

        try {
            HttpResponse response = client.execute(httpGet);
            if (response.getHeaders("Set-Cookie") != null) {
                Header[] header = response.getHeaders("Set-Cookie");
                for (Header h : header) {
                    for (HeaderElement e : h.getElements()) {
                        // The cookie name is matched without regard to case, and if several
                        // headers set it, the last one wins.
                        if (e.getName().toUpperCase().equals("JSESSIONID")) {
                            jSessionId = e.getValue();
                        }
                    }
                }
            }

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
                if (isTimeout)
                    break;
                if (isStop)
                    return;
            }

            if (!isTimeout) {
                // The body is decoded as GB2312 and re-encoded with the platform default charset,
                // so callers that build a String with the default charset get the right text. The
                // byte count can change: a two-byte GB2312 character becomes three bytes when the
                // default is UTF-8.
                String content = new String(baos.toByteArray(), "GB2312");
                data = content.getBytes();
                latch.countDown();
            }

            is.close();
            client.getConnectionManager().shutdown();
        } catch (ClientProtocolException e) {
            e.printStackTrace();

            // A failure sets isException so the watcher stays silent. The message is skipped when
            // the failure follows a timeout shutdown, which was already reported as onTimeOut.
            isException = true;
            if (!isTimeout) {
                listener.onException(new Exception("网路链接不可用，请稍候再试！"));
            }
        } catch (IOException e) {
            e.printStackTrace();

            isException = true;
            if (!isTimeout) {
                listener.onException(new Exception("网路链接不可用，请稍候再试！"));
            }
        } catch (Exception e) {
            e.printStackTrace();

            isException = true;
            if (!isTimeout) {
                listener.onException(new Exception("网路链接不可用，请稍候再试！"));
            }
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Interrupting the watcher ends its wait with no callback. The worker notices isStop only
     * after its next read, then returns without counting down.
     */
    public void stopTask() {
        if (waitThread != null)
            waitThread.interrupt();
        isStop = true;
        listener.onStopTask();
    }
}
