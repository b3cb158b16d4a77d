/*
 * Immutable bundle of an annotation, the optional class and name of its parameter, and a
 * GenericParameterContext. Every constructor argument must be non-null. The two Optionals express
 * absence as an empty Optional instead of null. toString lists the four fields in declaration
 * order.
 */
package com.google.testing.junit.testparameterinjector;

import com.google.common.base.Optional;

import java.lang.annotation.Annotation;

final class AutoValue_TestParameterAnnotationMethodProcessor_AnnotationWithMetadata
    extends TestParameterAnnotationMethodProcessor.AnnotationWithMetadata {

  private final Annotation annotation;
  private final Optional<Class<?>> paramClass;
  private final Optional<String> paramName;
  private final GenericParameterContext context;

  AutoValue_TestParameterAnnotationMethodProcessor_AnnotationWithMetadata(
      Annotation annotation,
      Optional<Class<?>> paramClass,
      Optional<String> paramName,
      GenericParameterContext context) {
    if (annotation == null) {
      throw new NullPointerException("Null annotation");
    }
    this.annotation = annotation;
    // Use Optional.absent() rather than null when the parameter class or name is unknown.
    if (paramClass == null) {
      throw new NullPointerException("Null paramClass");
    }
    this.paramClass = paramClass;
    if (paramName == null) {
      throw new NullPointerException("Null paramName");
    }
    this.paramName = paramName;
    if (context == null) {
      throw new NullPointerException("Null context");
    }
    this.context = context;
  }

  @Override
  Annotation annotation() {
    return annotation;
  }

  @Override
  Optional<Class<?>> paramClass() {
    return paramClass;
  }

  @Override
  Optional<String> paramName() {
    return paramName;
  }

  @Override
  GenericParameterContext context() {
    return context;
  }

  @Override
  public String toString() {
    return "AnnotationWithMetadata{"
        + "annotation=" + annotation + ", "
        + "paramClass=" + paramClass + ", "
        + "paramName=" + paramName + ", "
        + "context=" + context
        + "}";
  }

}
