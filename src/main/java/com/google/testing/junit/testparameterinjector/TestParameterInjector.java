package com.google.testing.junit.testparameterinjector;

import org.junit.runners.model.InitializationError;

/** JUnit4 runner that supports injecting parameters into tests. */
public final class TestParameterInjector extends PluggableTestRunner {
  public TestParameterInjector(Class<?> testClass) throws InitializationError {
    super(testClass);
  }
}
