/*
 * A RobolectricTestRunner that changes only the class-loader configuration built for each test
 * method. It takes Robolectric's default configuration and adds org.apache.http. to the packages
 * that the sandbox leaves to the parent class loader.
 */
package com.calvafen.internet.http;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with httpclient 4.5 whole: android-all's few org.apache.http classes don't fit its https,
 * so the sandbox takes none of them. Every test class runs with it, as Robolectric's sandbox cache
 * doesn't tell configurations apart by what they leave out.
 */
public class HttpClientRunner extends RobolectricTestRunner {
	public HttpClientRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// The trailing dot makes the prefix cover org.apache.http and all its subpackages, but no
		// other package whose name merely begins with the same letters.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http.").build();
	}
}
