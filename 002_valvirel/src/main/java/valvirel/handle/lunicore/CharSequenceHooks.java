/*
 * Supplies chars() and codePoints() streams. The IntrinsicImpl aliases cover String,
 * StringBuilder, StringBuffer and AbstractStringBuilder, and CharSequence_chars and
 * CharSequence_codePoints cover any CharSequence. Each stream wraps a lazy iterator in a
 * spliterator that is built only when a terminal operation runs: CharIterator yields UTF-16 units,
 * and CodePointIterator joins surrogate pairs. A CharSequence that implements
 * DefaultCharSequenceMethodHooks is instead sent, by reflection, to its own chars or codePoints
 * method. The reflective accessors are created on the first check, and only on Java 8 or later.
 */
package valvirel.handle.lunicore;

import sylara.unsafe.Inaccessible;

import java.util.NoSuchElementException;
import java.util.PrimitiveIterator;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.IntConsumer;
import java.util.stream.IntStream;
import java.util.stream.StreamSupport;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.env.ProGuardNames;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.host.jvc.BootInfo;
import valvirel.unsafe.IntrinsicImpl;

/**
 * Alternatives to the default method implementations from Java 8+.
 */
@Inaccessible
public final class CharSequenceHooks {

  /**
   * Fixed at class initialization. It also decides whether the reflective accessors are ever
   * built.
   */
  private static final boolean IS_JAVA8PLUS = BootInfo.getJRE().isJava8Plus();

  /**
   * Null until the first check on Java 8+. All three accessors are assigned together, so a
   * non-null value here means charsMethod and codePointsMethod are set too.
   */
  private static ObjectAccess<CharSequence> defaultCharSequenceMethodHooks;
  private static MethodAccess<IntStream> charsMethod;
  private static MethodAccess<IntStream> codePointsMethod;

  /**
   * Synchronized so the three accessors are created in one step under the class lock. Before Java
   * 8 it returns false without building them, so callers never reach the reflective branch. Dotted
   * class names are turned into the slash form used in member descriptors.
   */
  private static synchronized boolean isInstanceOfDefaultCharSequenceMethodHooks(CharSequence node) {
    if (IS_JAVA8PLUS) {
      if (null == defaultCharSequenceMethodHooks) {
        defaultCharSequenceMethodHooks = new ObjectAccess<>(
            BuiltInSelfTest.REFLECTION,
            ProGuardNames.valvirel_handle_lunicore_DefaultCharSequenceMethodHooks.replace('.', '/'));
        charsMethod = new MethodAccess<>(
            BuiltInSelfTest.REFLECTION,
            ProGuardNames.valvirel_handle_lunicore_DefaultCharSequenceMethodHooks.replace('.', '/')
                + ".chars()Ljava/util/stream/IntStream;");
        codePointsMethod = new MethodAccess<>(
            BuiltInSelfTest.REFLECTION,
            ProGuardNames.valvirel_handle_lunicore_DefaultCharSequenceMethodHooks.replace('.', '/')
                + ".codePoints()Ljava/util/stream/IntStream;");
      }
      return defaultCharSequenceMethodHooks.isInstanceOf(node);
    }
    return false;
  }

  @Inaccessible
  static class CharIterator implements PrimitiveIterator.OfInt {

    private CharSequence sq;
    /**
     * Index of the next char. It is checked against sq.length() on each call, so a mutable
     * sequence that changes length between calls is read at its current size.
     */
    private int cur = 0;

    CharIterator(CharSequence cs) {
      sq = cs;
    }

    @Override
    public boolean hasNext() {
      return cur < sq.length();
    }

    @Override
    public int nextInt() {
      // Checking first makes a call past the end throw NoSuchElementException instead of charAt's
      // index exception.
      if (hasNext()) {
        return sq.charAt(cur++);
      } else {
        throw new NoSuchElementException();
      }
    }

    @Override
    public void forEachRemaining(IntConsumer block) {
      // cur is advanced in the field, so after a full run hasNext is false. If block throws, cur
      // stays at the char it was just given.
      for (; cur < sq.length(); cur++) {
        block.accept(sq.charAt(cur));
      }
    }
  }

  /**
   * The supplier means the iterator and the size are taken when the stream is run, not when
   * chars() is called. SIZED holds because each char is one element: a length of 5 yields exactly
   * 5 ints.
   */
  static IntStream default_chars(CharSequence cs) {
    return StreamSupport.intStream(
        () -> Spliterators.spliterator(new CharIterator(cs), cs.length(),
            Spliterator.ORDERED),
        Spliterator.ORDERED | Spliterator.SIZED | Spliterator.SUBSIZED, false);
  }

  @Inaccessible
  static class CodePointIterator implements PrimitiveIterator.OfInt {

    private CharSequence sq;
    private int cur = 0;

    CodePointIterator(CharSequence cs) {
      sq = cs;
    }

    @Override
    public void forEachRemaining(IntConsumer block) {
      // lim is read once, and i is a local copy. The finally block writes i back, so cur is right
      // even if block throws partway.
      int lim = sq.length();
      int i = cur;

      try {
        while (i < lim) {
          char c1 = sq.charAt(i++);
          if (Character.isHighSurrogate(c1) && i < lim) {
            char c2 = sq.charAt(i);
            if (Character.isLowSurrogate(c2)) {
              i++;
              block.accept(Character.toCodePoint(c1, c2));
            } else {
              block.accept(c1);
            }
          } else {
            block.accept(c1);
          }
        }
      } finally {
        cur = i;
      }
    }

    @Override
    public boolean hasNext() {
      return cur < sq.length();
    }

    @Override
    public int nextInt() {
      // The same pairing as forEachRemaining, done one element at a time. cur moves by 2 only when
      // a valid pair is joined.
      int lim = sq.length();
      if (cur >= lim) {
        throw new NoSuchElementException();
      }
      char c1 = sq.charAt(cur++);
      if (Character.isHighSurrogate(c1) && cur < lim) {
        char c2 = sq.charAt(cur);
        if (Character.isLowSurrogate(c2)) {
          cur++;
          return Character.toCodePoint(c1, c2);
        }
      }
      return c1;
    }
  }

  /**
   * The size is not known in advance, because surrogate pairs make the code-point count smaller
   * than length(). For example, a length-3 sequence with one pair gives 2 elements.
   */
  static IntStream default_codePoints(CharSequence cs) {
    return StreamSupport.intStream(
        () -> Spliterators.spliteratorUnknownSize(
            new CodePointIterator(cs),
            Spliterator.ORDERED ),
        Spliterator.ORDERED, false);
  }

  @KeepClassMember
  public static IntStream CharSequence_chars(CharSequence cs) {
    // Prefers the sequence's own chars() when it implements DefaultCharSequenceMethodHooks, and
    // otherwise builds the generic stream.
    if (isInstanceOfDefaultCharSequenceMethodHooks(cs)) {
      return charsMethod.invoke(cs);
    } else {
      return default_chars(cs);
    }
  }

  @KeepClassMember
  public static IntStream CharSequence_codePoints(CharSequence cs) {
    if (isInstanceOfDefaultCharSequenceMethodHooks(cs)) {
      return codePointsMethod.invoke(cs);
    } else {
      return default_codePoints(cs);
    }
  }

  /**
   * The String, StringBuilder and StringBuffer aliases go straight to the generic streams, with no
   * reflective check.
   */
  @IntrinsicImpl(alias = "java/lang/String.chars()Ljava/util/stream/IntStream;")
  public static IntStream String_chars(String node) {
    return default_chars(node);
  }

  @IntrinsicImpl(alias = "java/lang/String.codePoints()Ljava/util/stream/IntStream;")
  public static IntStream String_codePoints(String node) {
    return default_codePoints(node);
  }

  @IntrinsicImpl(alias = "java/lang/StringBuilder.chars()Ljava/util/stream/IntStream;")
  public static IntStream StringBuilder_chars(StringBuilder node) {
    return default_chars(node);
  }

  @IntrinsicImpl(alias = "java/lang/StringBuilder.codePoints()Ljava/util/stream/IntStream;")
  public static IntStream StringBuilder_codePoints(StringBuilder node) {
    return default_codePoints(node);
  }

  @IntrinsicImpl(alias = "java/lang/StringBuffer.chars()Ljava/util/stream/IntStream;")
  public static IntStream StringBuffer_chars(StringBuffer node) {
    return default_chars(node);
  }

  @IntrinsicImpl(alias = "java/lang/StringBuffer.codePoints()Ljava/util/stream/IntStream;")
  public static IntStream StringBuffer_codePoints(StringBuffer node) {
    return default_codePoints(node);
  }

  @IntrinsicImpl(alias = "java/lang/AbstractStringBuilder.chars()Ljava/util/stream/IntStream;")
  public static IntStream AbstractStringBuilder_chars(Object node) {
    // Typed as Object, so it dispatches on the runtime class. Only StringBuilder and StringBuffer
    // are handled; any other type fails the CLASSLOADING self-test when that is enabled, and then
    // throws InternalError.
    if (node instanceof StringBuilder) {
      return StringBuilder_chars((StringBuilder) node);
    } else if (node instanceof StringBuffer) {
      return StringBuffer_chars((StringBuffer) node);
    }

    BuiltInSelfTest.CLASSLOADING.failIfEnabled("Invalid type");
    throw new InternalError("Invalid AbstractStringBuilder type");
  }

  @IntrinsicImpl(alias = "java/lang/AbstractStringBuilder.codePoints()Ljava/util/stream/IntStream;")
  public static IntStream AbstractStringBuilder_codePoints(Object node) {
    if (node instanceof StringBuilder) {
      return StringBuilder_codePoints((StringBuilder) node);
    } else if (node instanceof StringBuffer) {
      return StringBuffer_codePoints((StringBuffer) node);
    }

    BuiltInSelfTest.CLASSLOADING.failIfEnabled("Invalid type");
    throw new InternalError("Invalid AbstractStringBuilder type");
  }

}
