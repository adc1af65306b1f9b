/*
 * Registers with LunicoreHelperBackend and supplies static helpers for CharSequence streams and
 * SerializedLambda. The CharSequence methods call straight through to chars and codePoints.
 * readResolve hands the lambda to the backend, and each field accessor taking a FieldBackend.Trap
 * writes through a backend setter on SET and otherwise reads through the matching SerializedLambda
 * getter.
 */
package valvirel.handle.lunicore;

import sylara.unsafe.Inaccessible;

import java.lang.invoke.SerializedLambda;
import java.util.stream.IntStream;

import valvirel.core.env.KeepClassMember;
import valvirel.host.lang.reflect.FieldBackend;
import valvirel.host.lunicore.LunicoreHelperBackend;

@Inaccessible
public final class LunicoreHelperJava8Plus {

  /*
  * Static initialization
  * */

  @KeepClassMember
  private static void init() {
    LunicoreHelperBackend.addGuestLunicoreHelperClass(LunicoreHelperJava8Plus.class);
  }

  /*
  * java.lang.CharSequence
  * */

  @KeepClassMember
  public static IntStream java_lang_CharSequence_chars(CharSequence $this) {
    return $this.chars();
  }

  @KeepClassMember
  public static IntStream java_lang_CharSequence_codePoints(CharSequence $this) {
    // Unlike chars(), codePoints() merges a surrogate pair into one int, so a string holding one
    // supplementary character yields one element here but two from chars().
    return $this.codePoints();
  }

  /*
  * SerializedLambda
  * */

  @KeepClassMember
  public static Object java_lang_invoke_SerializedLambda_readResolve(SerializedLambda $this)
      throws ReflectiveOperationException {

    // Returns whatever object the backend resolves; a ReflectiveOperationException from it
    // propagates to the caller.
    return LunicoreHelperBackend.SerializedLambda_readResolve($this);
  }

  @KeepClassMember
  public static String java_lang_invoke_SerializedLambda_functionalInterfaceClass
      (FieldBackend.Trap trap, SerializedLambda $this, Object v) throws Exception {

    // Only SET writes: it casts v to String, passes it to the backend and returns null; every
    // other trap value, including GET, returns getFunctionalInterfaceClass(). The four accessors
    // below follow the same pattern.
    if (trap == FieldBackend.Trap.SET) {
      LunicoreHelperBackend.SerializedLambda_functionalInterfaceClass($this, (String) v);
      return null;
    }

    return $this.getFunctionalInterfaceClass();
  }

  @KeepClassMember
  public static String java_lang_invoke_SerializedLambda_functionalInterfaceMethodSignature
      (FieldBackend.Trap trap, SerializedLambda $this, Object v) throws Exception {

    if (trap == FieldBackend.Trap.SET) {
      LunicoreHelperBackend.SerializedLambda_functionalInterfaceMethodSignature($this, (String) v);
      return null;
    }

    return $this.getFunctionalInterfaceMethodSignature();
  }

  @KeepClassMember
  public static String java_lang_invoke_SerializedLambda_implClass
      (FieldBackend.Trap trap, SerializedLambda $this, Object v) throws Exception {

    if (trap == FieldBackend.Trap.SET) {
      LunicoreHelperBackend.SerializedLambda_implClass($this, (String) v);
      return null;
    }

    return $this.getImplClass();
  }

  @KeepClassMember
  public static String java_lang_invoke_SerializedLambda_implMethodSignature
      (FieldBackend.Trap trap, SerializedLambda $this, Object v) throws Exception {

    if (trap == FieldBackend.Trap.SET) {
      LunicoreHelperBackend.SerializedLambda_implMethodSignature($this, (String) v);
      return null;
    }

    return $this.getImplMethodSignature();
  }

  @KeepClassMember
  public static String java_lang_invoke_SerializedLambda_instantiatedMethodType
      (FieldBackend.Trap trap, SerializedLambda $this, Object v) throws Exception {

    if (trap == FieldBackend.Trap.SET) {
      LunicoreHelperBackend.SerializedLambda_instantiatedMethodType($this, (String) v);
      return null;
    }

    return $this.getInstantiatedMethodType();
  }
}
