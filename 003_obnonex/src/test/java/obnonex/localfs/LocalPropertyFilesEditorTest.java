package obnonex.localfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import obnonex.controller.NodeCredentials;

/**
 * The controller's writes to the local files: credentials into the instance properties, and the
 * backup plus checksum of the rules file that a configuration refresh replaces.
 */
public class LocalPropertyFilesEditorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void credentialsUpdateRewritesIdKeepsOtherKeysAndAppendsMissingPassword() throws Exception {
        ConfigurationFiles files = new ConfigurationFiles(folder.getRoot(), null, null);
        File properties = files.getInstanceObnonexPropertiesFile();
        Files.write(properties.toPath(), "com.obnonex.NodeId = old\ncom.obnonex.Unknown=kept\n".getBytes("UTF-8"));

        LocalPropertyFilesEditor.saveNodeCredentials(new NodeCredentials("n42", "secret"), properties);

        assertEquals("n42", LocalPropertyFilesEditor.readPropertyValue(properties, "com.obnonex.NodeId"));
        assertEquals("secret", LocalPropertyFilesEditor.readPropertyValue(properties, "com.obnonex.NodePassword"));
        assertEquals("kept", LocalPropertyFilesEditor.readPropertyValue(properties, "com.obnonex.Unknown"));
        assertFalse(new String(Files.readAllBytes(properties.toPath()), "UTF-8").contains("old"));
        assertFalse(new File(properties.getCanonicalPath() + FileOperations.TEMP_FILE_SUFFIX).exists());
    }

    @Test
    public void rulesRefreshBacksUpOldRulesAndChecksumFollowsContent() throws Exception {
        ConfigurationFiles files = new ConfigurationFiles(folder.getRoot(), null, null);
        File rules = files.getRulesFile();
        String emptyChecksum = ChecksumUtils.calculateMd5Checksum(rules);
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", emptyChecksum);

        Files.write(rules.toPath(), "app(\"a\"):\nendapp\n".getBytes("UTF-8"));
        String firstChecksum = ChecksumUtils.calculateMd5Checksum(rules);
        assertNotEquals(emptyChecksum, firstChecksum);

        FileOperations.makeBackup(rules);
        FileOperations.makeBackup(rules);
        File backups = new File(folder.getRoot(), "backups");
        assertTrue(new File(backups, "rules.armr001").exists());
        assertTrue(new File(backups, "rules.armr002").exists());
        assertEquals(firstChecksum, ChecksumUtils.calculateMd5Checksum(new File(backups, "rules.armr002")));
    }
}
