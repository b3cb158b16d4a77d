/*
 * Immutable record of one value for an annotation-driven test parameter. It holds the annotation
 * type and origin, the wrapped TestParameterValue, an int valueIndex, the list of specified
 * values, and an optional parameter name. The constructor rejects null for every reference
 * argument. valueIndex is a plain int with no range check here. equals and hashCode use all five
 * fields, so two holders differ if any of them differ, including the contents of the list.
 */
package com.google.testing.junit.testparameterinjector;

import com.google.common.base.Optional;

import java.util.List;

final class AutoValue_TestParameterAnnotationMethodProcessor_TestParameterValueHolder
    extends TestParameterAnnotationMethodProcessor.TestParameterValueHolder {
  /**
   * A fixed serialVersionUID stops Java serialization from deriving one from the class shape.
   */
  private static final long serialVersionUID = -6491624726743872379L;
  private final TestParameterAnnotationMethodProcessor.AnnotationTypeOrigin annotationTypeOrigin;
  private final TestParameterValue wrappedValue;
  private final int valueIndex;
  /**
   * equals and hashCode use the List contract for this field, so both the order and the equality
   * of elements count.
   */
  private final List<Object> specifiedValues;
  private final Optional<String> paramName;

  AutoValue_TestParameterAnnotationMethodProcessor_TestParameterValueHolder(
      TestParameterAnnotationMethodProcessor.AnnotationTypeOrigin annotationTypeOrigin,
      TestParameterValue wrappedValue,
      int valueIndex,
      List<Object> specifiedValues,
      Optional<String> paramName) {
    if (annotationTypeOrigin == null) {
      throw new NullPointerException("Null annotationTypeOrigin");
    }
    this.annotationTypeOrigin = annotationTypeOrigin;
    if (wrappedValue == null) {
      throw new NullPointerException("Null wrappedValue");
    }
    this.wrappedValue = wrappedValue;
    // Stored as given, with no check against the size of specifiedValues.
    this.valueIndex = valueIndex;
    if (specifiedValues == null) {
      throw new NullPointerException("Null specifiedValues");
    }
    this.specifiedValues = specifiedValues;
    if (paramName == null) {
      throw new NullPointerException("Null paramName");
    }
    this.paramName = paramName;
  }

  @Override
  TestParameterAnnotationMethodProcessor.AnnotationTypeOrigin annotationTypeOrigin() {
    return annotationTypeOrigin;
  }

  @Override
  TestParameterValue wrappedValue() {
    return wrappedValue;
  }

  @Override
  int valueIndex() {
    return valueIndex;
  }

  @Override
  List<Object> specifiedValues() {
    return specifiedValues;
  }

  @Override
  Optional<String> paramName() {
    return paramName;
  }

  @Override
  public String toString() {
    return "TestParameterValueHolder{"
        + "annotationTypeOrigin=" + annotationTypeOrigin + ", "
        + "wrappedValue=" + wrappedValue + ", "
        + "valueIndex=" + valueIndex + ", "
        + "specifiedValues=" + specifiedValues + ", "
        + "paramName=" + paramName
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof TestParameterAnnotationMethodProcessor.TestParameterValueHolder) {
      TestParameterAnnotationMethodProcessor.TestParameterValueHolder that =
          (TestParameterAnnotationMethodProcessor.TestParameterValueHolder) o;
      return (this.annotationTypeOrigin.equals(that.annotationTypeOrigin()))
          && (this.wrappedValue.equals(that.wrappedValue()))
          && (this.valueIndex == that.valueIndex())
          && (this.specifiedValues.equals(that.specifiedValues()))
          && (this.paramName.equals(that.paramName()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is XORed in after multiplying by 1000003. valueIndex goes in directly as an int,
    // and the Optional and List use their own hashCode.
    int h = 1;
    h *= 1000003;
    h ^= annotationTypeOrigin.hashCode();
    h *= 1000003;
    h ^= wrappedValue.hashCode();
    h *= 1000003;
    h ^= valueIndex;
    h *= 1000003;
    h ^= specifiedValues.hashCode();
    h *= 1000003;
    h ^= paramName.hashCode();
    return h;
  }

}
