/*
 * Checks and splits symbols of the form internal class name, dot, member name, with a method
 * descriptor for methods, e.g. "java/lang/String.<init>([C)V". The test methods run only when the
 * REFLECTION self-test or the given one is enabled, and report malformed symbols through that
 * self-test. The getters locate the first dot and the first '(' and cut the symbol at those
 * positions.
 */
package valvirel.core.utils;

import org.objectweb.asm.Type;

import valvirel.core.config.BuiltInSelfTest;

public final class DescriptorVerifier {

  private static boolean isTestingEnabled(BuiltInSelfTest bistType) {
    // An enabled REFLECTION self-test switches checking on for every bistType; otherwise only the
    // given one's flag counts, and null means off.
    if (BuiltInSelfTest.REFLECTION.isEnabled())
      return true;
    if (bistType != null)
      return bistType.isEnabled();
    else
      return false;
  }

  public static void testMethodDescriptor(BuiltInSelfTest bistType, String classDotMethodDescriptor) {
    if (isTestingEnabled(bistType)) {
      try {
        // Called only for their failure side effects; the parts are discarded.
        getClassName(classDotMethodDescriptor);
        getMethodName(classDotMethodDescriptor);

        String methodDescriptor = getMethodDescriptor(classDotMethodDescriptor);

        Type[] argTypes = Type.getArgumentTypes(methodDescriptor);

        for (Type type : argTypes)
          testType(bistType, classDotMethodDescriptor, type);

        testType(bistType, classDotMethodDescriptor, Type.getReturnType(methodDescriptor));
      } catch (Throwable ex) {
        bistType.fail(ex, "invalid descriptor '" + classDotMethodDescriptor + "'");
      }
    }
  }

  public static void testFieldDescriptor(BuiltInSelfTest bistType, String classDotFieldName) {
    if (isTestingEnabled(bistType)) {
      try {
        getClassName(classDotFieldName);
        getFieldName(classDotFieldName);
      } catch (Throwable ex) {
        bistType.fail(ex, "invalid descriptor '" + classDotFieldName + "'");
      }
    }
  }

  private static void testType(BuiltInSelfTest bistType, String classDotMethodDescriptor, Type type) {

    // Strips array dimensions, so "[[Ljava/lang/Object;" is checked as "Ljava/lang/Object;" and
    // "[C" as a primitive.
    while (type.getSort() == Type.ARRAY)
      type = type.getElementType();

    if (type.getSort() == Type.OBJECT) {
      String desc = type.getDescriptor();
      if (!(desc.startsWith("L") && desc.endsWith(";")))
        bistType.fail("invalid descriptor '" + classDotMethodDescriptor + "'");
    }
  }

  public final static String getFieldName(String classDotFieldName) {
    return substring(classDotFieldName, dotIndex(classDotFieldName) + 1, classDotFieldName.length());
  }

  /**
   * Requires a dot after at least one character; a dot at index 0 or no dot fails.
   */
  private static int dotIndex(String classDotFieldName) {
    int i = classDotFieldName.indexOf('.');

    if (i > 0)
      return i;

    throw BuiltInSelfTest.REFLECTION.failIfEnabled(classDotFieldName);
  }

  private static int descIndex(String classDotMethodName) {
    int i = classDotMethodName.indexOf('(');

    if (i > 0)
      return i;

    throw BuiltInSelfTest.REFLECTION.failIfEnabled(classDotMethodName);
  }

  /**
   * Only from is checked against 0 and to; a to beyond the length is left to String.substring to
   * reject.
   */
  private static String substring(String classDotFieldName, int from, int to) {
    if (from >= 0 && from <= to)
      return classDotFieldName.substring(from, to);

    throw BuiltInSelfTest.REFLECTION.failIfEnabled(classDotFieldName);
  }

  public final static String getMethodName(String symbol) {
    // For "java/lang/String.<init>([C)V" the dot is at 16 and '(' at 23, so characters 17 to 22
    // give "<init>".
    return substring(symbol, dotIndex(symbol) + 1, descIndex(symbol));
  }

  public final static String getMethodDescriptor(String classDotMethodDescriptor) {
    return substring(classDotMethodDescriptor, descIndex(classDotMethodDescriptor),
        classDotMethodDescriptor.length());
  }

  /**
   * Everything before the first dot, with slashes turned into dots: "java/lang/String.<init>([C)V"
   * gives "java.lang.String".
   */
  public final static String getClassName(String classDotMethodName) {
    final int dot = classDotMethodName.indexOf('.');

    if (dot >= 0)
      return substring(classDotMethodName, 0, dot).replace('/', '.');

    throw BuiltInSelfTest.REFLECTION.failIfEnabled(classDotMethodName);
  }
}
