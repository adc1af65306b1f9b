package obnonex.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import obnonex.controller.Controller;
import obnonex.controller.ControllerException;
import obnonex.controller.NodeCredentials;
import obnonex.controller.messages.NodeStatusResponseMessage;
import obnonex.safezone.Configuration;
import obnonex.safezone.ObnonexProperties;
import obnonex.safezone.Logger;

/** HTTPS to a local server whose self-signed certificate (keytool, at test time) only the configured trust store vouches for. */
public class SecureConnectionTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static String dir;
    private final List<String> received = new ArrayList<String>();
    private final ObnonexProperties savedProperties = Configuration.OBNONEX_PROPERTIES;
    private HttpsServer server;

    @BeforeClass
    public static void makeCertificates() throws Exception {
        dir = folder.getRoot() + File.separator;
        for (String host : new String[] {"localhost", "other"}) {
            keytool("-genkeypair", "-alias", "key", "-keyalg", "RSA", "-dname", "CN=" + host, "-ext", "san=dns:" + host,
                    "-validity", "2", "-keystore", dir + host + ".p12", "-storepass", "serverpw");
        }
        keytool("-exportcert", "-alias", "key", "-keystore", dir + "localhost.p12", "-storepass", "serverpw", "-file", dir + "server.cer");
        keytool("-importcert", "-noprompt", "-file", dir + "server.cer", "-keystore", dir + "trust.p12", "-storepass", "trustpw");
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(args));
        command.add(0, new File(System.getProperty("java.home"), "bin" + File.separator + "keytool").getPath());
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        while (process.getInputStream().read() != -1) { }
        assertEquals(command.toString(), 0, process.waitFor());
    }

    @Before
    public void startServer() throws Exception {
        KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(dir + "localhost.p12")) {
            keys.load(in, "serverpw".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "serverpw".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] body = "{\"status\":\"RULES_IN_SYNC\",\"pollInterval\":3}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void restore() {
        server.stop(0);
        for (String setting : new String[] {"trustStore", "trustStorePassword", "NodeId", "NodePassword", "ControllerPresent", "ControllerSSLCertificateValidation"}) {
            System.clearProperty("com.obnonex." + setting);
        }
        Configuration.OBNONEX_PROPERTIES = savedProperties;
    }

    /** Gives the settings as -Dcom.obnonex. options (a null trust store stays unset) and connects as ControllerInitializer does. */
    private HttpConnection connect(String trustStore, String password) throws Exception {
        if (trustStore != null) {
            System.setProperty("com.obnonex.trustStore", trustStore);
        }
        System.setProperty("com.obnonex.trustStorePassword", password);
        Configuration.resetObnonexProperties();
        return HttpConnection.makeNetworkConnection(new VerifiedUrl(HttpDestination.MANAGEMENT_CONSOLE, true, "localhost",
                Integer.toString(server.getAddress().getPort())), setting("trustStore"), setting("trustStorePassword"));
    }

    private static String setting(String name) {
        return Configuration.OBNONEX_PROPERTIES.getObnonexProperty(name);
    }

    private static NodeStatusResponseMessage status(HttpConnection connection, String authorization) throws IOException {
        return new MessageTransporter(Logger.getInstance(), connection).get(authorization, "/api/nodes/7/status", new NodeStatusResponseMessage());
    }

    @Test
    public void requestTrustsTheConfiguredStoreAndSendsTheNodeCredentials() throws Exception {
        System.setProperty("com.obnonex.NodeId", "7");
        System.setProperty("com.obnonex.NodePassword", "pw");
        HttpConnection connection = connect(dir + "trust.p12", "trustpw");
        String authorization = new NodeCredentials(setting(Controller.PROPERTY_NODE_ID), setting(Controller.PROPERTY_NODE_PASSWORD)).basicAuthFormat();
        assertEquals("RULES_IN_SYNC", status(connection, authorization).getStatus());
        assertEquals(Arrays.asList("GET /api/nodes/7/status Basic Nzpwdw=="), received);
    }

    @Test
    public void serverIsRefusedWhenOnlyTheJvmDefaultsOrAnotherStoreAreTrusted() throws Exception {
        for (String store : new String[] {null, dir + "other.p12"}) {
            try {
                status(connect(store, "serverpw"), null);
                fail("untrusted certificate accepted with trust store " + store);
            } catch (SSLHandshakeException expected) {
                assertTrue(received.isEmpty());
            }
        }
    }

    @Test
    public void turningValidationOffTrustsTheControllerConnectionOnly() throws Exception {
        System.setProperty("com.obnonex.ControllerPresent", "true");
        System.setProperty("com.obnonex.ControllerSSLCertificateValidation", "false");
        List<URL> classPath = new ArrayList<URL>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            classPath.add(new File(entry).toURI().toURL());
        }
        // a loader of its own, so that MessageTransporter reads these settings afresh
        try (URLClassLoader loader = new URLClassLoader(classPath.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent())) {
            assertEquals("RULES_IN_SYNC", loader.loadClass(getClass().getName()).getMethod("statusWithoutTrustStore", int.class)
                    .invoke(null, server.getAddress().getPort()));
        }
        try {
            new URL("https://localhost:" + server.getAddress().getPort() + "/other").openStream();
            fail("a connection outside the controller's accepted the untrusted certificate");
        } catch (SSLHandshakeException expected) {
            assertEquals(1, received.size());
        }
    }

    public static String statusWithoutTrustStore(int port) throws Exception {
        return status(HttpConnection.makeNetworkConnection(new VerifiedUrl(HttpDestination.MANAGEMENT_CONSOLE, true, "localhost",
                Integer.toString(port)), null, null), null).getStatus();
    }

    @Test
    public void unusableTrustStoreSettingsAreReportedWhenConnecting() throws Exception {
        String[][] cases = {{dir + "trust.p12", "wrongpw", "Error while configuring Obnonex trustStore: "},
                {dir + "missing.p12", "trustpw", "invalid trustStore file: " + dir + "missing.p12"}};
        for (String[] settings : cases) {
            try {
                connect(settings[0], settings[1]);
                fail("unusable trust store accepted: " + settings[0]);
            } catch (ControllerException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().startsWith("Management Console trust store could not be used: " + settings[2]));
            }
        }
    }
}
