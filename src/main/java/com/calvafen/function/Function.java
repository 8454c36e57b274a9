/*
 * Base class for network operations that run one ITask and report failures to an
 * IFunctionListener. Each task callback clears the task field before passing the outcome on, so
 * cancel only stops a task that is still held. The protected helpers read server values wrapped as
 * objects holding a type code under _c and a value under _v, and they return empty or zero
 * defaults when parts are missing.
 */
package com.calvafen.function;

import com.calvafen.internet.ITask;
import com.calvafen.internet.ITaskListener;
import com.calvafen.utils.Base64Codec;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Function implements IFunction, ITaskListener {
	public static final String baseUrl = "http://portal.example/";
	
	private IFunctionListener listener;
	/**
	 * Cleared by every completion callback below, so calling cancel after completion does nothing.
	 */
	public ITask task;

	public Function(IFunctionListener listener) {
		this.listener = listener;
	}
	
	public Function(IControlFunction control,
			IFunctionListener listener) {
		// A null control is allowed; otherwise the control receives this function and can call
		// cancel on it through IFunction.
		if (control != null) {
			control.setFunction(this);
		}
		this.listener = listener;
	}

	@Override
	public void cancel() {
		if (task != null) {
			task.stopTask();
		}
	}

	@Override
	public void onTimeOut() {
		task = null;
		listener.onTimeOut();
	}
	
	@Override
	public void onException(Exception e) {
		task = null;
		listener.onException(e);
	}
	
	@Override
	public void onStopTask() {
		task = null;
		// A stopped task is reported as an error with code STOP_TASK and an empty message rather
		// than through a separate callback.
		listener.onError(STOP_TASK, "");		
	}
	
	@Override
	public void onReciveResponse(String mediaType, byte[] content) {
		task = null;
	}
	
	/**
	 * The field must hold a JSON object, because a plain value under it makes getJSONObject throw
	 * JSONException. A missing field gives an empty string.
	 */
	protected String getString(JSONObject json, String field ) throws JSONException {
		if (json.has(field)) {
			JSONObject object= json.getJSONObject(field);
			return getString(object);
		} else {
			return "";
		}
	}
	
	/**
	 * Example: {_c:72,_v:abc} gives abc, {_c:584,_v:...} gives the Base64-decoded text, and any
	 * other _c gives an empty string. Without _c, the value is returned as text. The literal value
	 * null becomes an empty string in every branch.
	 */
	protected String getString(JSONObject json) throws JSONException {
		if (json.has("_c")) {
			int _c = json.getInt("_c");
			if (json.has("_v")) {
				if (_c == PortClient.STRING_TYPE) {
					String ret = json.getString("_v");
					if (ret.equals("null"))
						ret = "";					
					return ret;
				} else if (_c == PortClient.MIX_STRING_TYPE) {
					return getMixString(json);
				} else {
					return "";
				}
			} else {
				return "";
			}
		} else {
			if (json.has("_v")) {
				String ret = json.getString("_v");
				if (ret.equals("null"))
					ret = "";
				return ret;
			} 
			else {
				return "";
			}
		}
	}
	
	protected int getInt(JSONObject json, String field ) throws JSONException {
		if (json.has(field)) {
			JSONObject object= json.getJSONObject(field);
			return getInt(object);
		} else {
			return 0;
		}
	}
	
	/**
	 * The numeric and boolean readers follow the same pattern: a missing _v gives 0 or false, and
	 * a _v that cannot be converted makes the JSONObject getter throw JSONException.
	 */
	protected int getInt(JSONObject json) throws JSONException {
		if (json.has("_v")) {
			return json.getInt("_v");
		} else {
			return 0;
		}
	}
	
	protected String getMixString(JSONObject json, String field) throws JSONException {
		if (json.has(field)) {
			JSONObject object= json.getJSONObject(field);
			return getMixString(object);
		} else {
			return "";
		}
	}
	
	/**
	 * Decodes the whole _v text with Base64Codec; a decoded result of null is also mapped to an
	 * empty string.
	 */
	protected String getMixString(JSONObject json) throws JSONException {
		if (json.has("_v")) {
			String ret = Base64Codec.decode(json.getString("_v"));
			if (ret.equals("null"))
				ret = "";
			return ret;
		} else {
			return "";
		}
	}
	
	protected long getLong(JSONObject json, String field) throws JSONException {
		if (json.has(field)) {
			JSONObject object= json.getJSONObject(field);
			return getLong(object);
		} else {
			return 0;
		}
	}
	
	protected long getLong(JSONObject json) throws JSONException {
		if (json.has("_v")) {
			return json.getLong("_v");
		} else {
			return 0;
		}
	}
	
	protected double getDouble(JSONObject json, String field) throws JSONException {
		if (json.has(field)) {
			JSONObject object= json.getJSONObject(field);
			return getDouble(object);
		} else {
			return 0;
		}
	}
	
	protected double getDouble(JSONObject json) throws JSONException {
		if (json.has("_v")) {
			return json.getDouble("_v");
		} else {
			return 0;
		}
	}
	
	protected boolean getBoolean(JSONObject json, String field) throws JSONException {
		if (json.has(field)) {
			JSONObject object= json.getJSONObject(field);
			return getBoolean(object);
		} else {
			return false;
		}
	}
	
	protected boolean getBoolean(JSONObject json) throws JSONException {
		if (json.has("_v")) {
			return json.getBoolean("_v");
		} else {
			return false;
		}
	}
}
