package com.google.testing.junit.testparameterinjector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.common.base.Optional;
import java.lang.annotation.Annotation;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class BaseTestParameterValidatorTest {
  @interface Big {}

  @interface Small {}

  private static final Map<Class<? extends Annotation>, List<Object>> SPECIFIED =
      Map.of(Big.class, List.of(1, 2, 3), Small.class, List.of("x", "y"));

  private static boolean shouldSkip(List<List<Class<? extends Annotation>>> groups, Object big, Object small) {
    Map<Class<? extends Annotation>, Object> current = Map.of(Big.class, big, Small.class, small);
    TestParameterValidator.Context context = new TestParameterValidator.Context() {
      @Override
      public boolean has(Class<? extends Annotation> type, Object value) {
        return value.equals(current.get(type));
      }

      @Override
      public <T extends Enum<T>, U extends Enum<U>> boolean has(T one, U two) {
        throw new UnsupportedOperationException();
      }

      @Override
      public Optional<Object> getValue(Class<? extends Annotation> type) {
        return Optional.fromNullable(current.get(type));
      }

      @Override
      public List<Object> getSpecifiedValues(Class<? extends Annotation> type) {
        return SPECIFIED.get(type);
      }
    };
    return new BaseTestParameterValidator() {
      @Override
      protected List<List<Class<? extends Annotation>>> getIndependentParameters(Context unused) {
        return groups;
      }
    }.shouldSkip(context);
  }

  @Test
  public void keepsOnlyCombinationsInStepWithTheLeader() {
    List<List<Class<? extends Annotation>>> group = List.of(List.of(Small.class, Big.class));
    assertEquals(false, shouldSkip(group, 2, "y"));
    assertEquals(true, shouldSkip(group, 1, "y"));
    // The shorter parameter follows the leader's index, capped at its last value.
    assertEquals(false, shouldSkip(group, 3, "y"));
    assertEquals(true, shouldSkip(group, 3, "x"));
  }

  @Test
  public void rejectsAnEmptyGroup() {
    assertThrows(IllegalArgumentException.class, () -> shouldSkip(List.of(List.of()), 1, "x"));
  }
}
