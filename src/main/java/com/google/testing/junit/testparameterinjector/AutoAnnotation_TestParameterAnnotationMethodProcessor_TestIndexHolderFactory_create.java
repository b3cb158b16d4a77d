/*
 * Holds the three values of a TestIndexHolder annotation (methodIndex, parametersIndex and
 * testClassName) as an ordinary object, so that annotation can be created at runtime. The
 * constructor rejects a null class name, and the accessors return the stored values. equals and
 * hashCode depend only on those three values. toString renders them in annotation syntax, passing
 * the class name through appendQuoted, appendEscaped and appendWithZeroPadding to quote and escape
 * it.
 */
package com.google.testing.junit.testparameterinjector;

final class AutoAnnotation_TestParameterAnnotationMethodProcessor_TestIndexHolderFactory_create
    implements TestParameterAnnotationMethodProcessor.TestIndexHolder {
  private final int methodIndex;
  private final int parametersIndex;
  private final String testClassName;

  AutoAnnotation_TestParameterAnnotationMethodProcessor_TestIndexHolderFactory_create(
      int methodIndex, int parametersIndex, String testClassName) {
    this.methodIndex = methodIndex;
    this.parametersIndex = parametersIndex;
    if (testClassName == null) {
      throw new NullPointerException("Null testClassName");
    }
    this.testClassName = testClassName;
  }

  @Override
  public Class<? extends TestParameterAnnotationMethodProcessor.TestIndexHolder> annotationType() {
    return TestParameterAnnotationMethodProcessor.TestIndexHolder.class;
  }

  @Override
  public int methodIndex() {
    return methodIndex;
  }

  @Override
  public int parametersIndex() {
    return parametersIndex;
  }

  @Override
  public String testClassName() {
    return testClassName;
  }

  @Override
  public String toString() {
    // For methodIndex 1, parametersIndex 2 and class name Foo, the result ends in
    // TestIndexHolder(methodIndex=1, parametersIndex=2, testClassName="Foo").
    StringBuilder sb =
        new StringBuilder(
            "@com.google.testing.junit.testparameterinjector.TestParameterAnnotationMethodProcessor.TestIndexHolder(");
    sb.append("methodIndex=");
    sb.append(methodIndex);
    sb.append(", ");
    sb.append("parametersIndex=");
    sb.append(parametersIndex);
    sb.append(", ");
    sb.append("testClassName=");
    appendQuoted(sb, testClassName);
    return sb.append(')').toString();
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any TestIndexHolder implementation and compares through its accessors, so instances
    // of this class are not the only ones that can match.
    if (o instanceof TestParameterAnnotationMethodProcessor.TestIndexHolder) {
      TestParameterAnnotationMethodProcessor.TestIndexHolder that =
          (TestParameterAnnotationMethodProcessor.TestIndexHolder) o;
      return (this.methodIndex == that.methodIndex())
          && (this.parametersIndex == that.parametersIndex())
          && (this.testClassName.equals(that.testClassName()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each member is XORed with its own fixed constant and the three parts are added, so equal
    // members always give equal hashes.
    return (0xfbdf6c0f ^ methodIndex)
        + (0xa1ad6af8 ^ parametersIndex)
        + (testClassName.hashCode() ^ 0x82a9dccf);
  }

  private static void appendQuoted(StringBuilder sb, String s) {
    sb.append('"');
    for (int i = 0; i < s.length(); i++) {
      appendEscaped(sb, s.charAt(i));
    }
    sb.append('"');
  }

  private static void appendEscaped(StringBuilder sb, char c) {
    switch (c) {
      case '\t':
        sb.append("\\t");
        break;
      case '\n':
        sb.append("\\n");
        break;
      case '\r':
        sb.append("\\r");
        break;
      case '"':
      case '\'':
      case '\\':
        sb.append('\\').append(c);
        break;
      default:
        // A char below space, such as code 1, becomes octal "1" padded to three digits, giving
        // backslash then 001.
        if (c < ' ') {
          // Control characters are written as octal escapes.
          sb.append('\\');
          appendWithZeroPadding(sb, Integer.toOctalString(c), 3);
          break;
        }
        // Non-letters at code 127 and above are written as backslash, u and four hex digits; code
        // 169 gives 00a9. Letters such as é are appended as they are.
        if (c >= '\u007f' && !Character.isLetter(c)) {
          sb.append("\\u");
          appendWithZeroPadding(sb, Integer.toHexString(c), 4);
          break;
        }
        sb.append(c);
        break;
    }
  }

  private static void appendWithZeroPadding(StringBuilder sb, String s, int width) {
    // Pads on the left only. A string already at or over the width is appended unchanged and never
    // truncated.
    for (int i = width - s.length(); i > 0; i--) {
      sb.append('0');
    }
    sb.append(s);
  }
}
