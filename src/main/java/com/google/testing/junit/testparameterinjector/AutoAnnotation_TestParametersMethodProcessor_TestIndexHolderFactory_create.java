/*
 * Holds a constructorParametersIndex and methodParametersIndex pair as an instance of the
 * TestIndexHolder annotation of TestParametersMethodProcessor, so that annotation can be made at
 * runtime. equals matches any implementation of that annotation with the same two indices through
 * its accessors. hashCode XORs each index with its own fixed constant and adds the two parts.
 */
package com.google.testing.junit.testparameterinjector;

final class AutoAnnotation_TestParametersMethodProcessor_TestIndexHolderFactory_create
    implements TestParametersMethodProcessor.TestIndexHolder {
  private final int constructorParametersIndex;
  private final int methodParametersIndex;

  AutoAnnotation_TestParametersMethodProcessor_TestIndexHolderFactory_create(
      int constructorParametersIndex, int methodParametersIndex) {
    this.constructorParametersIndex = constructorParametersIndex;
    this.methodParametersIndex = methodParametersIndex;
  }

  @Override
  public Class<? extends TestParametersMethodProcessor.TestIndexHolder> annotationType() {
    return TestParametersMethodProcessor.TestIndexHolder.class;
  }

  @Override
  public int constructorParametersIndex() {
    return constructorParametersIndex;
  }

  @Override
  public int methodParametersIndex() {
    return methodParametersIndex;
  }

  @Override
  public String toString() {
    // With indices 0 and 3, the text inside the parentheses is constructorParametersIndex=0,
    // methodParametersIndex=3.
    return "@com.google.testing.junit.testparameterinjector.TestParametersMethodProcessor.TestIndexHolder("
        + "constructorParametersIndex=" + constructorParametersIndex + ", "
        + "methodParametersIndex=" + methodParametersIndex
        + ")";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof TestParametersMethodProcessor.TestIndexHolder) {
      TestParametersMethodProcessor.TestIndexHolder that =
          (TestParametersMethodProcessor.TestIndexHolder) o;
      return (this.constructorParametersIndex == that.constructorParametersIndex())
          && (this.methodParametersIndex == that.methodParametersIndex());
    }
    return false;
  }

  @Override
  public int hashCode() {
    return (0x27ba1152 ^ constructorParametersIndex) + (0xcd7af199 ^ methodParametersIndex);
  }
}
