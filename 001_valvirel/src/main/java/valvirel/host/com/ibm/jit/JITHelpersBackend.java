package valvirel.host.com.ibm.jit;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.host.lang.reflect.FieldBackend;

/**
 * Wraps the host's shared JITHelpers object and forwards each call to it through handles resolved
 * by descriptor string. Paired 32/64 methods differ only in width: the 32 variants pass and return
 * addresses as int, the 64 variants as long.
 */
@Inaccessible
public class JITHelpersBackend {
    private static final MethodAccess JAVA_LANG_CLASS_J9_CLASS_OFFSET = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jit/JITHelpers.javaLangClassJ9ClassOffset()I");
    private static final MethodAccess TRANSFORMED_ENCODE_UTF16_BIG = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jit/JITHelpers.transformedEncodeUTF16Big(JJI)I");
    private static final MethodAccess TRANSFORMED_ENCODE_UTF16_LITTLE = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jit/JITHelpers.transformedEncodeUTF16Little(JJI)I");
    /**
     * The handle resolves JITHelpers.GPUHelper()V, and GPUHelper below calls it.
     */
    private static final MethodAccess GNU_HELPER = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jit/JITHelpers.GPUHelper()V");
    private static final MethodAccess IS_32_BIT = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jit/JITHelpers.is32Bit()Z");
    private static final MethodAccess GET_NUM_BITS_IN_REFERENCE_FIELD = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jit/JITHelpers.getNumBitsInReferenceField()I");
    private static final MethodAccess GET_NUM_BYTES_IN_REFERENCE_FIELD = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jit/JITHelpers.getNumBytesInReferenceField()I");
    private static final MethodAccess GET_NUM_BITS_IN_DESCRIPTION_WORD = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jit/JITHelpers.getNumBitsInDescriptionWord()I");
    private static final MethodAccess GET_NUM_BYTES_IN_DESCRIPTION_WORD = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jit/JITHelpers.getNumBytesInDescriptionWord()I");
    private static final MethodAccess GET_NUM_BYTES_IN_J9_OBJECT_HEADER = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jit/JITHelpers.getNumBytesInJ9ObjectHeader()I");
    private static final MethodAccess GET_J9_CLASS_FROM_CLASS_32 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jit/JITHelpers.getJ9ClassFromClass32(Ljava/lang/Class;)I");
    private static final MethodAccess GET_CLASS_FROM_J9_CLASS_32 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jit/JITHelpers.getClassFromJ9Class32(I)Ljava/lang/Class;");
    private static final MethodAccess GET_TOTAL_INSTANCE_SIZE_FROM_J9_CLASS_32 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jit/JITHelpers.getTotalInstanceSizeFromJ9Class32(I)I");
    private static final MethodAccess GET_INSTANCE_DESCRIPTION_FROM_J9_CLASS_32 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jit/JITHelpers.getInstanceDescriptionFromJ9Class32(I)I");
    private static final MethodAccess GET_DESCRIPTION_WORD_FROM_PTR_32 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jit/JITHelpers.getDescriptionWordFromPtr32(I)I");
    private static final MethodAccess GET_J9_CLASS_FROM_CLASS_64 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jit/JITHelpers.getJ9ClassFromClass64(Ljava/lang/Class;)J");
    private static final MethodAccess GET_CLASS_FROM_J9_CLASS_64 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jit/JITHelpers.getClassFromJ9Class64(J)Ljava/lang/Class;");
    private static final MethodAccess GET_TOTAL_INSTANCE_SIZE_FROM_J9_CLASS_64 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jit/JITHelpers.getTotalInstanceSizeFromJ9Class64(J)J");
    private static final MethodAccess GET_INSTANCE_DESCRIPTION_FROM_J9_CLASS_64 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jit/JITHelpers.getInstanceDescriptionFromJ9Class64(J)J");
    private static final MethodAccess GET_DESCRIPTION_WORD_FROM_PTR_64 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jit/JITHelpers.getDescriptionWordFromPtr64(J)J");
    private static final MethodAccess GET_NUM_SLOTS_IN_OBJECT = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jit/JITHelpers.getNumSlotsInObject(Ljava/lang/Class;)I");
    private static final MethodAccess GET_SLOT_INDEX = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jit/JITHelpers.getSlotIndex(Ljava/lang/reflect/Field;)I");
    private static final MethodAccess IS_DESCRIPTOR_POINTER_TAGGED = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jit/JITHelpers.isDescriptorPointerTagged(IJ)Z");
    private static final MethodAccess GET_ROM_CLASS_FROM_J9_CLASS_32 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jit/JITHelpers.getRomClassFromJ9Class32(I)I");
    private static final MethodAccess GET_SUPER_CLASSES_FROM_J9_32 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jit/JITHelpers.getSuperClassesFromJ9Class32(I)I");
    private static final MethodAccess GET_CLASS_DEPTH_AND_FLAGS_FROM_J9_CLASS_32 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jit/JITHelpers.getClassDepthAndFlagsFromJ9Class32(I)I");
    private static final MethodAccess GET_BACKFILL_OFFSET_FROM_J9_CLASS_32 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jit/JITHelpers.getBackfillOffsetFromJ9Class32(I)I");
    private static final MethodAccess GET_ARRAY_SHAPE_FROM_ROM_CLASS_32 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jit/JITHelpers.getArrayShapeFromRomClass32(I)I");
    private static final MethodAccess GET_MODIFIERS_FROM_ROM_CLASS_32 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jit/JITHelpers.getModifiersFromRomClass32(I)I");
    private static final MethodAccess GET_ROM_CLASS_FROM_J9_CLASS_64 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jit/JITHelpers.getRomClassFromJ9Class64(J)J");
    private static final MethodAccess GET_SUPER_CLASSES_FROM_J9_CLASS_64 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jit/JITHelpers.getSuperClassesFromJ9Class64(J)J");
    private static final MethodAccess GET_CLASS_DEPTH_AND_FLAGS_FROM_J9_CLASS_64 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jit/JITHelpers.getClassDepthAndFlagsFromJ9Class64(J)J");
    private static final MethodAccess GET_BACKFILL_OFFSET_FROM_J9_CLASS_64 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jit/JITHelpers.getBackfillOffsetFromJ9Class64(J)J");
    /**
     * The 64-bit ROM class helpers take a long but return int, so they use invokeInt. The 64-bit
     * J9Class helpers above return long and use invokeLong.
     */
    private static final MethodAccess GET_ARRAY_SHAPE_FROM_ROM_CLASS_64 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jit/JITHelpers.getArrayShapeFromRomClass64(J)I");
    private static final MethodAccess GET_MODIFIERS_FROM_ROM_CLASS_64 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jit/JITHelpers.getModifiersFromRomClass64(J)I");
    private static final MethodAccess GET_CLASS_FLAGS_FROM_J9_CLASS_32 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jit/JITHelpers.getClassFlagsFromJ9Class32(I)I");
    private static final MethodAccess GET_CLASS_FLAGS_FROM_J9_CLASS_64 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jit/JITHelpers.getClassFlagsFromJ9Class64(J)I");
    private static final MethodAccess GET_SUPER_CLASS = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jit/JITHelpers.getSuperclass(Ljava/lang/Class;)Ljava/lang/Class;");
    private static final ConstructorAccess CONSTRUCTOR = new ConstructorAccess(BuiltInSelfTest.REFLECTION,"com/ibm/jit/JITHelpers.<init>()V");
    private static final MethodAccess OPTIMIZED_CLONE = new MethodAccess(BuiltInSelfTest.REFLECTION,"com/ibm/jit/JITHelpers.optimizedClone(Ljava/lang/Object;)Ljava/lang/Object;");
    private static final MethodAccess IS_PACKED_OBJECT_32 = new MethodAccess(BuiltInSelfTest.REFLECTION,"com/ibm/jit/JITHelpers.isPackedObject32(I)Z");
    private static final MethodAccess IS_PACKED_OBJECT_64 = new MethodAccess(BuiltInSelfTest.REFLECTION,"com/ibm/jit/JITHelpers.isPackedObject64(J)Z");
    
    /**
     * Receiver for every instance call. It holds the object read from the static
     * JITHelpers.helpers field.
     */
    private Object helpers;
    
    /**
     * The single shared wrapper, set once in the static block.
     */
    private static JITHelpersBackend backend;
    
    // Wraps the host's shared JITHelpers.helpers instance once for all callers.
    static
    {
    	// This static field read runs once during class initialization. If it throws, the class
    	// fails to initialize and every later use of the class fails.
    	Object object  =(new FieldAccess("com/ibm/jit/JITHelpers.helpers")).getObject(null);
		backend = new JITHelpersBackend(object);
    }
    
    /**
     * Despite the name, this always returns the one shared instance built in the static block. No
     * new host object is created.
     */
    static public JITHelpersBackend newHelpers()
    {
		return backend; 
    }

    private JITHelpersBackend(Object helpers) {
        this.helpers = helpers;
    }

    /**
     * Invoked with a null receiver, so it does not touch helpers and works as a static call.
     */
    public static int javaLangClassJ9ClassOffset() {
        return JAVA_LANG_CLASS_J9_CLASS_OFFSET.invokeInt(null);
    }
    
    /**
     * Returns the host's result as Object; the caller must cast it to the expected type.
     */
    public Object optimizedClone(Object obj) {
    	return OPTIMIZED_CLONE.invoke(helpers, obj);
	}
    
    /**
     * Takes the object address as int; isPackedObject64 takes the same address as long.
     */
    public boolean isPackedObject32(int object)
	{
		return IS_PACKED_OBJECT_32.invokeBoolean(helpers, object);
	}
		
	
	public boolean isPackedObject64(long object)
	{
		return IS_PACKED_OBJECT_64.invokeBoolean(helpers, object);
	}

    /**
     * Both pointers are raw addresses passed as long, whatever the address width. The int result
     * is whatever the host method returns.
     */
    public int transformedEncodeUTF16Big(long inputPtr, long outputPtr, int sizeOfInput) {
        return TRANSFORMED_ENCODE_UTF16_BIG.invokeInt(helpers, inputPtr, outputPtr, sizeOfInput);
    }

    public int transformedEncodeUTF16Little(long inputPtr, long outputPtr, int sizeOfInput) {
        return TRANSFORMED_ENCODE_UTF16_LITTLE.invokeInt(helpers, inputPtr, outputPtr, sizeOfInput);
    }

    public void GPUHelper() {
        GNU_HELPER.invoke(helpers);
    }

    public boolean is32Bit() {
        return IS_32_BIT.invokeBoolean(helpers);
    }

    public int getNumBitsInReferenceField() {
        return GET_NUM_BITS_IN_REFERENCE_FIELD.invokeInt(helpers);
    }

    public int getNumBytesInReferenceField() {
        return GET_NUM_BYTES_IN_REFERENCE_FIELD.invokeInt(helpers);
    }

    public int getNumBitsInDescriptionWord() {
        return GET_NUM_BITS_IN_DESCRIPTION_WORD.invokeInt(helpers);
    }

    public int getNumBytesInDescriptionWord() {
        return GET_NUM_BYTES_IN_DESCRIPTION_WORD.invokeInt(helpers);
    }

    public int getNumBytesInJ9ObjectHeader() {
        return GET_NUM_BYTES_IN_J9_OBJECT_HEADER.invokeInt(helpers);
    }

    public int getJ9ClassFromClass32(Class clazz) {
        return GET_J9_CLASS_FROM_CLASS_32.invokeInt(helpers, clazz);
    }

    /**
     * The cast lets a null result through. A non-Class result would throw ClassCastException here.
     */
    public Class getClassFromJ9Class32(int J9Class) {
        return (Class)GET_CLASS_FROM_J9_CLASS_32.invoke(helpers, J9Class);
    }

    public int getTotalInstanceSizeFromJ9Class32(int J9Class) {
        return GET_TOTAL_INSTANCE_SIZE_FROM_J9_CLASS_32.invokeInt(helpers, J9Class);
    }

    public int getInstanceDescriptionFromJ9Class32(int J9Class) {
        return GET_INSTANCE_DESCRIPTION_FROM_J9_CLASS_32.invokeInt(helpers, J9Class);
    }

    public int getDescriptionWordFromPtr32(int pointer) {
        return GET_DESCRIPTION_WORD_FROM_PTR_32.invokeInt(helpers, pointer);
    }

    public long getJ9ClassFromClass64(Class clazz) {
        return GET_J9_CLASS_FROM_CLASS_64.invokeLong(helpers, clazz);
    }

    /**
     * Same cast rule as the 32-bit lookup. Only the width of the J9Class argument differs.
     */
    public Class getClassFromJ9Class64(long J9Class) {
        return (Class)GET_CLASS_FROM_J9_CLASS_64.invoke(helpers, J9Class);
    }

    public long getTotalInstanceSizeFromJ9Class64(long J9Class) {
        return GET_TOTAL_INSTANCE_SIZE_FROM_J9_CLASS_64.invokeLong(helpers, J9Class);
    }

    public long getInstanceDescriptionFromJ9Class64(long J9Class) {
        return GET_INSTANCE_DESCRIPTION_FROM_J9_CLASS_64.invokeLong(helpers, J9Class);
    }

    public long getDescriptionWordFromPtr64(long pointer) {
        return GET_DESCRIPTION_WORD_FROM_PTR_64.invokeLong(helpers, pointer);
    }

    public int getNumSlotsInObject(Class clazz) {
        return GET_NUM_SLOTS_IN_OBJECT.invokeInt(helpers, clazz);
    }

    /**
     * The host method takes a reflect Field, so the wrapper is unwrapped first. A null field
     * throws NullPointerException before the host is reached.
     */
    public int getSlotIndex(FieldBackend field) {
        return GET_SLOT_INDEX.invokeInt(helpers, field.getBackendField());
    }

    /**
     * Arguments go in descriptor order (IJ): the int epoch first, then the tagged long pointer.
     */
    public boolean isDescriptorPointerTagged(int epoch, long pointerWithTag) {
        return IS_DESCRIPTOR_POINTER_TAGGED.invokeBoolean(helpers, epoch, pointerWithTag);
    }

    public int getRomClassFromJ9Class32(int J9Class) {
        return GET_ROM_CLASS_FROM_J9_CLASS_32.invokeInt(helpers, J9Class);
    }

    public int getSuperClassesFromJ9Class32(int J9Class) {
        return GET_SUPER_CLASSES_FROM_J9_32.invokeInt(helpers, J9Class);
    }

    public int getClassDepthAndFlagsFromJ9Class32(int J9Class) {
        return GET_CLASS_DEPTH_AND_FLAGS_FROM_J9_CLASS_32.invokeInt(helpers, J9Class);
    }

    public int getBackfillOffsetFromJ9Class32(int J9Class) {
        return GET_BACKFILL_OFFSET_FROM_J9_CLASS_32.invokeInt(helpers, J9Class);
    }

    public int getArrayShapeFromRomClass32(int romClass) {
        return GET_ARRAY_SHAPE_FROM_ROM_CLASS_32.invokeInt(helpers, romClass);
    }

    public int getModifiersFromRomClass32(int romClass) {
        return GET_MODIFIERS_FROM_ROM_CLASS_32.invokeInt(helpers, romClass);
    }

    public long getRomClassFromJ9Class64(long J9Class) {
        return GET_ROM_CLASS_FROM_J9_CLASS_64.invokeLong(helpers, J9Class);
    }

    public long getSuperClassesFromJ9Class64(long J9Class) {
        return GET_SUPER_CLASSES_FROM_J9_CLASS_64.invokeLong(helpers, J9Class);
    }

    public long getClassDepthAndFlagsFromJ9Class64(long J9Class) {
        return GET_CLASS_DEPTH_AND_FLAGS_FROM_J9_CLASS_64.invokeLong(helpers, J9Class);
    }

    public long getBackfillOffsetFromJ9Class64(long J9Class) {
        return GET_BACKFILL_OFFSET_FROM_J9_CLASS_64.invokeLong(helpers, J9Class);
    }

    public int getArrayShapeFromRomClass64(long romClass) {
        return GET_ARRAY_SHAPE_FROM_ROM_CLASS_64.invokeInt(helpers, romClass);
    }

    public int getModifiersFromRomClass64(long romClass) {
        return GET_MODIFIERS_FROM_ROM_CLASS_64.invokeInt(helpers, romClass);
    }

    public int getClassFlagsFromJ9Class32(int J9Class) {
        return GET_CLASS_FLAGS_FROM_J9_CLASS_32.invokeInt(helpers, J9Class);
    }

    /**
     * Goes through the host helper rather than Class.getSuperclass. The result is cast the same
     * way as the J9Class lookups.
     */
    public Class getSuperclass(Class<?> clazz) {
		return (Class) GET_SUPER_CLASS.invoke(helpers, clazz);
	}
    
    /**
     * Like its 32-bit twin, this returns int even though the 64-bit variant takes a long J9Class.
     */
    public int getClassFlagsFromJ9Class64(long J9Class) {
        return GET_CLASS_FLAGS_FROM_J9_CLASS_64.invokeInt(helpers, J9Class);
    }

}
