package valvirel.host.zones.recompiler;

import sylara.unsafe.Inaccessible;

import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.recompiler.CallerHook;
import valvirel.core.recompiler.CallerHookInfo;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.FieldInjector;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.RecompilerError;
import valvirel.core.recompiler.ReentrantClassVisitor;
import valvirel.host.zones.NSLRManager;

@Inaccessible
public class CallerHookConsumer extends MethodConsumer
{
    /**
     * A private static Class field, added only to class files older than 1.7, to cache the caller
     * class.
     */
    private static final FieldInjector CLASS_FIELD = new FieldInjector("caller", Class.class, ACC_PRIVATE | ACC_STATIC);

    private CallerHookInfo hookInfo;
    private String currentMethod;
    private String currentDescriptor;
    private boolean addedClassField;

    private CallerHookConsumer(ReentrantClassVisitor classVisitor, CallerHookInfo hookInfo) {
        super(classVisitor);
        this.hookInfo = hookInfo;
    }

    @Override
    public boolean visitClass(ClassFileInfo info) {
        return true;
    }

    @Override
    public boolean consumeMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        // The method being visited is kept so that a call to itself can be recognised.
        currentMethod = name;
        currentDescriptor = descriptor;
        return super.consumeMethod(access, name, descriptor, signature, exceptions);
    }

    /**
     * Returning false leaves the call as written. True means the injected code takes the place of
     * the instruction.
     */
    @Override
    public boolean consumeMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        if((getClassModifiers() & ACC_INTERFACE) != 0) {
            // interfaces are left alone
            return false;
        }

        if(opcode == INVOKEDYNAMIC) {
            return false;
        }

        // Constructor calls are never hooked.
        if(opcode == INVOKESPECIAL && name.equals("<init>")) {
            return false;
        }

        if(getClassName().equals(owner) && currentMethod.equals(name) && currentDescriptor.equals(desc)) {
            // a method calling itself is not hooked
            return false;
        }

        CallerHookInfo callerHookInfo = GuestRecompiler.getRecompiler().getCallerHook(owner);
        // If no hook is registered for the owner, or the hook targets the class being rewritten,
        // the call is left untouched.
        if(callerHookInfo == null || callerHookInfo.getTargetClass().equals(getClassName())) {
            return false;
        }

        switch(opcode) {
        case INVOKEVIRTUAL:
            return injectInvokeVirtualHook(owner, name, desc, callerHookInfo);
        case INVOKESPECIAL:
            return injectInvokeSpecialHook(owner, name, desc, callerHookInfo);
        case INVOKESTATIC:
            return injectInvokeStaticHook(owner, name, desc, callerHookInfo);
        case INVOKEINTERFACE:
            return injectInvokeInterfaceHook(owner, name, desc, callerHookInfo);
        default:
            throw RecompilerError.invalidState();
        }
    }

    /**
     * Static and interface calls take the same path: the arguments stay on the stack and the
     * caller class is added as one more argument.
     */
    private boolean injectInvokeStaticHook(String owner, String name, String desc, CallerHookInfo callerHookInfo) {
        return injectInvokeVirtualHook(owner, name, desc, callerHookInfo);
    }

    private boolean injectInvokeInterfaceHook(String owner, String name, String desc, CallerHookInfo callerHookInfo) {
        return injectInvokeVirtualHook(owner, name, desc, callerHookInfo);
    }

    private boolean injectInvokeVirtualHook(String owner, String name, String desc, CallerHookInfo callerHookInfo) {
        CallerHook callerHook = callerHookInfo.onInvoke(toMemberInfo(name, desc), getClassName());
        if(callerHook == null) {
            return false;
        }
        injectHookAndCast(callerHook, desc);
        return true;
    }

    private boolean injectInvokeSpecialHook(String owner, String name, String desc, CallerHookInfo callerHookInfo) {
        CallerHook callerHook = callerHookInfo.onInvoke(toMemberInfo(name, desc), getClassName());
        if(callerHook == null) {
            return false;
        }

        // an instance of this class makes the original call, anything else goes through the hook
        Type argumentTypes[] = Type.getArgumentTypes(desc);
        int paramVar = injectSaveParams(desc, argumentTypes);

        if(paramVar >= 0) {
            getInjector().allocTempStack(1);
            getInjector().visitVarInsn(ALOAD, paramVar);
        }

        getInjector().visitTypeInsn(INSTANCEOF, getClassName());
        Label dontHook = new Label();
        getInjector().visitJumpInsn(IFEQ, dontHook);

            // The frame here is saved and replayed at both labels so the two paths join with
            // matching stack map frames.
            getInjector().saveFrame();
            getInjector().visitMethodInsn(INVOKESPECIAL, owner, name, desc, false);
            Label done = new Label();
            getInjector().visitJumpInsn(GOTO, done);

            getInjector().visitSavedFrame(dontHook);

                injectHookAndCast(callerHook, desc);

            getInjector().saveFrame();
        getInjector().visitSavedFrame(done);
        return true;
    }

    private int injectSaveParams(String desc, Type argumentTypes[]) {
        if(argumentTypes.length == 0) {
            getInjector().allocTempStack(1);
            getInjector().visitInsn(DUP);
            return -1;
        }

        int sort = argumentTypes[0].getSort();
        if(argumentTypes.length == 1 && sort != Type.LONG && sort != Type.DOUBLE) {
            getInjector().allocTempStack(2);
            getInjector().visitInsn(DUP2);
            return -1;
        }

        // args + 1 for this
        int paramSize = Type.getArgumentsAndReturnSizes(desc) >> 2;
        int paramVar = getInjector().allocTempVariables(paramSize);
        for(int ii = argumentTypes.length - 1; ii >= 0; ii--) {
            Type type = argumentTypes[ii];
            int opcode = type.getOpcode(ISTORE);
            getInjector().injectVarInsn(opcode, paramVar);
            paramVar += type.getSize();
        }
        paramVar--;
        injectRestoreParams(desc, argumentTypes, paramVar);
        return paramVar;
    }

    private void injectRestoreParams(String desc, Type argumentTypes[], int paramVar) {
        if(paramVar < 0) {
            return;
        }

        for(Type type : argumentTypes) {
            int opcode = type.getOpcode(ILOAD);
            getInjector().injectVarInsn(opcode, paramVar);
            paramVar -= type.getSize();
        }
    }

    private boolean isJava7Plus() {
        return getMajorVersion() >= Opcodes.V1_7;
    }

    private void loadCallerClass() {
        // From 1.7 class files on, the caller class is loaded as a class constant. Older ones read
        // it from the cached field.
        if(isJava7Plus()) {
            getInjector().allocTempStack(1);
            getInjector().visitLdcInsn(Type.getObjectType(getClassName()));
        } else {
            loadCallerClassField();
        }
    }

    private void loadCallerClassField() {
        if (isJava7Plus()) RecompilerError.invalidState();

        // The field is added once per class, however many calls are hooked.
        if(!addedClassField) {
            CLASS_FIELD.injectField(getClassVisitor());
            addedClassField = true;
        }

        // Two stack slots hold the field value and its duplicate for the null test.
        getInjector().allocTempStack(2);
        getInjector().visitFieldInsn(GETSTATIC, getClassName(), CLASS_FIELD.getName(), CLASS_FIELD.getDescriptor());
        getInjector().visitInsn(DUP);
        Label done = new Label();
        getInjector().visitJumpInsn(IFNONNULL, done);


        // On first use the null is dropped and the class is looked up by its encoded dotted name,
        // so "a/b/C" becomes the encoding of "a.b.C". One copy is stored, the other stays on the
        // stack.
        getInjector().visitInsn(POP);
        getInjector().visitLdcInsn(NSLRManager.encodeName(getClassName().replace('/', '.')));
        getInjector().visitMethodInsn(INVOKESTATIC, "java/lang/Class", "forName", "(Ljava/lang/String;)Ljava/lang/Class;", false);
        getInjector().visitInsn(DUP);
        getInjector().visitFieldInsn(PUTSTATIC, getClassName(), CLASS_FIELD.getName(), CLASS_FIELD.getDescriptor());
        getInjector().visitLabel(done);

    }

    /**
     * The caller class is pushed last, so the hook descriptor must take it as the final parameter.
     */
    private void injectHookAndCast(CallerHook callerHook, String originalDesc) {
        loadCallerClass();
        String hookDesc = callerHook.getHookDescriptor();
        getInjector().visitMethodInsn(INVOKESTATIC, callerHook.getHookClass(), callerHook.getHookMethod(), hookDesc, false);

        int hookIdx = hookDesc.lastIndexOf(')') + 1;
        int originalIdx = originalDesc.lastIndexOf(')') + 1;

        // if return types are the same, no need to do anything else
        if(originalDesc.regionMatches(originalIdx, hookDesc, hookIdx, hookDesc.length() - hookIdx)) {
            return;
        }

        int hookSort = Type.getReturnType(hookDesc).getSort();
        int originalSort = Type.getReturnType(originalDesc).getSort();
        // A differing return type is allowed only when the original returns an object and the hook
        // returns an object or array. Anything else is an invalid state.
        if(originalSort != Type.OBJECT || (hookSort != Type.OBJECT && hookSort != Type.ARRAY)) {
            throw RecompilerError.invalidState();
        }
        int start = originalIdx;
        int end = originalDesc.length();
        // For a return of "Ljava/lang/String;", the cast target is "java/lang/String".
        if(originalDesc.charAt(start) == 'L') {
            start++;
            end--;
        }
        getInjector().visitTypeInsn(CHECKCAST, originalDesc.substring(start, end));
    }
}
