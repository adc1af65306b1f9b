/*
 * Static helpers registered with LunicoreHelperBackend that stand in for members of
 * DirectoryIteratorException, Throwable, MethodType and MethodHandles.Lookup. Methods taking a
 * FieldBackend.Trap act as field accessors: GET reads a value and any other trap writes it, with
 * Throwable's suppressed list kept as an array in the backend. MethodType serialization declares
 * no persistent fields and writes its return and parameter types as two extra objects, which
 * readObject consumes in the same order. Lookup instances come from ConstructorAccess objects that
 * are created on first use and kept in static fields.
 */
package valvirel.handle.lunicore;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.file.DirectoryIteratorException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.ConstructorAccess;
import valvirel.host.lang.reflect.FieldBackend;
import valvirel.host.lunicore.LunicoreHelperBackend;

@Inaccessible
public final class LunicoreHelperJava7Plus {

  /*
  * Static initialization
  * */

  @KeepClassMember
  private static void init() {
    LunicoreHelperBackend.addGuestLunicoreHelperClass(LunicoreHelperJava7Plus.class);
  }

  /*
  * Serialization
  * */

  @KeepClassMember
  public static void java_nio_file_DirectoryIteratorException_readObject
      (DirectoryIteratorException $this, ObjectInputStream in) throws IOException, ClassNotFoundException {
    // Read in fields declared by object
    in.defaultReadObject();

    // A cause of any other type makes the cast throw ClassCastException, which is reported as
    // InvalidObjectException; a missing cause is rejected with the same message below.
    IOException cause = null;
    try {
      cause = (IOException) $this.getCause();
    } catch (ClassCastException e) {
      throw new InvalidObjectException("Cause must be an IOException");
    }

    if (cause == null) {
      throw new InvalidObjectException("Cause must be an IOException");
    }
  }

  /*
  * Throwable
  * */

  @KeepClassMember
  public static List<Throwable> java_lang_Throwable_suppressedExceptions
      (FieldBackend.Trap trap, Throwable $this, Object v) throws IllegalAccessException {

    // A GET wraps the backend array read-only, e.g. an array of two throwables becomes an
    // unmodifiable list of size two; every other trap falls through and stores v.
    if (trap == FieldBackend.Trap.GET) {
      Throwable[] exceptions = LunicoreHelperBackend.getSuppressedExceptionsAsArray($this);

      if (exceptions == null) {
        return null;
      }

      if (exceptions.length == 0) {
        return Collections.emptyList();
      } else {
        return Collections.unmodifiableList(Arrays.asList(exceptions));
      }
    }

    Throwable[] exceptions = null;

    // A null v stores a null array; a v that is not a List fails the cast, and an element that is
    // not a Throwable makes toArray throw ArrayStoreException.
    if (v != null) {
      final List suppressed = (List) v;
      exceptions = (Throwable[]) suppressed.toArray(new Throwable[suppressed.size()]);
    }

    LunicoreHelperBackend.setSuppressedExceptionsAsArray($this, exceptions);
    return null;
  }

  /*
  * MethodType serialization: no persistent fields, the return and parameter types are written explicitly.
  * */

  private static ObjectStreamField[] MethodType_serialPersistentFields;

  @KeepClassMember
  public static ObjectStreamField[] java_lang_invoke_MethodType_serialPersistentFields
      (FieldBackend.Trap trap, MethodType $this, Object v) throws IllegalAccessException {

    if (trap == FieldBackend.Trap.GET) {
      ObjectStreamField[] a = MethodType_serialPersistentFields;

      // Created on the first read and cached in the static field so later reads reuse it; an empty
      // array means defaultWriteObject writes no fields.
      if (a == null) {
        a = new ObjectStreamField[0];
        MethodType_serialPersistentFields = a;
      }

      return a;
    }

    throw new IllegalAccessException();
  }

  @KeepClassMember
  public static void java_lang_invoke_MethodType_readObject
      (MethodType $this, ObjectInputStream in) throws IOException, ClassNotFoundException {

    in.defaultReadObject();
    // Reads the return type first and then the parameter array, matching the order writeObject
    // uses; changing either order breaks the other.
    LunicoreHelperBackend.java_lang_invoke_MethodType_readObject($this, (Class) in.readObject(), (Class[]) in.readObject());
  }

  @KeepClassMember
  public static void java_lang_invoke_MethodType_writeObject
      (MethodType $this, ObjectOutputStream out) throws IOException {

    out.defaultWriteObject();
    out.writeObject($this.returnType());
    out.writeObject($this.parameterArray());
  }

  /*
  * MethodHandles.Lookup constructors, reached through reflective constructor access.
  * */

  private static ConstructorAccess<MethodHandles.Lookup> lookupConstructorWithClass;

  @KeepClassMember
  public static MethodHandles.Lookup java_lang_invoke_MethodHandles$Lookup(Class<?> lookupClass) {
    // The accessor is built once from the descriptor of the one-argument Lookup constructor and
    // then reused; the two-argument version below does the same with allowedModes boxed into the
    // argument array.
    if (lookupConstructorWithClass == null) {
      lookupConstructorWithClass = new ConstructorAccess<MethodHandles.Lookup>
          (BuiltInSelfTest.REFLECTION, "java/lang/invoke/MethodHandles$Lookup.<init>(Ljava/lang/Class;)V");
    }

    return lookupConstructorWithClass.newInstance(new Object[]{lookupClass});
  }

  private static ConstructorAccess<MethodHandles.Lookup> lookupConstructorWithClassInt;

  @KeepClassMember
  public static MethodHandles.Lookup java_lang_invoke_MethodHandles$Lookup(Class<?> lookupClass, int allowedModes) {
    if (lookupConstructorWithClassInt == null) {
      lookupConstructorWithClassInt = new ConstructorAccess<MethodHandles.Lookup>
          (BuiltInSelfTest.REFLECTION, "java/lang/invoke/MethodHandles$Lookup.<init>(Ljava/lang/Class;I)V");
    }

    return lookupConstructorWithClassInt.newInstance(new Object[]{lookupClass, allowedModes});
  }
}
