package valvirel.core.armr.patch;

import static org.objectweb.asm.Opcodes.*;

import renlera.api.core.ArmrRuleType;
import renlera.api.patch.ArmrPatchType;

import sylara.misc.BuildInfo;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.Type;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRules;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.env.NSLRSupport;
import valvirel.core.logging.CefSeverity;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.DataFlowTable;
import valvirel.core.recompiler.MemberInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.MethodInjector;
import valvirel.core.recompiler.RecompilerError;
import valvirel.core.recompiler.ReentrantClassVisitor;
import valvirel.core.trampolines.PatchTrampoline;
import valvirel.core.utils.ThrowableUtils;

/**
 * One instance per patched class, created only by visitClass(ReentrantClassVisitor); its
 * per-method fields are overwritten in each consumeMethod, so it handles one method at a time in
 * visiting order.
 */
@Inaccessible
public final class PatchRuleConsumer extends MethodConsumer {

   /**
    * Labels and stack-map frame for the current method's catch-all Throwable handler: the try
    * range runs from startTryBlock, bound by the prologue, to endTryBlock, bound in
    * patchErrorEpilogue, and startCatchBlock marks the handler entry. startFrame is captured at
    * the prologue and reused for the handler entry and for labels that skip filtered ERROR
    * patches.
    */
   static final class PendingErrorPatch {
      final Label startTryBlock = new Label();
      final Label endTryBlock = new Label();
      final Label startCatchBlock = new Label();
      MethodInjector.Frame startFrame;

      /**
       * Meant to be called once per pending patch; a second call trips the recompiler self-test
       * when it is enabled, yet the new frame still replaces the old one.
       */
      void saveStartFrame(final MethodInjector.Frame startFrame) {
         if (this.startFrame != null) {
            BuiltInSelfTest.RECOMPILER.failIfEnabled("invalid state");
         }
         this.startFrame = startFrame;
      }
   }

   /**
    * A READRETURN, WRITERETURN or CALLRETURN patch compiled while visiting a field or call
    * instruction but injected only at the next patchable instruction, so its code runs after that
    * instruction has left its result on the stack; descriptor is the field descriptor or the
    * invoked method descriptor.
    */
   private static final class PendingReturnPatch {
      final Patch patch;
      final String descriptor;
      final CompileResult result;

      PendingReturnPatch(final Patch patch, final String descriptor, final CompileResult result) {
         this.patch = patch;
         this.descriptor = descriptor;
         this.result = result;
      }
   }

   /**
    * When false, visitClass rejects every class whose internal name starts with valvirel/.
    */
   private static final boolean APPLY_INTERNAL_PATCHES =
         Flag.getBoolean("com.obnonex.ApplyInternalPatches");
   /**
    * When set, internal errors caught in consumeMethod are also printed to the console, in
    * addition to VMLog.
    */
   private static final boolean showArmrErrors = Flag.getBoolean("com.obnonex.ShowARMRErrors");
   /**
    * Internal name (with slashes) of PatchTrampoline, the owner of every static call the injected
    * code makes.
    */
   private static final String trampolineClass = PatchTrampoline.class.getName().replace('.', '/');
   /**
    * Compared in restoreValueToStack to decide which reference restores need no CHECKCAST;
    * OBJECT_TYPE also stands in for slots the data-flow table leaves untyped when values are
    * saved.
    */
   private static final Type OBJECT_TYPE = Type.getObjectType("java/lang/Object");
   private static final Type STRING_TYPE = Type.getObjectType("java/lang/String");

   /**
    * Patches selected for this class, already narrowed by PatchChecksumController when the rules
    * carry a checksum.
    */
   private final ClassPatchAccessor classPatches;
   /**
    * Class loader and raw bytes of the class being rewritten; every Patch.compile call receives
    * both.
    */
   private final ClassLoaderReference classloader;
   private final byte[] currentClassBytes;

   /**
    * Patches for the method being visited; null when the method has none, which makes
    * isInstructionPatchable false for all of its instructions.
    */
   private List<Patch> functionPatches;
   /**
    * Created on first use and reused across methods; readMethod reloads it for each method that
    * has patches.
    */
   private DataFlowTable dataFlowTable;
   /**
    * Name of the current method; <init> changes where the error try range starts and whether the
    * early-return check is emitted.
    */
   private String currentName;
   /**
    * Descriptor of the current method; its return type drives early returns and EXIT patches.
    */
   private String currentDesc;
   /**
    * Decides whether local 0 is written back after a patch and sets the 0x100 bit of the
    * allocFrame mode.
    */
   private boolean isCurrentMethodStatic;
   /**
    * Line from the last line-number entry, waiting to match LINE patches at the next patchable
    * instruction; -1 when none is waiting.
    */
   private int lineNumber = -1;
   /**
    * Total slots (locals plus operand slots) of the frame being built, used to resolve negative
    * indices; -1 outside an injected sequence.
    */
   private int allocdSlots = -1;
   /**
    * Return patches waiting for the next patchable instruction; null when the queue is empty.
    */
   private ArrayList<PendingReturnPatch> pendingReturnPatches;
   /**
    * Non-null from the error prologue until patchErrorEpilogue of the current method.
    */
   private PendingErrorPatch pendingErrorPatch;
   /**
    * Tracks applied and suppressed patches for this class and reports the ones never linked at
    * class end.
    */
   private final PatchController patchController;
   private final ArmrLogger logger;

   // NO_COUNTER unless the class patches count occurrences
   private OccurrenceCounter occurrencesCounter;

   /**
    * Captures the class loader and class bytes once, because each patch is compiled against them
    * at every match. When any class patch counts occurrences, the same PatchOccurrencesController
    * object both replaces NO_COUNTER and is registered with the PatchController.
    */
   private PatchRuleConsumer(final ReentrantClassVisitor visitor,
         final ClassPatchAccessor classPatches, final ArmrLogger logger) {
      super(visitor);
      this.occurrencesCounter = NO_COUNTER;
      this.logger = logger;

      // Get classloader of the class being patched
      this.classloader = getClassVisitor().getReentrantClass().getClassLoaderReference();

      // Get the current class bytes from the class reader
      this.currentClassBytes = getClassReader().b;
      this.classPatches = classPatches;
      this.patchController = new PatchController(logger);

      if (classPatches.hasOccurrences()) {
         final PatchOccurrencesController controller = new PatchOccurrencesController(classPatches, logger);
         occurrencesCounter = controller;
         patchController.registerOccurrencesController(controller);
      }
   }

   /**
    * Pre-check only: true when a PATCH rule set is loaded and holds at least one patch for this
    * class, after the valvirel/ exclusion.
    */
   @Override
   public boolean visitClass(final ClassFileInfo info) {
      final String name = info.getName();
      // Classes under valvirel/ are patched only when ApplyInternalPatches is set.
      if (name.startsWith("valvirel/") && !APPLY_INTERNAL_PATCHES) {
         return false;
      }
      // The rule set can be null when no PATCH rules are loaded; the && keeps the lookup from
      // running then.
      final PatchRuleStorage patchRules =
            (PatchRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.PATCH);
      return patchRules != null && !patchRules.getPatchesForClass(name).isEmpty();
   }

   /**
    * Repeats the pre-check, then fetches the class's patches again and builds a consumer for this
    * class; with checksums, the controller narrows the set using the current class bytes and logs
    * patches it leaves out, and the consumer is created with whatever set remains.
    */
   @Override
   public MethodConsumer visitClass(final ReentrantClassVisitor visitor) {
      if (!visitClass(visitor.getClassFileInfo())) {
         // null means this class is not rewritten for patches.
         return null;
      }
      final PatchRuleStorage patchRules =
            (PatchRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.PATCH);
      ClassPatchAccessor patchesForClass;
      if (patchRules != null &&
            !(patchesForClass = patchRules.getPatchesForClass(visitor.getClassName())).isEmpty()) {
         if (patchesForClass.hasChecksum()) {
            final PatchChecksumController controller = new PatchChecksumController(visitor.getClassName(),
                  visitor.getClassReader().b, patchesForClass, patchRules.getLogger());
            patchesForClass = controller.getPatchesToApplyByChecksum();
            controller.logNonLinkedPatches();
         }
         return new PatchRuleConsumer(visitor, patchesForClass, patchRules.getLogger());
      }
      return null;
   }

   /**
    * Selects this method's patches and prepares per-method state before any instruction callback;
    * every path returns false. For abstract or native methods, which carry no bytecode to inject
    * into, each matching patch is reported as a VERY_HIGH link failure.
    */
   @Override
   public boolean consumeMethod(final int access, final String currentName,
         final String currentDesc, final String signature, final String[] exceptions) {
      super.consumeMethod(access, currentName, currentDesc, signature, exceptions);
      final MemberInfo info = toMemberInfo(currentName, currentDesc);
      functionPatches = classPatches.getPatchesForMember(info);
      if (functionPatches == null) {
         return false;
      } else if ((access & ACC_ABSTRACT) != 0 || (access & ACC_NATIVE) != 0) {
         for (Patch patch : functionPatches) {
            logger.logRuleLinkFailure(patch.getArmrPatchRef(),
                  "Cannot patch abstract or native method", CefSeverity.VERY_HIGH);
         }
         return false;
      }

      // A failure in the data-flow analysis is logged to VMLog, to the console when ShowARMRErrors
      // is set, and to the recompiler self-test; the per-method fields below keep their earlier
      // values in that case.
      try {
         if (dataFlowTable == null) {
            dataFlowTable = new DataFlowTable();
         }
         dataFlowTable.readMethod(getReentrantMethod(), getInjector(), access, currentName,
               currentDesc);
         this.currentName = currentName;
         this.currentDesc = currentDesc;
         isCurrentMethodStatic = (access & ACC_STATIC) != 0;
         // Reset per method so a waiting line number, queued return patch or open error handler
         // from the previous method cannot carry over into this one.
         lineNumber = -1;
         pendingReturnPatches = null;
         pendingErrorPatch = null;
      } catch (final Throwable e) {
         if (showArmrErrors) {
            ConsoleLogger.severe("internal ARMR error\n" + ThrowableUtils.toString(e));
         }
         VMLog.error(e);
         BuiltInSelfTest.RECOMPILER.failIfEnabled(e);
         return false;
      }
      return false;
   }

   /**
    * Expects the frame object on top. Pushes the patch key as a long and calls run, whose result
    * takes the frame's place for the following restore steps. When isReturned reports true for
    * that result, the method returns here with the value from injectLoadReturnValue; otherwise
    * control reaches the label with the result still on the stack, because DUP gave isReturned its
    * own copy.
    */
   private void injectPatchInvoke(final CompileResult result) {
      getInjector().allocTempStack(4);
      getInjector().visitLdcInsn(new Long(result.getPatchKey()));
      getInjector().visitMethodInsn(INVOKESTATIC, trampolineClass, "run",
            "(Ljava/lang/Object;J)Ljava/lang/Object;", false);
      final int currentInstruction = getCurrentInstruction();
      // Inside a constructor the early-return branch is emitted only where the data-flow table
      // gives local 0 a non-void type at this instruction; in any other method it is always
      // emitted.
      if (!currentName.equals("<init>") ||
            dataFlowTable.getCommonLocalsType(currentInstruction, 0) != Type.VOID_TYPE) {
         // Records the stack-map state before the branch so the fall-through label can be given
         // exactly that state.
         getInjector().saveFrame();
         getInjector().visitInsn(DUP);
         getInjector().visitMethodInsn(INVOKESTATIC, trampolineClass, "isReturned",
               "(Ljava/lang/Object;)Z", false);
         final Label label = new Label();
         getInjector().visitJumpInsn(IFEQ, label);
         // For a void method nothing is loaded and the opcode becomes RETURN; for a method
         // returning int, returnInt is called and IRETURN emitted.
         final Type returnType = Type.getReturnType(currentDesc);
         injectLoadReturnValue(returnType);
         getInjector().visitInsn(returnType.getOpcode(IRETURN));
         getInjector().visitSavedFrame(label);
      }
   }

   /**
    * Emits the trampoline call that turns run's result into a value of the method's return type.
    * Arrays and objects are read as Object and then cast to the declared type; VOID emits nothing;
    * any other sort, such as METHOD, throws.
    */
   private void injectLoadReturnValue(final Type type) {
      final String methodName;
      final String methodDesc;
      switch (type.getSort()) {
      default:
         throw RecompilerError.invalidState();
      case Type.VOID:
         methodName = null;
         methodDesc = null;
         break;
      case Type.BOOLEAN:
         methodName = "returnBoolean";
         methodDesc = "(Ljava/lang/Object;)Z";
         break;
      case Type.BYTE:
         methodName = "returnByte";
         methodDesc = "(Ljava/lang/Object;)B";
         break;
      case Type.CHAR:
         methodName = "returnChar";
         methodDesc = "(Ljava/lang/Object;)C";
         break;
      case Type.SHORT:
         methodName = "returnShort";
         methodDesc = "(Ljava/lang/Object;)S";
         break;
      case Type.INT:
         methodName = "returnInt";
         methodDesc = "(Ljava/lang/Object;)I";
         break;
      case Type.FLOAT:
         methodName = "returnFloat";
         methodDesc = "(Ljava/lang/Object;)F";
         break;
      case Type.LONG:
         methodName = "returnLong";
         methodDesc = "(Ljava/lang/Object;)J";
         break;
      case Type.DOUBLE:
         methodName = "returnDouble";
         methodDesc = "(Ljava/lang/Object;)D";
         break;
      case Type.ARRAY:
      case Type.OBJECT:
         methodName = "returnReference";
         methodDesc = "(Ljava/lang/Object;)Ljava/lang/Object;";
         break;
      }
      if (methodName != null && methodDesc != null) {
         getInjector().visitMethodInsn(INVOKESTATIC, trampolineClass, methodName, methodDesc, false);
         if (type.getSort() == Type.ARRAY || type.getSort() == Type.OBJECT) {
            // The cast is needed because returnReference is declared to return Object, and the
            // verifier checks the value against the method's declared return type.
            getInjector().visitTypeInsn(CHECKCAST, NSLRSupport.encodeName(type.getInternalName()));
         }
      }
   }

   /**
    * Pushes a new frame via allocFrame(mode, stackSlots). The low 8 bits of mode hold the locals
    * count, 0x100 marks an instance method and 0x200 marks a site-based patch whose instruction
    * has a receiver. Example: an instance method with 3 locals patched by READ at a GETFIELD gives
    * 3 | 0x100 | 0x200 = 771. Only the low 8 bits of each count are passed, so 300 locals would
    * appear as 44, while allocdSlots keeps the full sum.
    */
   private void injectFrameAlloc(final Patch patch, final int localsCount, final int stackCount) {
      allocdSlots = localsCount + stackCount;
      int mode = localsCount & 255;
      final int stackSlots = stackCount & 255;
      if (!isCurrentMethodStatic) {
         mode |= 0x100;
      }
      final ArmrPatchType patchType = patch.getType();
      if (patchType == ArmrPatchType.CALLSITE || patchType == ArmrPatchType.CALL ||
            patchType == ArmrPatchType.READSITE || patchType == ArmrPatchType.READ ||
            patchType == ArmrPatchType.WRITESITE || patchType == ArmrPatchType.WRITE) {
         final int opcode = getCurrentOpcode();
         if (opcode == GETFIELD || opcode == PUTFIELD || opcode == INVOKEVIRTUAL || opcode == INVOKEINTERFACE || opcode == INVOKESPECIAL) {
            mode |= 0x200;
         }
      }
      getInjector().allocTempStack(5);
      getInjector().visitIntInsn(SIPUSH, mode);
      getInjector().visitIntInsn(SIPUSH, stackSlots);
      getInjector().visitMethodInsn(INVOKESTATIC, trampolineClass, "allocFrame",
            "(II)Ljava/lang/Object;", false);
   }

   /**
    * Drops the frame object that every injected sequence leaves on top, and unsets allocdSlots so
    * negative indices are no longer resolved against this frame.
    */
   private void injectFrameDealloc() {
      getInjector().visitInsn(POP);
      allocdSlots = -1;
   }

   /**
    * Emits saveX(value, frame, index), which consumes the value directly below the frame and
    * returns an object that stays on top as the frame; the value must already sit under the frame.
    * Sorts other than the primitives, arrays and objects, such as VOID, throw.
    */
   private void saveValueFromStack(final int index, final Type type) {
      final String methodName;
      final String methodDesc;
      switch (type.getSort()) {
      default:
         throw RecompilerError.invalidState(type.toString());
      case Type.BOOLEAN:
         methodName = "saveBoolean";
         methodDesc = "(ZLjava/lang/Object;I)Ljava/lang/Object;";
         break;
      case Type.BYTE:
         methodName = "saveByte";
         methodDesc = "(BLjava/lang/Object;I)Ljava/lang/Object;";
         break;
      case Type.CHAR:
         methodName = "saveChar";
         methodDesc = "(CLjava/lang/Object;I)Ljava/lang/Object;";
         break;
      case Type.SHORT:
         methodName = "saveShort";
         methodDesc = "(SLjava/lang/Object;I)Ljava/lang/Object;";
         break;
      case Type.INT:
         methodName = "saveInt";
         methodDesc = "(ILjava/lang/Object;I)Ljava/lang/Object;";
         break;
      case Type.FLOAT:
         methodName = "saveFloat";
         methodDesc = "(FLjava/lang/Object;I)Ljava/lang/Object;";
         break;
      case Type.LONG:
         methodName = "saveLong";
         methodDesc = "(JLjava/lang/Object;I)Ljava/lang/Object;";
         break;
      case Type.DOUBLE:
         methodName = "saveDouble";
         methodDesc = "(DLjava/lang/Object;I)Ljava/lang/Object;";
         break;
      case Type.ARRAY:
      case Type.OBJECT:
         methodName = "saveReference";
         methodDesc = "(Ljava/lang/Object;Ljava/lang/Object;I)Ljava/lang/Object;";
         break;
      }
      // A negative index counts back from the end of the frame: with allocdSlots 5, index -1
      // becomes 4.
      final int injectIndex = (index < 0) ? allocdSlots + index : index;
      getInjector().visitIntInsn(SIPUSH, injectIndex);
      getInjector().visitMethodInsn(INVOKESTATIC, trampolineClass, methodName, methodDesc, false);
   }

   /**
    * Emits DUP on the frame and restoreX(frame, index), leaving the restored value above the frame
    * for the caller to move or store. The result says whether the value already has the requested
    * type: String and Object need no cast, other references get a CHECKCAST, and only a null type
    * returns false, leaving a plain Object the caller must resolve.
    */
   private boolean restoreValueToStack(final int index, final Type type) {
      final String methodName;
      final String methodDesc;
      int expectedSort;
      if (type == null) {
         // A null type means the table could not settle on one type, so the value is read as an
         // untyped reference.
         expectedSort = Type.OBJECT;
      } else {
         expectedSort = type.getSort();
      }
      boolean allFine = true;
      switch (expectedSort) {
      default:
         throw RecompilerError.invalidState();
      case Type.BOOLEAN:
         methodName = "restoreBoolean";
         methodDesc = "(Ljava/lang/Object;I)Z";
         break;
      case Type.BYTE:
         methodName = "restoreByte";
         methodDesc = "(Ljava/lang/Object;I)B";
         break;
      case Type.CHAR:
         methodName = "restoreChar";
         methodDesc = "(Ljava/lang/Object;I)C";
         break;
      case Type.SHORT:
         methodName = "restoreShort";
         methodDesc = "(Ljava/lang/Object;I)S";
         break;
      case Type.INT:
         methodName = "restoreInt";
         methodDesc = "(Ljava/lang/Object;I)I";
         break;
      case Type.FLOAT:
         methodName = "restoreFloat";
         methodDesc = "(Ljava/lang/Object;I)F";
         break;
      case Type.LONG:
         methodName = "restoreLong";
         methodDesc = "(Ljava/lang/Object;I)J";
         break;
      case Type.DOUBLE:
         methodName = "restoreDouble";
         methodDesc = "(Ljava/lang/Object;I)D";
         break;
      case Type.ARRAY:
      case Type.OBJECT:
         if (STRING_TYPE.equals(type)) {
            methodName = "restoreString";
            methodDesc = "(Ljava/lang/Object;I)Ljava/lang/String;";
         } else {
            methodName = "restoreReference";
            methodDesc = "(Ljava/lang/Object;I)Ljava/lang/Object;";
            allFine = OBJECT_TYPE.equals(type);
         }
         break;
      }
      getInjector().visitInsn(DUP);
      final int injectIndex = (index < 0) ? allocdSlots + index : index;
      getInjector().visitIntInsn(SIPUSH, injectIndex);
      getInjector().visitMethodInsn(INVOKESTATIC, trampolineClass, methodName, methodDesc, false);
      if (allFine) {
         return true;
      } else if (type != null) {
         getInjector().visitTypeInsn(CHECKCAST, NSLRSupport.encodeName(type.getInternalName()));
         return true;
      }
      return false;
   }

   /**
    * Stores an untyped restored reference into local localIndex by picking among the types the
    * data-flow table lists as competing for that slot. Entered with frame then value on top: SWAP
    * and inferVariable(frame, index) yield an object that each inferType call, one per competing
    * type pushed as a class constant, passes along; inference on it gives the case number for a
    * TABLESWITCH. The object ends on top and serves as the frame for later steps.
    */
   private void injectTypeInferenceStoreTable(final int instruction, final int localIndex) {
      if (localIndex < 0) {
         throw RecompilerError.invalidState();
      }
      final Type[] competingLocalsTypes =
            dataFlowTable.getCompetingLocalsTypes(instruction, localIndex);
      // A missing or empty candidate list throws, since the switch below needs at least one case.
      if (competingLocalsTypes == null || competingLocalsTypes.length == 0) {
         throw RecompilerError.invalidState();
      }

      getInjector().allocTempStack(6);
      getInjector().visitInsn(SWAP);
      final int injectIndex = (localIndex < 0) ? allocdSlots + localIndex : localIndex;
      getInjector().visitIntInsn(SIPUSH, injectIndex);
      getInjector().visitMethodInsn(INVOKESTATIC, trampolineClass, "inferVariable",
            "(Ljava/lang/Object;I)Ljava/lang/Object;", false);
      for (final Type competingLocalsType : competingLocalsTypes) {
         if (competingLocalsType == null) {
            BuiltInSelfTest.RECOMPILER.fail("invalid null value");
         }
         getInjector().visitLdcInsn(competingLocalsType);
         getInjector().visitMethodInsn(INVOKESTATIC, trampolineClass, "inferType",
               "(Ljava/lang/Object;Ljava/lang/Class;)Ljava/lang/Object;", false);
      }
      // DUP_X1 keeps a copy of the object beneath the value, so once the switch consumes the case
      // number the stack holds the object and then the value.
      getInjector().visitInsn(DUP_X1);
      getInjector().visitMethodInsn(INVOKESTATIC, trampolineClass, "inference",
            "(Ljava/lang/Object;)I", false);
      final Label defaultLabel = new Label();
      final Label[] labels = new Label[competingLocalsTypes.length];
      for (int i = 0; i < labels.length; ++i) {
         labels[i] = new Label();
      }
      final Label endLabel = new Label();
      getInjector().visitTableSwitchInsn(0, labels.length - 1, defaultLabel, labels);
      // Every case label and the default start from the stack-map state captured right after the
      // switch.
      getInjector().saveFrame();
      for (int i = 0; i < labels.length; ++i) {
         // Case i casts the value to competing type i and stores it with that type's store opcode,
         // then jumps past the default.
         getInjector().visitSavedFrame(labels[i]);
         getInjector().visitTypeInsn(CHECKCAST,
               NSLRSupport.encodeName(competingLocalsTypes[i].getInternalName()));
         getInjector().visitVarInsn(competingLocalsTypes[i].getOpcode(ISTORE), localIndex);
         getInjector().visitJumpInsn(GOTO, endLabel);
      }
      getInjector().visitSavedFrame(defaultLabel);
      // The default case discards the value, so the local keeps its previous content; the frame
      // saved after the POP matches the stack every case leaves at endLabel.
      getInjector().visitInsn(POP);
      getInjector().saveFrame();
      getInjector().visitSavedFrame(endLabel);
   }

   /**
    * Typed values go straight into the local with the type's store opcode; untyped references go
    * through the inference table instead.
    */
   private void restoreValueToLocals(final int instruction, final int localIndex, final Type type) {
      if (restoreValueToStack(localIndex, type)) {
         final int opcode = (type != null) ? type.getOpcode(ISTORE) : ASTORE;
         getInjector().visitVarInsn(opcode, localIndex);
      } else {
         injectTypeInferenceStoreTable(instruction, localIndex);
      }
   }

   /**
    * Returns how many local slots to advance: a VOID slot is skipped as one, a long or double
    * advances two, an untyped slot one.
    */
   private int restoreValueFromLocalsInfo(final int instruction, final int localIndex, final Type type) {
      if (type == Type.VOID_TYPE) {
         return 1;
      }
      restoreValueToLocals(instruction, localIndex, type);
      return (type != null) ? type.getSize() : 1;
   }

   /**
    * Lists, bottom to top, the operand slots the current field or call instruction consumes, per
    * its member descriptor: the receiver if any, then each argument, with VOID_TYPE filling the
    * second slot of a long or double. Example: INVOKEVIRTUAL on Foo with (JI)V gives [Foo, long,
    * VOID, int], four entries for four slots. Returns null outside PUTSTATIC..INVOKEINTERFACE,
    * which includes GETSTATIC since it consumes nothing.
    */
   private Type[] getOpcodeDescriptorTypes() {
      final int opcode = getCurrentOpcode();
      if (opcode < PUTSTATIC || opcode > INVOKEINTERFACE) {
         return null;
      } else {
         final ArrayList<Type> types = new ArrayList<Type>();
         final int instruction = getCurrentInstruction();
         final String desc = dataFlowTable.readMemberDescriptor(instruction);
         Type typeThis = null;
         Type[] typeArgs = null;
         switch (opcode) {
         default:
            throw RecompilerError.invalidState();
         case PUTSTATIC:
            typeArgs = new Type[] {Type.getType(desc)};
            break;
         case GETFIELD:
            typeThis = Type.getObjectType(dataFlowTable.readMemberClass(instruction));
            break;
         case PUTFIELD:
            typeThis = Type.getObjectType(dataFlowTable.readMemberClass(instruction));
            typeArgs = new Type[] {Type.getType(desc)};
            break;
         case INVOKEVIRTUAL:
         case INVOKESPECIAL:
            typeThis = Type.getObjectType(dataFlowTable.readMemberClass(instruction));
            typeArgs = Type.getArgumentTypes(desc);
            break;
         case INVOKESTATIC:
            typeArgs = Type.getArgumentTypes(desc);
            break;
         case INVOKEINTERFACE:
            typeThis = Type.getObjectType(dataFlowTable.readMemberClass(instruction));
            typeArgs = Type.getArgumentTypes(desc);
            break;
         }
         if (typeThis != null) {
            types.add(typeThis);
            if (typeThis.getSize() > 1) {
               types.add(Type.VOID_TYPE);
            }
         }
         if (typeArgs != null) {
            for (final Type typeArg : typeArgs) {
               types.add(typeArg);
               if (typeArg.getSize() > 1) {
                  types.add(Type.VOID_TYPE);
               }
            }
         }
         return types.toArray(new Type[types.size()]);
      }
   }

   /**
    * Writes the frame's values back into the locals from index 1 in instance methods and 0 in
    * static ones, so local 0 of an instance method is never reassigned; the loop advances by the
    * slot count restoreValueFromLocalsInfo returns.
    */
   private void injectRestoreVariablesFromFrame(final Patch patch, final int instruction) {
      final int localsCount = dataFlowTable.getLocalsCount(instruction);
      int localIndex = isCurrentMethodStatic ? 0 : 1;
      while (localIndex < localsCount) {
         final Type localType = dataFlowTable.getCommonLocalsType(instruction, localIndex);
         localIndex += restoreValueFromLocalsInfo(instruction, localIndex, localType);
      }
   }

   /**
    * Pushes back exactly the operand slots injectSaveOperandsToFrame removed. The first loop scans
    * down from just below the descriptor slots and stops at the nearest untyped slot; restoring
    * starts one above it. Example: 5 slots typed [A, null, B, null, int] with 2 descriptor slots:
    * the scan starts at slot 2, stops at slot 1, so slots 2, 3 and 4 are restored, slot 3 using
    * descriptor entry 0, and slots 0 and 1 never left the stack.
    */
   private void injectRestoreOperandsFromFrame(final Patch patch, final int instruction) {
      final int stackCount = dataFlowTable.getStackCount(instruction);
      if (stackCount == 0) {
         return;
      }
      final Type[] descriptorTypes = getOpcodeDescriptorTypes();
      int stackIndex = stackCount - ((descriptorTypes != null) ? descriptorTypes.length : 0);
      for (stackIndex = stackIndex - 1; stackIndex >= 0; --stackIndex) {
         final Type stackType = dataFlowTable.getCommonStackType(instruction, stackIndex);
         if (stackType == null) {
            break;
         }
      }
      ++stackIndex;
      while (stackIndex < stackCount) {
         final Type stackType = dataFlowTable.getCommonStackType(instruction, stackIndex);
         if (stackType != null) {
            stackIndex += injectRestoreOperandFromFrame(stackIndex, stackType);
         } else {
            // An untyped slot is only expected within the descriptor region; anywhere else the
            // table is inconsistent and this throws.
            if (descriptorTypes == null) {
               throw RecompilerError.invalidState();
            }
            final int descriptorIndex = stackIndex - (stackCount - descriptorTypes.length);
            if (descriptorIndex < 0) {
               throw RecompilerError.invalidState();
            }
            stackIndex += injectRestoreOperandFromFrame(stackIndex, descriptorTypes[descriptorIndex]);
         }
      }
   }

   /**
    * Moves operands into the frame from the top of the stack down, since each save consumes the
    * value directly under the frame. Untyped slots take their type from the descriptor counted
    * from its end; the walk stops at the first untyped slot beyond the descriptor region. With [A,
    * null, B, null, int] and 2 descriptor slots it saves slot 4, slot 3 as descriptor entry 0, and
    * slot 2, then stops at slot 1.
    */
   @SuppressWarnings("unused")
   private void injectSaveOperandsToFrame(final Patch patch, final int instruction) {
      final Type[] descriptorTypes = getOpcodeDescriptorTypes();
      final int stackCount = dataFlowTable.getStackCount(instruction);
      for (int stackIndex = 0; stackIndex < stackCount; ++stackIndex) {
         final int invStackIndex = stackCount - stackIndex - 1;
         final Type stackType = dataFlowTable.getCommonStackType(instruction, invStackIndex);
         if (stackType != null) {
            injectSaveOperandToFrame(invStackIndex, stackType);
         } else {
            if (descriptorTypes == null || stackIndex >= descriptorTypes.length) {
               break;
            }
            injectSaveOperandToFrame(invStackIndex, descriptorTypes[descriptorTypes.length - stackIndex - 1]);
         }
      }
   }

   /**
    * Copies every local, including local 0, into the frame at its own index; unlike the restore
    * side, instance methods also start at 0.
    */
   private void injectSaveVariablesToFrame(final Patch patch, final int instruction) {
      final int localsCount = dataFlowTable.getLocalsCount(instruction);
      for (int localIndex = 0; localIndex < localsCount; ++localIndex) {
         final Type localType = dataFlowTable.getCommonLocalsType(instruction, localIndex);
         injectSaveVariableToFrame(localIndex, localType);
      }
   }

   /**
    * Pushes operand index back from the frame and moves it under the frame. Returns the slots it
    * covers so callers can step over a long or double; VOID slots emit nothing and count as 1.
    */
   private int injectRestoreOperandFromFrame(final int index, final Type type) {
      if (index < 0) {
         throw RecompilerError.invalidState();
      } else if (type == Type.VOID_TYPE) {
         return 1;
      }
      // Operand indices are turned into frame indices by FrameImpl.operandToFrameIndex, and a
      // negative result is resolved against allocdSlots in restoreValueToStack.
      final int frameIndex = FrameImpl.operandToFrameIndex(index);
      // An untyped value (restoreValueToStack returned false) is a one-slot reference, so the size
      // falls back to 1.
      final int size = (restoreValueToStack(frameIndex, type)) ? type.getSize() : 1;
      if (size == 1) {
         getInjector().visitInsn(SWAP);
      } else {
         getInjector().visitInsn(DUP2_X1);
         getInjector().visitInsn(POP2);
      }
      return size;
   }

   /**
    * Loads the local, moves it beneath the frame and saves it at the local's own index; a null
    * type is handled as Object and loaded with ALOAD, and VOID slots are skipped.
    */
   private void injectSaveVariableToFrame(final int index, Type type) {
      if (type == Type.VOID_TYPE) {
         return;
      } else if (type == null) {
         type = OBJECT_TYPE;
      }
      getInjector().visitVarInsn(type.getOpcode(ILOAD), index);
      if (type.getSize() == 1) {
         getInjector().visitInsn(SWAP);
      } else {
         // For a two-slot value, frame then value become value, frame, value after DUP2_X1, and
         // POP2 leaves value then frame.
         getInjector().visitInsn(DUP2_X1);
         getInjector().visitInsn(POP2);
      }
      saveValueFromStack(index, type);
   }

   /**
    * Saves the operand directly under the frame as operand index; callers must go from the highest
    * index to the lowest, because each call consumes whatever is directly under the frame. VOID is
    * skipped and a null type is saved as Object.
    */
   private void injectSaveOperandToFrame(final int index, final Type type) {
      if (index < 0) {
         throw RecompilerError.invalidState();
      } else if (type == Type.VOID_TYPE) {
         return;
      }
      final Type fixedType = (type == null) ? OBJECT_TYPE : type;
      final int frameIndex = FrameImpl.operandToFrameIndex(index);
      saveValueFromStack(frameIndex, fixedType);
   }

   /**
    * Runs before each patchable instruction executes. Queued return patches come first because
    * they belong after the previous instruction; then, patch by patch, LINE matches (when a line
    * is waiting) and INSTRUCTION matches are injected. The waiting line is cleared afterwards, so
    * a LINE patch fires only before the first patchable instruction of its line.
    */
   private void patchInstruction() {
      injectPendingReturnPatch();
      final int instruction = getCurrentInstruction();
      boolean patchedLine = false;
      for (final Patch patch : functionPatches) {
         if (lineNumber >= 0) {
            tryPatchingInstruction(patch, lineNumber, ArmrPatchType.LINE, instruction);
            patchedLine = true;
         }
         tryPatchingInstruction(patch, instruction, ArmrPatchType.INSTRUCTION, instruction);
      }
      if (patchedLine) {
         lineNumber = -1;
      }
   }

   /**
    * patchLocation is what the patch is matched against, a line or an instruction index;
    * instructionLocation is where the data-flow state is read. A patch whose compilation reports
    * errors is skipped and not marked applied.
    */
   private void tryPatchingInstruction(final Patch patch, final int patchLocation,
         final ArmrPatchType patchType, final int instructionLocation) {
      if (patch.matches(patchType, patchLocation)) {
         final CompileResult result = patch.compile(classloader, currentClassBytes);
         if (!result.hasCompilationErrors()) {
            // Patch will run pre instruction
            injectInstructionCode(patch, instructionLocation, result);
            patchController.markApplied(patch);
         }
      }
   }

   /**
    * Called from consumeCode at the first instruction; each ENTRY patch that compiles gets the
    * full snapshot sequence there, after the error prologue when one exists.
    */
   private void patchEntry() {
      for (final Patch patch : functionPatches) {
         if (patch.matches(ArmrPatchType.ENTRY)) {
            final CompileResult result = patch.compile(classloader, currentClassBytes);
            if (!result.hasCompilationErrors()) {
               injectInstructionCode(patch, getCurrentInstruction(), result);
               patchController.markApplied(patch);
            }
         }
      }
   }

   /**
    * Called just before a return opcode, after the instruction patches; the injected code sees the
    * return value, if any, on top of the stack.
    */
   private void patchExit() {
      for (final Patch patch : functionPatches) {
         if (patch.matches(ArmrPatchType.EXIT)) {
            final CompileResult result = patch.compile(classloader, currentClassBytes);
            if (!result.hasCompilationErrors()) {
               injectExitCode(patch, getCurrentInstruction(), result);
               patchController.markApplied(patch);
            }
         }
      }
   }

   /**
    * Injects every matching CALLSITE patch that passes the occurrence check; seenPatch runs for
    * each match before matchesOccurrence decides, whether or not the patch is then injected.
    * Several CALLSITE patches can stack at one call.
    */
   private void patchCallSite(final int opcode, final String classNameOfLocation,
         final String methodName, final String methodDesc) {
      for (final Patch patch : functionPatches) {
         if (patch.matches(ArmrPatchType.CALLSITE, classNameOfLocation, methodName, methodDesc)) {
            occurrencesCounter.seenPatch(patch);
            if (!occurrencesCounter.matchesOccurrence(patch)) {
               continue;
            }

            final CompileResult result = patch.compile(classloader, currentClassBytes);
            if (!result.hasCompilationErrors()) {
               injectCallSiteCode(patch, opcode, classNameOfLocation, methodName, methodDesc, result);
               patchController.markApplied(patch);
            }
         }
      }
   }

   /**
    * Same flow as patchCallSite for READSITE, matched on owner class and field name only; the
    * descriptor does not take part in matching.
    */
   private void patchReadSite(final int opcode, final String classNameOfLocation,
         final String fieldName, final String fieldDesc) {
      for (final Patch patch : functionPatches) {
         if (patch.matches(ArmrPatchType.READSITE, classNameOfLocation, fieldName)) {
            occurrencesCounter.seenPatch(patch);
            if (!occurrencesCounter.matchesOccurrence(patch)) {
               continue;
            }

            final CompileResult result = patch.compile(classloader, currentClassBytes);
            if (!result.hasCompilationErrors()) {
               injectReadSiteCode(patch, opcode, classNameOfLocation, fieldDesc, result);
               patchController.markApplied(patch);
            }
         }
      }
   }

   /**
    * Same flow as patchCallSite for WRITESITE, matched on owner class and field name; the
    * descriptor gives the type of the value being written.
    */
   private void patchWriteSite(final int opcode, final String classNameOfLocation,
         final String fieldName, final String fieldDesc) {
      for (final Patch patch : functionPatches) {
         if (patch.matches(ArmrPatchType.WRITESITE, classNameOfLocation, fieldName)) {
            occurrencesCounter.seenPatch(patch);
            if (!occurrencesCounter.matchesOccurrence(patch)) {
               continue;
            }

            final CompileResult result = patch.compile(classloader, currentClassBytes);
            if (!result.hasCompilationErrors()) {
               injectWriteSiteCode(patch, opcode, classNameOfLocation, fieldDesc, result);
               patchController.markApplied(patch);
            }
         }
      }
   }

   /**
    * The queue is created lazily and set back to null once injectPendingReturnPatch has emitted
    * it.
    */
   private void savePendingReturnPatch(final Patch patch, final String descriptor,
         final CompileResult result) {
      if (pendingReturnPatches == null) {
         pendingReturnPatches = new ArrayList<PendingReturnPatch>();
      }
      pendingReturnPatches.add(new PendingReturnPatch(patch, descriptor, result));
   }

   /**
    * Return patches are compiled and counted now but only queued; they are injected and marked
    * applied at the next patchable instruction, after this read has pushed its value.
    */
   private void patchReadReturn(final String classNameOfLocation, final String fieldName,
         final String fieldDesc) {
      for (final Patch patch : functionPatches) {
         if (patch.matches(ArmrPatchType.READRETURN, classNameOfLocation, fieldName)) {
            occurrencesCounter.seenPatch(patch);
            if (!occurrencesCounter.matchesOccurrence(patch)) {
               continue;
            }

            final CompileResult result = patch.compile(classloader, currentClassBytes);
            if (!result.hasCompilationErrors()) {
               savePendingReturnPatch(patch, fieldDesc, result);
            }
         }
      }
   }

   /**
    * Queued like READRETURN; a patch that fails to compile is dropped without being queued.
    */
   private void patchWriteReturn(final String classNameOfLocation, final String fieldName,
         final String fieldDesc) {
      for (final Patch patch : functionPatches) {
         if (patch.matches(ArmrPatchType.WRITERETURN, classNameOfLocation, fieldName)) {
            occurrencesCounter.seenPatch(patch);
            if (!occurrencesCounter.matchesOccurrence(patch)) {
               continue;
            }

            final CompileResult result = patch.compile(classloader, currentClassBytes);
            if (!result.hasCompilationErrors()) {
               savePendingReturnPatch(patch, fieldDesc, result);
            }
         }
      }
   }

   /**
    * Queued with the invoked method's descriptor, from which injectCallReturnCode later takes the
    * result type.
    */
   private void patchCallReturn(final String classNameOfLocation, final String methodName,
         final String methodDesc) {
      for (final Patch patch : functionPatches) {
         if (patch.matches(ArmrPatchType.CALLRETURN, classNameOfLocation, methodName, methodDesc)) {
            occurrencesCounter.seenPatch(patch);
            if (!occurrencesCounter.matchesOccurrence(patch)) {
               continue;
            }

            final CompileResult result = patch.compile(classloader, currentClassBytes);
            if (!result.hasCompilationErrors()) {
               savePendingReturnPatch(patch, methodDesc, result);
            }
         }
      }
   }

   /**
    * Emits the queued patches in the order they were queued and then clears the queue; a patch of
    * any type other than the three return kinds throws.
    */
   private void injectPendingReturnPatch() {
      if (pendingReturnPatches == null) {
         return;
      }
      for (final PendingReturnPatch pendingPatch : pendingReturnPatches) {
         switch (pendingPatch.patch.getType()) {
         default:
            throw RecompilerError.invalidState(String.valueOf(pendingPatch.patch.getType()));
         case CALLRETURN:
            injectCallReturnCode(pendingPatch.patch, pendingPatch.descriptor, pendingPatch.result);
            break;
         case READRETURN:
            injectReadReturnCode(pendingPatch.patch, pendingPatch.descriptor, pendingPatch.result);
            break;
         case WRITERETURN:
            injectWriteReturnCode(pendingPatch.patch, pendingPatch.result);
            break;
         }
         patchController.markApplied(pendingPatch.patch);
      }
      pendingReturnPatches = null;
   }

   /**
    * Injects at most one READ patch: the first match that passes the occurrence check and
    * compiles, while later matches are still counted. markSuppressedPatch is called for every
    * match with whether a READ patch has been applied so far. Returns true only when a READ patch
    * was injected; that code consumes a GETFIELD receiver and pushes a value of the field's type,
    * the same stack effect as the read.
    */
   private boolean patchRead(final int opcode, final String classNameOfLocation,
         final String fieldName, final String fieldDesc) {
      boolean patchApplied = false;
      for (final Patch patch : functionPatches) {
         if (patch.matches(ArmrPatchType.READ, classNameOfLocation, fieldName)) {
            occurrencesCounter.seenPatch(patch);
            if (!patchApplied && occurrencesCounter.matchesOccurrence(patch)) {
               final CompileResult result = patch.compile(classloader, currentClassBytes);
               if (!result.hasCompilationErrors()) {
                  injectReadCode(patch, opcode, classNameOfLocation, fieldDesc, result);
                  patchApplied = true;
                  patchController.markApplied(patch);
               }
            }
            patchController.markSuppressedPatch(patch, patchApplied);
         }
      }
      return patchApplied;
   }

   /**
    * Same selection rule as patchRead for WRITE patches; the injected code consumes the written
    * value, plus the PUTFIELD receiver, and pushes nothing, like the write itself.
    */
   private boolean patchWrite(final int opcode, final String classNameOfLocation,
         final String fieldName, final String fieldDesc) {
      boolean patchApplied = false;
      for (final Patch patch : functionPatches) {
         if (patch.matches(ArmrPatchType.WRITE, classNameOfLocation, fieldName)) {
            occurrencesCounter.seenPatch(patch);
            if (!patchApplied && occurrencesCounter.matchesOccurrence(patch)) {
               final CompileResult result = patch.compile(classloader, currentClassBytes);
               if (!result.hasCompilationErrors()) {
                  injectWriteCode(patch, opcode, classNameOfLocation, fieldDesc, result);
                  patchApplied = true;
                  patchController.markApplied(patch);
               }
            }
            patchController.markSuppressedPatch(patch, patchApplied);
         }
      }
      return patchApplied;
   }

   /**
    * Same selection rule as patchRead for CALL patches; the injected code consumes the receiver
    * and arguments and pushes the return value, if any, like the call.
    */
   private boolean patchCall(final int opcode, final String classNameOfLocation, String methodName,
         final String methodDesc) {
      if (methodName.equals("<init>")) {
         // constructor calls are never patched
         return false;
      }
      boolean patchApplied = false;
      for (final Patch patch : functionPatches) {
         if (patch.matches(ArmrPatchType.CALL, classNameOfLocation, methodName, methodDesc)) {
            occurrencesCounter.seenPatch(patch);
            if (!patchApplied && occurrencesCounter.matchesOccurrence(patch)) {
               final CompileResult result = patch.compile(classloader, currentClassBytes);
               if (!result.hasCompilationErrors()) {
                  injectCallCode(patch, opcode, classNameOfLocation, methodName, methodDesc,
                        result);
                  patchApplied = true;
                  patchController.markApplied(patch);
               }
            }
            patchController.markSuppressedPatch(patch, patchApplied);
         }
      }
      return patchApplied;
   }

   /**
    * Opens at most one error handler per method: the first ERROR patch that compiles starts it and
    * is marked applied, and the loop stops there; patchErrorEpilogue later emits the handler code
    * for every ERROR patch.
    */
   private void patchErrorPrologue() {
      for (final Patch patch : functionPatches) {
         if (patch.getType() == ArmrPatchType.ERROR) {
            final CompileResult result = patch.compile(classloader, currentClassBytes);
            if (!result.hasCompilationErrors()) {
               initPendingErrorPatch();
               patchController.markApplied(patch);
               return;
            }
         }
      }
   }

   /**
    * Outside instance constructors the try range opens at once; in a constructor it is deferred to
    * checkPendingErrorPatch, which opens it at the first instruction where local 0 has a non-void
    * type.
    */
   private void initPendingErrorPatch() {
      if (pendingErrorPatch != null) {
         BuiltInSelfTest.RECOMPILER.failIfEnabled("invalid state");
      }
      pendingErrorPatch = new PendingErrorPatch();
      if (isCurrentMethodStatic || !currentName.equals("<init>")) {
         injectErrorPrologueCode();
      }
   }

   /**
    * Closes the try range at the end of the code and registers a Throwable handler over it. The
    * handler starts from the prologue's frame with one Throwable on the stack, runs each ERROR
    * patch that compiles in turn, then ATHROW throws the throwable left on the stack, which each
    * patch's sequence pushes back from its frame.
    */
   private void patchErrorEpilogue() {
      if (pendingErrorPatch != null) {
         getInjector().visitLabel(pendingErrorPatch.endTryBlock);
         getInjector().visitTryCatchBlock(pendingErrorPatch.startTryBlock,
               pendingErrorPatch.endTryBlock, pendingErrorPatch.startCatchBlock,
               "java/lang/Throwable");
         final MethodInjector.Frame startFrame = pendingErrorPatch.startFrame;
         getInjector().initializeStackMapStackWithType(startFrame, "java/lang/Throwable");
         getInjector().visitSavedFrame(startFrame, pendingErrorPatch.startCatchBlock);
         for (final Patch patch : functionPatches) {
            if (patch.getType() == ArmrPatchType.ERROR) {
               final CompileResult result = patch.compile(classloader, currentClassBytes);
               if (!result.hasCompilationErrors()) {
                  injectErrorEpilogueCode(patch, result);
                  patchController.markApplied(patch);
               }
            }
         }
         getInjector().visitInsn(ATHROW);
         pendingErrorPatch = null;
      }
   }

   /**
    * Captures the current stack-map state with saveFrame(null) and binds startTryBlock there, so
    * the handler entry and filtered labels can reuse this state.
    */
   private void injectErrorPrologueCode() {
      pendingErrorPatch.saveStartFrame(getInjector().saveFrame(null));
      getInjector().visitSavedFrame(pendingErrorPatch.startFrame, pendingErrorPatch.startTryBlock);
   }

   /**
    * Expects the caught Throwable on top. With a location class name set, isError tests it against
    * the dotted, encoded name, and a false result jumps past this patch, leaving the throwable for
    * the next patch or ATHROW. The frame gets the locals count at instruction 0 and one operand
    * slot; the throwable is saved as operand 0 and pushed back after the patch, and the locals are
    * saved but not written back.
    */
   private void injectErrorEpilogueCode(final Patch patch, final CompileResult result) {
      getInjector().allocTempStack(5);
      Label filteredLabel = null;
      final String classNameOfLocation = patch.getClassNameOfLocation();
      if (classNameOfLocation != null && classNameOfLocation.length() > 0) {
         getInjector().visitInsn(DUP);
         getInjector().visitLdcInsn(NSLRSupport.encodeName(classNameOfLocation.replace('/', '.')));
         getInjector().visitMethodInsn(INVOKESTATIC, trampolineClass, "isError",
               "(Ljava/lang/Throwable;Ljava/lang/String;)Z");
         filteredLabel = new Label();
         getInjector().visitJumpInsn(IFEQ, filteredLabel);
      }
      injectFrameAlloc(patch, dataFlowTable.getLocalsCount(0), 1);
      final Type type = Type.getObjectType("java/lang/Throwable");
      injectSaveOperandToFrame(0, type);
      injectSaveVariablesToFrame(patch, 0);
      injectPatchInvoke(result);
      injectRestoreOperandFromFrame(0, type);
      injectFrameDealloc();
      if (filteredLabel != null) {
         // filteredLabel takes the prologue frame with the Throwable stack, which matches what the
         // IFEQ leaves after consuming the test result.
         getInjector().visitSavedFrame(pendingErrorPatch.startFrame, filteredLabel);
      }
   }

   /**
    * The frame holds the locals plus as many operand slots as the field value needs. A GETFIELD
    * receiver is saved as operand 0 and never restored; after the patch, operand 0 is pushed with
    * the field's type, so the patch supplies the value read. Example: a GETFIELD of a long field
    * asks for 2 operand slots.
    */
   private void injectReadCode(final Patch patch, final int opcode,
         final String classNameOfLocation, final String fieldDesc, final CompileResult result) {
      final Type type = Type.getType(fieldDesc);
      final int instruction = getCurrentInstruction();
      injectFrameAlloc(patch, dataFlowTable.getLocalsCount(instruction), type.getSize());
      if (opcode == GETFIELD) {
         injectSaveOperandToFrame(0, Type.getObjectType(classNameOfLocation));
      }
      injectSaveVariablesToFrame(patch, instruction);
      injectPatchInvoke(result);
      injectRestoreVariablesFromFrame(patch, instruction);
      injectRestoreOperandFromFrame(0, type);
      injectFrameDealloc();
   }

   /**
    * Only GETFIELD has an operand to keep: its receiver is saved and pushed back around the patch,
    * so the original read then runs on it; GETSTATIC gets a frame with no operand slots.
    */
   private void injectReadSiteCode(final Patch patch, final int opcode,
         final String classNameOfLocation, final String fieldDesc, final CompileResult result) {
      final int stackDifference = (opcode == GETFIELD) ? 1 : 0;
      final int instruction = getCurrentInstruction();
      injectFrameAlloc(patch, dataFlowTable.getLocalsCount(instruction), stackDifference);
      if (opcode == GETFIELD) {
         injectSaveOperandToFrame(0, Type.getObjectType(classNameOfLocation));
      }
      injectSaveVariablesToFrame(patch, instruction);
      injectPatchInvoke(result);
      injectRestoreVariablesFromFrame(patch, instruction);
      if (opcode == GETFIELD) {
         injectRestoreOperandFromFrame(0, Type.getObjectType(classNameOfLocation));
      }
      injectFrameDealloc();
   }

   /**
    * Runs after the read: the value just read is saved as operand 0 and pushed back after the
    * patch, so the method continues with whatever value the frame holds.
    */
   private void injectReadReturnCode(final Patch patch, final String fieldDesc,
         final CompileResult result) {
      final Type type = Type.getType(fieldDesc);
      final int instruction = getCurrentInstruction();
      injectFrameAlloc(patch, dataFlowTable.getLocalsCount(instruction), type.getSize());
      injectSaveOperandToFrame(0, type);
      injectSaveVariablesToFrame(patch, instruction);
      injectPatchInvoke(result);
      injectRestoreVariablesFromFrame(patch, instruction);
      injectRestoreOperandFromFrame(0, type);
      injectFrameDealloc();
   }

   /**
    * PUTFIELD leaves receiver then value on the stack, so the value (operand 1) is saved before
    * the receiver (operand 0). Neither is pushed back, so the sequence consumes them as the write
    * would. Example: PUTFIELD of a double field asks for 2 + 1 = 3 operand slots.
    */
   private void injectWriteCode(final Patch patch, final int opcode,
         final String classNameOfLocation, final String fieldDesc, final CompileResult result) {
      final Type type = Type.getType(fieldDesc);
      int stackDifference = type.getSize();
      if (opcode == PUTFIELD) {
         ++stackDifference;
      }
      final int instruction = getCurrentInstruction();
      injectFrameAlloc(patch, dataFlowTable.getLocalsCount(instruction), stackDifference);
      if (opcode == PUTFIELD) {
         injectSaveOperandToFrame(1, type);
         injectSaveOperandToFrame(0, Type.getObjectType(classNameOfLocation));
      } else {
         injectSaveOperandToFrame(0, type);
      }
      injectSaveVariablesToFrame(patch, instruction);
      injectPatchInvoke(result);
      injectRestoreVariablesFromFrame(patch, instruction);
      injectFrameDealloc();
   }

   /**
    * Like injectWriteCode, but the operands are pushed back in stack order, receiver first, so the
    * original write then runs with the values the frame holds.
    */
   private void injectWriteSiteCode(final Patch patch, final int opcode,
         final String classNameOfLocation, final String fieldDesc, final CompileResult result) {
      final Type type = Type.getType(fieldDesc);
      int stackDifference = type.getSize();
      if (opcode == PUTFIELD) {
         ++stackDifference;
      }
      final int instruction = getCurrentInstruction();
      injectFrameAlloc(patch, dataFlowTable.getLocalsCount(instruction), stackDifference);
      if (opcode == PUTFIELD) {
         injectSaveOperandToFrame(1, type);
         injectSaveOperandToFrame(0, Type.getObjectType(classNameOfLocation));
      } else {
         injectSaveOperandToFrame(0, type);
      }
      injectSaveVariablesToFrame(patch, instruction);
      injectPatchInvoke(result);
      injectRestoreVariablesFromFrame(patch, instruction);
      if (opcode == PUTFIELD) {
         injectRestoreOperandFromFrame(0, Type.getObjectType(classNameOfLocation));
         injectRestoreOperandFromFrame(1, type);
      } else {
         injectRestoreOperandFromFrame(0, type);
      }
      injectFrameDealloc();
   }

   /**
    * After a write nothing of it stays on the stack, so only the locals pass through the frame.
    */
   private void injectWriteReturnCode(final Patch patch, final CompileResult result) {
      final int stackDifference = 0;
      final int instruction = getCurrentInstruction();
      injectFrameAlloc(patch, dataFlowTable.getLocalsCount(instruction), stackDifference);
      injectSaveVariablesToFrame(patch, instruction);
      injectPatchInvoke(result);
      injectRestoreVariablesFromFrame(patch, instruction);
      injectFrameDealloc();
   }

   /**
    * Saves the arguments from last to first, then the receiver, then the locals, and runs the
    * patch, leaving the frame on top. Indices follow the slot layout with the receiver at 0: for
    * virtual (IJ)V the long goes to 2, the int to 1, the receiver to 0; for static (IJ)V the total
    * 3 is first lowered to 2, so the long goes to 1 and the int to 0.
    */
   private void injectPreCallCode(final Patch patch, final int stackSize, final int opcode,
         final String classNameOfLocation, final String invocationName, final String invocationDesc,
         final CompileResult result) {
      final int instruction = getCurrentInstruction();
      injectFrameAlloc(patch, dataFlowTable.getLocalsCount(instruction), stackSize);
      int parameterIndex = 0;
      final Type[] argumentTypes = Type.getArgumentTypes(invocationDesc);
      for (final Type argumentType : argumentTypes) {
         parameterIndex += argumentType.getSize();
      }
      if (opcode == INVOKESTATIC) {
         --parameterIndex;
      }
      for (int argumentIndex = argumentTypes.length - 1; argumentIndex >= 0; --argumentIndex) {
         final Type argumentType = argumentTypes[argumentIndex];
         // A long or double occupies two indices, and it is stored at the lower one.
         if (argumentType.getSize() > 1) {
            --parameterIndex;
         }
         injectSaveOperandToFrame(parameterIndex, argumentType);
         --parameterIndex;
      }
      // For <init> the receiver is not saved and stays on the stack below the frame.
      if (opcode != INVOKESTATIC && !invocationName.equals("<init>")) {
         injectSaveOperandToFrame(0, Type.getObjectType(classNameOfLocation));
      }
      injectSaveVariablesToFrame(patch, instruction);
      injectPatchInvoke(result);
      injectRestoreVariablesFromFrame(patch, instruction);
   }

   /**
    * getArgumentsAndReturnSizes packs the argument slots, counting an implicit receiver, above two
    * bits of return size; the frame gets the larger of the two so it fits both the saved arguments
    * and the result pushed from operand 0. Example: virtual (IJ)Ljava/lang/String; gives (4 << 2)
    * | 1 = 17, so 4 slots; static ()J gives 1 lowered to 0 argument slots and 2 for the long
    * result.
    */
   private void injectCallCode(final Patch patch, final int opcode,
         final String classNameOfLocation, final String invocationName,
         final String invocationDesc, final CompileResult result) {
      final int sizes = Type.getArgumentsAndReturnSizes(invocationDesc);
      int stackSize = sizes >> 2;
      if (opcode == INVOKESTATIC) {
         --stackSize;
      }
      injectPreCallCode(patch, Math.max(stackSize, sizes & 3), opcode, classNameOfLocation,
            invocationName, invocationDesc, result);
      final Type retType = Type.getReturnType(invocationDesc);
      if (retType != Type.VOID_TYPE) {
         injectRestoreOperandFromFrame(0, retType);
      }
      injectFrameDealloc();
   }

   /**
    * Saves as injectPreCallCode does, then pushes receiver and arguments back in stack order,
    * stepping over the second slot of a long or double, so the original call runs afterwards with
    * the values the frame holds.
    */
   private void injectCallSiteCode(final Patch patch, final int opcode,
         final String classNameOfLocation, final String invocationName, final String invocationDesc,
         final CompileResult result) {
      int stackSize = Type.getArgumentsAndReturnSizes(invocationDesc) >> 2;
      if (opcode == INVOKESTATIC) {
         --stackSize;
      }
      injectPreCallCode(patch, stackSize, opcode, classNameOfLocation, invocationName,
            invocationDesc, result);
      int argumentIndex = 0;
      if (opcode != INVOKESTATIC) {
         // For <init> the receiver was never moved, yet index 0 stays reserved for it, keeping
         // argument indices the same as in the save step.
         if (!invocationName.equals("<init>")) {
            injectRestoreOperandFromFrame(argumentIndex, Type.getObjectType(classNameOfLocation));
         }
         ++argumentIndex;
      }
      final Type[] argumentTypes = Type.getArgumentTypes(invocationDesc);
      for (int typeIndex = 0; typeIndex < argumentTypes.length; ++typeIndex) {
         final Type argumentType = argumentTypes[typeIndex];
         injectRestoreOperandFromFrame(argumentIndex, argumentType);
         ++argumentIndex;
         if (argumentType.getSize() > 1) {
            ++argumentIndex;
         }
      }
      injectFrameDealloc();
   }

   /**
    * Runs after the call: a non-void result is saved as operand 0 and pushed back after the patch;
    * for void calls the frame has no operand slots and the final restore emits nothing.
    */
   private void injectCallReturnCode(final Patch patch, final String methodDesc,
         final CompileResult result) {
      final int instruction = getCurrentInstruction();
      final Type retType = Type.getReturnType(methodDesc);
      final int stackSize = (retType != Type.VOID_TYPE) ? retType.getSize() : 0;
      injectFrameAlloc(patch, dataFlowTable.getLocalsCount(instruction), stackSize);
      if (retType != Type.VOID_TYPE) {
         injectSaveOperandToFrame(0, retType);
      }
      injectSaveVariablesToFrame(patch, instruction);
      injectPatchInvoke(result);
      injectRestoreVariablesFromFrame(patch, instruction);
      injectRestoreOperandFromFrame(0, retType);
      injectFrameDealloc();
   }

   /**
    * Runs right before a return opcode with the return value, if any, on top; VOID has size 0, so
    * void methods get no operand slots and the restore of operand 0 emits nothing.
    */
   private void injectExitCode(final Patch patch, final int instruction,
         final CompileResult result) {
      final Type retType = Type.getReturnType(currentDesc);
      final int stackSize = retType.getSize();
      injectFrameAlloc(patch, dataFlowTable.getLocalsCount(instruction), stackSize);
      if (retType != Type.VOID_TYPE) {
         injectSaveOperandToFrame(0, retType);
      }
      injectSaveVariablesToFrame(patch, instruction);
      injectPatchInvoke(result);
      injectRestoreVariablesFromFrame(patch, instruction);
      injectRestoreOperandFromFrame(0, retType);
      injectFrameDealloc();
   }

   /**
    * Full snapshot used by ENTRY, LINE and INSTRUCTION patches: the frame covers all locals and
    * all operand slots the table reports, the savable top of the stack and all locals go in, and
    * both come back after the patch.
    */
   private void injectInstructionCode(final Patch patch, final int instruction,
         final CompileResult result) {
      injectFrameAlloc(patch, dataFlowTable.getLocalsCount(instruction),
            dataFlowTable.getStackCount(instruction));
      injectSaveOperandsToFrame(patch, instruction);
      injectSaveVariablesToFrame(patch, instruction);
      injectPatchInvoke(result);
      injectRestoreVariablesFromFrame(patch, instruction);
      injectRestoreOperandsFromFrame(patch, instruction);
      injectFrameDealloc();
   }

   /**
    * Opens a deferred constructor try range; it runs before each instruction's own patches so any
    * code injected there lies inside the range, and only once, because the prologue sets
    * startFrame.
    */
   private void checkPendingErrorPatch() {
      if (pendingErrorPatch != null && pendingErrorPatch.startFrame == null) {
         if (dataFlowTable.getCommonLocalsType(getCurrentInstruction(), 0) != Type.VOID_TYPE) {
            injectErrorPrologueCode();
         }
      }
   }

   /**
    * Instructions for which the data-flow table holds no information are left untouched.
    */
   private boolean isInstructionPatchable() {
      return functionPatches != null && dataFlowTable.hasInstructionInfo(getCurrentInstruction());
   }

   //
   // Visitor methods
   // Note that some methods that are not currently used are not overridden
   // For a list of methods, see MethodConsumer
   //

   @Override
   public boolean consumeCode() {
      if (isInstructionPatchable()) {
         patchErrorPrologue();
         patchEntry();
      }
      return false;
   }

   @Override
   public boolean consumeMaxs(final int maxStack, final int maxLocals) {
      // Reached after the last instruction, where the try range can be closed and the handler
      // appended.
      if (isInstructionPatchable()) {
         patchErrorEpilogue();
      }
      return false;
   }

   @Override
   public boolean consumeInsn(final int opcode) {
      // The deferred prologue is checked even for instructions that are not patchable themselves.
      checkPendingErrorPatch();
      if (!isInstructionPatchable()) {
         return false;
      }

      patchInstruction();

      // IRETURN through RETURN are the six contiguous return opcodes; EXIT code follows the
      // instruction patches and sits right before the return.
      if (opcode >= IRETURN && opcode <= RETURN) {
         patchExit();
      }

      return false;
   }

   @Override
   public boolean consumeIntInsn(final int opcode, final int operand) {
      checkPendingErrorPatch();
      if (isInstructionPatchable()) {
         patchInstruction();
      }
      return false;
   }

   @Override
   public boolean consumeVarInsn(final int opcode, final int varIndex) {
      checkPendingErrorPatch();
      if (isInstructionPatchable()) {
         patchInstruction();
      }
      return false;
   }

   @Override
   public boolean consumeTypeInsn(final int opcode, final String type) {
      checkPendingErrorPatch();
      if (isInstructionPatchable()) {
         patchInstruction();
      }
      return false;
   }

   @Override
   public boolean consumeFieldInsn(final int opcode, final String classNameOfLocation,
         final String fieldName, final String fieldDesc) {
      checkPendingErrorPatch();
      if (!isInstructionPatchable()) {
         return false;
      }

      patchInstruction();

      // Order at one field instruction: site patches first, then at most one READ or WRITE
      // replacement, then queueing of return patches; the result reports whether a replacement was
      // injected.
      boolean implemented = false;
      switch (opcode) {
      case GETFIELD:
      case GETSTATIC:
         patchReadSite(opcode, classNameOfLocation, fieldName, fieldDesc);
         implemented = patchRead(opcode, classNameOfLocation, fieldName, fieldDesc);
         patchReadReturn(classNameOfLocation, fieldName, fieldDesc);
         break;
      case PUTSTATIC:
      case PUTFIELD:
         patchWriteSite(opcode, classNameOfLocation, fieldName, fieldDesc);
         implemented = patchWrite(opcode, classNameOfLocation, fieldName, fieldDesc);
         patchWriteReturn(classNameOfLocation, fieldName, fieldDesc);
         break;
      }

      return implemented;
   }

   @Override
   public boolean consumeMethodInsn(final int opcode, final String classNameOfLocation,
         final String methodName, final String methodDesc, final boolean itf) {
      checkPendingErrorPatch();
      if (!isInstructionPatchable()) {
         return false;
      }

      patchInstruction();
      // Same order for calls: CALLSITE patches, then at most one CALL replacement, then CALLRETURN
      // queueing.
      patchCallSite(opcode, classNameOfLocation, methodName, methodDesc);
      final boolean implemented = patchCall(opcode, classNameOfLocation, methodName, methodDesc);
      patchCallReturn(classNameOfLocation, methodName, methodDesc);

      return implemented;
   }

   @Override
   public boolean consumeInvokeDynamicInsn(final String name, final String desc,
         final Handle bsm, final Object... bsmArgs) {
      checkPendingErrorPatch();
      if (isInstructionPatchable()) {
         patchInstruction();
      }
      return false;
   }

   @Override
   public boolean consumeJumpInsn(int opcode, final Label label) {
      checkPendingErrorPatch();
      if (isInstructionPatchable()) {
         patchInstruction();
      }
      return false;
   }

   @Override
   public boolean consumeLdcInsn(final Object cst) {
      checkPendingErrorPatch();
      if (isInstructionPatchable()) {
         patchInstruction();
      }
      return false;
   }

   @Override
   public boolean consumeIincInsn(final int varIndex, final int increment) {
      checkPendingErrorPatch();
      if (isInstructionPatchable()) {
         patchInstruction();
      }
      return false;
   }

   @Override
   public boolean consumeTableSwitchInsn(final int min, final int max, final Label dflt,
         final Label... labels) {
      checkPendingErrorPatch();
      if (isInstructionPatchable()) {
         patchInstruction();
      }
      return false;
   }

   @Override
   public boolean consumeLookupSwitchInsn(final Label dflt, final int[] keys, final Label[] labels) {
      checkPendingErrorPatch();
      if (isInstructionPatchable()) {
         patchInstruction();
      }
      return false;
   }

   @Override
   public boolean consumeMultiANewArrayInsn(final String desc, final int dims) {
      checkPendingErrorPatch();
      if (isInstructionPatchable()) {
         patchInstruction();
      }
      return false;
   }

   @Override
   public boolean consumeLineNumber(final int lineNumber, final Label start) {
      // Only recorded here; patchInstruction matches it against LINE patches at the next patchable
      // instruction.
      this.lineNumber = lineNumber;
      return false;
   }

   @Override
   public void visitClassEnd() {
      // Reports, per class, the patches that were never linked; the detailed stats are logged only
      // in debug builds.
      patchController.logNonLinkedPatches();
      if (BuildInfo.isDebugBuild()) {
         VMLog.debug("Patch stats for target class: " + getClassName());
         VMLog.debug("Active patches:\n" + patchController.getActivePatches());
         VMLog.debug("Suppressed patches:\n" + patchController.getSuppressedPatches());
      }
   }

   /**
    * Counter used when no class patch counts occurrences: records nothing and lets every match
    * through.
    */
   private static final OccurrenceCounter NO_COUNTER = new OccurrenceCounter() {

      @Override
      public void seenPatch(final Patch patch) {
         // occurrences are not tracked
      }
      @Override
      public boolean matchesOccurrence(final Patch patch) {
         return true;
      }
   };

}
