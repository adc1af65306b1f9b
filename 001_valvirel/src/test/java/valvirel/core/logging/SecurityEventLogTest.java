package valvirel.core.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.obnonex.org.apache.log4j.Logger;

import renlera.api.library.ArmrLibrary;
import renlera.impl.interpreter.ArmrAppReader;
import valvirel.core.jaf.ArmrRuleToLegacyRule;
import valvirel.core.jaf.InstalledRuleSets;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;

/**
 * A rule's attack event reaches the security log the agent sets up in Environment.init (behind
 * the trial check, so the test starts at FileSystemLogger.initialiseLogConfig) as one CEF line in
 * the file the log flags name; bad log settings are refused. Statics changed are put back.
 */
public class SecurityEventLogTest {

    @Rule
    public final TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void ruleEventIsWrittenAsOneEscapedCefLineToTheFileTheFlagsName() throws Exception {
        String text = "app(\"shop\"):\n  requires(version: ARMR/2.2)\n  library(\"bad|lib\"):\n    load(\"/opt/bad\")\n"
                + "    protect(message: \"blocked\", severity: High)\n  endlibrary\nendapp\n";
        ArmrLibrary armr = (ArmrLibrary) new ArmrAppReader(new LineNumberReader(new StringReader(text)), text.length())
                .readApp().getRuleIterator().next();
        InstalledRuleSets.get(RuleType.FILE_NATIVE); // the rule factory, as Environment.init installs it
        RuleSet[] sets = RuleSet.newRuleSetArray();
        ArmrRuleToLegacyRule.transfer(armr, sets);
        valvirel.core.jaf.Rule rule = sets[RuleType.FILE_NATIVE.ordinal()].getAllRules().get(0);

        File log = new File(dir.getRoot(), "security.log");
        Field[] saved = {FileSystemLogger.class.getDeclaredField("logConfig"),
                FileSystemLogger.class.getDeclaredField("logger"), FileSystemLogger.class.getDeclaredField("loadedLog4J")};
        Object[] values = new Object[saved.length];
        for (int i = 0; i < saved.length; i++) {
            saved[i].setAccessible(true);
            values[i] = saved[i].get(null);
        }
        System.setProperty("com.obnonex.log.file", log.getPath());
        try {
            FileSystemLogger.initialiseLogConfig();
            rule.logEvent("/opt/bad/x=1\\y\nz|w");
        } finally {
            System.clearProperty("com.obnonex.log.file");
            for (int i = 0; i < saved.length; i++) {
                saved[i].set(null, values[i]);
            }
            Field configured = Log4J.class.getDeclaredField("localLoggerConfigured");
            configured.setAccessible(true);
            configured.set(null, false);
            Logger.getLogger("Local_" + Log4J.class).removeAllAppenders();
        }

        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals(lines.toString(), 1, lines.size());
        // vendor and product are the app, the rule name is escaped in the header; extensions
        // come in the order added, '=', '\' and the newline escaped in values, '|' left as is
        assertTrue(lines.get(0), lines.get(0).matches("CEF:0\\|ARMR:shop\\|shop\\|2\\.2\\|bad\\\\\\|lib\\|Execute Rule\\|High\\|"
                + "rt=[^=]+ (dvchost=\\S+ )?procid=\\S+ (nodeid=\\S+ )?act=protect msg=blocked path=/opt/bad/x\\\\=1\\\\\\\\y\\\\nz\\|w"));
    }

    @Test
    public void invalidFlagsFallBackToTheXmlFileAndAnInvalidXmlFileLeavesLoggingOff() throws Exception {
        File xml = dir.newFile("log.xml");
        // (a relative fileName is checked against the user directory, which Environment holds)
        File sec = new File(dir.getRoot(), "sec.log");
        Files.write(xml.toPath(), ("<c><logProps><logFile>SecurityLog</logFile><fileName>" + sec + "</fileName>"
                + "<maxBackupIndex>3</maxBackupIndex></logProps></c>").getBytes("UTF-8"));
        System.setProperty("com.obnonex.log.file", new File(dir.getRoot(), "flags.log").getPath());
        System.setProperty("com.obnonex.log.file.maxindex", "0");
        try {
            // a flag value InvalidLogPropertyException rejects passes the choice on to the XML entry
            LogConfig config = LogConfig.chooseLogConfig(xml.getPath());
            assertEquals(sec.getPath(), config.getFileName());
            assertEquals(LogMode.LOCAL, config.getLogMode());
            assertEquals(Integer.valueOf(3), config.getMaxBackupIndexValidOrNull());

            // every bad value of the file is named in one exception, and no config is chosen
            Files.write(xml.toPath(), ("<c><logProps><logFile>SecurityLog</logFile><maxBackupIndex>0</maxBackupIndex>"
                    + "<remoteHost>h:1</remoteHost></logProps></c>").getBytes("UTF-8"));
            try {
                LogConfigXmlLoader.loadLogConfig(xml.getPath());
                fail();
            } catch (InvalidLogPropertyFileException e) {
                assertEquals("[null is not a valid value for fileName, 0 is not a valid value for maxBackupIndex, "
                        + "remoteHost should not be defined when LogMode is set to LOCAL]", e.getMessage());
            }
            assertNull(LogConfig.chooseLogConfig(xml.getPath()));
        } finally {
            System.clearProperty("com.obnonex.log.file");
            System.clearProperty("com.obnonex.log.file.maxindex");
        }
    }
}
