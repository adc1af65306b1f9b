/*
 * Hooks the static methods of java.lang.Compiler. Each hook receives a Tag and the owning Class
 * ahead of the real arguments and ignores both. It forwards the remaining arguments to the
 * matching CompilerBackend call and returns that call's result unchanged.
 */
package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.host.lang.CompilerBackend;

@Inaccessible
public class CompilerHooks {

  /**
   * The static initializer hook has an empty body, so Compiler's class initialization does no work
   * here.
   */
  @MethodHookFor(method = "java/lang/Compiler.<clinit>()V")
  public static void clinit(Tag __tag, Class __class) {
  }

  @MethodHookFor(method = "java/lang/Compiler.compileClass(Ljava/lang/Class;)Z")
  public static boolean compileClass(Tag tag, Class __class, Class clazz) {
    return CompilerBackend.compileClass(clazz);
  }

  @MethodHookFor(method = "java/lang/Compiler.compileClasses(Ljava/lang/String;)Z")
  public static boolean compileClasses(Tag tag, Class __class, String str) {
    return CompilerBackend.compileClasses(str);
  }

  @MethodHookFor(method = "java/lang/Compiler.command(Ljava/lang/Object;)Ljava/lang/Object;")
  public static Object command(Tag tag, Class __class, Object any) {
    return CompilerBackend.command(any);
  }

  @MethodHookFor(method = "java/lang/Compiler.enable()V")
  public static void enable(Tag tag, Class __class) {
    CompilerBackend.enable();
  }

  @MethodHookFor(method = "java/lang/Compiler.disable()V")
  public static void disable(Tag tag, Class __class) {
    CompilerBackend.disable();
  }
}
