package valvirel.host.jvc;

import static org.junit.Assert.*;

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
}
