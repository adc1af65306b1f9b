package valvirel.core.agent;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.junit.Test;

import valvirel.core.env.ValvirelClassLoader;
import valvirel.core.recompiler.Recompiler;
import valvirel.core.trampolines.LatestUserDefinedLoaderTrampoline;
import valvirel.core.utils.UnsafeUtils;

/**
 * A latestUserDefinedLoader() result that is one of the agent's loaders is replaced by the first
 * application loader on the stack; with none there, the unset LatestUserDefinedLoaderDefault flag
 * (default "null") gives the bootstrap loader. Every class must then come from the boot loader,
 * so the call runs in a JVM of its own with the class path appended to the boot class path.
 */
public class LatestUserDefinedLoaderTest {

    static final class AgentLoader extends ClassLoader implements ValvirelClassLoader {
        @Override
        public String toString() {
            return "agent loader";
        }
    }

    /** In the started JVM: prints the loader the trampoline hands back for an agent loader. */
    public static void main(String[] args) throws Exception {
        Field installed = Recompiler.class.getDeclaredField("theRecompiler");
        installed.setAccessible(true);
        installed.set(null, UnsafeUtils.allocateInstance(AgentRecompiler.class));
        new LatestUserDefinedLoaderTrampolineImpl();
        try {
            System.out.print(LatestUserDefinedLoaderTrampoline.latestUserDefinedLoader(new AgentLoader()));
        } catch (Throwable t) {
            System.out.print(t);
        }
    }

    @Test
    public void agentLoaderWithNoApplicationLoaderOnTheStackGivesTheBootLoader() throws Exception {
        Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Xbootclasspath/a:" + System.getProperty("java.class.path"), getClass().getName())
                .redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = child.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
        }
        assertEquals(out.toString("UTF-8"), 0, child.waitFor());
        assertEquals("null", out.toString("UTF-8"));
    }
}
