/*
 * Wraps a host java.lang.reflect.Method, or a FakeMemberInfo when there is no real method, as the
 * reflection backend for one guest method. At construction the recompiler's invoke hook for the
 * declaring class may name a replacement trap method. When one is found, its parameter and return
 * types are normalized against the original and cached, and invoke routes calls to it, prepending
 * the receiver for instance methods. Without a trap, invoke calls the wrapped method directly, and
 * fake members answer through fakeMember.fakeInvoke. Accessors fall back to fakeMember fields or
 * fixed defaults when method is null, and several derived values are cached after first use.
 */
package valvirel.host.lang.reflect;

import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.InvokeHook;
import valvirel.core.recompiler.InvokeHookInfo;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MemberInfo;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ReflectionUtils;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.config.TraceReflection;
import valvirel.host.jvc.ContainerReference;
import valvirel.host.lang.CatchBackend;
import valvirel.host.zones.NSLRManager;
import valvirel.host.zones.NativeMethodBinder;
import valvirel.host.zones.recompiler.GuestRecompiler;
import valvirel.host.zones.utils.AttributeUtils;

@Inaccessible
public final class MethodBackend extends ExecutableBackend {
   /**
    * Sentinel meaning the modifiers have not been loaded yet; getModifiers compares against it
    * rather than zero because zero is a legitimate modifier set.
    */
   private static final int UNINITIALIZED_MODIFIERS = 0x80000000;

   private final Method method;
   /**
    * Holds either the normalized trap parameter types set by initTrapMethod or the method's own
    * types cached on the first getUnclonedParameterTypes call.
    */
   private Class[] parameterTypes;
   private Class returnType;
   private int modifiers = UNINITIALIZED_MODIFIERS;
   /**
    * Set to true only when initTrapMethod receives a non-null hook, together with trapMethod.
    */
   private boolean trapped = false;
   private Method trapMethod;
   /** Cached signature formatted for the firewall */
   private String cachedSignatureForFirewall;

   /**
    * With a fake member, method stays null, so no hook lookup happens and every accessor answers
    * from fakeMember.
    */
   public MethodBackend(FakeMemberInfo fakeMember) {
      super(fakeMember);
      this.method = null;
   }

   public MethodBackend(ReflectBackend reflectBackend, Method method, Method trapMethod) {
      super(reflectBackend, method);
      this.method = method;

      // A trap passed by the caller wins; only when none is given is the recompiler's invoke hook
      // consulted, and a null result leaves the backend untrapped.
      if (trapMethod == null)
         trapMethod = getInvokeHookMethod(reflectBackend.getRecompiler(), method);
      
      initTrapMethod(trapMethod);
   }

   public MethodBackend(ReflectBackend reflectBackend, Object method) {
      this(reflectBackend, (Method) method, null);
   }

   /**
    * Asks the declaring class's InvokeHookInfo whether calls to this method are hooked, returning
    * null when the class has no hook info or the hook declines. The MemberInfo built from the
    * method is rewritten by member.set to the hook's name and descriptor, then resolved in the
    * hook class.
    */
   public static Method getInvokeHookMethod(GuestRecompiler recompiler, Method method) {
      InvokeHookInfo hookInfo = recompiler.getInvokeHook(method.getDeclaringClass());
      if (hookInfo == null)
         return null;
      
      MemberInfo member = new MemberInfo(method);
      InvokeHook invokeHook = hookInfo.onInvoke(member, null);
      if (invokeHook == null)
         return null;
      
      return findInvokeHookMethod(method, invokeHook.getClassName(), member.set(invokeHook.getHookMethod(), invokeHook.getHookDescriptor()));
   }

   /**
    * Loads the hook class through the declaring class's loader, using the bootstrap loader for
    * bootstrap classes. It returns the first public static declared method whose name matches and
    * whose MemberInfo, rebuilt in a scratch clone, equals the expected hook member.
    */
   private static Method findInvokeHookMethod(Method method, String hookClassName, MemberInfo member) {
      ClassLoader loader = method.getDeclaringClass().getClassLoader();
      // Any non-null loader that is not a ClassLoaderBackend is rejected with IllegalAccessError.
      if (!(loader instanceof ClassLoaderBackend)) {
         if (loader != null) {
            VMLog.__assert(false, "should not happen");
            throw new IllegalAccessError("Cannot access declared " + method.getDeclaringClass());
         } else {
            loader = BootstrapClassLoader.getBootstrapClassLoader(); 
         }
      }
      try {
         MemberInfo tmpMember = member.clone();
         Class hookClass = loader.loadClass(hookClassName);
         Method[] methods = hookClass.getDeclaredMethods();
         for (Method candidate : methods) {
            if (Modifier.isStatic(candidate.getModifiers()) && Modifier.isPublic(candidate.getModifiers())) {
               if (member.getName().equals(candidate.getName())) {
                  tmpMember.set(candidate);
                  if (member.equals(tmpMember))
                     return candidate;
               }
            }
         }
         // InternalError is an Error, not an Exception, so it escapes the catch below when no
         // candidate matches.
         VMLog.__assert(false, "error looking up invoke hook");
         throw new InternalError("Reflection error");
      } catch (Exception e) {
         VMLog.__assert(false, e);
         if (loader != null) {
            return null;
         } else {
            throw new IllegalAccessError("Cannot access declared " + method.getDeclaringClass());
         }
      }
   }

   /**
    * Records the trap and derives the types reflection should report. When the hook has one more
    * parameter than the original, that first parameter carries the receiver and is dropped. For an
    * instance method foo(int, String) hooked by a static foo(Receiver, int, String), lengths 2 and
    * 3 pass the arity check and the reported types become (int, String). Any other mismatch where
    * the hook is longer is an assertion failure.
    */
   private final void initTrapMethod(Method trapMethod) {
      if (trapMethod == null)
         return;
      
      trapped = true;
      this.trapMethod = trapMethod;
      Class[] paramTypes = method.getParameterTypes();
      Class[] trapTypes = trapMethod.getParameterTypes();
      if (paramTypes.length < trapTypes.length) {
         // Ensure hook is correct arity
         if (paramTypes.length+1 != trapTypes.length) {
            VMLog.__assert(false, "shouldn't happen");
            throw new AssertionError();
         }
         // Reject a non-static hook for a static original method
         if (!Modifier.isStatic(trapMethod.getModifiers()))
            if (Modifier.isStatic(method.getModifiers())) {
               VMLog.__assert(false, "shouldn't happen");
               throw new AssertionError();
            }
         // Prune hook description to drop receiver argument
         Class[] tmpTypes = new Class[trapTypes.length-1];
         System.arraycopy(trapTypes, 1, tmpTypes, 0, tmpTypes.length);
         trapTypes = tmpTypes;
      }
      // Normalize the hook method's proto against the original method's types
      this.parameterTypes = normalizeTrapTypes(paramTypes, trapTypes);
      returnType = normalizeTrapType(method.getReturnType(), trapMethod.getReturnType());

      if (ReflectBackend.DEBUG_ON)
         VMLog.debug(LogCategory.REFLECT_BACKEND,
               "Redirecting invocations of " +
               method + " to intercept method " +
               trapMethod);
   }

   /**
    * Walks the original's types by index and replaces each hook type with its normalized form in
    * the same array, which is returned. The loop runs to the original's length, so trapTypes must
    * be at least that long.
    */
   private Class[] normalizeTrapTypes(Class[] methodTypes, Class[] trapTypes) {
      for (int i = 0; i < methodTypes.length; i++) {
         Class hookType = trapTypes[i];
         Class normalizedHookType = normalizeTrapType(methodTypes[i], hookType);
         if (hookType != normalizedHookType)
            trapTypes[i] = normalizedHookType;
      }
      return trapTypes;
   }

   /**
    * Identical types pass through unchanged. For a declaring class loaded by a ClassLoaderBackend,
    * the original's type is reported. Otherwise the hook type is kept if its decoded name matches
    * the original's name. Failing that, the original's name is encoded and loaded from the
    * bootstrap loader without initialization, and any failure is reported to the reflection
    * self-test and surfaces as InternalError.
    */
   private Class normalizeTrapType(Class methodType, Class hookType) {
      if (methodType == hookType)
         return hookType;
      if (method.getDeclaringClass().getClassLoader() instanceof ClassLoaderBackend) {
         // Classes of a ClassLoaderBackend use the original method's type.
         return methodType;
      } else {
         String methodTypeName = methodType.getName();
         if (methodTypeName.equals(NSLRManager.decodeName(hookType.getName())))
            return hookType;
         try {
            BootstrapClassLoader boot = BootstrapClassLoader.getBootstrapClassLoader();
            return Class.forName(NSLRManager.encodeName(methodTypeName), false, boot);
         } catch (Throwable t) {
            BuiltInSelfTest.REFLECTION.fail(t);
            throw new InternalError("reflection error");
         }
      }
   }

   public String getGenericSignature() {
      if (method != null)
         return AttributeUtils.getGenericSignature(method);
      else
         return null;
   }

   @Override
   public byte[] getTypeAnnotationBytes() {
      if (method != null)
         return AttributeUtils.getTypeAnnotationBytes(method);
      else
         return null;
   }

   @Override
   public boolean isVarArgs() {
      if (method != null)
         return method.isVarArgs();
      else
         return false;
   }

   public boolean isBridge() {
      if (method != null)
         return method.isBridge();
      else
         return false;
   }

   @Override
   public boolean isSynthetic() {
      if (method != null)
         return method.isSynthetic();
      else
         return false;
   }

   public Object getDefaultValue() {
      if (method != null)
         return method.getDefaultValue();
      else
         return null;
   }

   @Override
   public Class getDeclaringClass() {
      if (method != null)
         return method.getDeclaringClass();
      else
         return fakeMember.declaringClass;
   }

   @Override
   public Class[] getExceptionTypes() {
      // Fake members declare no checked exceptions, so an empty array is returned rather than
      // null.
      if (method != null)
         return method.getExceptionTypes();
      else
         return new Class[0];
   }

   @Override
   public int getModifiers() {
      // Modifiers come from NativeMethodBinder rather than Method.getModifiers and are cached in
      // the field; fake members return their stored modifiers without caching.
      if (modifiers != UNINITIALIZED_MODIFIERS)
         return modifiers;
      if (fakeMember != null)
         return fakeMember.modifiers; 
      modifiers = NativeMethodBinder.getModifiers(method); 
      return modifiers; 
   }

   public String getName() {
      if (method != null)
         return method.getName();
      else
         return fakeMember.name;
   }

   /**
    * Returns the cached array itself, so callers must not modify it; getParameterTypes is the
    * copying variant.
    */
   public final Class[] getUnclonedParameterTypes() {
      if (parameterTypes != null)
         return parameterTypes;

      if (fakeMember != null)
         return fakeMember.parameterTypes;
      Class[] parameterTypes = method.getParameterTypes();
      this.parameterTypes = parameterTypes;
      return parameterTypes;
   }

   @Override
   public Class[] getParameterTypes() {
      // Copy to avoid aliasing issues
      Class[] unclonedTypes = getUnclonedParameterTypes();
      return Arrays.copyOf(unclonedTypes, unclonedTypes.length);
   }

   public Class getReturnType() {
      if (returnType != null)
         return returnType;

      if (fakeMember != null)
         return fakeMember.returnType;
      Class returnType = method.getReturnType();
      this.returnType = returnType;
      return returnType;
   }

   public final Object invoke(Object recipient, Object[] args)
         throws IllegalArgumentException, IllegalAccessException, InvocationTargetException
   {
      // Plain methods are traced and invoked directly here; fake members and trapped methods take
      // the separate path.
      if (fakeMember != null || trapped)
         return invokeFakeOrTrapped(recipient, args);

      TraceReflection.traceAccess(method);
      return invokeWithExceptionDecoding(method, recipient, args);
   }

   private final Object invokeFakeOrTrapped(Object recipient, Object[] args)
         throws IllegalArgumentException, IllegalAccessException, InvocationTargetException
   {
      if (fakeMember != null)
         return fakeMember.fakeInvoke(recipient, args);

      TraceReflection.traceAccess(method);

      Method interceptMethod = trapMethod;
      if (interceptMethod != null) {
         // A hook for an instance method takes the receiver as its first argument, so the receiver
         // must be non-null and is prepended: args [a, b] become [recipient, a, b], and null args
         // become [recipient].
         if (!Modifier.isStatic(method.getModifiers())) {
            if (recipient == null)
               throw new NullPointerException();
            if (args != null) {
               // Allocate dense array and place recipient at front
               int n = args.length + 1;
               Object[] tmp = new Object[n];
               tmp[0] = recipient;
               System.arraycopy(args, 0, tmp, 1, n-1);
               args = tmp;
            } else {
               args = new Object[] {recipient};
            }
         }
         // The recipient is still passed along; Method.invoke ignores it when the hook is static.
         return invokeWithExceptionDecoding(interceptMethod, recipient, args);
      }

      // initTrapMethod sets trapped and trapMethod together, so this is reached only if that
      // pairing is broken.
      throw BuiltInSelfTest.REFLECTION.fail("Unexpected error");
   }

   /**
    * Makes the member accessible and invokes it. A wrapped InvocationTargetException is replaced
    * by whatever CatchBackend.decodeInvocationTargetException builds for this class.
    */
   static Object invokeWithExceptionDecoding(Method method, Object recipient, Object[] args)
         throws InvocationTargetException, IllegalAccessException {
      try {
         ensureHostMemberAccessible(method);
         return method.invoke(recipient, args);
      } catch (InvocationTargetException e) {
         throw CatchBackend.decodeInvocationTargetException(e, MethodBackend.class);
      }
   }

   /**
    * Compares by the wrapped Method when the first backend has one, otherwise by fakeMember. A
    * real backend never equals a fake one through the first branch, because Method.equals(null) is
    * false.
    */
   public static boolean checkEqual(MethodBackend m1, MethodBackend m2) {
      if (m1 == null || m2 == null)
         return false;
      if (m1.method != null) {
         return m1.method.equals(m2.method);
      } else {
         return m1.fakeMember.equals(m2.fakeMember);
      }
   }

   @Override
   public int hashCode() {
      if (method != null) {
         return method.hashCode();
      } else {
         return fakeMember.hashCode();
      }
   }

   static Class[] getParameterTypes(Object member) {
      return ((Method)member).getParameterTypes();
   }

   @Override
   public Method getTrapMethod() {
      return trapMethod;
   }

   public static int methodModifiers() {
      return Modifier.methodModifiers();
   }

   public boolean isTrapped() {
      return trapped;
   }

   /**
    * The LangReflectAccess interface lives under sun/reflect up to Java 8 and under
    * jdk/internal/reflect afterwards, so the path follows the host JRE.
    */
   private static final String LANG_REFLECT_ACCESS_CLASS_STRING =
         JREInfo.getHostInfo().isJava8Minus() ? "sun/reflect/LangReflectAccess" : "jdk/internal/reflect/LangReflectAccess";

   private static final MethodAccess<Method> NEW_METHOD =
      new MethodAccess<Method>(BuiltInSelfTest.REFLECTION, LANG_REFLECT_ACCESS_CLASS_STRING + ".newMethod(Ljava/lang/Class;Ljava/lang/String;[Ljava/lang/Class;Ljava/lang/Class;[Ljava/lang/Class;IILjava/lang/String;[B[B[B)Ljava/lang/reflect/Method;");

   /**
    * Builds a host Method from raw member data through LangReflectAccess.newMethod, then wraps it
    * with the container's ReflectBackend. Since no trap is supplied, the constructor consults the
    * recompiler's invoke hook for the new method.
    */
   public static final MethodBackend newMethod(
      ContainerReference container,
      Class declaringClass,
      String name,
      Class[] parameterTypes,
      Class returnType,
      Class[] checkedExceptions,
      int modifiers,
      int slot,
      String signature,
      byte[] annotations,
      byte[] parameterAnnotations,
      byte[] annotationDefault) throws NoSuchMethodException
   {
      Method underlying = NEW_METHOD.invoke(
         ReflectBackend.getLangReflectAccess(),
         declaringClass, name, parameterTypes, returnType, checkedExceptions,
         modifiers, slot, signature, annotations, parameterAnnotations, annotationDefault);

      return new MethodBackend(
         container.dereference().getReflectBackend(),
         underlying);
   }

   public Method getMethod() {
      return method;
   }

   /**
    * Built once and then cached: the firewall class name with dots turned into slashes, a dot, the
    * method name, another dot, then the descriptor written by ExecutableBackend.writeDescriptor.
    * It reads method directly, so it expects a backend wrapping a real Method.
    */
   @Override String getSignatureForFirewall() {
      String name = cachedSignatureForFirewall;
      if (name == null) {
         String className = getClassNameForFirewall().replace('.', '/');
         StringBuilder buf = new StringBuilder();
         buf.append(className);
         buf.append(".");
         buf.append(method.getName());
         buf.append(".");
         ExecutableBackend.writeDescriptor(buf, method);
         name = buf.toString();
         cachedSignatureForFirewall = name;
      }
      return name;
   }

   @Override String getClassNameForFirewall() {
      return NSLRManager.getName(method.getDeclaringClass());
   }

   /**
    * @return Whether this method is a default method.
    */
   public boolean isDefault() {
      if (method != null)
         return ReflectionUtils.isDefaultMethod(method);
      else
         return false;
   }

   @Override
   public String toString() {
      return super.toString(method, trapMethod);
   }
}
