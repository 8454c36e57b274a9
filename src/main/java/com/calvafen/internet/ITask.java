/*
 * General task contract matching the download one, but reporting to an ITaskListener and stopped
 * by stopTask. Its execute overloads add a timeout, then a session id.
 */
package com.calvafen.internet;

/**
 * @ClassName: ITask
 * @Description: Task通用接口
 */
public interface ITask {
    public final static String LOG_TAG = "task";

    public void execute(String url, ITaskListener listener);

    public void execute(int timeOut, String url, ITaskListener listener);

    public void execute(int timeOut, String url, String sessionId, ITaskListener listener);

    public void stopTask();
}
