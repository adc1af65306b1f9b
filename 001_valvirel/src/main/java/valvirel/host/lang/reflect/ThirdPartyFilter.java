/*
 * Checks reflected members. Three probes report whether resolving a member's types throws
 * NoClassDefFoundError. isSafeObnonexMember accepts a member only when it and its class are
 * public, the class name starts with VALVIREL_HANDLE_PACKAGE, no class in its superclass chain is
 * PrivilegedAccessor, and no field, parameter or return type is named under VALVIREL_PACKAGE.
 */
package valvirel.host.lang.reflect;

import sylara.unsafe.PrivilegedAccessor;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import valvirel.core.env.ProGuardNames;

class ThirdPartyFilter {
    /**
     * The resolved types are discarded; only whether a type failed to load matters, and that
     * failure gives false instead of an error.
     */
    boolean isObnonexMethodTypeDefined(Method m) {
        try {
            m.getParameterTypes();
            m.getReturnType();

            return true;
        } catch (NoClassDefFoundError err) {
            return false;
        }
    }

    boolean isObnonexFieldTypeDefined(Field f) {
        try {
            f.getType();

            return true;
        } catch (NoClassDefFoundError err) {
            return false;
        }
    }

    boolean isObnonexConstructorTypeDefined(Constructor m) {
        try {
            m.getParameterTypes();

            return true;
        } catch (NoClassDefFoundError err) {
            return false;
        }
    }

    boolean isSafeObnonexMember(Class c, Member m) {
        if (!Modifier.isPublic(c.getModifiers())) {
            return false;
        }

        if (!Modifier.isPublic(m.getModifiers())) {
            return false;
        }

        if (!c.getName().startsWith(ProGuardNames.VALVIREL_HANDLE_PACKAGE)) {
            return false;
        }

        // Walks up to the root of the superclass chain, so a subclass of PrivilegedAccessor at any
        // depth is rejected.
        while (c != null) {
            if (c == PrivilegedAccessor.class) {
                return false;
            }

            c = c.getSuperclass();
        }

        if (m instanceof Field) {
            Field f = (Field) m;

            return !f.getType().getName().startsWith(ProGuardNames.VALVIREL_PACKAGE);
        } else if (m instanceof Method || m instanceof Constructor) {
            Class[] parameterTypes = null;
            if(m instanceof Method){
                Method method = (Method) m;
                parameterTypes = method.getParameterTypes();
            }
            if(m instanceof Constructor){
                Constructor method = (Constructor) m;
                parameterTypes = method.getParameterTypes();
            }
            for (Class type : parameterTypes) {
                if (type.getName().startsWith(ProGuardNames.VALVIREL_PACKAGE)) {
                    return false;
                }
            }

            if (m instanceof Constructor) {
                return true;
            }

            if(m instanceof Method){
                Method method = (Method) m;
            Class retType =  method.getReturnType();
            if (retType.getName().startsWith(ProGuardNames.VALVIREL_PACKAGE)) {
                return false;
            }
            }

            return true;
        }

        return false;
    }

}
