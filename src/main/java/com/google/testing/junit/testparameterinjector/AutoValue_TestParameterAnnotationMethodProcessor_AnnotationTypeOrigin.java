/*
 * Immutable pairing of an annotation type with an Origin, both required to be non-null. Two
 * instances are equal exactly when both the type and the origin are equal, and hashCode mixes the
 * same two fields.
 */
package com.google.testing.junit.testparameterinjector;

import java.lang.annotation.Annotation;

final class AutoValue_TestParameterAnnotationMethodProcessor_AnnotationTypeOrigin
    extends TestParameterAnnotationMethodProcessor.AnnotationTypeOrigin {
  /**
   * A fixed serialVersionUID stops Java serialization from computing one from the class shape.
   */
  private static final long serialVersionUID = 4909750539931241385L;
  private final Class<? extends Annotation> annotationType;
  private final TestParameterAnnotationMethodProcessor.Origin origin;

  AutoValue_TestParameterAnnotationMethodProcessor_AnnotationTypeOrigin(
      Class<? extends Annotation> annotationType,
      TestParameterAnnotationMethodProcessor.Origin origin) {
    if (annotationType == null) {
      throw new NullPointerException("Null annotationType");
    }
    this.annotationType = annotationType;
    if (origin == null) {
      throw new NullPointerException("Null origin");
    }
    this.origin = origin;
  }

  @Override
  Class<? extends Annotation> annotationType() {
    return annotationType;
  }

  @Override
  TestParameterAnnotationMethodProcessor.Origin origin() {
    return origin;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof TestParameterAnnotationMethodProcessor.AnnotationTypeOrigin) {
      TestParameterAnnotationMethodProcessor.AnnotationTypeOrigin that =
          (TestParameterAnnotationMethodProcessor.AnnotationTypeOrigin) o;
      return (this.annotationType.equals(that.annotationType()))
          && (this.origin.equals(that.origin()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    // Starts at 1 and multiplies by 1000003 before XORing in each field, so the order in which
    // fields are mixed matters.
    h ^= annotationType.hashCode();
    h *= 1000003;
    h ^= origin.hashCode();
    return h;
  }

}
