/*
 * Sends an HTTP request that reports the given app id to a remote update endpoint. It passes
 * itself as the listener of a new HttpTask, which it stores in the inherited task field.
 */
package com.calvafen.function.app;

import com.calvafen.function.Function;
import com.calvafen.function.IControlFunction;
import com.calvafen.function.IFunctionListener;
import com.calvafen.internet.http.HttpTask;

/**
 * UpdateDownloadsFunction
 * 
 * 更新下载成功人数
 * 
 */
public class UpdateDownloadsFunction extends Function {

    public UpdateDownloadsFunction(IFunctionListener listener) {
        // Uses no control function.
        this(null, listener);
    }

    public UpdateDownloadsFunction(IControlFunction controlFunction, IFunctionListener listener) {
        super(controlFunction, listener);
    }

    public void doUpdate(String id) {
        String url = "http://www.appstore.example//app/update.asp?id=" + id;
        // Each call replaces the previous task reference; 30 is passed as the timeout argument.
        task = new HttpTask();
        task.execute(30, url, this);
    }
}
