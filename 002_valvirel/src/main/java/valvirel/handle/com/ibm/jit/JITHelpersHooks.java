/*
 * Emulates the internal JIT helper class by hooking its static initializer and methods, with each
 * call handled by a backend object. The initializer hook creates one shared instance, stores it in
 * the class's static field and attaches a new backend to that instance's tag. The instance hooks
 * then read the backend back from the tag they are given and forward their arguments unchanged.
 * The initializer hook must therefore run before any instance hook, or there is no backend on the
 * tag to read. getHelpers hands out the shared instance only to callers whose class loader is
 * null.
 */
package valvirel.handle.com.ibm.jit;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Field;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.handle.lang.SunReflectionHandle;
import valvirel.handle.lang.reflect.FieldHooks;
import valvirel.host.com.ibm.jit.JITHelpersBackend;
import valvirel.host.lang.reflect.FieldBackend;

/**
 * com.ibm.jit.JITHelpers method hooks
 *
 */
@Inaccessible
public class JITHelpersHooks {
    /**
     * Built from the self-test configuration constant and the internal class name. It is used only
     * by the initializer hook to allocate the shared instance.
     */
    static private final ObjectAccess JIT_HELPERS_ACCESS =
            new ObjectAccess(BuiltInSelfTest.CRYPTO,"com/ibm/jit/JITHelpers");

    /**
     * Names the static field of the hooked class that the initializer hook fills with the shared
     * instance.
     */
    static private final FieldAccess HELPERS_FIELD =
            new FieldAccess(BuiltInSelfTest.CRYPTO,"com/ibm/jit/JITHelpers.helpers");

    /**
     * The single shared instance, written once by the clinit hook and returned by getHelpers. It
     * stays null until that hook runs, so getHelpers called earlier would return null.
     */
    static private Object helpers;

    /**
     * Every instance hook goes through here to reach its backend by casting the tag's reference.
     * If the reference is null, the forwarding call in the hook throws NullPointerException. If it
     * holds some other type, the cast throws ClassCastException.
     */
    static private JITHelpersBackend getBackend(Tag tag) {
        // the backend attached to the helpers instance in clinit
        return (JITHelpersBackend)tag.reference;
    }


    /**
     * Static hooks such as this one take the Tag and a Class argument instead of a receiver. The
     * steps below must stay in order: the instance has to exist before it is published or before
     * its tag can be given a backend.
     */
    @MethodHookFor( method = "com/ibm/jit/JITHelpers.<clinit>()V",
            override = false,
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    static public void clinit(Tag tag, Class<?> clazz) {
        // The instance is allocated through ObjectAccess instead of a normal constructor call.
        helpers = JIT_HELPERS_ACCESS.allocateInstance();
        // The receiver argument is null because the target is a static field. After this step,
        // code that reads the field sees the same object that getHelpers returns.
        HELPERS_FIELD.setObject(null,helpers);
        // Each clinit run creates a fresh backend and attaches it to the instance's tag. This is
        // the link getBackend reads back on every later instance call.
        TagAccessor.getTag(helpers).reference = JITHelpersBackend.newHelpers();
    }


    @MethodHookFor( method = "com/ibm/jit/JITHelpers.getHelpers()Lcom/ibm/jit/JITHelpers;",
            override = false,
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    static public Object getHelpers(Tag tag, Class<?> clazz) {
        // Looks two frames up the stack for the caller's class. A null class loader means the
        // bootstrap loader, so only bootstrap-loaded classes get the instance and every other
        // caller gets SecurityException.
        if (SunReflectionHandle.getCallerClass(null,null,2).getClassLoader() != null)
            throw new SecurityException("JITHelpers");
        return helpers;
    }


    /**
     * Instance hooks put Tag and the receiver first, followed by the arguments from the
     * descriptor. Here the single Class argument is passed straight to the backend.
     */
    @MethodHookFor( method = "com/ibm/jit/JITHelpers.getSuperclass(Ljava/lang/Class;)Ljava/lang/Class;",
            override = false,
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    static public Class getSuperclass(Tag tag, Object this_, Class<?> clazz) {
        return getBackend(tag).getSuperclass(clazz);
    }


    /**
     * There is no receiver here, so no backend is looked up from the tag. A static backend method
     * supplies the value, and it is the same whichever instance exists.
     */
    @MethodHookFor( method = "com/ibm/jit/JITHelpers.javaLangClassJ9ClassOffset()I",
            override = false,
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    static public int javaLangClassJ9ClassOffset(Tag tag, Class<?> clazz) {
        return JITHelpersBackend.javaLangClassJ9ClassOffset();
    }


    /**
     * The two long arguments and the int are passed on to the backend as given; this hook does no
     * checks or conversions of its own.
     */
    @MethodHookFor( method = "com/ibm/jit/JITHelpers.transformedEncodeUTF16Big(JJI)I",
            override = false,
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    static public int transformedEncodeUTF16Big(Tag tag, Object this_,
            long ptr1, long ptr2, int int3) {
        return getBackend(tag).transformedEncodeUTF16Big(ptr1,ptr2,int3);
    }


    /**
     * Mirrors the big-endian hook above and differs only in the backend method it calls.
     */
    @MethodHookFor( method = "com/ibm/jit/JITHelpers.transformedEncodeUTF16Little(JJI)I",
            override = false,
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    static public int transformedEncodeUTF16Little(Tag tag, Object this_,
            long ptr1, long ptr2, int int3) {
        return getBackend(tag).transformedEncodeUTF16Little(ptr1,ptr2,int3);
    }


    /**
     * Returns nothing, so the hook's only effect is whatever the backend method does.
     */
    @MethodHookFor( method = "com/ibm/jit/JITHelpers.GPUHelper()V",
            override = false,
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    static public void GPUHelper(Tag tag, Object this_) {
        getBackend(tag).GPUHelper();
    }


    /**
     * The answer comes from the backend that the clinit hook attached, not from this class.
     */
    @MethodHookFor( method = "com/ibm/jit/JITHelpers.is32Bit()Z",
            override = false,
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    static public boolean is32Bit(Tag tag, Object this_) {
        return getBackend(tag).is32Bit();
    }


    /**
     * This hook and the three size getters that follow take no arguments beyond the receiver, and
     * each returns the backend's value as is.
     */
    @MethodHookFor( method = "com/ibm/jit/JITHelpers.getNumBitsInReferenceField()I",
            override = false,
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    static public int getNumBitsInReferenceField(Tag tag, Object this_) {
        return getBackend(tag).getNumBitsInReferenceField();
    }


    @MethodHookFor( method = "com/ibm/jit/JITHelpers.getNumBytesInReferenceField()I",
            override = false,
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    static public int getNumBytesInReferenceField(Tag tag, Object this_) {
        return getBackend(tag).getNumBytesInReferenceField();
    }


    @MethodHookFor( method = "com/ibm/jit/JITHelpers.getNumBitsInDescriptionWord()I",
            override = false,
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    static public int getNumBitsInDescriptionWord(Tag tag, Object this_) {
        return getBackend(tag).getNumBitsInDescriptionWord();
    }


    @MethodHookFor( method = "com/ibm/jit/JITHelpers.getNumBytesInDescriptionWord()I",
            override = false,
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    static public int getNumBytesInDescriptionWord(Tag tag, Object this_) {
        return getBackend(tag).getNumBytesInDescriptionWord();
    }


    /**
     * Like the getters above, it forwards with no arguments and returns the backend's value
     * unchanged.
     */
    @MethodHookFor( method = "com/ibm/jit/JITHelpers.getNumBytesInJ9ObjectHeader()I",
            override = false,
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    static public int getNumBytesInJ9ObjectHeader(Tag tag, Object this_) {
        return getBackend(tag).getNumBytesInJ9ObjectHeader();
    }


    /**
     * The 32-bit hooks from here on take and return int handles. For example, the descriptor
     * "(Ljava/lang/Class;)I" becomes a Class parameter and an int result, after the leading Tag
     * and receiver.
     */
    @MethodHookFor( method = "com/ibm/jit/JITHelpers.getJ9ClassFromClass32(Ljava/lang/Class;)I",
            override = false,
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    static public int getJ9ClassFromClass32(Tag tag, Object this_, Class clazz) {
        return getBackend(tag).getJ9ClassFromClass32(clazz);
    }


    /**
     * Reverses the lookup above: the int handle goes in and the backend supplies the Class.
     */
    @MethodHookFor( method = "com/ibm/jit/JITHelpers.getClassFromJ9Class32(I)Ljava/lang/Class;",
            override = false,
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    static public Class getClassFromJ9Class32(Tag tag, Object this_, int int1) {
        return getBackend(tag).getClassFromJ9Class32(int1);
    }


    /**
     * Takes the same kind of int handle as the class-from-handle hook above and returns an int.
     */
    @MethodHookFor( method = "com/ibm/jit/JITHelpers.getTotalInstanceSizeFromJ9Class32(I)I",
            override = false,
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    static public int getTotalInstanceSizeFromJ9Class32(Tag tag, Object this_, int int1) {
        return getBackend(tag).getTotalInstanceSizeFromJ9Class32(int1);
    }


    /**
     * Like the size hook above: one int handle in, one int out.
     */
    @MethodHookFor( method = "com/ibm/jit/JITHelpers.getInstanceDescriptionFromJ9Class32(I)I",
            override = false,
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    static public int getInstanceDescriptionFromJ9Class32(Tag tag, Object this_, int int1) {
        return getBackend(tag).getInstanceDescriptionFromJ9Class32(int1);
    }


    /**
     * Its int argument is passed to the backend as is, with no range check.
     */
    @MethodHookFor( method = "com/ibm/jit/JITHelpers.getDescriptionWordFromPtr32(I)I",
            override = false,
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    static public int getDescriptionWordFromPtr32(Tag tag, Object this_, int int1) {
        return getBackend(tag).getDescriptionWordFromPtr32(int1);
    }


    /**
     * The 64-bit hooks from here on use long values where the 32-bit hooks use int; here
     * descriptor "(Ljava/lang/Class;)J" gives a long result.
     */
    @MethodHookFor( method = "com/ibm/jit/JITHelpers.getJ9ClassFromClass64(Ljava/lang/Class;)J",
            override = false,
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    static public long getJ9ClassFromClass64(Tag tag, Object this_, Class clazz) {
        return getBackend(tag).getJ9ClassFromClass64(clazz);
    }


    /**
     * The long handle goes to the backend unchanged, and the Class it returns is returned as is.
     */
    @MethodHookFor( method = "com/ibm/jit/JITHelpers.getClassFromJ9Class64(J)Ljava/lang/Class;",
            override = false,
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    static public Class getClassFromJ9Class64(Tag tag, Object this_, long long1) {
        return getBackend(tag).getClassFromJ9Class64(long1);
    }


    /**
     * Returns a long, matching the "J" return type in its descriptor.
     */
    @MethodHookFor( method = "com/ibm/jit/JITHelpers.getTotalInstanceSizeFromJ9Class64(J)J",
            override = false,
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    static public long getTotalInstanceSizeFromJ9Class64(Tag tag, Object this_, long long1) {
        return getBackend(tag).getTotalInstanceSizeFromJ9Class64(long1);
    }


    /**
     * Like the size hook above: one long in, one long out.
     */
    @MethodHookFor( method = "com/ibm/jit/JITHelpers.getInstanceDescriptionFromJ9Class64(J)J",
            override = false,
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    static public long getInstanceDescriptionFromJ9Class64(Tag tag, Object this_, long long1) {
        return getBackend(tag).getInstanceDescriptionFromJ9Class64(long1);
    }


    /**
     * The long argument is not checked before it is forwarded.
     */
    @MethodHookFor( method = "com/ibm/jit/JITHelpers.getDescriptionWordFromPtr64(J)J",
            override = false,
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    static public long getDescriptionWordFromPtr64(Tag tag, Object this_, long long1) {
        return getBackend(tag).getDescriptionWordFromPtr64(long1);
    }


    /**
     * Forwards the Class directly; no conversion is needed, unlike getSlotIndex below.
     */
    @MethodHookFor( method = "com/ibm/jit/JITHelpers.getNumSlotsInObject(Ljava/lang/Class;)I",
            override = false,
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    static public int getNumSlotsInObject(Tag tag, Object this_, Class clazz) {
        return getBackend(tag).getNumSlotsInObject(clazz);
    }


    @MethodHookFor( method = "com/ibm/jit/JITHelpers.getSlotIndex(Ljava/lang/reflect/Field;)I",
            override = false,
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    static public int getSlotIndex(Tag tag, Object this_, Field field) {
        // The backend works on FieldBackend objects, not reflection Fields. The Field is first
        // swapped for the backend attached to it; if none is attached, that value is passed on as
        // it is.
        return getBackend(tag).getSlotIndex(
                PrivilegedAccessor.getFieldBackend(field));
    }


    @MethodHookFor( method = "com/ibm/jit/JITHelpers.isDescriptorPointerTagged(IJ)Z",
            override = false,
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    static public boolean isDescriptorPointerTagged(Tag tag, Object this_,
            int int1, long long2) {
        // The int and long arguments reach the backend in their original order.
        return getBackend(tag).isDescriptorPointerTagged(int1,long2);
    }


    @MethodHookFor( method = "com/ibm/jit/JITHelpers.getRomClassFromJ9Class32(I)I",
            override = false,
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    static public int getRomClassFromJ9Class32(Tag tag, Object this_, int int1) {
        // Starts the group of 32-bit class-structure hooks, each taking and returning int.
        return getBackend(tag).getRomClassFromJ9Class32(int1);
    }


    @MethodHookFor( method = "com/ibm/jit/JITHelpers.getSuperClassesFromJ9Class32(I)I",
            override = false,
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    static public int getSuperClassesFromJ9Class32(Tag tag, Object this_, int int1) {
        // Same int-in, int-out form as the hook above.
        return getBackend(tag).getSuperClassesFromJ9Class32(int1);
    }


    @MethodHookFor( method = "com/ibm/jit/JITHelpers.getClassDepthAndFlagsFromJ9Class32(I)I",
            override = false,
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    static public int getClassDepthAndFlagsFromJ9Class32(Tag tag, Object this_, int int1) {
        // Same int-in, int-out form, forwarded as is.
        return getBackend(tag).getClassDepthAndFlagsFromJ9Class32(int1);
    }


    @MethodHookFor( method = "com/ibm/jit/JITHelpers.getBackfillOffsetFromJ9Class32(I)I",
            override = false,
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    static public int getBackfillOffsetFromJ9Class32(Tag tag, Object this_, int int1) {
        // Last of the 32-bit class-structure hooks, forwarded unchanged.
        return getBackend(tag).getBackfillOffsetFromJ9Class32(int1);
    }


    @MethodHookFor( method = "com/ibm/jit/JITHelpers.getArrayShapeFromRomClass32(I)I",
            override = false,
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    static public int getArrayShapeFromRomClass32(Tag tag, Object this_, int int1) {
        // Takes an int, as the "(I)I" descriptor requires.
        return getBackend(tag).getArrayShapeFromRomClass32(int1);
    }


    @MethodHookFor( method = "com/ibm/jit/JITHelpers.getModifiersFromRomClass32(I)I",
            override = false,
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    static public int getModifiersFromRomClass32(Tag tag, Object this_, int int1) {
        // Same "(I)I" form as the array-shape hook above.
        return getBackend(tag).getModifiersFromRomClass32(int1);
    }


    /**
     * The 64-bit counterparts follow; this one takes and returns long, per its "(J)J" descriptor.
     */
    @MethodHookFor( method = "com/ibm/jit/JITHelpers.getRomClassFromJ9Class64(J)J",
            override = false,
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    static public long getRomClassFromJ9Class64(Tag tag, Object this_, long long1) {
        return getBackend(tag).getRomClassFromJ9Class64(long1);
    }


    /**
     * Same "(J)J" form as the hook above.
     */
    @MethodHookFor( method = "com/ibm/jit/JITHelpers.getSuperClassesFromJ9Class64(J)J",
            override = false,
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    static public long getSuperClassesFromJ9Class64(Tag tag, Object this_, long long1) {
        return getBackend(tag).getSuperClassesFromJ9Class64(long1);
    }


    /**
     * Same "(J)J" form, forwarded unchanged.
     */
    @MethodHookFor( method = "com/ibm/jit/JITHelpers.getClassDepthAndFlagsFromJ9Class64(J)J",
            override = false,
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    static public long getClassDepthAndFlagsFromJ9Class64(Tag tag, Object this_, long long1) {
        return getBackend(tag).getClassDepthAndFlagsFromJ9Class64(long1);
    }


    /**
     * Same "(J)J" form as the three hooks above.
     */
    @MethodHookFor( method = "com/ibm/jit/JITHelpers.getBackfillOffsetFromJ9Class64(J)J",
            override = false,
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    static public long getBackfillOffsetFromJ9Class64(Tag tag, Object this_, long long1) {
        return getBackend(tag).getBackfillOffsetFromJ9Class64(long1);
    }


    /**
     * The parameter is long but the result is int, because the descriptor "(J)I" has a long
     * argument and an int return.
     */
    @MethodHookFor( method = "com/ibm/jit/JITHelpers.getArrayShapeFromRomClass64(J)I",
            override = false,
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    static public int getArrayShapeFromRomClass64(Tag tag, Object this_, long long1) {
        return getBackend(tag).getArrayShapeFromRomClass64(long1);
    }


    /**
     * Also "(J)I": a long argument and an int result.
     */
    @MethodHookFor( method = "com/ibm/jit/JITHelpers.getModifiersFromRomClass64(J)I",
            override = false,
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    static public int getModifiersFromRomClass64(Tag tag, Object this_, long long1) {
        return getBackend(tag).getModifiersFromRomClass64(long1);
    }


    /**
     * Takes an int and returns an int.
     */
    @MethodHookFor( method = "com/ibm/jit/JITHelpers.getClassFlagsFromJ9Class32(I)I",
            override = false,
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    static public int getClassFlagsFromJ9Class32(Tag tag, Object this_, int int1) {
        return getBackend(tag).getClassFlagsFromJ9Class32(int1);
    }


    /**
     * Takes a long but still returns an int, matching "(J)I".
     */
    @MethodHookFor( method = "com/ibm/jit/JITHelpers.getClassFlagsFromJ9Class64(J)I",
            override = false,
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    static public int getClassFlagsFromJ9Class64(Tag tag, Object this_, long long1) {
        return getBackend(tag).getClassFlagsFromJ9Class64(long1);
    }


    /**
     * The object is passed to the backend unchanged, and the backend's result is returned
     * directly.
     */
    @MethodHookFor(method = "com/ibm/jit/JITHelpers.optimizedClone(Ljava/lang/Object;)Ljava/lang/Object;",
            override = false,
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    static public Object optimizedClone(Tag tag, Object this_, Object object) {
        return getBackend(tag).optimizedClone(object);
    }


    /**
     * Takes an int and returns a boolean from the backend.
     */
    @MethodHookFor( method = "com/ibm/jit/JITHelpers.isPackedObject32(I)Z",
            override = false,
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    static public boolean isPackedObject32(Tag tag, Object this_, int int1) {
        return getBackend(tag).isPackedObject32(int1);
    }


    /**
     * Takes a long; otherwise the same as the 32-bit form above.
     */
    @MethodHookFor( method = "com/ibm/jit/JITHelpers.isPackedObject64(J)Z",
            override = false,
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    static public boolean isPackedObject64(Tag tag, Object this_, long long1) {
        return getBackend(tag).isPackedObject64(long1);
    }

    /**
     * A nested subclass of the sylara PrivilegedAccessor, through which getSlotIndex turns a
     * reflection Field into the backend that FieldHooks has attached to it.
     */
    @Inaccessible
    static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        static FieldBackend getFieldBackend(Field field) {
            return FieldHooks.getAttachedBackend(field);
        }
    }
}
