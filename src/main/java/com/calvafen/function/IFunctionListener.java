/*
 * Receives the failure outcomes a Function reports: exception, error code and time-out.
 */
package com.calvafen.function;

public interface IFunctionListener {
	void onException(Exception exception);
	void onError(int errorCode, String errMsg);
	void onTimeOut();
}
