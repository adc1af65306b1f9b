/*
 * Supplies replacement bodies for the static methods of com/ibm/jvm/Trace, each tied to its target
 * by a MethodHookFor annotation that names the method's JVM descriptor and lists the IBM_5 to
 * IBM_8 runtimes. Every hook except clinit and getMicros first calls checkLegacySecurityPermssion,
 * which invokes the Trace class's own permission method through a MethodAccess when that method is
 * supported. The hook then forwards its arguments unchanged to the TraceBackend method of the same
 * name. Each hook's parameters repeat the descriptor's parameters after a leading Tag and Class,
 * which no hook reads, and the class keeps no mutable state.
 */
package valvirel.handle.com.ibm.jvm;

import static valvirel.core.config.BuiltInSelfTest.IO;
import static valvirel.core.recompiler.JREInfo.IBM_5;
import static valvirel.core.recompiler.JREInfo.IBM_6;
import static valvirel.core.recompiler.JREInfo.IBM_7;
import static valvirel.core.recompiler.JREInfo.IBM_8;

import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.MethodAccess;
import valvirel.host.com.ibm.jvm.TraceBackend;

/**
 * The hooks never read their Tag and Class parameters, and this suppression silences the
 * unused-parameter warnings that would otherwise appear on every method below.
 */
@SuppressWarnings("unused")
public class TraceHooks {
    /**
     * Built once when the class initializes and shared by all hooks through the helper below; the
     * descriptor ()V means the target takes no arguments and returns nothing.
     */
    private static final MethodAccess CHECK_LEGACY_SECURITY_PERMISSION = new MethodAccess(IO, "com/ibm/jvm/Trace.checkLegacySecurityPermssion()V");

    /**
     * Gate that runs before each forwarding hook. It asks the shared MethodAccess whether it is
     * supported and only then invokes, so the same hooks can run whether or not that check is
     * available.
     */
    private static void checkLegacySecurityPermssion() {
        // When isSupported reports false the helper simply returns, and the calling hook goes on
        // to its backend call with no check performed.
        if (CHECK_LEGACY_SECURITY_PERMISSION.isSupported()) {
            // The single argument given to invoke is null. Any exception raised here propagates to
            // the calling hook before that hook reaches its TraceBackend call.
            CHECK_LEGACY_SECURITY_PERMISSION.invoke(null);
        }
    }

    /**
     * Matches the static initializer of Trace. The body is empty, so this hook neither runs the
     * permission check nor touches TraceBackend. Every annotation in this class repeats the same
     * four-entry jre list, so covering another runtime means editing each one.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.<clinit>()V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void clinit(Tag t, Class<?> cl) {
    }

    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.set(Ljava/lang/String;)I", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static int set(Tag t, Class<?> cl, final String spec) {
        // The check comes first so that, if it throws, the spec is never handed to the backend.
        checkLegacySecurityPermssion();
        // spec goes through as given; no null or format check is done in this hook.
        return TraceBackend.set(spec);
    }

    /**
     * Descriptor ()V has no parameters, so the hook takes only the Tag and Class and performs
     * nothing beyond the check and one backend call.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.snap()V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void snap(Tag t, Class<?> cl) {
        checkLegacySecurityPermssion();
        // Nothing is returned from the backend here, matching the void return in the descriptor.
        TraceBackend.snap();
    }

    /**
     * Same two-step shape as snap: a failing check stops the call before TraceBackend.suspend
     * runs.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.suspend()V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void suspend(Tag t, Class<?> cl) {
        checkLegacySecurityPermssion();
        TraceBackend.suspend();
    }

    /**
     * Counterpart of suspend, routed to TraceBackend.resume with the check placed first in the
     * same way.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.resume()V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void resume(Tag t, Class<?> cl) {
        checkLegacySecurityPermssion();
        TraceBackend.resume();
    }

    /**
     * suspendThis and resumeThis forward to their own TraceBackend methods rather than to suspend
     * and resume, so the two pairs reach different backend entry points.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.suspendThis()V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void suspendThis(Tag t, Class<?> cl) {
        checkLegacySecurityPermssion();
        TraceBackend.suspendThis();
    }

    /**
     * Same pattern as suspendThis, forwarding to TraceBackend.resumeThis after the check.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.resumeThis()V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void resumeThis(Tag t, Class<?> cl) {
        checkLegacySecurityPermssion();
        TraceBackend.resumeThis();
    }

    /**
     * Descriptor takes a String and a String array and returns an int. The int from
     * TraceBackend.registerApplication is passed back unchanged, and the minorIDs array reference
     * is forwarded without any copy made here.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.registerApplication(Ljava/lang/String;[Ljava/lang/String;)I", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static int registerApplication(Tag t, Class<?> cl, final String majorID, final String[] minorIDs) {
        checkLegacySecurityPermssion();
        return TraceBackend.registerApplication(majorID, minorIDs);
    }

    /**
     * Start of the trace family. Every overload takes major and minor ints first, then zero to
     * three payload values typed by the descriptor: (II)V carries no payload, while (IIJJJ)V
     * carries three longs.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(II)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor) {
        checkLegacySecurityPermssion();
        // Only major and minor are forwarded, since this descriptor has no payload.
        TraceBackend.trace(major, minor);
    }

    /**
     * (IILjava/lang/String;)V adds a single String payload after the two ints.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IILjava/lang/String;)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final String p1) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1);
    }

    /**
     * Two String payloads, forwarded in the same order they arrive.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IILjava/lang/String;Ljava/lang/String;)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final String p1, final String p2) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1, p2);
    }

    /**
     * Three String payloads, the largest String-only shape in the family.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final String p1, final String p2,
                             final String p3) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1, p2, p3);
    }

    /**
     * p1 is declared String and p2 Object. Java picks the TraceBackend overload from these
     * declared types at compile time, so changing a parameter type here would send the same values
     * to a different backend method.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IILjava/lang/String;Ljava/lang/Object;)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final String p1, final Object p2) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1, p2);
    }

    /**
     * Reverse of the previous hook: Object comes before String, matching its own descriptor, and
     * the declared types again fix which backend overload is called.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IILjava/lang/Object;Ljava/lang/String;)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final Object p1, final String p2) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1, p2);
    }

    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IILjava/lang/String;I)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final String p1, final int p2) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1, p2);
    }

    /**
     * Same two payload types as the previous hook in reverse order, with the int before the
     * String.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IIILjava/lang/String;)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final int p1, final String p2) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1, p2);
    }

    /**
     * Descriptor J makes p2 a long; it is forwarded as a long, not narrowed to int.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IILjava/lang/String;J)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final String p1, final long p2) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1, p2);
    }

    /**
     * Mirror of the previous hook, with the long payload first and the String second.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IIJLjava/lang/String;)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final long p1, final String p2) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1, p2);
    }

    /**
     * Descriptor B gives a byte payload after the String, forwarded with its declared byte type.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IILjava/lang/String;B)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final String p1, final byte p2) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1, p2);
    }

    /**
     * Byte-first mirror of the String-then-byte hook above.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IIBLjava/lang/String;)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final byte p1, final String p2) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1, p2);
    }

    /**
     * Descriptor C makes p2 a char, and that declared char type is what the backend overload
     * choice sees.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IILjava/lang/String;C)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final String p1, final char p2) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1, p2);
    }

    /**
     * Char-first mirror of the String-then-char hook above.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IICLjava/lang/String;)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final char p1, final String p2) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1, p2);
    }

    /**
     * Descriptor F gives a float payload after the String.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IILjava/lang/String;F)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final String p1, final float p2) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1, p2);
    }

    /**
     * Float-first mirror of the String-then-float hook above.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IIFLjava/lang/String;)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final float p1, final String p2) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1, p2);
    }

    /**
     * Descriptor D gives a double payload after the String.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IILjava/lang/String;D)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final String p1, final double p2) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1, p2);
    }

    /**
     * Double-first mirror of the String-then-double hook above, which ends the String-paired
     * shapes.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IIDLjava/lang/String;)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final double p1, final String p2) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1, p2);
    }

    /**
     * p1 is declared Object, so even a String passed through this hook reaches the backend by way
     * of the Object-typed overload choice.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IILjava/lang/Object;)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final Object p1) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1);
    }

    /**
     * Two Object payloads, both forwarded with their declared Object type.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IILjava/lang/Object;Ljava/lang/Object;)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final Object p1, final Object p2) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1, p2);
    }

    /**
     * Primitive-only shapes begin here. (III)V, (IIII)V and (IIIII)V carry one to three ints, and
     * the same one-to-three pattern follows for long, byte, char, float and double.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(III)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final int p1) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1);
    }

    /**
     * Two int payloads after major and minor, so four ints in all.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IIII)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final int p1, final int p2) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1, p2);
    }

    /**
     * Three int payloads, the widest int shape: major, minor, p1, p2, p3.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IIIII)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final int p1, final int p2,
                             final int p3) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1, p2, p3);
    }

    /**
     * Single long payload; descriptor (IIJ)V maps major, minor and p1.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IIJ)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final long p1) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1);
    }

    /**
     * Two long payloads, matching (IIJJ)V.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IIJJ)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final long p1, final long p2) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1, p2);
    }

    /**
     * Three long payloads, matching (IIJJJ)V.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IIJJJ)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final long p1, final long p2,
                             final long p3) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1, p2, p3);
    }

    /**
     * Single byte payload, forwarded with its declared byte type.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IIB)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final byte p1) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1);
    }

    /**
     * Two byte payloads, matching (IIBB)V.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IIBB)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final byte p1, final byte p2) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1, p2);
    }

    /**
     * Three byte payloads, matching (IIBBB)V.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IIBBB)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final byte p1, final byte p2,
                             final byte p3) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1, p2, p3);
    }

    /**
     * Single char payload, forwarded as a char.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IIC)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final char p1) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1);
    }

    /**
     * Two char payloads, matching (IICC)V.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IICC)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final char p1, final char p2) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1, p2);
    }

    /**
     * Three char payloads, matching (IICCC)V.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IICCC)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final char p1, final char p2,
                             final char p3) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1, p2, p3);
    }

    /**
     * Single float payload, forwarded as a float.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IIF)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final float p1) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1);
    }

    /**
     * Two float payloads, matching (IIFF)V.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IIFF)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final float p1, final float p2) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1, p2);
    }

    /**
     * Three float payloads, matching (IIFFF)V.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IIFFF)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final float p1, final float p2,
                             final float p3) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1, p2, p3);
    }

    /**
     * Single double payload, forwarded as a double.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IID)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final double p1) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1);
    }

    /**
     * Two double payloads, matching (IIDD)V.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IIDD)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final double p1, final double p2) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1, p2);
    }

    /**
     * Three double payloads, the last of the primitive-only shapes.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IIDDD)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final double p1, final double p2,
                             final double p3) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1, p2, p3);
    }

    /**
     * Three-value mixed shapes follow. In each, the outer two payloads share a type and the middle
     * one differs: here String, Object, String.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IILjava/lang/String;Ljava/lang/Object;Ljava/lang/String;)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final String p1, final Object p2,
                             final String p3) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1, p2, p3);
    }

    /**
     * Object, String, Object: the reverse pairing of the hook above.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IILjava/lang/Object;Ljava/lang/String;Ljava/lang/Object;)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final Object p1, final String p2,
                             final Object p3) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1, p2, p3);
    }

    /**
     * String, int, String, matching (IILjava/lang/String;ILjava/lang/String;)V.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IILjava/lang/String;ILjava/lang/String;)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final String p1, final int p2,
                             final String p3) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1, p2, p3);
    }

    /**
     * int, String, int: the reverse pairing of the hook above.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IIILjava/lang/String;I)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final int p1, final String p2,
                             final int p3) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1, p2, p3);
    }

    /**
     * String, long, String, with the middle value kept as a long.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IILjava/lang/String;JLjava/lang/String;)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final String p1, final long p2,
                             final String p3) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1, p2, p3);
    }

    /**
     * long, String, long: the reverse pairing of the hook above.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IIJLjava/lang/String;J)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final long p1, final String p2,
                             final long p3) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1, p2, p3);
    }

    /**
     * String, byte, String, with the middle value kept as a byte.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IILjava/lang/String;BLjava/lang/String;)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final String p1, final byte p2,
                             final String p3) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1, p2, p3);
    }

    /**
     * byte, String, byte: the reverse pairing of the hook above.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IIBLjava/lang/String;B)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final byte p1, final String p2,
                             final byte p3) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1, p2, p3);
    }

    /**
     * String, char, String, with the middle value kept as a char.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IILjava/lang/String;CLjava/lang/String;)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final String p1, final char p2,
                             final String p3) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1, p2, p3);
    }

    /**
     * char, String, char: the reverse pairing of the hook above.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IICLjava/lang/String;C)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final char p1, final String p2,
                             final char p3) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1, p2, p3);
    }

    /**
     * String, float, String, with the middle value kept as a float.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IILjava/lang/String;FLjava/lang/String;)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final String p1, final float p2,
                             final String p3) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1, p2, p3);
    }

    /**
     * float, String, float: the reverse pairing of the hook above.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IIFLjava/lang/String;F)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final float p1, final String p2,
                             final float p3) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1, p2, p3);
    }

    /**
     * String, double, String, with the middle value kept as a double.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IILjava/lang/String;DLjava/lang/String;)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final String p1, final double p2,
                             final String p3) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1, p2, p3);
    }

    /**
     * double, String, double: the last mixed shape and the last trace overload.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IIDLjava/lang/String;D)V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void trace(Tag t, Class<?> cl, final int major,
                             final int minor, final double p1, final String p2,
                             final double p3) {
        checkLegacySecurityPermssion();
        TraceBackend.trace(major, minor, p1, p2, p3);
    }


    /**
     * Descriptor ()J returns a long. Unlike the other non-empty hooks, this one does not call
     * checkLegacySecurityPermssion, so it still runs where that check would throw.
     */
    @MethodHookFor(override = false, method = "com/ibm/jvm/Trace.getMicros()J", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static long getMicros(Tag t, Class<?> cl) {
        // The backend value is returned with no conversion or scaling.
        return TraceBackend.getMicros();
    }

}
