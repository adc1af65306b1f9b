/*
 * Replaces the JDK's SerializedLambda accessors, Lookup.revealDirect, MethodHandles.reflectAs and
 * the InfoFromMemberName and MethodHandleInfo methods with calls into InvokeDynamicBackend.
 * revealDirect wraps the backend's member-name object in an InfoFromMemberName instance made
 * without running a constructor, and attaches the member name to it through a TagAccess. The
 * InfoFromMemberName hooks then read that member name back through the shared methodHandleInfoTag
 * field and ask the backend for each property. Reflective results from either reflectAs come back
 * as MemberBackend objects, which newMember turns into Method, Constructor or Field through the
 * reflect hooks.
 */
package valvirel.handle.lang.invoke;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandleInfo;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.SerializedLambda;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.ReflectPermission;
import java.security.Permission;
import java.util.Objects;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.ObjectAccess;
import valvirel.core.utils.TagAccess;
import valvirel.handle.lang.ReflectHandle;
import valvirel.handle.lang.reflect.ConstructorHooks;
import valvirel.handle.lang.reflect.FieldHooks;
import valvirel.handle.lang.reflect.MethodHooks;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.lang.invoke.InvokeDynamicBackend;
import valvirel.host.lang.reflect.ConstructorBackend;
import valvirel.host.lang.reflect.FieldBackend;
import valvirel.host.lang.reflect.MemberBackend;
import valvirel.host.lang.reflect.MethodBackend;
import valvirel.unsafe.IntrinsicImpl;

@Inaccessible
public final class InvokeDynamicHooksJava8Plus {

    /**
     * Each SerializedLambda accessor hands the lambda to the backend and returns its string
     * unchanged; anything the backend throws propagates to the caller.
     */
    @IntrinsicImpl(alias = "java/lang/invoke/SerializedLambda.getCapturingClass()Ljava/lang/String;")
    public static String getCapturingClass(SerializedLambda serializedLambda) throws Throwable {
        return InvokeDynamicBackend.getCapturingClass(serializedLambda);
    }

    @IntrinsicImpl(alias = "java/lang/invoke/SerializedLambda.getFunctionalInterfaceClass()Ljava/lang/String;")
    public static String getFunctionalInterfaceClass(SerializedLambda serializedLambda) throws Throwable {
        return InvokeDynamicBackend.getFunctionalInterfaceClass(serializedLambda);
    }

    @IntrinsicImpl(alias = "java/lang/invoke/SerializedLambda.getFunctionalInterfaceMethodSignature()Ljava/lang/String;")
    public static String getFunctionalInterfaceMethodSignature(SerializedLambda serializedLambda) throws Throwable {
        return InvokeDynamicBackend.getFunctionalInterfaceMethodSignature(serializedLambda);
    }

    @IntrinsicImpl(alias = "java/lang/invoke/SerializedLambda.getImplClass()Ljava/lang/String;")
    public static String getImplClass(SerializedLambda serializedLambda) throws Throwable {
        return InvokeDynamicBackend.getImplClass(serializedLambda);
    }

    @IntrinsicImpl(alias = "java/lang/invoke/SerializedLambda.getImplMethodSignature()Ljava/lang/String;")
    public static String getImplMethodSignature(SerializedLambda serializedLambda) throws Throwable {
        return InvokeDynamicBackend.getImplMethodSignature(serializedLambda);
    }

    @IntrinsicImpl(alias = "java/lang/invoke/SerializedLambda.getInstantiatedMethodType()Ljava/lang/String;")
    public static String getInstantiatedMethodType(SerializedLambda serializedLambda) throws Throwable {
        return InvokeDynamicBackend.getInstantiatedMethodType(serializedLambda);
    }

    /**
     * A null member name yields a null MethodHandleInfo, so revealDirect returns null rather than
     * throwing when the backend finds nothing.
     */
    private static MethodHandleInfo newMethodHandleInfo(Object memberName) {
        if (memberName == null) {
            return null;
        }
        // The access object for the JDK-internal class is looked up through the bootstrap loader
        // on first use and reused afterwards.
        if (infoFromMemberName == null) {
            infoFromMemberName = new ObjectAccess<MethodHandleInfo>(BuiltInSelfTest.REFLECTION,
                    BootstrapClassLoader.getBootstrapClassLoader(),
                    "java.lang.invoke.InfoFromMemberName");
        }
        // allocateInstance skips the constructor, so the JDK's own fields stay unset and the
        // member name is reachable only through the tag set on the next line.
        MethodHandleInfo result = infoFromMemberName.allocateInstance();
        getMethodHandleInfoTag().setReference(result, memberName);
        return result;
    }
    /**
     * Both fields start null and are filled lazily, the tag by getMethodHandleInfoTag and the
     * access object by newMethodHandleInfo.
     */
    private static ObjectAccess<MethodHandleInfo> infoFromMemberName;
    private static TagAccess methodHandleInfoTag;
    private static TagAccess getMethodHandleInfoTag() {
        if (methodHandleInfoTag == null) {
            methodHandleInfoTag = new TagAccess(BuiltInSelfTest.REFLECTION);
        }
        return methodHandleInfoTag;
    }

    /**
     * The backend resolves the handle to a member name, and newMethodHandleInfo wraps it.
     */
    @IntrinsicImpl(alias = "java/lang/invoke/MethodHandles$Lookup.revealDirect(Ljava/lang/invoke/MethodHandle;)Ljava/lang/invoke/MethodHandleInfo;")
    public static MethodHandleInfo MethodHandles$Lookup_revealDirect(MethodHandles.Lookup $this, MethodHandle target) {
        return newMethodHandleInfo(InvokeDynamicBackend.revealDirect($this, target));
    }

    /**
     * This hook and the four after it read methodHandleInfoTag directly, not through its getter,
     * so the field must already have been created by newMethodHandleInfo or isVarArgs.
     */
    @MethodHookFor(
            override = false,
            method = "java/lang/invoke/InfoFromMemberName.getDeclaringClass()Ljava/lang/Class;",
            jre = JREInfo.ORACLE_8,
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static Class getDeclaringClass(Tag INVOKE_DYNAMICS, MethodHandleInfo $this) {
        return InvokeDynamicBackend.getDeclaringClass(methodHandleInfoTag.getReference(INVOKE_DYNAMICS));
    }

    @MethodHookFor(
            override = false,
            method = "java/lang/invoke/InfoFromMemberName.getName()Ljava/lang/String;",
            jre = JREInfo.ORACLE_8,
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static String getName(Tag INVOKE_DYNAMICS, MethodHandleInfo $this) {
        return InvokeDynamicBackend.getName(methodHandleInfoTag.getReference(INVOKE_DYNAMICS));
    }

    @MethodHookFor(
            override = false,
            method = "java/lang/invoke/InfoFromMemberName.getMethodType()Ljava/lang/invoke/MethodType;",
            jre = JREInfo.ORACLE_8,
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static MethodType getMethodType(Tag INVOKE_DYNAMICS, MethodHandleInfo $this) {
        return InvokeDynamicBackend.getMethodType(methodHandleInfoTag.getReference(INVOKE_DYNAMICS));
    }

    @MethodHookFor(
            override = false,
            method = "java/lang/invoke/InfoFromMemberName.getModifiers()I",
            jre = JREInfo.ORACLE_8,
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static int getModifiers(Tag INVOKE_DYNAMICS, MethodHandleInfo $this) {
        return InvokeDynamicBackend.getModifiers(methodHandleInfoTag.getReference(INVOKE_DYNAMICS));
    }

    @MethodHookFor(
            override = false,
            method = "java/lang/invoke/InfoFromMemberName.getReferenceKind()I",
            jre = JREInfo.ORACLE_8,
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static int getReferenceKind(Tag INVOKE_DYNAMICS, MethodHandleInfo $this) {
        return InvokeDynamicBackend.getReferenceKind(methodHandleInfoTag.getReference(INVOKE_DYNAMICS));
    }

    /**
     * The four calls on $this dispatch to the hooked accessors above, and the static
     * MethodHandleInfo.toString joins their results into one description.
     */
    @MethodHookFor(
            override = false,
            method = "java/lang/invoke/InfoFromMemberName.toString()Ljava/lang/String;",
            jre = JREInfo.ORACLE_8,
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static String toString(Tag INVOKE_DYNAMICS, MethodHandleInfo $this) {
        return MethodHandleInfo.toString($this.getReferenceKind(),
                $this.getDeclaringClass(),
                $this.getName(),
                $this.getMethodType());
    }

    /**
     * The backend resolves the member against the expected type and lookup, and newMember turns
     * the result into a reflection object.
     */
    @MethodHookFor(
            override = false,
            method = "java/lang/invoke/InfoFromMemberName.reflectAs(Ljava/lang/Class;Ljava/lang/invoke/MethodHandles$Lookup;)Ljava/lang/reflect/Member;",
            jre = JREInfo.ORACLE_8,
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static Member reflectAs(Tag INVOKE_DYNAMICS, MethodHandleInfo $this, Class expected, MethodHandles.Lookup lookup) {
        return newMember(InvokeDynamicBackend.reflectAs(ReflectHandle.getAttachedBackend(), $this, expected, lookup));
    }

    /**
     * Unlike the InfoFromMemberName hooks, this one goes through getMethodHandleInfoTag, so it
     * works even if no tag access exists yet.
     */
    @MethodHookFor(
            override = false,
            method = "java/lang/invoke/MethodHandleInfo.isVarArgs()Z",
            jre = JREInfo.ORACLE_8,
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static boolean isVarArgs(Tag INVOKE_DYNAMICS, MethodHandleInfo $this) {
        return InvokeDynamicBackend.isVarArgs(getMethodHandleInfoTag().getReference(INVOKE_DYNAMICS));
    }

    /**
     * The Class parameter is ignored because the hooked method is static, and the kind is
     * converted to its name by the backend alone.
     */
    @MethodHookFor(
            override = false,
            method = "java/lang/invoke/MethodHandleInfo.referenceKindToString(I)Ljava/lang/String;",
            jre = JREInfo.ORACLE_8,
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static String referenceKindToString(Tag INVOKE_DYNAMICS, Class<?> $this, int referenceKind) {
        return InvokeDynamicBackend.referenceKindToString(referenceKind);
    }

    /**
     * Null name or mtype throws NullPointerException before any formatting, and a null refc fails
     * at getName; the result has the form "kind class.name:type".
     */
    @MethodHookFor(
            override = false,
            method = "java/lang/invoke/MethodHandleInfo.referenceKindToString(ILjava/lang/Class;Ljava/lang/String;Ljava/lang/invoke/MethodType;)Ljava/lang/String;",
            jre = JREInfo.ORACLE_8,
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static String referenceKindToString(Tag INVOKE_DYNAMICS, Class<?> $this, int referenceKind, Class<?> refc, String name, MethodType mtype) {
        Objects.requireNonNull(name); Objects.requireNonNull(mtype);
        return String.format("%s %s.%s:%s", referenceKindToString(INVOKE_DYNAMICS, $this, referenceKind), refc.getName(), name, mtype);
    }

    /**
     * Checked only by MethodHandles_reflectAs, not by the instance reflectAs hook.
     */
    private static final Permission ACCESS_PERMISSION = new ReflectPermission("suppressAccessChecks");

    /**
     * When a SecurityManager is installed, a missing suppressAccessChecks permission throws
     * SecurityException before the backend is consulted; with no manager the check is skipped.
     */
    @IntrinsicImpl(alias = "java/lang/invoke/MethodHandles.reflectAs(Ljava/lang/Class;Ljava/lang/invoke/MethodHandle;)Ljava/lang/reflect/Member;")
    public static Member MethodHandles_reflectAs(Class expected, MethodHandle target) {
        SecurityManager smgr = System.getSecurityManager();
        if (smgr != null) {
            smgr.checkPermission(ACCESS_PERMISSION);
        }
        return newMember(InvokeDynamicBackend.reflectAs(ReflectHandle.getAttachedBackend(), expected, target));
    }

    /**
     * Dispatches on the runtime backend type, with MethodBackend tested before ConstructorBackend
     * and FieldBackend; the casts through Object let instanceof and the downcasts compile whatever
     * the static relation between the backend types is.
     */
    private static Member newMember(MemberBackend backend) {
        if (backend == null) {
            return null;
        }
        if ((Object) backend instanceof MethodBackend) {
            return newMethod((MethodBackend) (Object) backend);
        } else if ((Object) backend instanceof ConstructorBackend) {
            return newConstructor((ConstructorBackend) (Object) backend);
        } else if ((Object) backend instanceof FieldBackend) {
            return newField((FieldBackend) (Object) backend);
        }
        // An unrecognised backend type reaches the assertion, and null is returned if the
        // assertion does not stop execution.
        VMLog.__assert(false, "unknown type");
        return null;
    }

    /**
     * These three wrappers only delegate to the matching reflect hooks, which build the public
     * reflection object for the backend.
     */
    private static Method newMethod(MethodBackend backend) {
        return MethodHooks.newMethod(backend);
    }

    private static Constructor newConstructor(ConstructorBackend backend) {
        return ConstructorHooks.newConstructor(backend);
    }

    private static Field newField(FieldBackend backend) {
        return FieldHooks.newField(backend);
    }
}
