/*
 * Callbacks for an ITask: received response bytes with a session id, timeout, exception, or stop,
 * without the download progress callback.
 */
package com.calvafen.internet;

/**
 * @ClassName: ITaskListener
 * @Description: Task监听者
 */
public interface ITaskListener {

    public static final int STOP_TASK = 2012;

    public void onReciveResponse(String sessionId, byte[] data);

    public void onTimeOut();

    public void onException(Exception e);

    public void onStopTask();
}
