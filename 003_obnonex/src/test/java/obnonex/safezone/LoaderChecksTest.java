package obnonex.safezone;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import obnonex.Container;
import obnonex.utils.FilePathUtils;

/**
 * The boot checks the loader runs before it starts the agent (called here directly: startAgent
 * halts the JVM on them; bootAgent reports nothing before booting has started), and the reading
 * of obnonex.properties.
 * Properties mirror into System properties; both are put back after each test.
 */
public class LoaderChecksTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Properties systemProperties;
    private ObnonexProperties configured;
    private ObnonexPropertiesImpl props;

    @Before
    public void save() {
        systemProperties = (Properties) System.getProperties().clone();
        configured = Configuration.OBNONEX_PROPERTIES;
        Configuration.OBNONEX_PROPERTIES = props = new ObnonexPropertiesImpl();
        props.remove("com.obnonex.ObnonexAgent");
        props.remove("com.obnonex.ObnonexHome");
    }

    @After
    public void restore() {
        Configuration.OBNONEX_PROPERTIES = configured;
        System.setProperties(systemProperties);
    }

    private static void assertRefused(Class<? extends Throwable> expected, ObnonexProperties props) {
        try {
            props.verifyBootProperties();
            fail("accepted, expected " + expected.getSimpleName());
        } catch (Throwable e) {
            assertEquals(e.toString(), expected, e.getClass());
        }
    }

    @Test
    public void agentMustBeGivenAndAReadableFile() throws Exception {
        assertRefused(LinkageError.class, props);
        props.setObnonexProperty("ObnonexAgent", new File(folder.getRoot(), "obnonex.jar").getPath());
        assertRefused(FileNotFoundException.class, props);
    }

    @Test
    public void obnonexHomeMustBeGivenAndHoldCoreJar() throws Exception {
        props.setObnonexProperty("ObnonexAgent", folder.newFile("obnonex.jar").getPath());
        assertRefused(IllegalArgumentException.class, props);
        props.setObnonexProperty("ObnonexHome", folder.getRoot() + File.separator + "obnonex.jar");
        assertRefused(FileNotFoundException.class, props);

        props.setObnonexProperty("ObnonexHome", folder.getRoot().getPath());
        props.verifyBootProperties();
        try {
            Configuration.verifyObnonexHome();
            fail("ObnonexHome without core.jar accepted");
        } catch (FileNotFoundException expected) {
        }
        folder.newFile("core.jar");
        assertEquals(folder.getRoot().getPath(), Configuration.verifyObnonexHome());
    }

    @Test
    public void ownJavaagentIsToldApartByItsPathWhateverItsOptions() throws Exception {
        File agent = folder.newFile("obnonex.jar");
        props.setObnonexProperty("ObnonexAgent", FilePathUtils.normalize(agent));
        String dotted = folder.getRoot() + File.separator + "." + File.separator + "obnonex.jar";
        assertTrue(Configuration.isObnonexInputArgument("-javaagent:" + dotted + "=debug"));
        assertFalse(Configuration.isObnonexInputArgument("-javaagent:" + folder.newFile("other.jar")));
        assertTrue(Configuration.isObnonexInputArgument("-Dobnonex:+Verbose"));
        assertFalse(Configuration.isObnonexInputArgument("-Dother=1"));
    }

    @Test
    public void propertiesFileIsReadFromHomeAndCommandLineWins() throws Exception {
        File home = folder.newFolder("home");
        Files.write(new File(home, "obnonex.properties").toPath(),
                "obnonex\\:+Verbose=no\ncom.obnonex.rules.dir= rules \ncom.obnonex.Mode=file\n".getBytes("UTF-8"));
        System.setProperty("com.obnonex.ObnonexHome", home.getPath());
        System.setProperty("com.obnonex.Mode", "cmd");

        ObnonexPropertiesImpl read = new ObnonexPropertiesImpl();
        assertEquals("true", read.getObnonexProperty("Verbose"));
        assertEquals(new File(home, "rules").getPath(), read.getObnonexProperty("rules.dir"));
        assertEquals("cmd", read.getObnonexProperty("Mode"));
        assertEquals(FilePathUtils.normalize(home), read.getObnonexProperty("ObnonexHome"));
        assertEquals(new File(home, "obnonex.properties").getAbsolutePath(), read.getObnonexProperty("ObnonexProperties"));
    }

    @Test
    public void relativePathGivenInTheObnonexFormResolvesAgainstThePropertiesFile() throws Exception {
        File home = folder.newFolder("home");
        Files.write(new File(home, "obnonex.properties").toPath(), "obnonex\\:rules.local=local.armr\n".getBytes("UTF-8"));
        System.setProperty("com.obnonex.ObnonexHome", home.getPath());

        ObnonexPropertiesImpl read = new ObnonexPropertiesImpl();
        assertEquals(new File(home, "local.armr").getPath(), read.getObnonexProperty("rules.local"));
    }

    @Test
    public void withoutAContainerTheAgentInformationIsShownOnce() throws Exception {
        System.setProperty("obnonex.test.key", "shown");
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream saved = System.err;
        System.setErr(new PrintStream(err, true, "UTF-8"));
        try {
            Container.main(new String[] {"-property", "obnonex.test.key"});
        } finally {
            System.setErr(saved);
        }
        assertEquals("obnonex.test.key=shown" + System.lineSeparator(), err.toString("UTF-8"));
    }

    @Test
    public void explicitPropertiesFileIsReadInsteadOfTheHomeOneAndObnonexFlagsSetBooleans() throws Exception {
        File home = folder.newFolder("home");
        File other = folder.newFolder("other");
        Files.write(new File(home, "obnonex.properties").toPath(), "com.obnonex.Mode=home\n".getBytes("UTF-8"));
        Files.write(new File(other, "agent.properties").toPath(), "com.obnonex.Mode=other\ncom.obnonex.trustStore=keys.p12\n".getBytes("UTF-8"));
        System.setProperty("com.obnonex.ObnonexHome", home.getPath());
        System.setProperty("com.obnonex.ObnonexProperties", new File(other, "agent.properties").getPath());
        System.setProperty("obnonex:-Verbose", "");
        System.setProperty("obnonex:Level", "3");

        ObnonexPropertiesImpl read = new ObnonexPropertiesImpl();
        assertEquals("other", read.getObnonexProperty("Mode"));
        assertEquals(new File(other, "keys.p12").getPath(), read.getObnonexProperty("trustStore"));
        assertFalse(read.getObnonexBooleanOrTrue("Verbose"));
        assertEquals("3", read.getObnonexProperty("Level"));
    }
}
