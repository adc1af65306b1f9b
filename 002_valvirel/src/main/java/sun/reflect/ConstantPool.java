/*
 * Exposes the constant pool of the class given at construction by forwarding each indexed query,
 * with that class, to static JavaLangAccessBackend methods. Class, scalar and string entries come
 * back directly. Method and field entries come back as backend objects and are wrapped into
 * reflection objects through ReflectHandle, and an entry that is neither kind gives null. Because
 * the constructor is private, other classes cannot create an instance with new.
 */
package sun.reflect;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Field;
import java.lang.reflect.Member;

import valvirel.handle.lang.ReflectHandle;
import valvirel.host.lang.reflect.ConstructorBackend;
import valvirel.host.lang.reflect.FieldBackend;
import valvirel.host.lang.reflect.JavaLangAccessBackend;
import valvirel.host.lang.reflect.MethodBackend;

/**
 * <b>{@link JavaLangAccessBackend} methods are called from this.</b>
 */
public class ConstantPool {
    /**
     * The class whose pool every method reads; it is fixed at construction and passed to the
     * backend together with each index.
     */
    @Inaccessible
    private Class
        clazz;

    @Inaccessible
    private ConstantPool(Class __ctor_arg_clazz) {
        clazz = __ctor_arg_clazz;
    }

    public int getSize() {
        return JavaLangAccessBackend.getSize(clazz);
    }

    public Class<?> getClassAt(int index) {
        return JavaLangAccessBackend.getClassAt(clazz, index);
    }

    public Class<?> getClassAtIfLoaded(int index) {
        return JavaLangAccessBackend.getClassAtIfLoaded(clazz, index);
    }

    public Member getMethodAt(int index) {
        // The backend answers with a plain Object, so its type picks the wrapper: a MethodBackend
        // goes to newMethod, a ConstructorBackend goes to newConstructor, and anything else, null
        // included, yields null.
        Object member_hb = (Object)JavaLangAccessBackend.getMethodAt(ReflectHandle.getAttachedBackend(), clazz, index);
        if (member_hb instanceof MethodBackend) {
            return ReflectHandle.newMethod((MethodBackend)member_hb);
        }

        if (member_hb instanceof ConstructorBackend) {
            return ReflectHandle.newConstructor((ConstructorBackend)member_hb);
        }

        return null;
    }

    public Member getMethodAtIfLoaded(int index) {
        // Uses the same type dispatch as getMethodAt, but asks the backend through its IfLoaded
        // query.
        Object member_hb = (Object)JavaLangAccessBackend.getMethodAtIfLoaded(ReflectHandle.getAttachedBackend(), clazz, index);
        if (member_hb instanceof MethodBackend) {
            return ReflectHandle.newMethod((MethodBackend)member_hb);
        }

        if (member_hb instanceof ConstructorBackend) {
            return ReflectHandle.newConstructor((ConstructorBackend)member_hb);
        }

        return null;
    }

    public Field getFieldAt(int index) {
        // A null backend field maps to null instead of a wrapped handle.
        FieldBackend field_hb = JavaLangAccessBackend.getFieldAt(ReflectHandle.getAttachedBackend(), clazz, index);
        return field_hb == null ?
               null :
               ReflectHandle.newField(field_hb);
    }

    public Field getFieldAtIfLoaded(int index) {
        // Applies the same null mapping as getFieldAt, using the IfLoaded backend query.
        FieldBackend field_hb = JavaLangAccessBackend.getFieldAtIfLoaded(ReflectHandle.getAttachedBackend(), clazz, index);
        return field_hb == null ?
               null :
               ReflectHandle.newField(field_hb);
    }

    public String[] getMemberRefInfoAt(int index) {
        return JavaLangAccessBackend.getMemberRefInfoAt(clazz, index);
    }

    public int getIntAt(int index) {
        return JavaLangAccessBackend.getIntAt(clazz, index);
    }

    public long getLongAt(int index) {
        return JavaLangAccessBackend.getLongAt(clazz, index);
    }

    public float getFloatAt(int index) {
        return JavaLangAccessBackend.getFloatAt(clazz, index);
    }

    public double getDoubleAt(int index) {
        return JavaLangAccessBackend.getDoubleAt(clazz, index);
    }

    public String getStringAt(int index) {
        return JavaLangAccessBackend.getStringAt(clazz, index);
    }

    public String getUTF8At(int index) {
        return JavaLangAccessBackend.getUTF8At(clazz, index);
    }
}
