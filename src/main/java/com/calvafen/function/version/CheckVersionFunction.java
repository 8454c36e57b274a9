package com.calvafen.function.version;

import com.calvafen.function.Function;
import com.calvafen.function.IControlFunction;
import com.calvafen.function.IFunctionListener;
import com.calvafen.internet.http.HttpTask;
import com.calvafen.utils.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CheckVersionFunction
 * 
 * 检查更新
 * 
 */
public class CheckVersionFunction extends Function {

    private OnCheckVersionListener listener;

    public interface OnCheckVersionListener extends IFunctionListener {
        void onResult(String version, String desc, String url);
    }

    public CheckVersionFunction(OnCheckVersionListener listener) {
        this(null, listener);
    }

    public CheckVersionFunction(IControlFunction controlFunction, OnCheckVersionListener listener) {
        super(controlFunction, listener);
        this.listener = listener;
    }

    public void doCheck(String id) {
        String url = "https://www.appstore.example/app/checkversion.asp?id=" + id;
        task = new HttpTask();
        task.execute(30, url, this);
    }

    @Override
    public void onReciveResponse(String sessionId, byte[] data) {
        super.onReciveResponse(sessionId, data);

        String json = new String(data);
        Log.i(json);
        try {
            JSONObject jsonRoot = new JSONObject(json);
            // version is used as sent, while desc and url are URL-decoded as GB2312. If a key is
            // missing, getString throws, so onResult is skipped and onException is called instead.
            String version = jsonRoot.getString("version");
            String desc = URLDecoder.decode(jsonRoot.getString("desc"), "GB2312");
            String url = URLDecoder.decode(jsonRoot.getString("url"), "GB2312");
            listener.onResult(version, desc, url);
        } catch (JSONException e) {
            onException(e);
        } catch (UnsupportedEncodingException e) {
            onException(e);
        }
    }
}
