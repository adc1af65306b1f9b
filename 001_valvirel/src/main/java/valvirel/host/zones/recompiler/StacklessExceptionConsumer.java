package valvirel.host.zones.recompiler;

import java.util.ArrayList;

import sylara.unsafe.Inaccessible;

import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.ReentrantClassVisitor;
import valvirel.host.lang.StacklessExceptions;

/**
 * With com.obnonex.StacklessExceptions on, the ClassNotFoundException, NoSuchFieldException and
 * NoSuchMethodException that guest code makes come from StacklessExceptions, without a captured
 * stack trace: NEW becomes the StacklessExceptions factory call naming the class and method that
 * make it, and the constructor call becomes the init call with the same arguments, so the stack
 * holds the same values before and after.
 */
@Inaccessible
public final class StacklessExceptionConsumer extends MethodConsumer {

    private static final String STACKLESS_EXCEPTIONS = StacklessExceptions.class.getName().replace('.', '/');

    private static final String[] TYPES = {
        "java/lang/ClassNotFoundException", "java/lang/NoSuchFieldException", "java/lang/NoSuchMethodException"
    };

    private String methodName;

    /**
     * The types of the NEWs of the current method whose constructor call is still to come,
     * innermost last. A constructor call of such a type with no NEW of it open is a super() call
     * and stays as it is.
     */
    private final ArrayList<String> openNews = new ArrayList<String>();

    private StacklessExceptionConsumer(ReentrantClassVisitor reentrantClassVisitor) {
        super(reentrantClassVisitor);
    }

    @Override
    public boolean visitClass(ClassFileInfo classFileInfo) {
        return StacklessExceptions.ENABLED;
    }

    @Override
    public MethodConsumer visitClass(ReentrantClassVisitor reentrantClassVisitor) {
        if (!visitClass(reentrantClassVisitor.getClassFileInfo())) {
            return null;
        }
        return new StacklessExceptionConsumer(reentrantClassVisitor);
    }

    @Override
    public boolean consumeMethod(int access, String name, String desc, String signature, String[] exceptions) {
        methodName = name;
        openNews.clear();
        return super.consumeMethod(access, name, desc, signature, exceptions);
    }

    @Override
    public boolean consumeTypeInsn(int opcode, String type) {
        String simpleName = simpleName(type);
        if (opcode != NEW || simpleName == null) {
            return false;
        }
        // NEW X -> StacklessExceptions.newX(className, methodName)
        getInjector().allocTempStack(2);
        getInjector().visitLdcInsn(getClassName().replace('/', '.'));
        getInjector().visitLdcInsn(methodName);
        getInjector().visitMethodInsn(INVOKESTATIC, STACKLESS_EXCEPTIONS, "new" + simpleName,
                "(Ljava/lang/String;Ljava/lang/String;)L" + type + ";", false);
        openNews.add(type);
        return true;
    }

    @Override
    public boolean consumeMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        if (opcode != INVOKESPECIAL || !"<init>".equals(name) || openNews.isEmpty()
                || !openNews.get(openNews.size() - 1).equals(owner)) {
            return false;
        }
        openNews.remove(openNews.size() - 1);
        // X.<init>(args) -> StacklessExceptions.initX(X, args)
        getInjector().visitMethodInsn(INVOKESTATIC, STACKLESS_EXCEPTIONS, "init" + simpleName(owner),
                "(L" + owner + ";" + desc.substring(1), false);
        return true;
    }

    private static String simpleName(String type) {
        for (String t : TYPES) {
            if (t.equals(type)) {
                return t.substring(t.lastIndexOf('/') + 1);
            }
        }
        return null;
    }
}
