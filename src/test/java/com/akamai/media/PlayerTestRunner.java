/*
 * A JUnit runner that behaves like RobolectricTestRunner except for the class loader configuration
 * of each test method.
 */
package com.akamai.media;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs the player's tests with the classes that have native methods left uninstrumented, so that
 * those methods reach the native engine stand-in instead of Robolectric's empty ones. All such
 * tests share this configuration, as a native library loads in one class loader only.
 */
public class PlayerTestRunner extends RobolectricTestRunner {

	public PlayerTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Starts from the default configuration so every other setting stays, and leaves the two
		// named classes uninstrumented; any class added here changes every test that uses this
		// runner.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotInstrumentClass("com.akamai.media.hls.NativeHelper")
				.doNotInstrumentClass("com.akamai.media.PlayerRenderer")
				.build();
	}
}
