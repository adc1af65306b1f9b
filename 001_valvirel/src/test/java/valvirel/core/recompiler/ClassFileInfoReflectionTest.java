package valvirel.core.recompiler;

import static org.junit.Assert.*;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

import valvirel.core.utils.ClassLoaderUtils;

/**
 * The class file members the reflection self-test of the agent accessor compares with reflection
 * (name, superclass, modifiers, interfaces, field and method counts and access flags).
 */
public class ClassFileInfoReflectionTest {

    static final class Sample implements Runnable, Serializable {
        static int count;
        private transient String name = "";

        static {
            count = 1;
        }

        protected Sample(int n) {
        }

        public synchronized void run() {
        }
    }

    @Test
    public void classFileAgreesWithReflection() throws Exception {
        ClassFileInfo info = new ClassFileInfo(ClassLoaderUtils.getJREClassFile(Sample.class));

        assertTrue(info.isName(Sample.class));
        assertTrue(info.isSuperclass(Object.class));
        assertFalse(info.isSuperclass(Number.class));
        assertTrue(info.isModifiers(Sample.class.getModifiers() & ~java.lang.reflect.Modifier.STATIC));
        assertTrue(info.hasInterfaces(new Class<?>[] { Runnable.class, Serializable.class }));
        assertFalse(info.hasInterfaces(new Class<?>[] { Serializable.class, Runnable.class }));

        assertEquals(2, info.getFieldCount());
        Field name = Sample.class.getDeclaredField("name");
        MemberInfo member = new MemberInfo().set("name", String.class);
        assertTrue(info.getFieldInfo().hasMember(member));
        assertTrue(info.isFieldModifiers(member, name.getModifiers()));

        // run, <init> and <clinit>
        assertEquals(3, info.getMethodCount());
        Method run = Sample.class.getDeclaredMethod("run");
        member.set("run", run.getParameterTypes(), run.getReturnType());
        assertTrue(info.isMethodModifiers(member, run.getModifiers()));
        assertFalse(info.isMethodModifiers(member, java.lang.reflect.Modifier.PUBLIC));
    }
}
