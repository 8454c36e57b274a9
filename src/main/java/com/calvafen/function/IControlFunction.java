/*
 * Lets a controller receive the function it can later cancel.
 */
package com.calvafen.function;

public interface IControlFunction {
	void setFunction(IFunction function);
}
