package valvirel.core.utils;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import net.bytebuddy.agent.ByteBuddyAgent;
import org.junit.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

public class ClassLoaderAccessTest {

    @Test
    public void trampolineDefinedInTheBootLoaderOnThisJdk() throws Exception {
        // As AgentEnvironment.start does before TrampolineLoader.bootup, with the agent's Instrumentation.
        Java9Access.exportInternalMisc(ByteBuddyAgent.install(), UnsafeUtils.class);
        ClassWriter cw = new ClassWriter(0);
        cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "valvirel/core/trampolines/BootLoaderProbe", null, "java/lang/Object", null);
        byte[] b = cw.toByteArray();
        Class<?> c = ClassLoaderAccess.defineClass(null, "valvirel/core/trampolines/BootLoaderProbe", b, 0, b.length);
        assertNull(c.getClassLoader());
        assertSame(c, Class.forName("valvirel.core.trampolines.BootLoaderProbe", false, null));
    }
}
