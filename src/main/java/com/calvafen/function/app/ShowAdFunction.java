package com.calvafen.function.app;

import com.calvafen.function.Function;
import com.calvafen.function.IControlFunction;
import com.calvafen.function.IFunctionListener;
import com.calvafen.internet.http.HttpTask;

/**
 * ShowAdFunction
 * 
 * 是否开启广告
 * 
 */
public class ShowAdFunction extends Function {

    private OnShowAdListener listener;

    public interface OnShowAdListener extends IFunctionListener {
        void onShow(boolean isShow);
    }

    public ShowAdFunction(OnShowAdListener listener) {
        this(null, listener);
    }

    public ShowAdFunction(IControlFunction controlFunction, OnShowAdListener listener) {
        super(controlFunction, listener);
        this.listener = listener;
    }

    public void doShow(String id) {
        String url = "http://www.appstore.example//app/ad.asp?id=" + id;
        task = new HttpTask();
        task.execute(30, url, this);
    }

    @Override
    public void onReciveResponse(String sessionId, byte[] data) {
        super.onReciveResponse(sessionId, data);

        // A body of "1" gives true and any other number, such as "0", gives false. A body that
        // fails to parse, such as "abc" or "1\n", falls into the catch and also gives true.
        try {
            int i = Integer.parseInt(new String(data));
            if (i == 1)
                listener.onShow(true);
            else
                listener.onShow(false);
        } catch (Exception e) {
            listener.onShow(true);
        }
    }
}
