/*
 * Dispatches calls from patched code to CodeImpl instances through a jump table indexed by a
 * 64-bit patch key. A key packs the table's timestamp in its high 32 bits and a slot index in its
 * low 32, and nextPatchKey hands keys out. installTrampoline runs the code's load and fills the
 * slot, and patch looks the slot up at run time. updateTimestamp unloads everything and starts a
 * new table with the next timestamp, so keys from older tables stop matching and are skipped. A
 * thread-local records which CodeImpl is running during load, patch and unload.
 */
package valvirel.core.armr.patch;

import renlera.api.core.ArmrApp;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Constructor;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.env.KeepClassMember;
import valvirel.core.logging.CefSeverity;
import valvirel.core.utils.ReflectionUtils;
import valvirel.core.utils.ThrowableUtils;

@Inaccessible
public final class CodeBlockTrampoline {
    private static final boolean showCodeExec = "*".equals(Flag.getValue("com.obnonex.ShowARMRCodeExec"));
    private static final boolean showErrors = Flag.getBoolean("com.obnonex.ShowARMRErrors");
    /**
     * Restored in finally after each call, so nested patch invocations see their own CodeImpl and
     * the outer one again afterwards.
     */
    private static final ThreadLocal<CodeImpl> CURRENT_CODE_IMPL = new ThreadLocal<CodeImpl>();
    /**
     * Volatile so patch reads a fully built table without locking; replaced only under the class
     * lock. The initial table has timestamp 0 and no slots.
     */
    private static volatile JumpTable currentJumpTable = new JumpTable(0, 0);
    /**
     * Next slot to hand out in the current table; reset to zero with each new timestamp.
     */
    private static int nextPatchID;

    private static final class JumpTable {
        static final int DEFAULT_CAPACITY = 30;
        final int timestamp;
        final CodeImpl[] patches;

        JumpTable(int _timestamp, int _size) {
            timestamp = _timestamp;
            patches = new CodeImpl[_size];
        }

        JumpTable(int _size) {
            // A fresh table takes the next timestamp, for example 3 after 2.
            this(1+(currentJumpTable != null ? currentJumpTable.timestamp : 0), _size);
        }

        int size() {
            return patches.length;
        }

        JumpTable increaseSizeTo(int minCapacity) {
            // Grows by half, but to at least both minCapacity and 30: size 0 asked for 1 gives 30,
            // and size 30 asked for 31 gives 45.
            int minSize = Math.max(minCapacity, DEFAULT_CAPACITY);
            int oldCapacity = patches.length;
            int newSize = oldCapacity + (oldCapacity >> 1);
            if (newSize < minSize)
                newSize = minSize;

            // Growth keeps the timestamp, so keys issued before the resize stay valid and their
            // slots are copied over.
            JumpTable table = new JumpTable(timestamp, newSize);
            System.arraycopy(patches, 0, table.patches, 0, patches.length);
            return table;
        }
    }

    @KeepClassMember
    public static FrameImpl patch(FrameImpl frame, long patchKey) throws Throwable {
        // Reads the volatile field once so the timestamp check and the slot lookup use the same
        // table.
        JumpTable table = currentJumpTable;
        if (table.timestamp == extractTimestamp(patchKey)) {
            CodeImpl[] patches = table.patches;
            CodeImpl code = null;
            int patchId = extractPatchID(patchKey);
            if (patchId >= 0 && patchId < patches.length)
                code = patches[patchId];

            // A patch whose code threw is cleared from its slot and is not run again; the frame is
            // returned either way.
            if (code != null && !runPatch(code, frame))
                patches[patchId] = null;
        }
        return frame;
    }

    private static boolean runPatch(CodeImpl code, FrameImpl frame) throws Throwable {
        CodeImpl saved = CURRENT_CODE_IMPL.get();
        CURRENT_CODE_IMPL.set(code);
        try {
            try {
                if (showCodeExec)
                    showCodeInvoke(code);
                code.patch(frame);
            } catch (Throwable ee) {
                if (showErrors)
                    showPatchFailure(ee);
                code.logger.logRuleExecutionFailure(code.patchRule, ee.toString(), CefSeverity.VERY_HIGH);
                return false;
            }
            // An exception the patch placed in the frame is thrown to the patched code here,
            // outside the catch above, so it is not logged as a patch failure.
            Throwable raisedException = FrameImpl.raisedException(frame);
            if (raisedException != null)
                throw raisedException;
            return true;
        } finally {
            CURRENT_CODE_IMPL.set(saved);
        }
    }

    private static void showCodeInvoke(CodeImpl code) {
        ConsoleLogger.debug("ShowARMRCodeExec","invoked "+code.patchRule.getRuleName());
    }

    private static void runLoad(CodeImpl code) throws Throwable {
        CodeImpl saved = CURRENT_CODE_IMPL.get();
        CURRENT_CODE_IMPL.set(code);
        Throwable error = null;
        try {
            try {
                code.load();
            } catch (Throwable ee) {
                error = ee;
                // The error is remembered before rethrowing, so the link failure is logged in
                // finally after the thread-local is restored.
                throw ee;
            }
        } finally {
            CURRENT_CODE_IMPL.set(saved);
            if (error != null)
                code.logger.logRuleLinkFailure(code.patchRule, error.toString(), CefSeverity.VERY_HIGH);
        }
    }

    private static void runUnload(CodeImpl code) throws Throwable {
        CodeImpl saved = CURRENT_CODE_IMPL.get();
        CURRENT_CODE_IMPL.set(code);
        Throwable error = null;
        try {
            try {
                code.unload();
            } catch (Throwable ee) {
                error = ee;
                throw ee;
            }
        } finally {
            CURRENT_CODE_IMPL.set(saved);
            // Unload is logged either way: success as an unlink, failure with the error text.
            if (error == null)
                code.logger.logRuleUnlink(code.patchRule);
            else
                code.logger.logRuleUnlinkFailure(code.patchRule, error.toString());
        }
    }

    static CodeImpl runNewInstance(Class<?> c) throws Exception {
        Constructor<?> constructor = c.getDeclaredConstructor();
        // The generated class is declared without public, so its default constructor is not public
        // and reflection must override access.
        constructor.setAccessible(true);
        return (CodeImpl) constructor.newInstance();
    }

    private static void showPatchFailure(Throwable ee) {
        ConsoleLogger.severe("ARMR patch failed with "+ee.getClass().getName() + "\n" + ThrowableUtils.toString(ee));
    }

    static synchronized void updateTimestamp(int tableSize) {
        // Every installed code of the outgoing table is unloaded first; unload errors are
        // swallowed so one failure cannot stop the rest.
        CodeImpl[] codeToUnload = currentJumpTable.patches;
        if (codeToUnload != null) {
            for(CodeImpl code : codeToUnload) {
                if (code != null) {
                    try {
                        runUnload(code);
                    } catch (Throwable ee) {
                    }
                }
            }
        }
        // tableSize only sets the starting capacity; nextPatchKey grows the table as slots are
        // requested.
        currentJumpTable = new JumpTable(tableSize);
        nextPatchID = 0;
    }

    static synchronized Throwable installTrampoline(long patchKey, CodeImpl code) {
        if (code == null)
            return null;

        try {
            // A load failure is returned rather than thrown, and the code is then not installed.
            runLoad(code);
        } catch (Throwable ee) {
            return ee;
        }

        CodeImpl[] patches = currentJumpTable.patches;
        int patchId = extractPatchID(patchKey);
        if (patchId < 0 || patchId >= patches.length) {
            if (BuiltInSelfTest.RULES2.isEnabled())
                BuiltInSelfTest.RULES2.fail("Invalid patch ID '"+patchId+"'");
            return null;
        }
        patches[patchId] = code;
        return null;
    }

    static synchronized long nextPatchKey() {
        // The table grows when the following id would fall outside it, so the slot for the
        // returned id always exists. For example, timestamp 2 and id 5 give key
        // 0x0000000200000005.
        long id = nextPatchID;
        int size = currentJumpTable.size();
        nextPatchID += 1;
        if (nextPatchID >= size)
            currentJumpTable = currentJumpTable.increaseSizeTo(nextPatchID+1);
        return ((long)currentJumpTable.timestamp << 32) | (id & 0xFFFFFFFFL);
    }


    private static int extractTimestamp(long patchKey) {
        // An arithmetic shift followed by the int cast keeps exactly the high 32 bits.
        return (int)(patchKey >> 32);
    }

    private static int extractPatchID(long patchKey) {
        // Casting truncates to the low 32 bits, undoing the mask in nextPatchKey.
        return (int)patchKey;
    }

    public static long getCurrentTimeStamp() {
        return currentJumpTable.timestamp;
    }

    public static CodeImpl currentCodeImpl() {
        return CURRENT_CODE_IMPL.get();
    }

    public static ClassLoader currentCodeImplLoader() {
        // Returns the loader of the first CodeImpl subclass in getCallerClasses order, or null
        // when no such class is found.
        for(Class<?> clzz:ReflectionUtils.getCallerClasses())
            if (CodeImpl.class.isAssignableFrom(clzz))
                return clzz.getClassLoader();
        return null;
    }

    public static ArmrApp getApp(CodeImpl code) {
        return code.patchRule.getApp();
    }

    public static String getRuleName(CodeImpl code) {
        return code.patchRule.getRuleName().toString();
    }
}
