package valvirel.host.com.ibm.jvm;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;

/**
 * Static bridge to com/ibm/jvm/Trace. Each public wrapper forwards its arguments, unchanged and in
 * the same order, to the MethodAccess handle whose descriptor lists the same parameter types. All
 * handles are created during class initialisation, before any wrapper can run.
 */
public class TraceBackend {

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess SET_ACCESS = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.set(Ljava/lang/String;)I");

    /**
     * ()V means no arguments and a void return, so the wrapper uses plain invoke and returns
     * nothing.
     */
    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess SNAP_ACCESS = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.snap()V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess SUSPEND_ACCESS = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.suspend()V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess RESUME_ACCESS = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.resume()V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess SUSPEND_THIS_ACCESS = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.suspendThis()V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess RESUME_THIS_ACCESS = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.resumeThis()V");

    /**
     * [Ljava/lang/String; is a String array, matching the String[] parameter of
     * registerApplication.
     */
    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess REGISTER_APPLICATION_ACCESS = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.registerApplication(Ljava/lang/String;[Ljava/lang/String;)I");

    /**
     * The numbers in the TRACE_ACCESS names only pair a constant with its wrapper. Every trace
     * descriptor starts with II, for the two int arguments each wrapper passes first.
     */
    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS1 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(II)V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS2 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IILjava/lang/String;)V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS3 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IILjava/lang/String;Ljava/lang/String;)V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS4 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");

    /**
     * TRACE_ACCESS5 and TRACE_ACCESS6 differ only in order, (String, Object) against (Object,
     * String). Each descriptor must keep the order of its wrapper's parameter list, or the wrong
     * overload is looked up.
     */
    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS5 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IILjava/lang/String;Ljava/lang/Object;)V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS6 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IILjava/lang/Object;Ljava/lang/String;)V");

    /**
     * TRACE_ACCESS7 and TRACE_ACCESS8 differ the same way, (String, int) against (int, String), as
     * do the later pairs for long, byte, char, float and double.
     */
    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS7 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IILjava/lang/String;I)V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS8 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IIILjava/lang/String;)V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS9 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IILjava/lang/String;J)V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS10 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IIJLjava/lang/String;)V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS11 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IILjava/lang/String;B)V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS12 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IIBLjava/lang/String;)V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS13 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IILjava/lang/String;C)V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS14 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IICLjava/lang/String;)V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS15 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IILjava/lang/String;F)V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS16 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IIFLjava/lang/String;)V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS17 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IILjava/lang/String;D)V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS18 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IIDLjava/lang/String;)V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS19 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IILjava/lang/Object;)V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS20 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IILjava/lang/Object;Ljava/lang/Object;)V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS21 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(III)V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS22 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IIII)V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS23 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IIIII)V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS24 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IIJ)V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS25 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IIJJ)V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS26 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IIJJJ)V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS27 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IIB)V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS28 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IIBB)V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS29 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IIBBB)V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS30 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IIC)V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS31 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IICC)V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS32 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IICCC)V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS33 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IIF)V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS34 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IIFF)V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS35 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IIFFF)V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS36 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IID)V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS37 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IIDD)V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS38 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IIDDD)V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS39 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IILjava/lang/String;Ljava/lang/Object;Ljava/lang/String;)V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS40 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IILjava/lang/Object;Ljava/lang/String;Ljava/lang/Object;)V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS41 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IILjava/lang/String;ILjava/lang/String;)V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS42 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IIILjava/lang/String;I)V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS43 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IILjava/lang/String;JLjava/lang/String;)V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS44 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IIJLjava/lang/String;J)V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS45 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IILjava/lang/String;BLjava/lang/String;)V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS46 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IIBLjava/lang/String;B)V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS47 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IILjava/lang/String;CLjava/lang/String;)V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS48 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IICLjava/lang/String;C)V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS49 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IILjava/lang/String;FLjava/lang/String;)V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS50 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IIFLjava/lang/String;F)V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS51 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IILjava/lang/String;DLjava/lang/String;)V");

    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess TRACE_ACCESS52 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IIDLjava/lang/String;D)V");

    /**
     * The trailing J is a long return, matched by invokeLong in getMicros.
     */
    @SuppressWarnings("ConstantConditions")
    private static final MethodAccess GET_MICROS_ACCESS = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.getMicros()J");

    @SuppressWarnings("UnusedDeclaration")
    public static int set(String s) {
        return SET_ACCESS.invokeInt(null, s);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void snap() {
        SNAP_ACCESS.invoke(null);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void suspend() {
        SUSPEND_ACCESS.invoke(null);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void resume() {
        RESUME_ACCESS.invoke(null);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void suspendThis() {
        SUSPEND_THIS_ACCESS.invoke(null);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void resumeThis() {
        RESUME_THIS_ACCESS.invoke(null);
    }

    /**
     * The array goes in after s, matching the order in the descriptor.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static int registerApplication(String s, String[] ss) {
        return REGISTER_APPLICATION_ACCESS.invokeInt(null, s, ss);
    }

    /**
     * Each trace overload calls the handle with its own number. Changing a wrapper's parameter
     * types without changing that descriptor breaks the pairing.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2) {
        TRACE_ACCESS1.invoke(null, i1, i2);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, String s) {
        TRACE_ACCESS2.invoke(null, i1, i2, s);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, String s1, String s2) {
        TRACE_ACCESS3.invoke(null, i1, i2, s1, s2);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, String s1, String s2, String s3) {
        TRACE_ACCESS4.invoke(null, i1, i2, s1, s2, s3);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, String s, Object o2) {
        TRACE_ACCESS5.invoke(null, i1, i2, s, o2);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, Object o1, String s) {
        TRACE_ACCESS6.invoke(null, i1, i2, o1, s);
    }

    /**
     * Java picks the overload at the call site from static types. trace(1, 2, "x", 5) lands here.
     * A short argument has no overload of its own and widens to int, so it also lands here.
     * trace(1, 2, "x", 5L) goes to the long form.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, String s, int i) {
        TRACE_ACCESS7.invoke(null, i1, i2, s, i);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, int i, String s) {
        TRACE_ACCESS8.invoke(null, i1, i2, i, s);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, String s, long l) {
        TRACE_ACCESS9.invoke(null, i1, i2, s, l);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, long l, String s) {
        TRACE_ACCESS10.invoke(null, i1, i2, l, s);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, String s, byte b) {
        TRACE_ACCESS11.invoke(null, i1, i2, s, b);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, byte b, String s) {
        TRACE_ACCESS12.invoke(null, i1, i2, b, s);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, String s, char c) {
        TRACE_ACCESS13.invoke(null, i1, i2, s, c);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, char c, String s) {
        TRACE_ACCESS14.invoke(null, i1, i2, c, s);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, String s, float f) {
        TRACE_ACCESS15.invoke(null, i1, i2, s, f);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, float f, String s) {
        TRACE_ACCESS16.invoke(null, i1, i2, f, s);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, String s, double d) {
        TRACE_ACCESS17.invoke(null, i1, i2, s, d);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, double d, String s) {
        TRACE_ACCESS18.invoke(null, i1, i2, d, s);
    }

    /**
     * Between this and trace(int, int, String), the static type decides. trace(1, 2, "x") and
     * trace(1, 2, null) both reach TRACE_ACCESS2, since String is the more specific type. Only an
     * argument not typed as String reaches TRACE_ACCESS19.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, Object o) {
        TRACE_ACCESS19.invoke(null, i1, i2, o);
    }

    /**
     * This is the least specific two-reference form. Two String arguments, or two nulls, select
     * TRACE_ACCESS3. A String first selects TRACE_ACCESS5, and a String second selects
     * TRACE_ACCESS6. This one is reached only when neither argument is statically a String.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, Object o1, Object o2) {
        TRACE_ACCESS20.invoke(null, i1, i2, o1, o2);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, int i) {
        TRACE_ACCESS21.invoke(null, i1, i2, i);
    }

    /**
     * trace(1, 2, 5, 6) resolves here, because int literals prefer the int form over long, float
     * or double.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, int i3, int i4) {
        TRACE_ACCESS22.invoke(null, i1, i2, i3, i4);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, int i3, int i4, int i5) {
        TRACE_ACCESS23.invoke(null, i1, i2, i3, i4, i5);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, long l) {
        TRACE_ACCESS24.invoke(null, i1, i2, l);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, long l1, long l2) {
        TRACE_ACCESS25.invoke(null, i1, i2, l1, l2);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, long l1, long l2, long l3) {
        TRACE_ACCESS26.invoke(null, i1, i2, l1, l2, l3);
    }

    /**
     * Integer literals are int, so trace(1, 2, 5) reaches TRACE_ACCESS21, and only trace(1, 2,
     * (byte) 5) reaches this byte form. The same holds for the two- and three-byte forms below.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, byte b) {
        TRACE_ACCESS27.invoke(null, i1, i2, b);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, byte b1, byte b2) {
        TRACE_ACCESS28.invoke(null, i1, i2, b1, b2);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, byte b1, byte b2, byte b3) {
        TRACE_ACCESS29.invoke(null, i1, i2, b1, b2, b3);
    }

    /**
     * A char literal such as 'a' selects this form. A char held in an int variable goes to the int
     * form instead.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, char c) {
        TRACE_ACCESS30.invoke(null, i1, i2, c);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, char c1, char c2) {
        TRACE_ACCESS31.invoke(null, i1, i2, c1, c2);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, char c1, char c2, char c3) {
        TRACE_ACCESS32.invoke(null, i1, i2, c1, c2, c3);
    }

    /**
     * A literal such as 1.0 is a double and reaches the double form. This float form needs
     * 1.0f or a float-typed value.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, float f) {
        TRACE_ACCESS33.invoke(null, i1, i2, f);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, float f1, float f2) {
        TRACE_ACCESS34.invoke(null, i1, i2, f1, f2);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, float f1, float f2, float f3) {
        TRACE_ACCESS35.invoke(null, i1, i2, f1, f2, f3);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, double d) {
        TRACE_ACCESS36.invoke(null, i1, i2, d);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, double d1, double d2) {
        TRACE_ACCESS37.invoke(null, i1, i2, d1, d2);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, double d1, double d2, double d3) {
        TRACE_ACCESS38.invoke(null, i1, i2, d1, d2, d3);
    }

    /**
     * TRACE_ACCESS39 and TRACE_ACCESS40 mirror each other, (String, Object, String) against
     * (Object, String, Object). A call with three String arguments resolves to the (String,
     * String, String) form instead of either one.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, String s1, Object o, String s2) {
        TRACE_ACCESS39.invoke(null, i1, i2, s1, o, s2);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, Object o1, String s, Object o2) {
        TRACE_ACCESS40.invoke(null, i1, i2, o1, s, o2);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, String s1, int i, String s2) {
        TRACE_ACCESS41.invoke(null, i1, i2, s1, i, s2);
    }

    /**
     * The last parameter is named i2_ only because i2 is already taken by the second parameter.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, int i, String s1, int i2_) {
        TRACE_ACCESS42.invoke(null, i1, i2, i, s1, i2_);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, String s1, long l, String s2) {
        TRACE_ACCESS43.invoke(null, i1, i2, s1, l, s2);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, long l1, String s, long l2) {
        TRACE_ACCESS44.invoke(null, i1, i2, l1, s, l2);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, String s1, byte b, String s2) {
        TRACE_ACCESS45.invoke(null, i1, i2, s1, b, s2);
    }

    /**
     * In each wrapper from here down, the first and last values share a type with a String between
     * them. The descriptor must list them in that same order.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, byte b_, String s, byte b2) {
        TRACE_ACCESS46.invoke(null, i1, i2, b_, s, b2);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, String s1, char c, String s2) {
        TRACE_ACCESS47.invoke(null, i1, i2, s1, c, s2);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, char c_, String s, char c2) {
        TRACE_ACCESS48.invoke(null, i1, i2, c_, s, c2);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, String s1, float f, String s2) {
        TRACE_ACCESS49.invoke(null, i1, i2, s1, f, s2);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, float f_, String s, float f2) {
        TRACE_ACCESS50.invoke(null, i1, i2, f_, s, f2);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, String s1, double d, String s2) {
        TRACE_ACCESS51.invoke(null, i1, i2, s1, d, s2);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void trace(int i1, int i2, double d_, String s, double d2) {
        TRACE_ACCESS52.invoke(null, i1, i2, d_, s, d2);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static long getMicros() {
        return GET_MICROS_ACCESS.invokeLong(null);
    }

}
