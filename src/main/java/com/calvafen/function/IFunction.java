/*
 * Cancels an operation that is in progress.
 */
package com.calvafen.function;

public interface IFunction {
	void cancel();
}
