/*
 * Wraps raw memory, field-offset and monitor primitives from UnsafeUtils with per-container access
 * checks and bookkeeping for native blocks. Each instance is bound to the ContainerReference taken
 * from the class loader of the class given to newInstance. When the secured flag is set,
 * object-based accessors pass the target's class through checkAccess, which either lets the call
 * through, makes the wrapper return a default (0, false, null or -1) and skip any write, or throws
 * IllegalAccessError. allocateMemory, reallocateMemory and freeMemory keep the allocBlocks table
 * of addresses this instance handed out, holding the instance lock while they touch it, and zero
 * memory on allocation and release unless flags turn that off. Raw-address accessors and the
 * static DBB helpers forward to UnsafeUtils without any check.
 */
package valvirel.host.util.concurrent;

import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.UnsafeUtils;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.jvc.ContainerReference;
import valvirel.host.lang.ClassBackend;
import valvirel.host.lang.ThreadBackend;
import valvirel.host.lang.reflect.FieldBackend;
import valvirel.host.util.HostUnsafeUtils;

@Inaccessible
public class UnsafeBackend
{
    /**
     * Container that checkAccess compares classes against; fixed for the life of the instance by
     * the constructor.
     */
    private final ContainerReference containerReference;

    private static final boolean clearOnAlloc;
    private static final boolean clearOnFree;

    /**
     * Zeroing is on by default: each flag, when true, turns off the matching clear, so both fields
     * are true unless explicitly disabled.
     */
    static
    {
        clearOnAlloc = !Flag.getBoolean("com.obnonex.unsafe.disable_zeroing_on_alloc");
        clearOnFree = !Flag.getBoolean("com.obnonex.unsafe.disable_zeroing_on_free");
    }

    /**
     * Only read by newInstance, to decide whether to log the virtual-addressing setting.
     */
    static final boolean IS_DEBUG_BUILD = VMLog.isDebugBuild("sun.misc.Unsafe.debug");

    /**
     * In the shown code this is only reported by the debug log in newInstance and by
     * isUsevirtualaddresses; being protected, subclasses can also read it.
     */
    protected static final boolean useVirtualAddresses = Flag.getBoolean("com.obnonex.unsafe.enable_address_obfuscation");
    /**
     * Gates every checkAccess call and the untracked-address branches of reallocateMemory and
     * freeMemory; when false the wrappers forward straight to UnsafeUtils.
     */
    private static final boolean secured = Flag.getBoolean("com.obnonex.unsafe.enable_protected_unsafe");
    /**
     * Only exposed through isThrowOnIllegalaccess; the behaviour on rejection is driven by the
     * per-instance throwOnAccess field instead.
     */
    private static final boolean throwOnIllegalAccess = Flag.getBoolean("com.obnonex.unsafe.error_on_illegal_access");

    // addresses of blocks allocated through this backend; 0 marks a free slot
    private long[] allocBlocks;

    /**
     * Set by newInstance right after construction; when true a rejected access throws
     * IllegalAccessError, when false it yields a default value or a dropped write.
     */
    protected boolean throwOnAccess= false;
    private static MethodAccess allocateDBBMemory;
    private static MethodAccess reallocateDBBMemory;
    private static MethodAccess freeDBBMemory;

    /**
     * Protected so subclasses can be built on a container reference; throwOnAccess keeps its
     * default of false unless the caller sets it.
     */
    protected UnsafeBackend(ContainerReference containerReference)
    {
        this.containerReference = containerReference;
    }

    /**
     * The class's loader is cast to BootstrapClassLoader, so a class from any other loader fails
     * with ClassCastException, and a class with a null loader fails with NullPointerException at
     * getContainerReference.
     */
    public static UnsafeBackend newInstance(Class clazz, boolean throwOnAccess)
    {
        final ClassLoader classLoader = clazz.getClassLoader();
        final BootstrapClassLoader bootstrapClassLoader = (BootstrapClassLoader) classLoader;
        final ContainerReference containerReference = bootstrapClassLoader.getContainerReference();
        // An empty container reference is only reported through VMLog.__assert; nothing below
        // branches on it, and the backend is still built with that reference.
        if (containerReference.dereference() == null) {
            VMLog.__assert(false, "should not happen");
        }
        final UnsafeBackend unsafeBackend = new UnsafeBackend(containerReference);
        unsafeBackend.throwOnAccess = throwOnAccess;

        // The log line is written only in debug builds, once per created instance.
        if (IS_DEBUG_BUILD) {
            final String s = useVirtualAddresses ? "enabled" : "disabled";
            VMLog.info(LogCategory.SUN_MISC_UNSAFE, "Virtual addressing is " + s);
        }

        return unsafeBackend;
    }


    /**
     * Static counterpart of addressSize, for callers without an instance.
     */
    public static int getAddressSize()
    {
        return UnsafeUtils.addressSize();
    }

    /**
     * Array and primitive classes always pass, whatever the array's element type; any other class
     * passes only if ClassBackend places it in this instance's container, otherwise the result
     * depends on throwOnAccess.
     */
    boolean checkAccess(Class clazz, boolean d1)
    {
        if (!clazz.isArray() && !clazz.isPrimitive())
        {
            final ClassLoader c = clazz.getClassLoader();
            final boolean from_given_jvc = ClassBackend.isFromGivenJVC(clazz, containerReference);
            if (from_given_jvc)
            {
                return true;
            }

            // Returning false makes the wrapper fall back to its default, e.g. getInt returns 0,
            // getObject returns null and putInt writes nothing.
            if (!throwOnAccess)
                return false; //we wipe the value in the caller

            //throwOnAccess == true
            throw new IllegalAccessError();
        }

        return true;
    }

    /**
     * Accepts every field, so in the field-offset methods access is decided only by checkAccess on
     * the field's declaring class.
     */
    boolean checkField(FieldBackend field, boolean d1)
    {
        return true;
    }

    //user-friendly safe wrappers

    public int getInt(Object ob, long l)
    {
        // The check runs only when secured is set and the base object is non-null; a null base
        // skips it and goes straight to UnsafeUtils with the offset used as given.
        if (secured) if (ob != null) if (!checkAccess(ob.getClass(), false)) return 0;
        return UnsafeUtils.getInt(ob, l);
    }

    public void putInt(Object ob, long l, int i)
    {
        // A rejected write is dropped without any sign to the caller unless throwOnAccess makes
        // checkAccess throw.
        if (secured) if (ob != null) if (!checkAccess(ob.getClass(), false)) return;
        UnsafeUtils.putInt(ob, l, i);
    }

    public Object getObject(Object ob, long l)
    {
        // Unlike the primitive getters, a rejected read returns null rather than zero.
        if (secured) if (ob != null) if (!checkAccess(ob.getClass(), false)) return null;
        return UnsafeUtils.getObject(ob, l);
    }

    public void putObject(Object ob, long l, Object obb)
    {
        if (secured) if (ob != null) if (!checkAccess(ob.getClass(), false)) return;
        UnsafeUtils.putObject(ob, l, obb);
    }

    public boolean getBoolean(Object ob, long l)
    {
        // A rejected read returns false, which cannot be told apart from a stored false.
        if (secured) if (ob != null) if (!checkAccess(ob.getClass(), false)) return false;
        return UnsafeUtils.getBoolean(ob, l);
    }

    public void putBoolean(Object ob, long l, boolean b)
    {
        if (secured) if (ob != null) if (!checkAccess(ob.getClass(), false)) return;
        UnsafeUtils.putBoolean(ob, l, b);
    }

    public byte getByte(Object ob, long l)
    {
        if (secured) if (ob != null) if (!checkAccess(ob.getClass(), false)) return 0;
        return UnsafeUtils.getByte(ob, l);
    }

    public void putByte(Object ob, long l, byte b)
    {
        if (secured) if (ob != null) if (!checkAccess(ob.getClass(), false)) return;
        UnsafeUtils.putByte(ob, l, b);
    }

    public short getShort(Object ob, long l)
    {
        if (secured) if (ob != null) if (!checkAccess(ob.getClass(), false)) return 0;
        return UnsafeUtils.getShort(ob, l);
    }

    public void putShort(Object ob, long l, short sh)
    {
        if (secured) if (ob != null) if (!checkAccess(ob.getClass(), false)) return;
        UnsafeUtils.putShort(ob, l, sh);
    }

    public char getChar(Object ob, long l)
    {
        if (secured) if (ob != null) if (!checkAccess(ob.getClass(), false)) return 0;
        return UnsafeUtils.getChar(ob, l);
    }

    public void putChar(Object ob, long l, char c)
    {
        if (secured) if (ob != null) if (!checkAccess(ob.getClass(), false)) return;
        UnsafeUtils.putChar(ob, l, c);
    }

    public long getLong(Object ob, long l)
    {
        if (secured) if (ob != null) if (!checkAccess(ob.getClass(), false)) return 0;
        return UnsafeUtils.getLong(ob, l);
    }

    public void putLong(Object ob, long l, long ll)
    {
        if (secured) if (ob != null) if (!checkAccess(ob.getClass(), false)) return;
        UnsafeUtils.putLong(ob, l, ll);
    }

    public float getFloat(Object ob, long l)
    {
        if (secured) if (ob != null) if (!checkAccess(ob.getClass(), false)) return 0;
        return UnsafeUtils.getFloat(ob, l);
    }

    public void putFloat(Object ob, long l, float f)
    {
        if (secured) if (ob != null) if (!checkAccess(ob.getClass(), false)) return;
        UnsafeUtils.putFloat(ob, l, f);
    }

    public double getDouble(Object ob, long l)
    {
        if (secured) if (ob != null) if (!checkAccess(ob.getClass(), false)) return 0;
        return UnsafeUtils.getDouble(ob, l);
    }

    public void putDouble(Object ob, long l, double d)
    {
        if (secured) if (ob != null) if (!checkAccess(ob.getClass(), false)) return;
        UnsafeUtils.putDouble(ob, l, d);
    }

    /**
     * Since checkAccess passes every array and primitive class, -1 comes back only for a non-array
     * class outside the container while throwOnAccess is false.
     */
    public int arrayBaseOffset(Class clazz)
    {
        if (secured) if (!checkAccess(clazz, true)) return -1;
        return UnsafeUtils.arrayBaseOffset(clazz);
    }

    public int arrayIndexScale(Class clazz)
    {
        if (secured) if (!checkAccess(clazz, true)) return -1;
        return UnsafeUtils.arrayIndexScale(clazz);
    }

    //user-friendly safe wrappers volatile et al

    public final boolean compareAndSwapObject(Object obj, long offset, Object expect, Object update)
    {
        // A rejected swap returns false, the same result as a failed comparison, so a retry loop
        // cannot tell rejection from contention.
        if (secured) if (obj != null) if (!checkAccess(obj.getClass(), false)) return false;
        return UnsafeUtils.compareAndSwapObject(obj, offset, expect, update);
    }

    public final boolean compareAndSwapInt(Object obj, long offset, int expect, int update)
    {
        if (secured) if (obj != null) if (!checkAccess(obj.getClass(), false)) return false;
        return UnsafeUtils.compareAndSwapInt(obj, offset, expect, update);
    }

    public final boolean compareAndSwapLong(Object obj, long offset, long expect, long update)
    {
        if (secured) if (obj != null) if (!checkAccess(obj.getClass(), false)) return false;
        return UnsafeUtils.compareAndSwapLong(obj, offset, expect, update);
    }

    public Object getObjectVolatile(Object obj, long offset)
    {
        // The volatile accessors below follow the same pattern as the plain ones: checked only
        // when secured and the base is non-null, with a zero, false or null default on rejection.
        if (secured) if (obj != null) if (!checkAccess(obj.getClass(), false)) return null;
        return UnsafeUtils.getObjectVolatile(obj, offset);
    }

    public void putObjectVolatile(Object obj, long offset, Object val)
    {
        if (secured) if (obj != null) if (!checkAccess(obj.getClass(), false)) return;
        UnsafeUtils.putObjectVolatile(obj, offset, val);
    }

    /**
     * Performs the volatile store with no access check, even when secured is set.
     */
    public void putObjectVolatile0(Object obj, long offset, Object val)
    {
        UnsafeUtils.putObjectVolatile(obj, offset, val);
    }

    public int getIntVolatile(Object obj, long offset)
    {
        if (secured) if (obj != null) if (!checkAccess(obj.getClass(), false)) return 0;
        return UnsafeUtils.getIntVolatile(obj, offset);
    }

    public void putIntVolatile(Object obj, long offset, int val)
    {
        if (secured) if (obj != null) if (!checkAccess(obj.getClass(), false)) return;
        UnsafeUtils.putIntVolatile(obj, offset, val);
    }

    /**
     * Like putIntVolatile but never checks access, whatever the secured flag says.
     */
    public void putIntVolatile0(Object obj, long offset, int val)
    {
        UnsafeUtils.putIntVolatile(obj, offset, val);
    }

    public boolean getBooleanVolatile(Object obj, long offset)
    {
        if (secured) if (obj != null) if (!checkAccess(obj.getClass(), false)) return false;
        return UnsafeUtils.getBooleanVolatile(obj, offset);
    }

    public void putBooleanVolatile(Object obj, long offset, boolean val)
    {
        if (secured) if (obj != null) if (!checkAccess(obj.getClass(), false)) return;
        UnsafeUtils.putBooleanVolatile(obj, offset, val);
    }

    public byte getByteVolatile(Object obj, long offset)
    {
        if (secured) if (obj != null) if (!checkAccess(obj.getClass(), false)) return 0;
        return UnsafeUtils.getByteVolatile(obj, offset);
    }

    public void putByteVolatile(Object obj, long offset, byte val)
    {
        if (secured) if (obj != null) if (!checkAccess(obj.getClass(), false)) return;
        UnsafeUtils.putByteVolatile(obj, offset, val);
    }

    public short getShortVolatile(Object obj, long offset)
    {
        if (secured) if (obj != null) if (!checkAccess(obj.getClass(), false)) return 0;
        return UnsafeUtils.getShortVolatile(obj, offset);
    }

    public void putShortVolatile(Object obj, long offset, short val)
    {
        if (secured) if (obj != null) if (!checkAccess(obj.getClass(), false)) return;
        UnsafeUtils.putShortVolatile(obj, offset, val);
    }

    public char getCharVolatile(Object obj, long offset)
    {
        if (secured) if (obj != null) if (!checkAccess(obj.getClass(), false)) return 0;
        return UnsafeUtils.getCharVolatile(obj, offset);
    }

    public void putCharVolatile(Object obj, long offset, char val)
    {
        if (secured) if (obj != null) if (!checkAccess(obj.getClass(), false)) return;
        UnsafeUtils.putCharVolatile(obj, offset, val);
    }

    public long getLongVolatile(Object obj, long offset)
    {
        if (secured) if (obj != null) if (!checkAccess(obj.getClass(), false)) return 0;
        return UnsafeUtils.getLongVolatile(obj, offset);
    }

    public void putLongVolatile(Object obj, long offset, long val)
    {
        if (secured) if (obj != null) if (!checkAccess(obj.getClass(), false)) return;
        UnsafeUtils.putLongVolatile(obj, offset, val);
    }

    public float getFloatVolatile(Object obj, long offset)
    {
        if (secured) if (obj != null) if (!checkAccess(obj.getClass(), false)) return 0;
        return UnsafeUtils.getFloatVolatile(obj, offset);
    }

    public void putFloatVolatile(Object obj, long offset, float val)
    {
        if (secured) if (obj != null) if (!checkAccess(obj.getClass(), false)) return;
        UnsafeUtils.putFloatVolatile(obj, offset, val);
    }

    public double getDoubleVolatile(Object obj, long offset)
    {
        if (secured) if (obj != null) if (!checkAccess(obj.getClass(), false)) return 0;
        return UnsafeUtils.getDoubleVolatile(obj, offset);
    }

    public void putDoubleVolatile(Object obj, long offset, double val)
    {
        if (secured) if (obj != null) if (!checkAccess(obj.getClass(), false)) return;
        UnsafeUtils.putDoubleVolatile(obj, offset, val);
    }

    //ordered puts are implemented as volatile puts

    public void putOrderedObject(Object obj, long offset, Object val)
    {
        // The access check is the same as for the volatile puts it delegates to.
        if (secured) if (obj != null) if (!checkAccess(obj.getClass(), false)) return;
        UnsafeUtils.putObjectVolatile(obj, offset, val);
    }

    public void putOrderedInt(Object obj, long offset, int val)
    {
        if (secured) if (obj != null) if (!checkAccess(obj.getClass(), false)) return;
        UnsafeUtils.putIntVolatile(obj, offset, val);
    }

    public void putOrderedLong(Object obj, long offset, long val)
    {
        if (secured) if (obj != null) if (!checkAccess(obj.getClass(), false)) return;
        UnsafeUtils.putLongVolatile(obj, offset, val);
    }



    //special-case memory fiddling methods


    public byte getByte(long address)
    {
        // Absolute-address accessors take no base object, so no class can be checked and they
        // forward unconditionally.
        return UnsafeUtils.getByte(address);
    }

    public void putByte(long address, byte x)
    {
        UnsafeUtils.putByte(address, x);
    }

    public short getShort(long address)
    {
        return UnsafeUtils.getShort(address);
    }

    public void putShort(long address, short x)
    {
        UnsafeUtils.putShort(address, x);
    }

    public char getChar(long address)
    {
        return UnsafeUtils.getChar(address);
    }

    public void putChar(long address, char x)
    {
        UnsafeUtils.putChar(address, x);
    }

    public int getInt(long address)
    {
        return UnsafeUtils.getInt(address);
    }

    public void putInt(long address, int x)
    {
        UnsafeUtils.putInt(address, x);
    }

    public long getLong(long address)
    {
        return UnsafeUtils.getLong(address);
    }

    public void putLong(long address, long x)
    {
        UnsafeUtils.putLong(address, x);
    }

    public float getFloat(long address)
   {
        return UnsafeUtils.getFloat(address);
    }

    public void putFloat(long address, float x)
    {
        UnsafeUtils.putFloat(address, x);
    }

    public double getDouble(long address)
    {
        return UnsafeUtils.getDouble(address);
    }

    public void putDouble(long address, double x)
    {
        UnsafeUtils.putDouble(address, x);
    }

    //special handling

    public long getAddress(long address)
    {
        return UnsafeUtils.getAddress(address);
    }

    public void putAddress(long address, long x)
    {
        UnsafeUtils.putAddress(address, x);
    }

    /**
     * A non-positive size returns 0 without allocating; the lock covers both the allocation and
     * its recording so concurrent calls cannot corrupt allocBlocks.
     */
    public long allocateMemory(long bytes)
    {
        if (bytes <= 0)
        {
            return 0;
        }
        synchronized (this)
        {
            long addr = UnsafeUtils.allocateMemory(bytes);
            recordAlloc(addr, bytes);
            return addr;
        }
    }

    /**
     * Must be called with the instance lock held; zeroes the new block when clearOnAlloc is set,
     * then stores its address in the first zero slot of allocBlocks.
     */
    private void recordAlloc(long addr, long bytes)
    {
        if (addr == 0)
        {
            VMLog.__assert(false, "not expecting this to happen");
        }

        if (clearOnAlloc)
        {
            UnsafeUtils.setMemory(addr, bytes, (byte) 0);
        }
        // The table is created lazily with four slots on the first recorded block.
        if (allocBlocks == null)
        {
            allocBlocks = new long[4];
        }
        for (int i = 0; i < allocBlocks.length; i++)
        {
            if (allocBlocks[i] == 0)
            {
                allocBlocks[i] = addr;
                return;
            }
        }
        // No free slot: the table grows by four. E.g. with four slots all in use, a fifth address
        // gives an eight-slot array holding it at index 4, with slots 5 to 7 left zero for later
        // blocks.
        final long[] new_array = new long[allocBlocks.length + 4];
        System.arraycopy(allocBlocks, 0, new_array, 0, allocBlocks.length);
        new_array[allocBlocks.length] = addr;
        allocBlocks = new_array;
    }

    /**
     * old_size is taken from the caller and used only for zeroing, both the new tail when growing
     * and the whole block when releasing.
     */
    public long reallocateMemory(long address, long bytes, long old_size)
    {
        synchronized (this)
        {
            // Address 0 with a positive size acts as a fresh allocation and is recorded; a
            // negative address, or 0 with a non-positive size, is reported and returns -1.
            if (address <= 0)
            {
                if(address == 0 && bytes >0 ){
                    address = UnsafeUtils.reallocateMemory(address, bytes);
                    recordAlloc(address, bytes);
                    return address;
                }
                VMLog.__assert(false, "should not happen, address=" + address + ", bytes=" + bytes);
                return -1;
            }
            if (allocBlocks != null)
            {
                for (int i = 0; i < allocBlocks.length; i++)
                {
                    if (allocBlocks[i] == address)
                    {
                        if (bytes > 0)
                        {
                            // The slot is updated to the returned address because the block may
                            // move. E.g. growing from old_size 16 to 64 bytes zeroes the 48 bytes
                            // starting at ret + 16.
                            long ret = UnsafeUtils.reallocateMemory(address, bytes);
                            if (bytes > old_size)
                            {
                                if (clearOnAlloc)
                                {
                                    UnsafeUtils.setMemory(ret + old_size, bytes - old_size, (byte) 0);
                                }
                            }
                            allocBlocks[i] = ret;
                            return ret;
                        }
                        else if (bytes == 0)
                        {
                            allocBlocks[i] = 0;
                            if (clearOnFree)
                            {
                                UnsafeUtils.setMemory(address, old_size, (byte) 0);
                            }
                            UnsafeUtils.reallocateMemory(address, bytes);
                            return 0;
                        }
                        else
                        {
                            VMLog.__assert(false, "should not happen");
                            return -1;
                        }
                    }
                }
            }
        }

        // An address not found in allocBlocks reaches here outside the lock; in secured mode it
        // yields 0 or IllegalAccessError, otherwise it is resized without being recorded.
        if(secured){
            if (!throwOnAccess)
                return 0;

            throw new IllegalAccessError();
        }


        return UnsafeUtils.reallocateMemory(address, bytes);
    }

    /**
     * No check: the address is absolute and not compared against allocBlocks.
     */
    public void setMemory(long address, long bytes, byte value)
    {
        UnsafeUtils.setMemory(address, bytes, value);
    }

    public void copyMemory(long fromAddr, long toAddr, long bytes)
    {
        HostUnsafeUtils.copyMemory(fromAddr, toAddr, bytes);
    }

    /**
     * A null base on either side skips the check for that side, so one side can be an absolute
     * address while the other is checked.
     */
    public void copyMemory(Object from, long fromOffset, Object to, long toOffset, long bytes)
    {
        // Both the source and the destination object's classes are checked.
        if (secured) if (from != null) if (!checkAccess(from.getClass(), false)) return;
        if (secured) if (to != null) if (!checkAccess(to.getClass(), false)) return;
        HostUnsafeUtils.copyMemory(from, fromOffset, to, toOffset, bytes);
    }

    /**
     * Address 0 is a no-op; a tracked block has its slot cleared, then is zeroed for the
     * caller-given size if clearOnFree is set, then freed.
     */
    public void freeMemory(long address, long bytes)
    {
        if (address == 0) return;
        synchronized (this)
        {
            if (allocBlocks != null)
            {
                for (int i = 0; i < allocBlocks.length; i++)
                {
                    if (allocBlocks[i] == address)
                    {
                        allocBlocks[i] = 0;
                        if (clearOnFree)
                        {
                            UnsafeUtils.setMemory(address, bytes, (byte) 0);
                        }
                        UnsafeUtils.freeMemory(address);
                        return;
                    }
                }
            }
        }

        // An untracked address is left alone in secured mode (silent return or
        // IllegalAccessError); otherwise it is freed without touching allocBlocks.
        if (secured) {

            if (!throwOnAccess)
                return;

            throw new IllegalAccessError();
        }
        UnsafeUtils.freeMemory(address);
    }


    // Internal Java magic


    public long staticFieldOffset(Object unsafeField)
    {
        // unsafeField must be a FieldBackend; if the cast fails the error goes to VMLog.__assert
        // and ret stays 0. When secured, a field whose declaring class is rejected yields -1.
        long ret = 0;
        try
        {
            final FieldBackend f = (FieldBackend) unsafeField;
            if (secured) {
                if (checkField(f, true)) {
                    final Field backendField = f.getBackendField();
                    if (!checkAccess(backendField.getDeclaringClass(), false)) {
                        return -1;
                    }
                    ret = UnsafeUtils.staticFieldOffset(backendField);
                } else {
                    if (throwOnAccess)
                        throw new IllegalAccessError();
                    else
                        return -1;
                }
            } else {
                final Field backendField = f.getBackendField();
                ret = UnsafeUtils.staticFieldOffset(backendField);
            }
        }
        catch (ClassCastException e)
        {
            VMLog.__assert(false, (Throwable) e);
        }
        return ret;
    }

    /**
     * Same flow as staticFieldOffset, but for instance fields: 0 after a failed cast, -1 when the
     * declaring class is rejected in secured mode.
     */
    public long objectFieldOffset(Object unsafeField)
    {
        long ret = 0;
        try
        {
            final FieldBackend f = (FieldBackend) unsafeField;
            if (secured) {
                if (checkField(f, true)) {
                    final Field backendField = f.getBackendField();
                    if (!checkAccess(backendField.getDeclaringClass(), false)) {
                        return -1;
                    }
                    ret = UnsafeUtils.objectFieldOffset(backendField);
                } else {
                    if (throwOnAccess)
                        throw new IllegalAccessError();
                    else
                        return -1;
                }
            } else {
                final Field backendField = f.getBackendField();
                ret = UnsafeUtils.objectFieldOffset(backendField);
            }
        }
        catch (ClassCastException e)
        {
            VMLog.__assert(false, (Throwable) e);
        }
        return ret;
    }

    /**
     * Same check sequence as staticFieldOffset; the returned base is what the static field's
     * offset is applied to.
     */
    public Object staticFieldBase(Object unsafeField)
    {
        Object ob = null;
        try
        {
            final FieldBackend f = (FieldBackend) unsafeField;

            if (secured) {
                if (checkField(f, true)) {
                    final Field backendField = f.getBackendField();
                    if (!checkAccess(backendField.getDeclaringClass(), false)) {
                        return -1;
                    }
                    ob = UnsafeUtils.staticFieldBase(backendField);
                } else {
                    if (throwOnAccess)
                        throw new IllegalAccessError();
                    else
                        return -1;
                }
            } else {
                final Field backendField = f.getBackendField();
                ob = UnsafeUtils.staticFieldBase(backendField);
            }
        }
        catch (ClassCastException e)
        {
            VMLog.__assert(false, (Throwable) e);
            ob = 0;
        }

        return ob;
    }



    /**
     * Narrowing form of objectFieldOffset: the long offset is cast to int, so only offsets within
     * int range come back unchanged.
     */
    int fieldOffset(Object ob)
    {
        int ret = 0;
        try
        {
            final FieldBackend f = (FieldBackend) ob;
            if (secured) {
                if (checkField(f, true)) {
                    final Field backendField = f.getBackendField();
                    if (!checkAccess(backendField.getDeclaringClass(), false)) {
                        return -1;
                    }
                    ret = (int) UnsafeUtils.objectFieldOffset(backendField);
                } else {
                    if (throwOnAccess)
                        throw new IllegalAccessError();
                    else
                        return -1;
                }
            } else {
                final Field backendField = f.getBackendField();
                ret = (int) UnsafeUtils.objectFieldOffset(backendField);
            }
        }
        catch (ClassCastException e)
        {
            VMLog.__assert(false, (Throwable) e);
        }
        return ret;
    }


    /**
     * Takes the base from the first static field that getDeclaredFields lists; inherited fields
     * are not considered, and a class declaring no static field gives null.
     */
    private Object staticFieldBase0(Class<?> ob)
    {
        final Field[] fields = ob.getDeclaredFields();

        for (int i = 0; i < fields.length; i++)
        {
            int modifiers = fields[i].getModifiers();
            if (Modifier.isStatic(modifiers))
            {
                return UnsafeUtils.staticFieldBase(fields[i]);
            }
        }

        return null;
    }

    /**
     * Rejection in secured mode gives null, the same value as a class with no static fields.
     */
    public Object staticFieldBase(Class ob)
    {
        if (secured) if (!checkAccess(ob, false)) return null;
        return staticFieldBase0(ob);
    }

    /**
     * A rejected class is not initialized and the caller is not told unless throwOnAccess is set.
     */
    public void ensureClassInitialized(Class ob)
    {
        if (secured) if (!checkAccess(ob, false)) return;
        UnsafeUtils.ensureClassInitialized(ob);
    }


    public int addressSize()
    {
        return UnsafeUtils.addressSize();
    }

    public int pageSize()
    {
        return UnsafeUtils.pageSize();
    }

    /**
     * A rejected class yields null instead of a new instance; InstantiationException from
     * UnsafeUtils is passed on.
     */
    public Object allocateInstance(Class ob) throws InstantiationException {
        if (secured) if (!checkAccess(ob, false)) return null;
        return UnsafeUtils.allocateInstanceThrowsException(ob);
    }


    /**
     * Unlike the field accessors there is no null guard, so in secured mode a null ob fails with
     * NullPointerException at getClass; a rejected class is not locked.
     */
    public void monitorEnter(Object ob)
    {
        if (secured) if (!checkAccess(ob.getClass(), false)) return;
        UnsafeUtils.monitorEnter(ob);
    }

    /**
     * Checked the same way as monitorEnter, so for a rejected class both the enter and the exit
     * are skipped.
     */
    public void monitorExit(Object ob)
    {
        if (secured) if (!checkAccess(ob.getClass(), false)) return;
        UnsafeUtils.monitorExit(ob);
    }

    public boolean tryMonitorEnter(Object ob)
    {
        // A rejected class returns false, as if the monitor were unavailable.
        if (secured) if (!checkAccess(ob.getClass(), false)) return false;
        return UnsafeUtils.tryMonitorEnter(ob);
    }

    public void throwException(Throwable ob)
    {
        UnsafeUtils.throwException(ob);
    }

    /**
     * Unparks the thread returned by the backend's getLocalThread, not the ThreadBackend itself.
     */
    public void unpark(ThreadBackend t)
    {
        UnsafeUtils.unpark(t.getLocalThread());
    }

    /**
     * Applies to the calling thread and takes no object, so nothing is checked.
     */
    public void park(boolean b, long l)
    {
        UnsafeUtils.park(b,l);
    }

    public int getLoadAverage(double[] ds, int in)
    {
        return UnsafeUtils.getLoadAverage(ds, in);
    }


    public static boolean isUsevirtualaddresses()
    {
        return useVirtualAddresses;
    }
    public static boolean isSecured()
    {
        return secured;
    }
    public static boolean isThrowOnIllegalaccess()
    {
        return throwOnIllegalAccess;
    }

    public static boolean shouldBeInitialized(Class ob)
    {
        return UnsafeUtils.shouldBeInitialized(ob);
    }

    /**
     * DBB memory goes straight to UnsafeUtils; it is neither recorded in allocBlocks nor zeroed
     * here.
     */
    public static long allocateDBBMemory(long l)
    {
        return UnsafeUtils.allocateDBBMemory(l);
    }
    public static long reallocateDBBMemory(long address, long bytes)
    {
        return UnsafeUtils.reallocateDBBMemory(address, bytes);
    }

    public static void freeDBBMemory(long l)
    {
        UnsafeUtils.freeDBBMemory(l);
    }

	/**
	 * Created on the first call to getUnsafeBackendJava8Instance and reused afterwards.
	 */
	private static MethodAccess<UnsafeBackend> UNSAFE_BACKEND_JAVA_8_NEW_INSTANCE;

	/**
	 * Calls UnsafeBackendJava8.newInstance(Class, boolean) through MethodAccess using its method
	 * descriptor, and returns the result typed as UnsafeBackend.
	 */
	public static UnsafeBackend getUnsafeBackendJava8Instance(Class clazz, boolean throwOnAccess) {
		if (UNSAFE_BACKEND_JAVA_8_NEW_INSTANCE == null) {
			UNSAFE_BACKEND_JAVA_8_NEW_INSTANCE = new MethodAccess<>(
				BuiltInSelfTest.REFLECTION,
				"valvirel/host/util/concurrent/UnsafeBackendJava8.newInstance(Ljava/lang/Class;Z)Lvalvirel/host/util/concurrent/UnsafeBackendJava8;");
		}
		return UNSAFE_BACKEND_JAVA_8_NEW_INSTANCE.invokeStatic(clazz, throwOnAccess);
	}

}
