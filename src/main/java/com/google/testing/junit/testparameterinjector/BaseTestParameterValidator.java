package com.google.testing.junit.testparameterinjector;

import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;

import java.lang.annotation.Annotation;
import java.util.List;

abstract class BaseTestParameterValidator implements TestParameterValidator {
  @Override
  public boolean shouldSkip(Context context) {
    List<List<Class<? extends Annotation>>> independentParameters =
        getIndependentParameters(context);

    for (List<Class<? extends Annotation>> independentParametersGroup : independentParameters) {
      // An empty group has no leading parameter, so it is rejected.
      Preconditions.checkArgument(!independentParametersGroup.isEmpty());

      // The comparator sorts ascending by value count, and the reverse puts the largest first.
      // Among equal counts the later parameter in the group ends up leading.
      ImmutableList<Class<? extends Annotation>> sorted =
          FluentIterable.from(independentParametersGroup)
              .toSortedList(
                  (first, second) ->
                      Integer.compare(
                          context.getSpecifiedValues(first).size(),
                          context.getSpecifiedValues(second).size()))
              .reverse();
      Class<? extends Annotation> leadingParameter = sorted.get(0);

      // Optional.get requires every parameter in the group to have a current value.
      int leadingParameterValueIndex =
          getValueIndex(context, leadingParameter, context.getValue(leadingParameter).get());
      Preconditions.checkState(leadingParameterValueIndex >= 0);

      for (Class<? extends Annotation> parameter : independentParametersGroup) {
        List<Object> specifiedValues = context.getSpecifiedValues(parameter);
        int valueIndex = specifiedValues.indexOf(context.getValue(parameter).get());
        // Example: the leader sits at index 2 of 3 values and this parameter has 2 values, so this
        // parameter must be at index 1. The leader always matches its own index.
        int minValueLevelIndex = Math.min(leadingParameterValueIndex, specifiedValues.size() - 1);
        // Any parameter out of step skips the whole combination.
        if (valueIndex != minValueLevelIndex) {
          return true;
        }
      }
    }
    return false;
  }

  private int getValueIndex(
      Context context, Class<? extends Annotation> parameter, Object specifiedValueInstance) {
    return context.getSpecifiedValues(parameter).indexOf(specifiedValueInstance);
  }

  /**
   * Returns groups of independent parameters. Within each group, the parameter with the most
   * specified values is leading, and a combination of parameters is skipped if any other parameter
   * in the group does not have the leading parameter's value index (capped at its own last value).
   * Different groups may be out of sync with each other.
   */
  protected abstract List<List<Class<? extends Annotation>>> getIndependentParameters(
      Context context);
}
