package valvirel.core.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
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
 * the file the log flags name, or after a syslog header on the remote host they name; bad log
 * settings are refused. Statics changed are put back.
 */
public class SecurityEventLogTest {

    @Rule
    public final TemporaryFolder dir = new TemporaryFolder();

    private static final String[] LOGGER_STATICS = {"logConfig", "logger", "loadedLog4J"};

    /** The FileSystemLogger statics initialiseLogConfig and the first message set. */
    private static Object[] saveLogger() throws Exception {
        Object[] values = new Object[LOGGER_STATICS.length];
        for (int i = 0; i < values.length; i++) {
            Field field = FileSystemLogger.class.getDeclaredField(LOGGER_STATICS[i]);
            field.setAccessible(true);
            values[i] = field.get(null);
        }
        return values;
    }

    /** Puts the saved statics back and unconfigures the Local or Remote log4j logger used. */
    private static void restoreLogger(Object[] values, String side) throws Exception {
        for (int i = 0; i < values.length; i++) {
            Field field = FileSystemLogger.class.getDeclaredField(LOGGER_STATICS[i]);
            field.setAccessible(true);
            field.set(null, values[i]);
        }
        Field configured = Log4J.class.getDeclaredField(side.toLowerCase() + "LoggerConfigured");
        configured.setAccessible(true);
        configured.set(null, false);
        Logger.getLogger(side + "_" + Log4J.class).removeAllAppenders();
    }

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
        Object[] values = saveLogger();
        System.setProperty("com.obnonex.log.file", log.getPath());
        try {
            FileSystemLogger.initialiseLogConfig();
            rule.logEvent("/opt/bad/x=1\\y\nz|w");
        } finally {
            System.clearProperty("com.obnonex.log.file");
            restoreLogger(values, "Local");
        }

        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals(lines.toString(), 1, lines.size());
        // vendor and product are the app, the rule name is escaped in the header; extensions
        // come in the order added, '=', '\' and the newline escaped in values, '|' left as is
        assertTrue(lines.get(0), lines.get(0).matches("CEF:0\\|ARMR:shop\\|shop\\|2\\.2\\|bad\\\\\\|lib\\|Execute Rule\\|High\\|"
                + "rt=[^=]+ (dvchost=\\S+ )?procid=\\S+ (nodeid=\\S+ )?act=protect msg=blocked path=/opt/bad/x\\\\=1\\\\\\\\y\\\\nz\\|w"));
    }

    @Test
    public void remoteTcpModeSendsTheSyslogHeaderAndTheCefLineToTheHostTheFlagsName() throws Exception {
        sendsOneEventOverTcp("tcp:");
    }

    @Test
    public void tcpPrefixInCapitalsAsTheSettingsAcceptItAlsoSendsOverTcp() throws Exception {
        sendsOneEventOverTcp("TCP:");
    }

    private static void sendsOneEventOverTcp(String prefix) throws Exception {
        ServerSocket server = new ServerSocket(0);
        server.setSoTimeout(10000);
        Object[] values = saveLogger();
        System.setProperty("com.obnonex.log.mode", "REMOTE");
        System.setProperty("com.obnonex.log.host", prefix + "localhost:" + server.getLocalPort());
        String line;
        try {
            FileSystemLogger.initialiseLogConfig();
            CefEvent event = new CefEvent(null, "shop", "2.2", false, "r", CefEventType.EXECUTE_RULE, CefSeverity.HIGH);
            event.addExtension("msg", "a=b");
            event.commit();
            try (Socket socket = server.accept()) {
                line = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
            }
        } finally {
            System.clearProperty("com.obnonex.log.mode");
            System.clearProperty("com.obnonex.log.host");
            restoreLogger(values, "Remote");
            server.close();
        }
        // priority 10 is facility user (8) plus critical (2) for High; then version, time, host,
        // app, process id, no msgid, no structured data
        assertTrue(line, line.matches("<10>1 \\S+ \\S+ java \\S+ - - CEF:0\\|ARMR:shop\\|shop\\|2\\.2\\|r\\|Execute Rule\\|High\\|"
                + "rt=.* msg=a\\\\=b"));
    }

    @Test
    public void remoteUdpModeSplitsALongNonAsciiEventIntoPacketsThatFit() throws Exception {
        assumeTrue("\u00e9".getBytes().length > 1); // the appender measures in the default charset
        DatagramSocket server = new DatagramSocket(0, InetAddress.getByName("localhost"));
        server.setSoTimeout(10000);
        Object[] values = saveLogger();
        System.setProperty("com.obnonex.log.mode", "REMOTE");
        System.setProperty("com.obnonex.log.host", "localhost:" + server.getLocalPort());
        StringBuilder text = new StringBuilder();
        try {
            FileSystemLogger.initialiseLogConfig();
            CefEvent event = new CefEvent(null, "shop", "2.2", false, "r", CefEventType.EXECUTE_RULE, CefSeverity.HIGH);
            event.addExtension("msg", new String(new char[700]).replace('\0', '\u00e9') + "end");
            event.commit();
            do {
                DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
                server.receive(packet);
                assertTrue(packet.getLength() + " bytes", packet.getLength() <= 1024);
                text.append(new String(packet.getData(), 0, packet.getLength()));
            } while (text.indexOf("end") < 0);
        } finally {
            System.clearProperty("com.obnonex.log.mode");
            System.clearProperty("com.obnonex.log.host");
            restoreLogger(values, "Remote");
            server.close();
        }
        // each piece comes after its own syslog header, a cut marked by "..." on both sides
        assertTrue(text.toString(), text.toString().matches("(?s)<10>1 .*msg=\u00e9+\\.\\.\\.\n<10>1 .* - - \\.\\.\\.\u00e9*end\n"));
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

    @Test
    public void xmlValueHandedOverInPiecesIsReadWhole() throws Exception {
        // the parser hands "a", "&" and "b.log" over one by one
        File xml = dir.newFile("log.xml");
        File sec = new File(dir.getRoot(), "a&b.log");
        Files.write(xml.toPath(), ("<c><logProps><logFile>SecurityLog</logFile><fileName>" + dir.getRoot()
                + "/a&amp;b.log</fileName></logProps></c>").getBytes("UTF-8"));
        assertEquals(sec.getPath(), LogConfigXmlLoader.loadLogConfig(xml.getPath()).get(0).getFileName());
    }

    @Test
    public void elementAfterAnEntryLeavesTheEntryAlone() throws Exception {
        File xml = dir.newFile("log.xml");
        File sec = new File(dir.getRoot(), "sec.log");
        Files.write(xml.toPath(), ("<c><logProps><logFile>SecurityLog</logFile><fileName>" + sec + "</fileName></logProps>"
                + "<notes><fileName>" + new File(dir.getRoot(), "other.log") + "</fileName></notes></c>").getBytes("UTF-8"));
        assertEquals(sec.getPath(), LogConfigXmlLoader.loadLogConfig(xml.getPath()).get(0).getFileName());
    }
}
