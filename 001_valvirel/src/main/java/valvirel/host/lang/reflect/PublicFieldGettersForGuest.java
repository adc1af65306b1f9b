/*
 * Finds public fields visible to guest code, walking a class in the same order for single and bulk
 * lookups. It visits fields declared by the class itself, then its superinterfaces recursively in
 * declaration order, then its superclass. A field counts only if it is public, declared by the
 * class being examined, and not dropped by GuestReflectionFilter.filterField.
 */
package valvirel.host.lang.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class PublicFieldGettersForGuest {

    private static Field searchFields(Class clazz, Field[] fields, String name) {
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            // getFields also lists inherited fields; skipping them here lets each be found at its
            // declaring level, which keeps the interface-before-superclass order.
            if (field.getDeclaringClass() != clazz) {
                continue;
            }
            if (Modifier.isPublic(field.getModifiers())
                    && GuestReflectionFilter.filterField(field) != null
                    && field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }

    public static Field getFieldForGuest(Class clazz, String name) throws NoSuchFieldException {
        if (name == null) throw new NullPointerException();

        Field field;
        // First, check for a public field in the class.
        if ((field = searchFields(clazz, clazz.getFields(), name)) != null) {
            return field;
        }

        // Check interfaces recursively, in declaration order.
        Class[] interfaces = clazz.getInterfaces();
        for (int i = 0; i < interfaces.length; i++) {
            Field ret;
            if ((ret = getFieldForGuest(interfaces[i], name)) != null) {
                return ret;
            }
        }

        if (!clazz.isInterface()) {
            Class superclass = clazz.getSuperclass();
            Field ret;
            if (superclass != null && (ret = getFieldForGuest(superclass, name)) != null) {
                return ret;
            }
        }

        // When no level matches, the result is null rather than NoSuchFieldException; the
        // recursive calls above rely on null to keep searching.
        return null;
    }

    public static Field[] getFieldsForGuest(Class clazz) {
        return privateGetPublicFields(clazz, null);
    }

    private static Field[] getDeclaredPublicFields(Class clazz) {
        Field[] src = clazz.getFields();
        Field[] results = src;
        int filtered = 0;
        for (int i = 0; i < src.length; i++) {
            Field field = src[i];
            if (field.getDeclaringClass() == clazz &&
                    Modifier.isPublic(field.getModifiers()) &&
                    GuestReflectionFilter.filterField(field) != null) {
                // Kept fields are compacted to the front of the same array. With five fields of
                // which two pass, results is cut to length 2; if all pass, src is returned as is.
                results[filtered++] = field;
            }
        }
        if (filtered < src.length) {
            results = Arrays.copyOf(results, filtered);
        }
        return results;
    }

    /**
     * traversedInterfaces is shared across the whole recursion, including the superclass walks, so
     * an interface reachable by several paths contributes its fields only once.
     */
    private static Field[] privateGetPublicFields(Class clazz, Set<Class<?>> traversedInterfaces) {
        List fields = new ArrayList();

        if (traversedInterfaces == null) {
            traversedInterfaces = new HashSet<>();
        }

        // Add all public fields declared in this class
        addAll(fields, getDeclaredPublicFields(clazz));

        // Add all public fields declared in superinterfaces
        for (Class iface : clazz.getInterfaces()) {
            if (!traversedInterfaces.contains(iface)) {
                traversedInterfaces.add(iface);
                addAll(fields, privateGetPublicFields(iface, traversedInterfaces));
            }
        }

        // Add all public fields declared in superclasses
        if (!clazz.isInterface()) {
            Class superclass = clazz.getSuperclass();
            if (superclass != null) {
                addAll(fields, privateGetPublicFields(superclass, traversedInterfaces));
            }
        }

        Field[] results = new Field[fields.size()];
        fields.toArray(results);
        return results;
    }

    private static void addAll(Collection<Field> c, Field[] o) {
        for (int i = 0; i < o.length; i++) {
            c.add(o[i]);
        }
    }
}
