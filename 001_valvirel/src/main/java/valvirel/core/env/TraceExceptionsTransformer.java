/*
 * Rewrites loaded class files with ASM so that exception throws and catch handler entries report
 * to TraceExceptionsTrampoline. ClassVisitorImpl records the class name and major version, and
 * wraps each method in a MethodVisitorImpl. That visitor inserts a traceThrow call before each
 * ATHROW and a traceCatch call at each handler, then raises max stack by the room those calls
 * need. Handlers are known from visitTryCatchBlock before their labels are visited, and in class
 * files of version 1.7 or later the catch call waits until the handler's stack map frame has been
 * written. transform returns new bytes only when a hook was inserted, and initialize registers the
 * transformer once, optionally retransforming classes already loaded.
 */
package valvirel.core.env;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.trampolines.TraceExceptionsTrampoline;
import valvirel.core.utils.ArraysUtils;
import valvirel.core.utils.InstrumentationUtils;

/**
 * Class transformer for adding catch callback hooks to all catch blocks.
 */
public final class TraceExceptionsTransformer implements ClassFileTransformer, Opcodes {

    /**
     * Message prefix; transform appends the class name and a closing quote before printing it to
     * standard error.
     */
    private static final String ASM_VISITOR_FAILED = "Corvane error (TraceExceptions): transform failed for '";

    /**
     * One node in a chain of exception handlers for a single method; each node is keyed by its
     * handler label and lists the catch types that share that handler.
     */
    public static final class CatchBlock {

        /**
         * addToCatchBlock links new nodes directly after the head, so chain order is not
         * registration order.
         */
        CatchBlock nextBlock;

        /**
         * Handler label this node is keyed to; null marks a free node that matchLabel will claim.
         */
        Label label;

        int typesCount;

        /**
         * Holds one String while a single type is stored, or a String array once a second distinct
         * type arrives; typesCount, not the array length, tells how many entries are valid.
         */
        Object types;

        private CatchBlock (CatchBlock nextBlock) {
            this.nextBlock = nextBlock;
        }

        public int getTypeCount () {
            return this.typesCount;
        }

        /**
         * Valid for index below getTypeCount(); when a single type is held as a plain String, only
         * index 0 works.
         */
        public String getType (int index) {
            if (index == 0 && this.types instanceof String) {
                return (String) this.types;
            }
            return ((String[]) this.types)[index];
        }

        /**
         * Clears labels and counts for this node and every node after it so the chain can be
         * reused; the types storage is kept and overwritten by later additions.
         */
        public void resetChain () {
            for (CatchBlock cb = this; cb != null; cb = cb.nextBlock) {
                cb.label = null;
                cb.typesCount = 0;
            }
        }

        /**
         * Compares labels by identity and returns null when no node in the chain owns label1.
         */
        public CatchBlock getCatchBlockFor (Label label1) {
            CatchBlock cb = this;
            while (cb != null && cb.label != label1) {
                cb = cb.nextBlock;
            }
            return cb;
        }

        /**
         * Adds the type to the first node that already owns label1 or is free. When none
         * qualifies, a new free node is linked right after this one and the search runs again,
         * claiming that node. Returns the node that took the type.
         */
        public CatchBlock addToCatchBlock (Label label1, String type) {
            CatchBlock cb = this;
            do {
                if (cb.matchLabel(label1)) {
                    return cb.addCatchType(type);
                }
                cb = cb.nextBlock;
            } while (cb != null);
            this.nextBlock = new CatchBlock(this.nextBlock);
            return this.nextBlock.addToCatchBlock(label1, type);
        }

        /**
         * Claims a free node for label1 as a side effect, so a node with a null label reached
         * during addToCatchBlock's search always matches.
         */
        private boolean matchLabel (Label label1) {
            if (this.label == null) {
                this.label = label1;
            }
            return this.label == label1;
        }

        private static final int TYPES_SIZE_INCREMENT = 4;

        /**
         * Example with types A, A, B, C, D, E added in turn: A is stored as a String with count 1;
         * the second A matches it and the count drops back to 1; B turns storage into a 4-slot
         * array [A, B]; C and D fill slots 2 and 3; E makes the count 5, which exceeds 4, so the
         * array is copied to length 9 and E goes in slot 4. Duplicates are only merged while a
         * single String is held.
         */
        private CatchBlock addCatchType (String type) {
            // A null type comes from a handler with no declared type, such as a finally block, and
            // is recorded as Throwable since that handler catches everything.
            final String newType = type != null ? type : "java/lang/Throwable";
            this.typesCount++;
            if (!(this.types instanceof String[])) {
                if (this.typesCount == 1) {
                    this.types = newType;
                    return this;
                } else if (newType.equals(this.types)) {
                    this.typesCount = 1;
                    return this;
                } else {
                    String[] types1 = new String[TYPES_SIZE_INCREMENT];
                    types1[0] = (String) this.types;
                    types1[1] = newType;
                    this.types = types1;
                    return this;
                }
            }
            String[] types1 = (String[]) this.types;
            // Grows only once the count passes the array length, adding TYPES_SIZE_INCREMENT free
            // slots beyond the one needed.
            if (this.typesCount > types1.length) {
                this.types = types1 = ArraysUtils.copyOf(types1, this.typesCount + TYPES_SIZE_INCREMENT);
            }
            types1[this.typesCount - 1] = newType;
            return this;
        }
    }

    /**
     * A new instance is made for each method, so the handler chain and pending state never carry
     * across methods.
     */
    static final class MethodVisitorImpl extends MethodVisitor {

        MethodVisitorImpl (ClassVisitorImpl cv, MethodVisitor mv) {
            super(Opcodes.ASM7, mv);
            this.classVisitor = cv;
        }

        private final ClassVisitorImpl classVisitor;

        private CatchBlock catchBlockChain;

        /**
         * Handler whose catch hook waits for the next visitFrame call; only set for class files of
         * version 1.7 or later.
         */
        private CatchBlock pendingCatchBlockForFrame;

        /**
         * Extra operand stack slots for the inserted calls, kept as the largest need of any hook
         * in the method and added in visitMaxs.
         */
        private int addStack;

        /**
         * Empty body, so no local variable table entries reach the writer and rewritten methods
         * lose that debug information.
         */
        @Override
        public void visitLocalVariable (String name, String desc, String signature, Label start, Label end, int idx) {
        }

        @Override
        public void visitFrame (int type, int nLocal, Object[] local, int nStack, Object[] stack) {
            // The frame is passed on first so the hook instructions follow it, and the frame still
            // describes the state on entry to the handler.
            super.visitFrame(type, nLocal, local, nStack, stack);
            if (this.pendingCatchBlockForFrame != null) {
                // The first frame after a handler label is that handler's entry frame; with
                // expanded frames its single stack entry is the caught type's internal name.
                injectCatchHook(this.pendingCatchBlockForFrame, (String) stack[0]);
                this.pendingCatchBlockForFrame = null;
            }
        }

        @Override
        public void visitInsn (int opcode) {
            // The DUP copy and the dotted class name are consumed by traceThrow, which leaves the
            // original exception for the ATHROW that follows.
            if (opcode == Opcodes.ATHROW) {
                this.classVisitor.modified = true;
                // DUP and LDC push two values above the exception already on the stack.
                this.addStack = Math.max(2, this.addStack);
                super.visitInsn(Opcodes.DUP);
                super.visitLdcInsn(this.classVisitor.className.replace('/', '.'));

                super.visitMethodInsn(Opcodes.INVOKESTATIC,
                                      "valvirel.core.trampolines.TraceExceptionsTrampoline".replace('.', '/'),
                                      "traceThrow",
                                      "(Ljava/lang/Throwable;Ljava/lang/String;)V",
                                      false);
            }
            super.visitInsn(opcode);
        }

        @Override
        public void visitLabel (Label label) {
            // The label is emitted first so the hook lands inside the handler, after its entry
            // point.
            super.visitLabel(label);
            if (this.catchBlockChain == null) {
                return;
            }
            CatchBlock catchBlock = this.catchBlockChain.getCatchBlockFor(label);
            if (catchBlock == null) {
                return;
            }
            // From major version 51 (Java 7) on, class files must carry stack map frames, and
            // ClassReader visits the handler's frame right after its label, so the hook is
            // inserted when that frame arrives. Older classes get the hook immediately.
            if (this.classVisitor.majorVersion >= Opcodes.V1_7) {
                this.pendingCatchBlockForFrame = catchBlock;
            } else {
                injectCatchHook(catchBlock, null);
            }
        }

        /**
         * DUP keeps the caught exception on the stack for the handler's own code after traceCatch
         * consumes the copy and the class name.
         */
        private void injectCatchHook (CatchBlock catchBlock, String stackType) {
            this.classVisitor.modified = true;
            this.addStack = Math.max(3, this.addStack);
            super.visitInsn(Opcodes.DUP);
            super.visitLdcInsn(this.classVisitor.className.replace('/', '.'));

            super.visitMethodInsn(Opcodes.INVOKESTATIC,
                                  "valvirel.core.trampolines.TraceExceptionsTrampoline".replace('.', '/'),
                                  "traceCatch",
                                  "(Ljava/lang/Throwable;Ljava/lang/String;)V",
                                  false);
        }

        @Override
        public void visitTryCatchBlock (Label start, Label end, Label handler, String type) {
            // ClassReader visits all of a method's try-catch entries before its instructions, so
            // the chain is complete when the handler labels come up in visitLabel.
            super.visitTryCatchBlock(start, end, handler, type);
            if (this.catchBlockChain == null) {
                this.catchBlockChain = new CatchBlock(null);
            }
            // Several try ranges can share one handler label; they map to a single node, so that
            // handler gets one hook.
            this.catchBlockChain.addToCatchBlock(handler, type);
        }

        @Override
        public void visitMaxs (int maxStack, int maxLocals) {
            // Max stack must be raised here because the ClassWriter is created without
            // COMPUTE_MAXS.
            super.visitMaxs(maxStack + this.addStack, maxLocals);
        }
    }

    static final class ClassVisitorImpl extends ClassVisitor {

        ClassVisitorImpl (ClassWriter cw) {
            super(Opcodes.ASM7, cw);
        }

        /**
         * The cast to char keeps the low 16 bits, dropping the minor version held in the high
         * half; a Java 8 class file gives 52.
         */
        int majorVersion;

        /**
         * Internal name with slashes, converted to dots for each inserted call.
         */
        String className;

        /**
         * Set by any inserted hook; it decides whether transform returns new bytes.
         */
        boolean modified;

        @Override
        public void visit (int version, int access, String name, String signature, String superName,
                           String[] interfaces) {
            this.majorVersion = (char) version;
            this.className = name;
            super.visit(version, access, name, signature, superName, interfaces);
        }

        @Override
        public MethodVisitor visitMethod (int access, String name, String desc, String signature, String[] exceptions) {
            return new MethodVisitorImpl(this, super.visitMethod(access, name, desc, signature, exceptions));
        }
    }

    @Override
    public byte[] transform (ClassLoader classLoader, String className, Class<?> classBeingRedefined,
                             ProtectionDomain protectionDomain, byte[] classFileBuffer) throws IllegalClassFormatException {
        // Classes with a null name are skipped, and this transformer's own class is left alone
        // when it is redefined.
        if (className == null || classBeingRedefined == TraceExceptionsTransformer.class) {
            return null;
        }
        try {
            ClassReader cr = new ClassReader(classFileBuffer);
            // Flag 0 means neither max stack nor frames are recomputed, so frames are written as
            // visited and max stack is patched in visitMaxs.
            ClassWriter cw = new ClassWriter(cr, 0);
            ClassVisitorImpl cv = new ClassVisitorImpl(cw);
            // EXPAND_FRAMES gives visitFrame full local and stack arrays, which visitFrame relies
            // on when it reads stack[0].
            cr.accept(cv, ClassReader.EXPAND_FRAMES);
            if (cv.modified) {
                return cw.toByteArray();
            } else {
                // Null tells the JVM the class bytes are unchanged.
                return null;
            }
        } catch (Throwable e) {
            System.err.println(ASM_VISITOR_FAILED + className + "'");
            e.printStackTrace();
            return null;
        }
    }

    private static boolean initialized;

    /**
     * Does nothing when tracing is disabled or has already been set up; the initialized flag is
     * set before any work, so a failed run is not repeated.
     */
    public static void initialize (Instrumentation instrumentation) {
        if (!TraceExceptions.ENABLED || initialized) {
            return;
        }
        initialized = true;
        // The instance is not kept here; any effect comes from constructing the
        // TraceExceptionsTrampoline subclass.
        new TraceExceptionsTrampolineImpl();
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
        boolean redefineExisting =
            Boolean.getBoolean("valvirel.core.env.TraceExceptions.redefine");
        TraceExceptionsTransformer transformer = new TraceExceptionsTransformer();
        if (JREInfo.getHostInfo().isJava6Plus()) {
            InstrumentationUtils.addTransformerJava6Plus(instrumentation, transformer, true);
        } else {
            // Already loaded classes are only retransformed on Java 6 and later.
            redefineExisting = false;
            instrumentation.addTransformer(transformer);
        }
        if (redefineExisting) {
            try {
                Class<?>[] allLoadedClasses = instrumentation.getAllLoadedClasses();
                int i, j = 0;
                // Keeps, compacted in place at index j, only classes that are not in
                // DONT_TRANSFORM, not primitive or array, and modifiable. For example, 5 loaded
                // classes with 2 rejected leave j at 3, and the array is trimmed to 3 entries.
                for (i = 0; i < allLoadedClasses.length; i++) {
                    Class<?> c = allLoadedClasses[i];
                    boolean dontTransform = false;
                    for (Class<?> dontTransformClass : DONT_TRANSFORM) {
                        if (c == dontTransformClass) {
                            dontTransform = true;
                            break;
                        }
                    }
                    if (!dontTransform
                        && !c.isPrimitive()
                        && !c.isArray()
                        && InstrumentationUtils.isModifiableClass(instrumentation, c)) {
                        allLoadedClasses[j++] = c;
                    }
                }
                if (j < allLoadedClasses.length) {
                    allLoadedClasses = ArraysUtils.copyOf(allLoadedClasses, j);
                }
                // These classes pass through transform again, so their throws and catches get
                // hooks as well.
                InstrumentationUtils.retransformClasses(instrumentation, allLoadedClasses);
            } catch (Throwable re) {
                InternalError e = new InternalError();
                e.initCause(re);
                throw e;
            }
        }
    }

    /**
     * Core classes that initialize never retransforms.
     */
    private static final Class<?>[] DONT_TRANSFORM = {
        Object.class,
        Class.class,
        Throwable.class,
    };

    /**
     * Forwards both trampoline callbacks to TraceExceptions unchanged.
     */
    static final class TraceExceptionsTrampolineImpl extends TraceExceptionsTrampoline {

        @Override
        protected void traceCatchImpl (Throwable t, String category) {
            TraceExceptions.traceCatch(t, category);
        }

        @Override
        protected void traceThrowImpl (Throwable t, String category) {
            TraceExceptions.traceThrow(t, category);
        }
    }
}
