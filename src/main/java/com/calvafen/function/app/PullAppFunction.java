/*
 * Fetches the app catalogue over HTTP and turns the JSON reply into a list of App objects for the
 * listener. doPull starts a fresh HttpTask with this object as its listener. The task later calls
 * onReciveResponse on its own thread, which parses the body and calls onPull once with the whole
 * list, or passes a parse or decoding failure to onException.
 */
package com.calvafen.function.app;

import com.calvafen.function.Function;
import com.calvafen.function.IControlFunction;
import com.calvafen.function.IFunctionListener;
import com.calvafen.internet.http.HttpTask;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PullAppFunction
 * 
 * 拉取App列表功能
 * 
 */
public class PullAppFunction extends Function {

    private OnPullListener listener;

    public interface OnPullListener extends IFunctionListener {
        void onPull(List<App> appList);
    }

    public PullAppFunction(OnPullListener listener) {
        this(null, listener);
    }

    public PullAppFunction(IControlFunction controlFunction, OnPullListener listener) {
        super(controlFunction, listener);
        this.listener = listener;
    }

    /**
     * A new HttpTask is made on each call because each task is a thread and can be started only
     * once; 30 is the time limit in seconds for the whole request.
     */
    public void doPull() {
        String url = "https://www.appstore.example/app/list.asp";
        task = new HttpTask();
        task.execute(30, url, this);
    }

    @Override
    public void onReciveResponse(String sessionId, byte[] data) {
        super.onReciveResponse(sessionId, data);

        // The body is read with the platform charset, which matches how HttpTask re-encodes the
        // text it received.
        String json = new String(data);
        try {
            JSONObject rootObj = new JSONObject(json);
            List<App> appList = new ArrayList<App>();

            JSONArray jsonArray = rootObj.getJSONArray("list");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                // Empty objects are skipped. Any other entry that lacks one of the keys makes
                // getString throw, so the whole reply is dropped rather than delivered in part.
                if (jsonObj.length() == 0)
                    continue;
                App app = new App();
                app.setId(jsonObj.getString("id"));
                // Every text field except id is URL-decoded as GB2312, so "My+App" becomes "My
                // App".
                app.setPackge(URLDecoder.decode(jsonObj.getString("packge"), "gb2312"));
                app.setName(URLDecoder.decode(jsonObj.getString("name"), "gb2312"));
                app.setIcon(URLDecoder.decode(jsonObj.getString("icon"), "gb2312"));
                app.setApk(URLDecoder.decode(jsonObj.getString("apk"), "gb2312"));
                app.setContent(URLDecoder.decode(jsonObj.getString("content"), "gb2312"));
                app.setVersion(URLDecoder.decode(jsonObj.getString("version"), "gb2312"));
                appList.add(app);
            }

            listener.onPull(appList);
        } catch (JSONException e) {
            onException(e);
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            onException(e);
            e.printStackTrace();
        }
    }
}
