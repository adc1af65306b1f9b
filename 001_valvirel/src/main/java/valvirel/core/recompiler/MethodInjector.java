/*
 * Tracks the verifier's view of a method's local slots and operand stack while forwarding each
 * instruction to a downstream visitor, so that frames can be captured at any point and replayed
 * for inserted code. The class visitor supplies the class version, class name and buffer sizes.
 * visitMethod resets per-method state and seeds the locals from the receiver and the descriptor.
 * Each visit call then first applies the instruction's effect to nextLocals and nextStack, when
 * frames are computed, and only afterwards delegates. Inserted code reserves extra slots with the
 * alloc methods, snapshots state with saveFrame and re-emits it with visitSavedFrame or
 * injectFrame; visitMaxs then raises the declared limits to cover every reservation.
 */
package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

import java.util.Arrays;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.utils.ArraysUtils;
import valvirel.core.utils.UnsafeUtils;

@Inaccessible
public final
class MethodInjector extends MethodVisitor implements Opcodes, AdditionalOpcodes
{
  /**
   * When set, classes the class visitor reports as already loaded skip frame tracking entirely
   * (see computeStackMapFrames).
   */
  private static final boolean preferRetransform = Flag.getBoolean("com.obnonex.PreferRetransformClasses");
  /**
   * When set, no version-50 method tracks frames, even one that carries its own StackMapTable.
   */
  private static final boolean STRIP_STACKMAP_TABLES_FROM_JAVA6 = Flag.getBoolean("com.obnonex.StripStackMapTablesFromJava6");
  
  /**
   * Sentinel for "no frame type seen yet". It is the lowest short, well away from ASM's frame type
   * constants, so a Frame still holding it is rejected by visitSavedFrame.
   */
  private static final short UNDEFINED = -32768;
  private static final Object[] EMPTY_ARRAY = new Object[0];
  /**
   * Slack added when a tracking array must grow, so a run of small reservations does not
   * reallocate on every call.
   */
  private static final int SLOT_GROWTH_INCREMENT = 8;
  private final ReentrantClassVisitor classVisitor;
  private final String className;
  private boolean computeStackMapFrames;
  /**
   * The method's own limits as given to visitMethod; temporary and fixed reservations are added on
   * top of these rather than written into them.
   */
  private char maxStack;
  private char maxLocals;
  /**
   * Integer.MIN_VALUE until the first offset is reported, which is how allocFixedVariables tells
   * that no instruction has been visited yet.
   */
  private int currentOpcodeOffset;
  private short lastType;
  /**
   * One past the highest local slot that currently holds a known type; only maintained while
   * frames are computed.
   */
  private char nextFreeLocal;
  /**
   * One entry per slot. The second slot of a long or double holds Opcodes.TOP, and null marks a
   * slot with no known type.
   */
  private Object[] nextLocals;
  private char nextFreeStack;
  private Object[] nextStack;
  /**
   * Temporary variables are a scratch block that every allocTempVariables call re-uses from the
   * same base. Fixed variables permanently extend the locals past maxLocals and are written into
   * every emitted frame.
   */
  private char nextTempVariable;
  private char nextFixedVariable;
  private char tempVariableRange;
  private char tempStackRange;
  /**
   * Filled by saveFrame() and replayed by visitSavedFrame(Label).
   */
  Frame defaultSavedFrame;
  
  /**
   * Hook with no effect here.
   */
  void visitClassEnd() {}
  
  MethodInjector(ReentrantClassVisitor classVisitor)
  {
    super(458752);
    
    this.classVisitor = classVisitor;
    this.className = classVisitor.getClassName();
    
    // Buffers are sized once from the reader's peak figures and reused by every method; a zero
    // peak gives the shared empty array, which visitMethod grows when a method needs more.
    int peakMaxStack = classVisitor.getClassReader().getPeakMaxStack();
    this.nextStack = (peakMaxStack > 0 ? new Object[peakMaxStack] : EMPTY_ARRAY);
    
    int peakMaxLocals = classVisitor.getClassReader().getPeakMaxLocals();
    this.nextLocals = (peakMaxLocals > 0 ? new Object[peakMaxLocals] : EMPTY_ARRAY);
  }
  
  public int getNextFreeLocal()
  {
    return this.nextFreeLocal;
  }
  
  /**
   * Must run before any instruction of a method, since it installs the delegate and clears every
   * reservation left by the previous method. The limits are narrowed to char, which covers the
   * 0..65535 range a class file can declare.
   */
  public void visitMethod(MethodVisitor mv, int access, String name, String desc, int maxStackIn, int maxLocalsIn)
  {
    this.mv = mv;
    this.nextTempVariable = 0;
    this.nextFixedVariable = 0;
    this.tempVariableRange = 0;
    this.tempStackRange = 0;
    this.maxStack = ((char)maxStackIn);
    this.maxLocals = ((char)maxLocalsIn);
    this.currentOpcodeOffset = Integer.MIN_VALUE;
    
    this.computeStackMapFrames = computeStackMapFrames(name, desc);
    if (this.computeStackMapFrames)
    {
      this.lastType = UNDEFINED;
      this.nextFreeStack = 0;
      // The arrays only ever grow, so contents left by an earlier method may remain; slot filling
      // below overwrites or clears what is read later.
      if (this.nextStack.length < maxStackIn) {
        this.nextStack = new Object[maxStackIn];
      }
      if (this.nextLocals.length < maxLocalsIn) {
        this.nextLocals = new Object[maxLocalsIn];
      }
      int firstLocal = 0;
      // An instance method holds its receiver in slot 0, which is uninitialized
      // inside a constructor. For "(JLjava/lang/String;)V" the long takes slots 1 and 2, the
      // String slot 3, and nextFreeLocal becomes 4.
      if ((access & ACC_STATIC) == 0)
      {
        firstLocal = 1;
        store(0, name.equals("<init>") ? Opcodes.UNINITIALIZED_THIS : this.className);
      }
      // Index 1 starts the scan just past '(', and the return value is the first slot after the
      // last parameter.
      this.nextFreeLocal = ((char)storeDescriptor(firstLocal, desc, 1));
      // Clears stale types from a previous method between the last parameter and maxLocals.
      Arrays.fill(this.nextLocals, this.nextFreeLocal, maxLocalsIn, null);
    }
  }
  
  void nextOpcodeOffset(int opcodeOffset)
  {
    // Offsets must be non-negative and never move backwards; a violation is only reported when the
    // recompiler self test is enabled, and the offset is recorded either way.
    if ((opcodeOffset < 0) || (opcodeOffset < this.currentOpcodeOffset)) {
      BuiltInSelfTest.RECOMPILER.failIfEnabled("Invalid state");
    }
    this.currentOpcodeOffset = opcodeOffset;
  }
  
  public int getCurrentInstruction()
  {
    return this.currentOpcodeOffset;
  }
  
  /**
   * Versions up to 49 carry no StackMapTable, so nothing is tracked. An already loaded class with
   * the retransform preference also skips tracking. A version-50 method is tracked only if it has
   * its own table and stripping is off; any later version is always tracked.
   */
  public boolean computeStackMapFrames(String name, String desc)
  {
    int majorVersion = this.classVisitor.getClassReader().getMajorVersion();
    if (majorVersion <= V1_5) {
      return false;
    }
    if ((this.classVisitor.isAlreadyLoaded()) && (preferRetransform)) {
      return false;
    }
    if (majorVersion == V1_6)
    {
      ClassFileInfo classFileInfo = this.classVisitor.getClassFileInfo();
      if ((STRIP_STACKMAP_TABLES_FROM_JAVA6) || (!classFileInfo.hasStackMapTableAttribute(name, desc))) {
        return false;
      }
    }
    return true;
  }
  
  public MethodVisitor getMethodWriter()
  {
    return this.mv;
  }
  
  /**
   * Resets the tracked state to a frame found in the code. For example, locals [LONG,
   * "java/lang/String"] with numLocal 2 expand to slots [LONG, TOP, "java/lang/String"], so
   * localsCount is 3 and nextFreeLocal becomes 3.
   */
  public void visitFrame(int type, int numLocal, Object[] locals, int numStack, Object[] stack)
  {
    if (this.computeStackMapFrames)
    {
      this.lastType = ((short)type);
      this.nextFreeStack = ((char)readFrame(stack, this.nextStack, numStack));
      
      int localsCount = readFrame(locals, this.nextLocals, numLocal);
      if (localsCount > this.maxLocals) {
        throw this.classVisitor.getClassReader().verifyError("Arguments can't fit into locals in class file " + this.className);
      }
      // Slots from maxLocals upward are left alone, which keeps the types of fixed variables
      // across the frames of the original code.
      Arrays.fill(this.nextLocals, localsCount, this.maxLocals, null);
      // With fixed variables present, the emitted frame is rebuilt to span every slot up to
      // nextFixedVariable, unknown gaps written as TOP, so the added variables stay declared after
      // each original frame.
      if (this.nextFixedVariable > 0)
      {
        // fixed variables extend the locals beyond the original frame
        locals = new Object[this.nextLocals.length];
        numLocal = writeFrame(this.nextLocals, locals, this.nextFixedVariable);
        
        localsCount = this.nextFixedVariable;
      }
      this.nextFreeLocal = ((char)localsCount);
      super.visitFrame(type, numLocal, locals, numStack, stack);
    }
  }
  
  /**
   * Makes the given frame the tracked state and emits it. The NOP gives the frame an instruction
   * of its own, so a later frame cannot land on the same bytecode offset.
   */
  public void injectFrame(int type, int numLocal, Object[] locals, int numStack, Object[] stack)
  {
    if (this.computeStackMapFrames)
    {
      this.lastType = ((short)type);
      
      this.nextFreeLocal = ((char)readFrame(locals, this.nextLocals, numLocal));
      this.nextFreeStack = ((char)readFrame(stack, this.nextStack, numStack));
      
      super.visitFrame(type, numLocal, locals, numStack, stack);
      super.visitInsn(NOP);
    }
  }
  
  public void visitSavedFrame(Label label)
  {
    // saveFrame() must have run at least once before this overload is used.
    if (this.defaultSavedFrame == null) {
      throw RecompilerError.invalidState();
    }
    visitSavedFrame(this.defaultSavedFrame, label);
  }
  
  public void visitSavedFrame(Frame frame, Label label)
  {
    // The label is always emitted, but the frame only when frames are tracked; a null frame, or
    // one never filled by saveFrame, is then rejected.
    super.visitLabel(label);
    if (this.computeStackMapFrames)
    {
      if ((frame == null) || (frame.type == UNDEFINED)) {
        throw RecompilerError.invalidState();
      }
      injectFrame(frame.type, frame.localsCount, frame.locals, frame.stackCount, frame.stack);
    }
  }
  
  // Expands a compact frame into one slot per entry, long and double taking two slots.
  private static int readFrame(Object[] source, Object[] target, int count)
  {
    int targetIndex = 0;
    for (int index = 0; index < count; index++)
    {
      Object value = source[index];
      // Plain TOP is held as null, while a TOP written after a long or double marks its second
      // half. Example: [INTEGER, DOUBLE] with count 2 gives [INTEGER, DOUBLE, TOP] and returns 3.
      if (value == Opcodes.TOP) {
        value = null;
      }
      target[(targetIndex++)] = value;
      if ((value == Opcodes.LONG) || (value == Opcodes.DOUBLE)) {
        target[(targetIndex++)] = Opcodes.TOP;
      }
    }
    return targetIndex;
  }
  
  // Compacts a slot-per-entry frame back into the form used by visitFrame.
  private static int writeFrame(Object[] source, Object[] target, int count)
  {
    int targetIndex = 0;
    Object previous = null;
    for (int index = 0; index < count; index++)
    {
      Object current = source[index];
      if ((previous == Opcodes.LONG) || (previous == Opcodes.DOUBLE))
      {
        if (current == Opcodes.TOP)
        {
          previous = current;
          continue;
        }
        // A long or double not followed by its TOP half is no longer whole, so the entry already
        // written for it is demoted to TOP.
        writeType(target, targetIndex - 1, Opcodes.TOP);
      }
      writeType(target, targetIndex++, current != null ? current : Opcodes.TOP);
      
      previous = current;
    }
    return targetIndex;
  }
  
  private static void writeType(Object[] array, int index, Object type)
  {
    // A null array turns the write into a no-op, while the caller still counts the entries.
    if (array != null) {
      array[index] = type;
    }
  }
  
  /**
   * Temporary slots start where fixed variables end, or at maxLocals when there are none, and
   * every call returns that same base. The range keeps the largest size asked for. Example:
   * maxLocals 5 and no fixed variables; alloc 2 returns 5, a later alloc 3 also returns 5, and
   * getMaxLocals reports 8.
   */
  public int allocTempVariables(int size)
  {
    char nextFixedVariable = this.nextFixedVariable;
    if (nextFixedVariable == 0) {
      nextFixedVariable = this.maxLocals;
    }
    checkAllocVariableRange(nextFixedVariable, size);
    
    this.nextTempVariable = nextFixedVariable;
    this.tempVariableRange = ((char)Math.max(size, this.tempVariableRange));
    
    return nextFixedVariable;
  }
  
  public int allocFixedVariables(int size)
  {
    // Fixed slots must be reserved before any instruction offset is reported, since every frame
    // from then on is widened to include them.
    if (this.currentOpcodeOffset >= 0) {
      throw RecompilerError.invalidState();
    }
    char nextFixedVariable = this.nextFixedVariable;
    if (nextFixedVariable == 0) {
      nextFixedVariable = this.maxLocals;
    }
    // Successive calls stack up. With maxLocals 5, alloc 2 returns 5 and moves the end to 7; alloc
    // 1 then returns 7 and moves it to 8.
    this.nextFixedVariable = checkAllocVariableRange(nextFixedVariable, size);
    
    return nextFixedVariable;
  }
  
  private char checkAllocVariableRange(int start, int size)
  {
    int end = start + size;
    // A class file cannot declare more than 65535 locals.
    if (end > 65535) {
      throw RecompilerError.invalidState();
    }
    if (this.computeStackMapFrames)
    {
      if (end > this.nextLocals.length) {
        this.nextLocals = ArraysUtils.copyOf(this.nextLocals, end + SLOT_GROWTH_INCREMENT);
      }
      // Every tracked slot from start to the array's end is reset to unknown, so newly reserved
      // slots carry no type until stored into.
      Arrays.fill(this.nextLocals, start, this.nextLocals.length, null);
    }
    return (char)end;
  }
  
  /**
   * Only the largest request counts, and smaller ones return at once. The total is capped at
   * 65535: with maxStack 65530, a request of 10 is cut down to 5.
   */
  public void allocTempStack(int size)
  {
    if (size <= this.tempStackRange) {
      return;
    }
    int newMax = this.maxStack + size;
    if (newMax > 65535)
    {
      size = 65535 - this.maxStack;
      newMax = 65535;
    }
    // The stack buffer grows only while frames are tracked, because no other path writes to it.
    if ((this.computeStackMapFrames) && (newMax > this.nextStack.length)) {
      this.nextStack = ArraysUtils.copyOf(this.nextStack, newMax + SLOT_GROWTH_INCREMENT);
    }
    this.tempStackRange = ((char)size);
  }
  
  public int getMaxStack()
  {
    int stack = this.maxStack + this.tempStackRange;
    if (stack > 65535) {
      stack = 65535;
    }
    return stack;
  }
  
  public int getMaxLocals()
  {
    // Without reservations the original limit is returned unchanged. Otherwise the result is the
    // largest of maxLocals, the end of the fixed slots and the end of the temporary block.
    if ((this.tempVariableRange == 0) && (this.nextFixedVariable == 0)) {
      return this.maxLocals;
    }
    int max = Math.max(this.maxLocals, Math.max(this.nextFixedVariable, this.nextTempVariable + this.tempVariableRange));
    if (max > 65535) {
      throw RecompilerError.invalidState();
    }
    return max;
  }
  
  public boolean hasStackMapTableAttribute()
  {
    return this.computeStackMapFrames;
  }
  
  public void saveFrame()
  {
    Frame defaultSavedFrame = this.defaultSavedFrame;
    if (defaultSavedFrame == null) {
      this.defaultSavedFrame = (defaultSavedFrame = new Frame());
    }
    saveFrame(defaultSavedFrame);
  }
  
  /**
   * A null frame gets a new Frame, and the arrays of a given frame are reused when big enough. The
   * locals are compacted up to the end of the fixed variables when there are any, otherwise up to
   * nextFreeLocal. When frames are not tracked, the frame comes back unchanged.
   */
  public Frame saveFrame(Frame frame)
  {
    if (frame == null) {
      frame = new Frame();
    }
    if (this.computeStackMapFrames)
    {
      Object[] locals = frame.locals;
      if ((locals == null) || (locals.length < this.nextLocals.length)) {
        frame.locals = (locals = new Object[this.nextLocals.length]);
      }
      Object[] stack = frame.stack;
      if ((stack == null) || (stack.length < this.nextStack.length)) {
        frame.stack = (stack = new Object[this.nextStack.length]);
      }
      // ASM's F_NEW is a full frame rather than a delta.
      frame.type = F_NEW;
      frame.localsCount =
        writeFrame(this.nextLocals, locals, this.nextFixedVariable == 0 ? this.nextFreeLocal : this.nextFixedVariable);
      
      frame.stackCount = writeFrame(this.nextStack, stack, this.nextFreeStack);
    }
    return frame;
  }
  
  private void push(Object value)
  {
    // Bounds are checked against maxStack plus the temporary stack range. Example: pushing a long
    // at nextFreeStack 2 fills slot 2 with LONG and slot 3 with TOP, leaving nextFreeStack at 4.
    int size = (value == Opcodes.LONG) || (value == Opcodes.DOUBLE) ? 2 : 1;
    int newTop = this.nextFreeStack + size;
    if (newTop > this.maxStack + this.tempStackRange) {
      throw new VerifyError("Operand stack overflow");
    }
    if (this.computeStackMapFrames)
    {
      this.nextFreeStack = ((char)newTop);
      this.nextStack[(newTop - size)] = value;
      if (size == 2) {
        this.nextStack[(newTop - 1)] = Opcodes.TOP;
      }
    }
  }
  
  private Object pop(int count)
  {
    if ((this.computeStackMapFrames) && (count > 0)) {
      // Returns the entry at the new top, which is the deepest of the popped slots. After [...,
      // ref, INTEGER], pop(2) returns ref, which AALOAD uses to learn the array type.
      return this.nextStack[(this.nextFreeStack -= count)];
    }
    return null;
  }
  
  private Object peek(int depth)
  {
    if (this.computeStackMapFrames) {
      // Depth 0 is the topmost slot.
      return this.nextStack[(this.nextFreeStack - (depth + 1))];
    }
    return null;
  }
  
  private void load(int index)
  {
    if (this.computeStackMapFrames) {
      push(this.nextLocals[index]);
    }
  }
  
  private void store(int index)
  {
    if (this.computeStackMapFrames)
    {
      // A TOP on top is the second half of a long or double, so one more slot is popped to reach
      // the real type before storing.
      Object type = pop(1);
      if (type == Opcodes.TOP) {
        type = pop(1);
      }
      store(index, type);
    }
  }
  
  /**
   * Raises nextFreeLocal to cover the written slots and returns how many slots the type takes, 1
   * or 2, or 0 when frames are not tracked.
   */
  private int store(int index, Object type)
  {
    if (this.computeStackMapFrames)
    {
      int size = (type == Opcodes.LONG) || (type == Opcodes.DOUBLE) ? 2 : 1;
      int end = index + size;
      if (end > this.nextFreeLocal) {
        this.nextFreeLocal = ((char)end);
      }
      if (size == 2) {
        this.nextLocals[(end - 1)] = Opcodes.TOP;
      }
      this.nextLocals[(end - size)] = type;
      
      return size;
    }
    return 0;
  }
  
  private void pushDescriptor(String desc, int index)
  {
    storeDescriptor(-1, desc, index);
  }
  
  // A negative localIndex pushes the types onto the stack instead of storing them into locals.
  private int storeDescriptor(int localIndex, String desc, int index)
  {
    // Returns -1 when frames are not tracked, so the caller's result is meaningless then.
    if (!this.computeStackMapFrames) {
      return -1;
    }
    do
    {
      char firstChar = desc.charAt(index);
      Object type;
      switch (firstChar)
      {
      case 'I': 
      case 'Z': 
      case 'S': 
      case 'B': 
      case 'C': 
        type = Opcodes.INTEGER;
        break;
      case 'D': 
        type = Opcodes.DOUBLE;
        break;
      case 'J': 
        type = Opcodes.LONG;
        break;
      case 'F': 
        type = Opcodes.FLOAT;
        break;
      case 'L': 
        index++;
        // The internal name is taken without the leading L and the trailing ';', and index is left
        // on the ';' for the increment below.
        type = desc.substring(index, index = desc.indexOf(';', index));
        break;
      case '[': 
        // For "[[I", dims walks past both '[' to 'I' and the substring is "[[I". For
        // "[Ljava/lang/String;", the substring runs up to and including the ';'.
        int dims = index;
        do dims++; while (desc.charAt(dims) == '[');
        type = desc.substring(index, (index = desc.charAt(dims) != 'L' ? dims : desc.indexOf(';', dims)) + 1);
        break;
      case '(': 
        index++;
        continue;
      // ')' ends the parameter scan, and 'V' means a void result pushes nothing.
      case ')': 
        return localIndex;
      case 'V': 
        return localIndex;
      default: 
        throw RecompilerError.invalidState();
      }
      index++;
      if (localIndex < 0) {
        push(type);
      } else {
        localIndex += store(localIndex, type);
      }
    } while (index < desc.length());
    return localIndex;
  }
  
  /**
   * Details are only printed when the recompiler self test is enabled. A version-50 method stops
   * tracking for the rest of the method, so visitFrame emits no more frames. Any other version
   * rethrows the original throwable unchecked.
   */
  private void computeStackMapFramesError(Throwable e)
  {
    if (BuiltInSelfTest.RECOMPILER.isEnabled())
    {
      ConsoleLogger.warning("error computing stack map frames for classfile '" + this.className + "'");
      e.printStackTrace();
    }
    if (this.classVisitor.getClassReader().getMajorVersion() == V1_6) {
      this.computeStackMapFrames = false;
    } else {
      UnsafeUtils.throwException(e);
    }
  }
  
  public void visitInsn(int opcode)
  {
    if (this.computeStackMapFrames) {
      computeInsn(opcode);
    }
    super.visitInsn(opcode);
  }
  
  /**
   * Each case reproduces the instruction's effect on stack slots, not values. Example: IADD pops
   * two ints and pushes one, which is modelled as pop(1) leaving the lower INTEGER; LADD removes
   * four slots and adds two, so it is pop(2). Returns and ATHROW leave the state as it is, since
   * the next frame replaces it.
   */
  private void computeInsn(int opcode)
  {
    try
    {
      switch (opcode)
      {
      case NOP: 
      case INEG: 
      case LNEG: 
      case FNEG: 
      case DNEG: 
      case I2B: 
      case I2C: 
      case I2S: 
      case IRETURN: 
      case LRETURN: 
      case FRETURN: 
      case DRETURN: 
      case ARETURN: 
      case RETURN: 
      case ATHROW: 
        break;
      case ACONST_NULL: 
        push(Opcodes.NULL);
        break;
      case ICONST_M1: 
      case ICONST_0: 
      case ICONST_1: 
      case ICONST_2: 
      case ICONST_3: 
      case ICONST_4: 
      case ICONST_5: 
        push(Opcodes.INTEGER);
        break;
      case LCONST_0: 
      case LCONST_1: 
        push(Opcodes.LONG);
        break;
      case FCONST_0: 
      case FCONST_1: 
      case FCONST_2: 
        push(Opcodes.FLOAT);
        break;
      case DCONST_0: 
      case DCONST_1: 
        push(Opcodes.DOUBLE);
        break;
      case IALOAD: 
        pop(2);
        push(Opcodes.INTEGER);
        break;
      case LALOAD: 
        pop(2);
        push(Opcodes.LONG);
        break;
      case FALOAD: 
        pop(2);
        push(Opcodes.FLOAT);
        break;
      case DALOAD: 
        pop(2);
        push(Opcodes.DOUBLE);
        break;
      case AALOAD: 
        // The popped entry is the array reference. A descriptor such as "[[I" read from index 1
        // pushes its element type "[I"; a non-string entry such as NULL is pushed as it is.
        Object value = pop(2);
        if (value.getClass() == String.class) {
          pushDescriptor((String)value, 1);
        } else {
          push(value);
        }
        break;
      case BALOAD: 
      case CALOAD: 
      case SALOAD: 
        pop(2);
        push(Opcodes.INTEGER);
        break;
      case IASTORE: 
        pop(3);
        break;
      case LASTORE: 
        pop(4);
        break;
      case FASTORE: 
        pop(3);
        break;
      case DASTORE: 
        pop(4);
        break;
      case AASTORE: 
        pop(3);
        break;
      case BASTORE: 
      case CASTORE: 
      case SASTORE: 
        pop(3);
        break;
      case POP: 
        pop(1);
        break;
      case POP2: 
        pop(2);
        break;
      case DUP: 
        push(peek(0));
        break;
      case DUP_X1: 
      case SWAP: 
        // SWAP pushes the two slots back in reverse order; DUP_X1 then pushes the old top once
        // more, giving [top, second, top].
        Object first = pop(1);
        Object second = pop(1);
        push(first);
        push(second);
        if (opcode == DUP_X1) {
          push(first);
        }
        break;
      case DUP_X2: 
        first = pop(1);
        second = pop(1);
        Object third = pop(1);
        push(first);
        push(third);
        // A TOP in second means third and second form one long or double, which push(third)
        // already re-creates in full. Example: [L, TOP, v] becomes [v, L, TOP, v].
        if (second != Opcodes.TOP) {
          push(second);
        }
        push(first);
        break;
      case DUP2: 
        // If the slot below the top is a long or double, one push restores both its slots.
        // Otherwise, after the first push, peek(1) is the original top. Example: [a, b] becomes
        // [a, b, a, b].
        Object value1 = peek(1);
        push(value1);
        if ((value1 != Opcodes.LONG) && (value1 != Opcodes.DOUBLE)) {
          push(peek(1));
        }
        break;
      case DUP2_X1: 
        first = pop(1);
        second = pop(1);
        third = pop(1);
        push(second);
        // A TOP in first means the top two slots are one long or double, so pushing second alone
        // restores it.
        if (first != Opcodes.TOP) {
          push(first);
        }
        push(third);
        push(second);
        if (first != Opcodes.TOP) {
          push(first);
        }
        break;
      case DUP2_X2: 
        first = pop(1);
        second = pop(1);
        third = pop(1);
        Object fourth = pop(1);
        push(second);
        if (first != Opcodes.TOP) {
          push(first);
        }
        push(fourth);
        if (third != Opcodes.TOP) {
          push(third);
        }
        push(second);
        if (first != Opcodes.TOP) {
          push(first);
        }
        break;
      case IADD: 
      case FADD: 
      case ISUB: 
      case FSUB: 
      case IMUL: 
      case FMUL: 
      case IDIV: 
      case FDIV: 
      case IREM: 
      case FREM: 
        // The left operand's slot already holds the result type, so only the right operand is
        // removed.
        pop(1);
        break;
      case LADD: 
      case DADD: 
      case LSUB: 
      case DSUB: 
      case LMUL: 
      case DMUL: 
      case LDIV: 
      case DDIV: 
      case LREM: 
      case DREM: 
        pop(2);
        break;
      // Shifts pop only the int shift count, which leaves a long operand in place for LSHL, LSHR
      // and LUSHR.
      case ISHL: 
      case LSHL: 
      case ISHR: 
      case LSHR: 
      case IUSHR: 
      case LUSHR: 
      case IAND: 
        pop(1);
        break;
      case LAND: 
      case LOR: 
      case LXOR: 
        pop(2);
        break;
      case IOR: 
      case IXOR: 
        pop(1);
        break;
      case I2L: 
        pop(1);
        push(Opcodes.LONG);
        break;
      case I2F: 
        pop(1);
        push(Opcodes.FLOAT);
        break;
      case I2D: 
        pop(1);
        push(Opcodes.DOUBLE);
        break;
      case L2I: 
        pop(2);
        push(Opcodes.INTEGER);
        break;
      case L2F: 
        pop(2);
        push(Opcodes.FLOAT);
        break;
      case L2D: 
        pop(2);
        push(Opcodes.DOUBLE);
        break;
      case F2I: 
        pop(1);
        push(Opcodes.INTEGER);
        break;
      case F2L: 
        pop(1);
        push(Opcodes.LONG);
        break;
      case F2D: 
        pop(1);
        push(Opcodes.DOUBLE);
        break;
      case D2I: 
        pop(2);
        push(Opcodes.INTEGER);
        break;
      case D2L: 
        pop(2);
        push(Opcodes.LONG);
        break;
      case D2F: 
        pop(2);
        push(Opcodes.FLOAT);
        break;
      case LCMP: 
        pop(4);
        push(Opcodes.INTEGER);
        break;
      case FCMPL: 
      case FCMPG: 
        pop(2);
        push(Opcodes.INTEGER);
        break;
      case DCMPL: 
      case DCMPG: 
        pop(4);
        push(Opcodes.INTEGER);
        break;
      case ARRAYLENGTH: 
        pop(1);
        push(Opcodes.INTEGER);
        break;
      case MONITORENTER: 
      case MONITOREXIT: 
        pop(1);
        break;
      default: 
        // Opcodes without a case here are treated as a tracking failure by the catch below.
        throw RecompilerError.invalidState();
      }
    }
    catch (Throwable e)
    {
      computeStackMapFramesError(e);
    }
  }
  
  public void visitIntInsn(int opcode, int operand)
  {
    if (this.computeStackMapFrames) {
      computeIntInsn(opcode, operand);
    }
    // Normalises to the smallest form the operand fits, so SIPUSH 5 becomes BIPUSH; an operand
    // outside the short range keeps the opcode it was given.
    if ((opcode == BIPUSH) || (opcode == SIPUSH))
    {
      if ((operand >= -128) && (operand <= 127)) {
        opcode = BIPUSH;
      } else if ((operand >= -32768) && (operand <= 32767)) {
        opcode = SIPUSH;
      }
    }
    super.visitIntInsn(opcode, operand);
  }
  
  private void computeIntInsn(int opcode, int operand)
  {
    try
    {
      if (opcode == NEWARRAY)
      {
        pop(1);
        // Indexed by the ASM T_ array type codes, which is why the table has 12 entries with the
        // lower indices unused.
        push(NEWARRAY_TYPES[operand]);
      }
      else
      {
        // The remaining opcodes routed here are BIPUSH and SIPUSH, both of which push an int.
        push(Opcodes.INTEGER);
      }
    }
    catch (Throwable e)
    {
      computeStackMapFramesError(e);
    }
  }
  
  public void visitVarInsn(int opcode, int varIndex)
  {
    // Variables of the original code must lie below maxLocals; injectVarInsn is the path that also
    // accepts reserved slots.
    if (varIndex >= this.maxLocals) {
      throw this.classVisitor.getClassReader().verifyError("Arguments can't fit into locals in class file " + this.className);
    }
    injectVarInsn(opcode, varIndex);
  }
  
  public void injectVarInsn(int opcode, int varIndex)
  {
    // A slot at or above maxLocals is accepted only inside the fixed region or the temporary
    // block.
    if ((varIndex >= this.maxLocals) && (varIndex >= Math.max(this.nextFixedVariable, this.nextTempVariable + this.tempVariableRange))) {
      throw RecompilerError.invalidState();
    }
    if (this.computeStackMapFrames) {
      computeVarInsn(opcode, varIndex);
    }
    super.visitVarInsn(opcode, varIndex);
  }
  
  private void computeVarInsn(int opcode, int varIndex)
  {
    try
    {
      // Depends on opcode order: the load opcodes come up to ALOAD and the store opcodes up to
      // ASTORE. RET lies above both and changes no tracked state.
      if (opcode <= ALOAD) {
        load(varIndex);
      } else if (opcode <= ASTORE) {
        store(varIndex);
      }
    }
    catch (Throwable e)
    {
      computeStackMapFramesError(e);
    }
  }
  
  public void visitTypeInsn(int opcode, String type)
  {
    if (this.computeStackMapFrames) {
      computeTypeInsn(opcode, type);
    }
    super.visitTypeInsn(opcode, type);
  }
  
  private void computeTypeInsn(int opcode, String type)
  {
    try
    {
      Object value;
      if (opcode == NEW)
      {
        // the label marks the uninitialized object until its constructor is called
        NewLabel label = new NewLabel(type);
        value = label;
        super.visitLabel(label);
      }
      else
      {
        value = type;
        pop(1);
        if (opcode == ANEWARRAY) {
          // "java/lang/String" becomes "[Ljava/lang/String;" and "[I" becomes "[[I". CHECKCAST
          // keeps the type name, and INSTANCEOF pushes an int.
          value = type.charAt(0) != '[' ? "[L" + type + ";" : "[" + type;
        } else if (opcode == INSTANCEOF) {
          value = Opcodes.INTEGER;
        }
      }
      push(value);
    }
    catch (Throwable e)
    {
      computeStackMapFramesError(e);
    }
  }
  
  public void visitFieldInsn(int opcode, String owner, String name, String desc)
  {
    if (this.computeStackMapFrames) {
      computeFieldInsn(opcode, owner, name, desc);
    }
    super.visitFieldInsn(opcode, owner, name, desc);
  }
  
  private void computeFieldInsn(int opcode, String owner, String name, String desc)
  {
    try
    {
      char firstChar = desc.charAt(0);
      if (opcode == PUTSTATIC) {
        // Long and double values take two slots, and PUTFIELD also removes the object reference
        // below the value.
        pop(firstChar != 'J' && firstChar != 'D' ? 1 : 2);
      } else if (opcode == PUTFIELD) {
        pop(firstChar != 'J' && firstChar != 'D' ? 2 : 3);
      } else {
        if (opcode == GETFIELD) {
          pop(1);
        }
        // Index 0 because a field descriptor holds just the one type.
        pushDescriptor(desc, 0);
      }
    }
    catch (Throwable e)
    {
      computeStackMapFramesError(e);
    }
  }
  
  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf)
  {
    if (this.computeStackMapFrames) {
      computeMethodInsn(opcode, owner, name, desc, itf);
    }
    super.visitMethodInsn(opcode, owner, name, desc, itf);
  }
  
  private void computeMethodInsn(int opcode, String owner, String name, String desc, boolean itf)
  {
    try
    {
      // ASM packs the argument size, counting one slot for an implicit receiver, into the upper
      // bits. For "(IJ)V" that is 1 + 1 + 2 = 4 slots; a static call removes 3.
      int argSize = Type.getArgumentsAndReturnSizes(desc) >> 2;
      if (opcode == INVOKESTATIC)
      {
        argSize--;
      }
      else if ((opcode == INVOKESPECIAL) && (name.equals("<init>")))
      {
        // replace every reference to the uninitialized receiver with its class
        Object receiver = peek(argSize - 1);
        String receiverClass;
        if (receiver == Opcodes.UNINITIALIZED_THIS) {
          receiverClass = this.className;
        } else if ((receiver instanceof NewLabel)) {
          receiverClass = ((NewLabel)receiver).type;
        } else {
          receiverClass = owner;
        }
        for (int j = 0; j < this.nextStack.length; j++) {
          if (receiver == this.nextStack[j]) {
            this.nextStack[j] = receiverClass;
          }
        }
        for (int j = 0; j < this.nextLocals.length; j++) {
          if (receiver == this.nextLocals[j]) {
            this.nextLocals[j] = receiverClass;
          }
        }
      }
      pop(argSize);
      // Pushes the return type that follows ')'; a void return pushes nothing.
      pushDescriptor(desc, desc.lastIndexOf(41) + 1);
    }
    catch (Throwable e)
    {
      computeStackMapFramesError(e);
    }
  }
  
  public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs)
  {
    if (this.computeStackMapFrames) {
      computeInvokeDynamicInsn(name, desc, bsm, bsmArgs);
    }
    super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
  }
  
  private void computeInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs)
  {
    try
    {
      int argCount = Type.getArgumentsAndReturnSizes(desc) >> 2;
      
      // An invokedynamic call has no receiver, so the extra slot counted by ASM is removed.
      argCount--;
      pop(argCount);
      pushDescriptor(desc, desc.lastIndexOf(41) + 1);
    }
    catch (Throwable e)
    {
      computeStackMapFramesError(e);
    }
  }
  
  public void visitJumpInsn(int opcode, Label label)
  {
    if (this.computeStackMapFrames) {
      computeJumpInsn(opcode, label);
    }
    super.visitJumpInsn(opcode, label);
  }
  
  private void computeJumpInsn(int opcode, Label label)
  {
    try
    {
      // IFNULL, IFNONNULL and IFEQ through IFLE take one operand; the IF_ICMP and IF_ACMP forms
      // take two; GOTO takes none; JSR is refused.
      if ((opcode == IFNULL) || (opcode == IFNONNULL) || (opcode <= IFLE)) {
        pop(1);
      } else if (opcode <= IF_ACMPNE) {
        pop(2);
      } else if (opcode == JSR) {
        throw RecompilerError.unsupportedOperation();
      }
    }
    catch (Throwable e)
    {
      computeStackMapFramesError(e);
    }
  }
  
  public void visitLdcInsn(Object cst)
  {
    if (this.computeStackMapFrames) {
      computeLdcInsn(cst);
    }
    // Int constants in the byte or short range are written as BIPUSH or SIPUSH instead of LDC; the
    // tracked type is INTEGER either way.
    if (cst.getClass() == Integer.class)
    {
      int intValue = ((Integer)cst).intValue();
      if ((intValue >= -128) && (intValue <= 127)) {
        super.visitIntInsn(BIPUSH, intValue);
        return;
      }
      if ((intValue >= -32768) && (intValue <= 32767))
      {
        super.visitIntInsn(SIPUSH, intValue);
        return;
      }
    }
    super.visitLdcInsn(cst);
  }
  
  private void computeLdcInsn(Object cst)
  {
    try
    {
      Class type = cst.getClass();
      if (type == String.class)
      {
        push("java/lang/String");
      }
      else if (type == Integer.class)
      {
        push(Opcodes.INTEGER);
      }
      else if (type == Type.class)
      {
        int sort = ((Type)cst).getSort();
        // ASM sorts OBJECT and ARRAY are object and array types, loaded as Class; sort METHOD is a
        // method type.
        if ((sort == Type.OBJECT) || (sort == Type.ARRAY)) {
          push("java/lang/Class");
        } else if (sort == Type.METHOD) {
          push("java/lang/invoke/MethodType");
        } else {
          throw RecompilerError.invalidState();
        }
      }
      else if (type == Handle.class)
      {
        push("java/lang/invoke/MethodHandle");
      }
      else if (type == Float.class)
      {
        push(Opcodes.FLOAT);
      }
      else if (type == Long.class)
      {
        push(Opcodes.LONG);
      }
      else
      {
        if (type != Double.class) {
          throw RecompilerError.invalidState();
        }
        push(Opcodes.DOUBLE);
      }
    }
    catch (Throwable e)
    {
      computeStackMapFramesError(e);
    }
  }
  
  public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels)
  {
    if (this.computeStackMapFrames) {
      computeTableSwitchInsn(min, max, dflt, labels);
    }
    super.visitTableSwitchInsn(min, max, dflt, labels);
  }
  
  private void computeTableSwitchInsn(int min, int max, Label dflt, Label... labels)
  {
    try
    {
      // A switch consumes only its int key.
      pop(1);
    }
    catch (Throwable e)
    {
      computeStackMapFramesError(e);
    }
  }
  
  public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels)
  {
    if (this.computeStackMapFrames) {
      computeLookupSwitchInsn(dflt, keys, labels);
    }
    super.visitLookupSwitchInsn(dflt, keys, labels);
  }
  
  private void computeLookupSwitchInsn(Label dflt, int[] keys, Label[] labels)
  {
    try
    {
      pop(1);
    }
    catch (Throwable e)
    {
      computeStackMapFramesError(e);
    }
  }
  
  public void visitMultiANewArrayInsn(String desc, int dims)
  {
    if (this.computeStackMapFrames) {
      computeMultiANewArrayInsn(desc, dims);
    }
    super.visitMultiANewArrayInsn(desc, dims);
  }
  
  private void computeMultiANewArrayInsn(String desc, int dims)
  {
    try
    {
      // Pops one int count per dimension and pushes the array descriptor itself, such as "[[I".
      pop(dims);
      push(desc);
    }
    catch (Throwable e)
    {
      computeStackMapFramesError(e);
    }
  }
  
  public void injectTryCatchBlock(Label start, Label end, Label handler, String type)
  {
    // The writer appends the handler to the exception table, after those of the original code.
    this.mv.visitTryCatchBlock(start, end, handler, type);
  }
  
  public void visitMaxs(int stackSize, int localsSize)
  {
    // The declared limits are only raised, never lowered, to cover the reservations made by
    // inserted code.
    int requiredStack = getMaxStack();
    if (stackSize < requiredStack) {
      stackSize = requiredStack;
    }
    int requiredLocals = getMaxLocals();
    if (localsSize < requiredLocals) {
      localsSize = requiredLocals;
    }
    super.visitMaxs(stackSize, localsSize);
  }
  
  public String toString()
  {
    // saveFrame(null) builds a new frame, so printing leaves defaultSavedFrame untouched; when
    // frames are not tracked, both arrays print as null.
    return "{maxLocals=" + getMaxLocals() + "/maxStack=" + getMaxStack() + "}@" + saveFrame(null).toString();
  }
  
  private static final String[] NEWARRAY_TYPES = new String[12];
  
  static
  {
    NEWARRAY_TYPES[T_BOOLEAN] = "[Z";
    NEWARRAY_TYPES[T_CHAR] = "[C";
    NEWARRAY_TYPES[T_FLOAT] = "[F";
    NEWARRAY_TYPES[T_DOUBLE] = "[D";
    NEWARRAY_TYPES[T_BYTE] = "[B";
    NEWARRAY_TYPES[T_SHORT] = "[S";
    NEWARRAY_TYPES[T_INT] = "[I";
    NEWARRAY_TYPES[T_LONG] = "[J";
  }
  
  /**
   * The object pushed for a NEW result. Its label is placed at the NEW instruction, which is how
   * ASM frames name an uninitialized object, and type supplies the class once the constructor
   * runs.
   */
  static final class NewLabel
    extends Label
  {
    final String type;
    
    NewLabel(String type)
    {
      this.type = type;
    }
  }
  
  /**
   * A snapshot in compact visitFrame form; the arrays may be longer than the counts, and only the
   * leading entries are valid.
   */
  public static final class Frame
  {
    public int type;
    public int localsCount;
    public Object[] locals;
    public int stackCount;
    public Object[] stack;
    
    public String toString()
    {
      StringBuilder builder = new StringBuilder("{");
      builder.append("locals=");
      if (this.locals != null) {
        builder.append(Arrays.toString(ArraysUtils.copyOf(this.locals, this.localsCount)));
      } else {
        builder.append("null");
      }
      builder.append(", stack=");
      if (this.stack != null) {
        builder.append(Arrays.toString(ArraysUtils.copyOf(this.stack, this.stackCount)));
      } else {
        builder.append("null");
      }
      builder.append("}");
      return builder.toString();
    }
  }
  
  /**
   * Gives the frame a stack of exactly one entry of the given type and leaves its locals
   * untouched; it does nothing when frames are not tracked.
   */
  public void initializeStackMapStackWithType(Frame frame, String type)
  {
    if (!this.computeStackMapFrames) {
      return;
    }
    if (frame.stack.length < 1) {
      frame.stack = new Object[1];
    }
    frame.stack[0] = type;
    frame.stackCount = 1;
  }
}
