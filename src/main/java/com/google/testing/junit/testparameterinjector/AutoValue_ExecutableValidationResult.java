/*
 * Immutable value holding whether an executable was validated and the list of Throwables found,
 * with equals and hashCode based on both fields.
 */
package com.google.testing.junit.testparameterinjector;

import com.google.common.collect.ImmutableList;

final class AutoValue_ExecutableValidationResult extends ExecutableValidationResult {

  private final boolean wasValidated;
  private final ImmutableList<Throwable> validationErrors;

  AutoValue_ExecutableValidationResult(
      boolean wasValidated,
      ImmutableList<Throwable> validationErrors) {
    this.wasValidated = wasValidated;
    // Pass an empty list when there are no errors, because null is rejected.
    if (validationErrors == null) {
      throw new NullPointerException("Null validationErrors");
    }
    this.validationErrors = validationErrors;
  }

  @Override
  public boolean wasValidated() {
    return wasValidated;
  }

  @Override
  public ImmutableList<Throwable> validationErrors() {
    return validationErrors;
  }

  @Override
  public String toString() {
    return "ExecutableValidationResult{"
        + "wasValidated=" + wasValidated + ", "
        + "validationErrors=" + validationErrors
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ExecutableValidationResult) {
      ExecutableValidationResult that = (ExecutableValidationResult) o;
      return (this.wasValidated == that.wasValidated())
          && (this.validationErrors.equals(that.validationErrors()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    // Booleans contribute 1231 for true and 1237 for false, the same values Boolean.hashCode uses.
    // Each field is XORed in after multiplying by 1000003, so the order in which fields are mixed
    // affects the result.
    h ^= wasValidated ? 1231 : 1237;
    h *= 1000003;
    h ^= validationErrors.hashCode();
    return h;
  }

}
