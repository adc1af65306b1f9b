/*
 * Wraps a reflective field so that every read and write is first passed to
 * TraceReflection.traceAccess. It then goes either to the underlying Field, after
 * ensureHostMemberAccessible, or to a trap method when one was supplied. The trap is invoked with
 * a null receiver, so as a static method, and gets the Trap kind, the target instance and, for
 * writes, the boxed value. Typed getters check and unbox what the trap returns. Setters reject
 * every write with IllegalAccessException when the backend was built read-only. The declared type
 * and the firewall signature are computed lazily and cached; for a trapped field the type is the
 * trap's return type.
 */
package valvirel.host.lang.reflect;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import valvirel.core.utils.ThrowableUtils;
import valvirel.host.config.TraceReflection;
import valvirel.host.zones.NSLRManager;
import valvirel.host.zones.utils.AttributeUtils;

/**
 * Wrapper for java.lang.reflect.Field.
 */
@Inaccessible
public final class FieldBackend extends MemberBackend {

    /**
     * Kind of access passed as the first trap argument, so one trap method serves both reads and
     * writes.
     */
    @Inaccessible
    public enum Trap {
        SET,
        GET,
    }

    /**
     * Result kinds trapGet checks against: OBJECT accepts any value including null, while the
     * others require a Number, Boolean or Character result respectively.
     */
    private static final int OBJECT = 1;
    private static final int NUMBER = 2;
    private static final int BOOLEAN = 3;
    private static final int CHARACTER = 4;

    private final Field field;
    private final boolean readOnly;

    /**
     * Filled lazily by getType; preset from the trap's return type when a trap is installed, so
     * getType then reports that type rather than the field's own.
     */
    private Class   fieldType;

    /**
     * Set only by initTrapMethod; once true, every get and set goes to trapMethod and the Field
     * itself is never read or written through this backend.
     */
    private boolean trapped;
    private Method  trapMethod;

    /**
     * Filled on the first getSignatureForFirewall call and reused afterwards.
     */
    private String  cachedSignatureForFirewall;

    /**
     * A null trap leaves the field untrapped; readOnly is consulted only by the setters, so the
     * getters behave the same either way.
     */
    public FieldBackend(final ReflectBackend  reflectBackend,
                 final Field field,
                 final boolean readOnly,
                 final Method trap) {
        super(reflectBackend, field);
        this.field = field;
        this.readOnly = readOnly;

        if (trap != null) {
            initTrapMethod(trap);
        }
    }

    /**
     * Casts its untyped argument, so anything but a Field throws ClassCastException; the result is
     * writable and untrapped.
     */
    public FieldBackend(final ReflectBackend reflectBackend, final Object field) {
        this(reflectBackend, (Field) field, false, null);
    }

    private final void initTrapMethod(Method trap) {
        if (trap != null) {
            this.trapped = true;
            this.trapMethod = trap;
            this.fieldType = trap.getReturnType();
        }
    }

    /**
     * Equality rests on the wrapped Field alone, matching hashCode; the read-only flag and trap
     * are ignored, so two backends that differ only in those compare equal.
     */
    public static boolean checkEqual(final FieldBackend firstField, final FieldBackend secondField) {
        return firstField.field.equals(secondField.field);
    }

    public int hashCode() {
        return field.hashCode();
    }

    public boolean isSynthetic() {
        return field.isSynthetic();
    }

    public String getGenericSignature() {
        return AttributeUtils.getGenericSignature(field);
    }

    public byte[] getTypeAnnotationBytes() {
        return AttributeUtils.getTypeAnnotationBytes(field);
    }

    public boolean isEnumConstant() {
        return field.isEnumConstant();
    }

    /**
     * Calls the trap with no value and checks the result against opType. A result of the wrong
     * kind, or null for any kind but OBJECT, breaks out of the switch and ends in the
     * IllegalArgumentException below. For example, a trap returning the String "1" to getInt is
     * rejected, not parsed.
     */
    private Object trapGet(Object inst, int opType) throws IllegalArgumentException, IllegalAccessException {
        final Method trap = this.trapMethod;
        ensureHostMemberAccessible(trap);
        try {
            Object result;
            result = trap.invoke(null, Trap.GET, inst, null);
            switch (opType) {
                default: break;
                case OBJECT: return result;
                case NUMBER:
                    if (result instanceof Number) {
                        return result;
                    }
                    break;
                case BOOLEAN:
                    if (result instanceof Boolean) {
                        return result;
                    }
                    break;
                case CHARACTER:
                    if (result instanceof Character) {
                        return result;
                    }
                    break;
            }
        } catch (final Throwable ex) {
            // Any throwable from the invocation, including the InvocationTargetException that
            // wraps an exception from the trap itself, trips a failing assertion unless it is one
            // of the two declared types, and is then rethrown unchecked.
            if (!(ex instanceof IllegalArgumentException) && 
                !(ex instanceof IllegalAccessException)) {
                VMLog.__assert(false, ex);
            }
            ThrowableUtils.rethrowAsUncheckedException(ex);
            // Needed by the compiler, which cannot know whether the rethrow call above returns.
            return null;
        }
        // Thrown after the try block, so the catch above does not see it and it reaches the caller
        // unchanged.
        throw new IllegalArgumentException();
    }

    /**
     * The trap's return value is ignored here; failures are handled the same way as in trapGet.
     */
    private final void trapSet(Object inst, Object value) throws IllegalArgumentException, IllegalAccessException {
        final Method trap = this.trapMethod;
        ensureHostMemberAccessible(trap);
        try {
            trap.invoke(null, Trap.SET, inst, value);
        } catch (final Throwable ex) {
            if (!(ex instanceof IllegalArgumentException) && 
                !(ex instanceof IllegalAccessException)) {
                VMLog.__assert(false, ex);
            }
            ThrowableUtils.rethrowAsUncheckedException(ex);
        }
    }

    /**
     * Unlike the typed getters, hands back the trap result unchecked, so null or a value of any
     * type passes through.
     */
    public final Object get(Object inst) throws IllegalArgumentException, IllegalAccessException {
        TraceReflection.traceAccess(field);
        if (!trapped) {
            final Field field = this.field;
            ensureHostMemberAccessible(field);
            return field.get(inst);
        } else {
            return trapGet(inst, OBJECT);
        }
    }

    public final boolean getBoolean(Object inst) throws IllegalArgumentException, IllegalAccessException {
        TraceReflection.traceAccess(field);
        if (!trapped) {
            final Field field = this.field;
            ensureHostMemberAccessible(field);
            return field.getBoolean(inst);
        } else {
            // The cast cannot fail and unboxing cannot meet null, because trapGet with BOOLEAN
            // returns only a Boolean or throws.
            return (Boolean)trapGet(inst, BOOLEAN);
        }
    }

    public final byte getByte(Object inst) throws IllegalArgumentException, IllegalAccessException {
        TraceReflection.traceAccess(field);
        if (!trapped) {
            final Field field = this.field;
            ensureHostMemberAccessible(field);
            return field.getByte(inst);
        } else {
            // Any Number is narrowed with no range check: an Integer 300 from the trap gives
            // byteValue 44 (300 - 256).
            return ((Number)trapGet(inst, NUMBER)).byteValue();
        }
    }

    public final char getChar(Object inst) throws IllegalArgumentException, IllegalAccessException {
        TraceReflection.traceAccess(field);
        if (!trapped) {
            final Field field = this.field;
            ensureHostMemberAccessible(field);
            return field.getChar(inst);
        } else {
            return (Character)trapGet(inst, CHARACTER);
        }
    }

    public Class getDeclaringClass() {
        return field.getDeclaringClass();
    }

    public final double getDouble(Object inst) throws IllegalArgumentException, IllegalAccessException {
        TraceReflection.traceAccess(field);
        if (!trapped) {
            final Field field = this.field;
            ensureHostMemberAccessible(field);
            return field.getDouble(inst);
        } else {
            // An Integer or Long result is widened here; a Long beyond 2^53 can lose low-order
            // digits.
            return ((Number)trapGet(inst, NUMBER)).doubleValue();
        }
    }

    public final float getFloat(Object inst) throws IllegalArgumentException, IllegalAccessException {
        TraceReflection.traceAccess(field);
        if (!trapped) {
            final Field field = this.field;
            ensureHostMemberAccessible(field);
            return field.getFloat(inst);
        } else {
            return ((Number)trapGet(inst, NUMBER)).floatValue();
        }
    }

    public final int getInt(Object inst) throws IllegalArgumentException, IllegalAccessException {
        TraceReflection.traceAccess(field);
        if (!trapped) {
            final Field field = this.field;
            ensureHostMemberAccessible(field);
            return field.getInt(inst);
        } else {
            // A Double 2.9 from the trap becomes 2, since intValue truncates toward zero.
            return ((Number)trapGet(inst, NUMBER)).intValue();
        }
    }

    public final long getLong(Object inst) throws IllegalArgumentException, IllegalAccessException {
        TraceReflection.traceAccess(field);
        if (!trapped) {
            final Field field = this.field;
            ensureHostMemberAccessible(field);
            return field.getLong(inst);
        } else {
            return ((Number)trapGet(inst, NUMBER)).longValue();
        }
    }

    public int getModifiers() {
        return field.getModifiers();
    }

    public String getName() {
        return field.getName();
    }

    public final short getShort(Object inst) throws IllegalArgumentException, IllegalAccessException {
        TraceReflection.traceAccess(field);
        if (!trapped) {
            final Field field = this.field;
            ensureHostMemberAccessible(field);
            return field.getShort(inst);
        } else {
            return ((Number)trapGet(inst, NUMBER)).shortValue();
        }
    }

    /**
     * For a trapped field fieldType is already set by the constructor, so the Field's declared
     * type is never consulted.
     */
    public Class getType() {
        Class type = this.fieldType;
        if (type == null) {
            type = field.getType();
            this.fieldType = type;
        }
        return type;
    }

    /**
     * Tracing happens before the read-only check, so rejected writes are still passed to
     * traceAccess.
     */
    public final void set(Object inst, Object value) throws IllegalArgumentException, IllegalAccessException {
        TraceReflection.traceAccess(field);
        if (!readOnly) {
            if (!trapped) {
                final Field field = this.field;
                ensureHostMemberAccessible(field);
                field.set(inst, value);
            } else {
                trapSet(inst, value);
            }
        } else {
            throw new IllegalAccessException("Can not set read-only field");
        }
    }

    public final void setBoolean(Object inst, boolean value) throws IllegalArgumentException, IllegalAccessException {
        TraceReflection.traceAccess(field);
        if (!readOnly) {
            if (!trapped) {
                final Field field = this.field;
                ensureHostMemberAccessible(field);
                field.setBoolean(inst, value);
            } else {
                // Boxing lets every primitive setter reach the trap through the same
                // three-argument invoke as set.
                trapSet(inst, new Boolean(value));
            }
        } else {
            throw new IllegalAccessException("Can not set read-only field");
        }
    }

    public final void setByte(Object inst, byte value) throws IllegalArgumentException, IllegalAccessException {
        TraceReflection.traceAccess(field);
        if (!readOnly) {
            if (!trapped) {
                final Field field = this.field;
                ensureHostMemberAccessible(field);
                field.setByte(inst, value);
            } else {
                trapSet(inst, new Byte(value));
            }
        } else {
            throw new IllegalAccessException("Can not set read-only field");
        }
    }

    public final void setChar(Object inst, char value) throws IllegalArgumentException, IllegalAccessException {
        TraceReflection.traceAccess(field);
        if (!readOnly) {
            if (!trapped) {
                final Field field = this.field;
                ensureHostMemberAccessible(field);
                field.setChar(inst, value);
            } else {
                trapSet(inst, new Character(value));
            }
        } else {
            throw new IllegalAccessException("Can not set read-only field");
        }
    }

    public final void setDouble(Object inst, double value) throws IllegalArgumentException, IllegalAccessException {
        TraceReflection.traceAccess(field);
        if (!readOnly) {
            if (!trapped) {
                final Field field = this.field;
                ensureHostMemberAccessible(field);
                field.setDouble(inst, value);
            } else {
                trapSet(inst, new Double(value));
            }
        } else {
            throw new IllegalAccessException("Can not set read-only field");
        }
    }

    public final void setFloat(Object inst, float value) throws IllegalArgumentException, IllegalAccessException {
        TraceReflection.traceAccess(field);
        if (!readOnly) {
            if (!trapped) {
                final Field field = this.field;
                ensureHostMemberAccessible(field);
                field.setFloat(inst, value);
            } else {
                trapSet(inst, new Float(value));
            }
        } else {
            throw new IllegalAccessException("Can not set read-only field");
        }
    }

    public final void setInt(Object inst, int value) throws IllegalArgumentException, IllegalAccessException {
        TraceReflection.traceAccess(field);
        if (!readOnly) {
            if (!trapped) {
                final Field field = this.field;
                ensureHostMemberAccessible(field);
                field.setInt(inst, value);
            } else {
                trapSet(inst, new Integer(value));
            }
        } else {
            throw new IllegalAccessException("Can not set read-only field");
        }
    }

    public final void setShort(Object inst, short value) throws IllegalArgumentException, IllegalAccessException {
        TraceReflection.traceAccess(field);
        if (!readOnly) {
            if (!trapped) {
                final Field field = this.field;
                ensureHostMemberAccessible(field);
                field.setShort(inst, value);
            } else {
                trapSet(inst, new Short(value));
            }
        } else {
            throw new IllegalAccessException("Can not set read-only field");
        }
    }

    public final void setLong(Object inst, long value) throws IllegalArgumentException, IllegalAccessException {
        TraceReflection.traceAccess(field);
        if (!readOnly) {
            if (!trapped) {
                final Field field = this.field;
                ensureHostMemberAccessible(field);
                field.setLong(inst, value);
            } else {
                trapSet(inst, new Long(value));
            }
        } else {
            throw new IllegalAccessException("Can not set read-only field");
        }
    }

    /**
     * Gives the raw Field, with which a caller bypasses tracing, the accessibility step, the
     * read-only flag and any trap.
     */
    public Field getBackendField() {
        return this.field;
    }

    public boolean isTrapped() {
        return this.trapped;
    }

    public Method getTrapMethod() {
        return this.trapMethod;
    }

    /**
     * Joins the declaring class name with dots turned into slashes, a dot, the field name, another
     * dot, then whatever writeDescriptor appends. For owner a.b.C and field x the text starts with
     * a/b/C.x. before the descriptor.
     */
    public String getSignatureForFirewall() {
        String sig = this.cachedSignatureForFirewall;
        if (sig == null) {
            String owner = this.getClassNameForFirewall();
            String ownerNoDot = owner.replace('.', '/');
            String name = field.getName();
            StringBuilder builder = new StringBuilder();
            builder.append(ownerNoDot).append('.').append(name).append('.');
            writeDescriptor(builder, field);
            sig = builder.toString();
            this.cachedSignatureForFirewall = sig;
        }
        return sig;
    }

    /**
     * The owner name comes from NSLRManager.getName, not Class.getName, and feeds the signature
     * above.
     */
    @Override
    String getClassNameForFirewall() {
        return NSLRManager.getName(field.getDeclaringClass());
    }

    public String toString() {
        // Hands the trap method, null when untrapped, to the shared formatter along with the
        // field.
        return super.toString(field, this.trapMethod);
    }
}
