package com.google.testing.junit.testparameterinjector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;

public class TestParameterInjectorTest {

  /** Run through JUnitCore only: a field and a method parameter, two values each. */
  @RunWith(TestParameterInjector.class)
  public static class Sample {
    static final List<String> runs = Collections.synchronizedList(new ArrayList<>());

    @TestParameter boolean flag;

    @Test
    public void run(@TestParameter({"a", "b"}) String letter) {
      runs.add(flag + "/" + letter);
    }
  }

  @Test
  public void runsEachCombinationThroughTheProjectsOwnClasses() throws Exception {
    Sample.runs.clear();
    Result result = new JUnitCore().run(Sample.class);
    assertTrue(result.getFailures().toString(), result.wasSuccessful());
    assertEquals(4, result.getRunCount());
    assertEquals(List.of("false/a", "false/b", "true/a", "true/b"),
        Sample.runs.stream().sorted().collect(Collectors.toList()));
    assertEquals(List.of("run[flag=false,a]", "run[flag=false,b]", "run[flag=true,a]", "run[flag=true,b]"),
        Request.aClass(Sample.class).getRunner().getDescription().getChildren().stream()
            .map(Description::getMethodName).sorted().collect(Collectors.toList()));

    for (String name : List.of("TestParameterInjector", "AutoValue_TestInfo_TestInfoParameter",
        "AutoValue_TestParameterAnnotationMethodProcessor_TestParameterValueHolder",
        "AutoValue_TestParameterAnnotationMethodProcessor_AnnotationWithMetadata",
        "AutoAnnotation_TestParameterAnnotationMethodProcessor_TestIndexHolderFactory_create")) {
      String from = Class.forName(getClass().getPackage().getName() + "." + name)
          .getProtectionDomain().getCodeSource().getLocation().toString();
      assertFalse(name + " loads from " + from, from.endsWith(".jar"));
    }
  }
}
