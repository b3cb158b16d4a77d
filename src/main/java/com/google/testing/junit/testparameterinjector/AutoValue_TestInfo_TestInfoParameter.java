/*
 * Immutable value for one test parameter: the text it contributes to the test name, the value
 * itself (which may be null), and an int index in its value source. equals and hashCode cover all
 * three fields. A null value counts as equal only to another null value.
 */
package com.google.testing.junit.testparameterinjector;

import javax.annotation.Nullable;

final class AutoValue_TestInfo_TestInfoParameter extends TestInfo.TestInfoParameter {

  private final String valueInTestName;
  private final Object value;
  private final int indexInValueSource;

  AutoValue_TestInfo_TestInfoParameter(
      String valueInTestName,
      @Nullable Object value,
      int indexInValueSource) {
    // Only valueInTestName is checked here; value is allowed to be null.
    if (valueInTestName == null) {
      throw new NullPointerException("Null valueInTestName");
    }
    this.valueInTestName = valueInTestName;
    this.value = value;
    this.indexInValueSource = indexInValueSource;
  }

  @Override
  String getValueInTestName() {
    return valueInTestName;
  }

  @Nullable @Override
  Object getValue() {
    return value;
  }

  @Override
  int getIndexInValueSource() {
    return indexInValueSource;
  }

  @Override
  public String toString() {
    return "TestInfoParameter{"
        + "valueInTestName=" + valueInTestName + ", "
        + "value=" + value + ", "
        + "indexInValueSource=" + indexInValueSource
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof TestInfo.TestInfoParameter) {
      TestInfo.TestInfoParameter that = (TestInfo.TestInfoParameter) o;
      return (this.valueInTestName.equals(that.getValueInTestName()))
          && (this.value == null ? that.getValue() == null : this.value.equals(that.getValue()))
          && (this.indexInValueSource == that.getIndexInValueSource());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= valueInTestName.hashCode();
    h *= 1000003;
    // A null value hashes as 0, matching the null-aware comparison in equals.
    h ^= (value == null) ? 0 : value.hashCode();
    h *= 1000003;
    h ^= indexInValueSource;
    return h;
  }

}
