package obnonex.localfs;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import obnonex.safezone.Configuration;
import obnonex.safezone.ObnonexProperties;

/**
 * With SharedProperties, each agent sharing one obnonex.properties claims the first free instance
 * file and takes its node id from there.
 */
public class ConfigurationFilesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ObnonexProperties savedProperties = Configuration.OBNONEX_PROPERTIES;
    private final String[] savedSettings = {System.getProperty("com.obnonex.SharedProperties"), System.getProperty("com.obnonex.NodeId")};

    @After
    public void restore() {
        Configuration.OBNONEX_PROPERTIES = savedProperties;
        String[] names = {"com.obnonex.SharedProperties", "com.obnonex.NodeId"};
        for (int i = 0; i < names.length; i++) {
            if (savedSettings[i] == null) {
                System.clearProperty(names[i]);
            } else {
                System.setProperty(names[i], savedSettings[i]);
            }
        }
    }

    @Test
    public void sharedPropertiesGiveEachInstanceItsOwnFileAndNodeId() throws Exception {
        File root = folder.getRoot();
        Files.write(new File(root, "instance.obnonex.properties").toPath(), "com.obnonex.NodeId=1\n".getBytes("UTF-8"));
        Files.write(new File(root, "instance2.obnonex.properties").toPath(), "com.obnonex.NodeId=2\n".getBytes("UTF-8"));
        System.setProperty("com.obnonex.SharedProperties", "true");
        System.clearProperty("com.obnonex.NodeId");
        Configuration.resetObnonexProperties();

        ConfigurationFiles first = new ConfigurationFiles(root, null, null);
        assertEquals(new File(root, "instance.obnonex.properties"), first.getInstanceObnonexPropertiesFile());
        assertEquals("1", Configuration.OBNONEX_PROPERTIES.getObnonexProperty("NodeId"));
        // the first file stays locked, so the next instance moves on to the second one
        ConfigurationFiles second = new ConfigurationFiles(root, null, null);
        assertEquals(new File(root, "instance2.obnonex.properties"), second.getInstanceObnonexPropertiesFile());
        assertEquals("2", Configuration.OBNONEX_PROPERTIES.getObnonexProperty("NodeId"));
        assertEquals("2", System.getProperty("com.obnonex.NodeId"));
        first.instanceObnonexPropertiesFileLock.channel().close();
        second.instanceObnonexPropertiesFileLock.channel().close();
    }
}
