package valvirel.handle.lunicore;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Modifier;
import java.util.Arrays;

import valvirel.handle.lang.ClassHandle;
import valvirel.host.lunicore.LunicoreHelperBackend;

@Inaccessible
public final class LunicoreInnerClassHelper {

  /**
   * This order is the order getClasses and getDeclaredClasses return for Character.
   */
  private static final Class[] CHARACTER_INNER_CLASSES = new Class[]{
      ClassHandle.loadBootstrapClass("java.lang.Character$Subset"),
      ClassHandle.loadBootstrapClass("java.lang.Character$UnicodeBlock"),
      ClassHandle.loadBootstrapClass("java.lang.Character$UnicodeScript"),
      ClassHandle.loadBootstrapClass("java.lang.Character$CharacterCache")
  };

  private static final Class[] STRING_INNER_CLASSES = new Class[]{
      ClassHandle.loadBootstrapClass("java.lang.String$CaseInsensitiveComparator")
  };

  /**
   * Every class listed in either array is reported as a static member class by the methods below.
   */
  private static final LunicoreHelperBackend.FastClassList FAST_CLASS_LIST = new LunicoreHelperBackend.FastClassList(
      new Class[][]{
          CHARACTER_INNER_CLASSES,
          STRING_INNER_CLASSES
      }
  );

  public static boolean isGuestInnerClassOfLunicore(Class<?> guestClass) {
    return FAST_CLASS_LIST.matches(guestClass);
  }

  public static boolean hasGuestInnerClasses(Class<?> clazz) {
    // Must name exactly the outer classes of the two arrays above, or getClasses and
    // getDeclaredClasses miss or invent entries.
    return (clazz == Character.class || clazz == String.class);
  }

  public static int getModifiers(Class<?> guestClass, int modifiers) {
    // The name-prefix test only sees listed classes, so "java.lang.String" here matches only the
    // String inner class.
    if (isGuestInnerClassOfLunicore(guestClass)) {
      modifiers |= Modifier.STATIC; // add static to the modifiers
      // Add the private access modifier to all string inner classes
      if (ClassHandle.getName(guestClass).startsWith("java.lang.String")) {
        modifiers |= Modifier.PRIVATE;
      }
    }
    return modifiers;
  }

  public static String getCanonicalName(Class<?> guestClass, String name) {
    if (isGuestInnerClassOfLunicore(guestClass)) {
      // Replaces every '$', e.g. java.lang.Character$UnicodeBlock becomes
      // java.lang.Character.UnicodeBlock.
      return name.replace('$', '.');
    }

    return name; // no changes
  }

  public static String getSimpleName(Class<?> guestClass) {
    // The simple name is everything after the first '$', e.g. "java.lang.Character$UnicodeBlock"
    // gives "UnicodeBlock". Unlisted classes get null, not "".
    if (isGuestInnerClassOfLunicore(guestClass)) {
      // Get the name to be parsed.
      String name = ClassHandle.getName(guestClass);
      // Calculate the beginning of the simple name.
      int beginIdx = name.indexOf('$') + 1;
      // calculate the end of the simple name.
      int endIdx = name.length();
      // prepare the simple name.
      return name.substring(beginIdx, endIdx);
    }

    return null; // no simpleName
  }

  public static boolean isMemberClass(Class<?> guestClass) {
    if (isGuestInnerClassOfLunicore(guestClass)) {
      return true;
    }

    return false; // default value.
  }

  public static Class<?> getDeclaringClass(Class<?> guestClass) {
    if (isGuestInnerClassOfLunicore(guestClass)) {
      String name = ClassHandle.getName(guestClass);

      if (name.startsWith("java.lang.Character")) {
        return Character.class;
      } else if (name.startsWith("java.lang.String")) {
        return String.class;
      }

      // Not reached for the listed classes, since each starts with one of the two prefixes.
      return null;
    }

    return null; // no declaring class
  }

  public static Class<?> getEnclosingClass(Class<?> guestClass) {
    if (isGuestInnerClassOfLunicore(guestClass)) {
      return getDeclaringClass(guestClass);
    }

    return null; // no enclosing class
  }

  public static Class<?>[] getClasses(Class<?> clazz, Class<?>[] classes) {
    if (hasGuestInnerClasses(clazz)) {
      if (clazz == Character.class) {
        // Copied so callers cannot change the shared array; the last entry, CharacterCache, is private
        // and left out. String reports none because its inner class is made private and getClasses
        // lists public members only.
        classes = Arrays.copyOf(CHARACTER_INNER_CLASSES, CHARACTER_INNER_CLASSES.length - 1);
      } else if (clazz == String.class) {
        // empty set
        classes = new Class<?>[0];
      }
    }
    // Classes other than Character and String keep the value passed in.
    return classes;
  }

  public static Class<?>[] getDeclaredClasses(Class<?> clazz, Class<?>[] declaredClasses) {
    if (hasGuestInnerClasses(clazz)) {
      if (clazz == Character.class) {
        declaredClasses = CHARACTER_INNER_CLASSES.clone();
      } else if (clazz == String.class) {
        declaredClasses = STRING_INNER_CLASSES.clone();
      }
    }
    return declaredClasses;
  }
}
