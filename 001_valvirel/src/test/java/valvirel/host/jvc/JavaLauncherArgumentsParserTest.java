package valvirel.host.jvc;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class JavaLauncherArgumentsParserTest {

    @Test
    public void aJarOptionAfterTheMainClassIsAnApplicationArgument() {
        String[] args = {"-cp", "lib", "Main", "-jar", "x"};
        JavaLauncherArgumentsParser parser = new JavaLauncherArgumentsParser();
        parser.processInitArgs(args);
        assertArrayEquals(args, parser.getProcessedArgs());
        assertEquals("lib", parser.getClasspath());
    }

    @Test
    public void aLoneWildcardTakesTheJarsOfTheCurrentDirectory() throws Exception {
        File jar = new File("JavaLauncherArgumentsParserTest.jar");
        assertTrue(jar.createNewFile());
        try {
            JavaLauncherArgumentsParser parser = new JavaLauncherArgumentsParser();
            parser.processInitArgs(new String[] {"-cp", "*", "Main"});
            assertEquals(jar.getCanonicalPath(), parser.getClasspath());
        } finally {
            jar.delete();
        }
    }
}
