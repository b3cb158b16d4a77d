/*
 * Immutable pair of a name and a map from String keys to values, both required to be non-null.
 * equals compares the name and then the map by Map equality: the same keys mapped to equal values,
 * whatever the map implementation or iteration order. hashCode mixes both fields.
 */
package com.google.testing.junit.testparameterinjector;

import java.util.Map;

final class AutoValue_TestParameters_TestParametersValues extends TestParameters.TestParametersValues {

  private final String name;
  private final Map<String, Object> parametersMap;

  AutoValue_TestParameters_TestParametersValues(
      String name,
      Map<String, Object> parametersMap) {
    if (name == null) {
      throw new NullPointerException("Null name");
    }
    this.name = name;
    // An empty map passes this check; only null is rejected.
    if (parametersMap == null) {
      throw new NullPointerException("Null parametersMap");
    }
    this.parametersMap = parametersMap;
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public Map<String, Object> parametersMap() {
    return parametersMap;
  }

  @Override
  public String toString() {
    return "TestParametersValues{"
        + "name=" + name + ", "
        + "parametersMap=" + parametersMap
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof TestParameters.TestParametersValues) {
      TestParameters.TestParametersValues that = (TestParameters.TestParametersValues) o;
      return (this.name.equals(that.name()))
          && (this.parametersMap.equals(that.parametersMap()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= name.hashCode();
    h *= 1000003;
    h ^= parametersMap.hashCode();
    return h;
  }

}
