/*
 * Launches the controller relay as a separate Java process and waits until something listens on
 * the local relay port. startup first probes the port and does nothing but warn when it cannot be
 * bound; otherwise it builds the launch command and starts it. The command is one string whose
 * arguments are joined by a NUL character and split again for Runtime.exec, so values containing
 * spaces remain single arguments. The child's output streams are drained by gobbler threads, and
 * unless daemon mode is configured a shutdown hook destroys it.
 */
package obnonex.connectivity;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;

import obnonex.controller.ControllerException;
import obnonex.relay.ControllerRelay;
import obnonex.safezone.Configuration;
import obnonex.safezone.Loader;
import obnonex.safezone.Logger;
import obnonex.utils.StreamGobbler;

public class RelayStarter {

    private static final int RELAY_STARTUP_SLEEP_INTERVAL_MS = 500;
    /**
     * Polling every 500 ms, the timeout is checked before each sleep: values 30000 down to 0 pass,
     * and bootError is first called at -500, after 61 sleeps (about 30.5 s).
     */
    private static final int RELAY_STARTUP_SLEEP_LIMIT_MS = 30000;
    /**
     * NUL cannot occur inside a process argument, so splitting on it restores the argument list
     * exactly.
     */
    private static final String ARG_SEPARATOR = "\0";
    private final Logger logger;

    public RelayStarter(Logger logger) {
        this.logger = logger;
    }

    /**
     * makeLocalhostRelayUrl validates relayPort before any check or launch, throwing
     * ControllerException for a bad value.
     */
    public void startup(String obnonexInstallPath, String relayPort, VerifiedUrl controllerDestination, String trustStorePath, String trustStorePassword) throws ControllerException {
        // "Running" only means the port cannot be bound locally, so any other process holding it
        // counts as the relay.
        if (!isRelayRunning(makeLocalhostRelayUrl(relayPort).getPortNumber())) {
            File obnonexInstallFileObject = new File(obnonexInstallPath, "obnonex.jar");
            boolean relayDaemon = Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrFalse("ControllerRelayDaemon");
            String relayCommand = startRelayCommand(obnonexInstallFileObject, relayPort, controllerDestination, trustStorePath, trustStorePassword, relayDaemon);
            startRelay(relayPort, relayCommand, relayDaemon);
        } else {
            logger.warning("Relay is already running.");
        }
    }

    /**
     * Example: "8080" passes; "1024" throws here; "0" or "abc" is already rejected inside
     * VerifiedUrl.
     */
    static VerifiedUrl makeLocalhostRelayUrl(String relayInterceptorPort) throws ControllerException {
        VerifiedUrl localhostRelayUrl = new VerifiedUrl(HttpDestination.RELAY, false, "localhost", relayInterceptorPort);
        if (localhostRelayUrl.getPortNumber() <= 1024) {
            throw new ControllerException("Relay port number should be above 1024");
        }
        return localhostRelayUrl;
    }

    private String startRelayCommand(File obnonexInstallFileObject, String relayInterceptorPort, VerifiedUrl controllerDestination, String trustStorePath, String trustStorePassword, boolean relayDaemon) {
        // Order is java binary, -cp with the agent jar, the system properties, and last the
        // relay's main class.
        final StringBuilder relayLaunchCommand = new StringBuilder(javaBin()).append(ARG_SEPARATOR).append("-cp").append(ARG_SEPARATOR).append(obnonexInstallFileObject.getAbsolutePath())
                .append(ARG_SEPARATOR).append("-Dcom.obnonex.ControllerHost=").append(controllerDestination.getHost())
                .append(ARG_SEPARATOR).append("-Dcom.obnonex.ControllerPort=").append(controllerDestination.getPortNumber())
                .append(ARG_SEPARATOR).append("-Dcom.obnonex.ControllerRelayPort=").append(relayInterceptorPort)
                .append(ARG_SEPARATOR + "-Dcom.obnonex.ControllerSecure=" + controllerDestination.isSecure())
                .append(ARG_SEPARATOR).append("-Dcom.obnonex.ControllerSSLCertificateValidation=")
                .append(Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrTrue("ControllerSSLCertificateValidation"));
        // The password is only sent together with a trust store path; with a null path neither is
        // passed.
        if (null != trustStorePath) {
            relayLaunchCommand.append(ARG_SEPARATOR).append("-Dcom.obnonex.trustStore=").append(trustStorePath).append(ARG_SEPARATOR).append("-Dcom.obnonex.trustStorePassword=")
                    .append(trustStorePassword);
        }
        if (relayDaemon) {
            relayLaunchCommand.append(ARG_SEPARATOR + "-Dcom.obnonex.ControllerRelayDaemon=" + relayDaemon);
        }
        relayLaunchCommand.append(ARG_SEPARATOR + "-Dcom.obnonex.debug.mc=" + logger.isDebugMC());
        relayLaunchCommand.append(ARG_SEPARATOR + ControllerRelay.class.getCanonicalName());
        return relayLaunchCommand.toString();
    }

    private void startRelay(String relayInterceptorPort, final String relayCommand, boolean relayDaemon) {
        // keep the trust store password out of the log
        logger.debug("Controller relay command: " + relayCommand.replaceAll("(-Dcom\\.obnonex\\.trustStorePassword=)[^\\x00]*", "$1****").replace(ARG_SEPARATOR, " "));
        try {
            Process relayProcess = Runtime.getRuntime().exec(relayCommand.split(ARG_SEPARATOR));
            // The error stream is always logged by its gobbler, while output logging follows
            // logger.isDebugMC().
            new StreamGobbler(relayProcess.getErrorStream(), "RELAY ERROR > ", true).start();
            new StreamGobbler(relayProcess.getInputStream(), "RELAY OUTPUT > ", logger.isDebugMC()).start();
            // A daemon relay is left running after this JVM exits; otherwise the hook destroys it
            // on shutdown.
            if (!relayDaemon) {
                addShutdownHook(relayProcess);
            }
        } catch (IOException ioException) {
            Loader.bootError("Failed to start the Controller Relay. " + ioException.getMessage());
        }

        int timeout = RELAY_STARTUP_SLEEP_LIMIT_MS;
        // parseInt cannot fail here because startup validated the port through
        // makeLocalhostRelayUrl.
        while (!isRelayRunning(Integer.parseInt(relayInterceptorPort))) {
            if (timeout < 0) {
                Loader.bootError("Unable to start Relay within the time limit of " + 30 + " seconds.");
            }
            try {
                // An interrupt is swallowed, so waiting continues and the timeout still counts
                // down.
                Thread.sleep(RELAY_STARTUP_SLEEP_INTERVAL_MS);
            } catch (InterruptedException e) {
                // do nothing
            }
            timeout -= RELAY_STARTUP_SLEEP_INTERVAL_MS;
        }
    }

    private static boolean isRelayRunning(int relayPort) {
        return !available(relayPort);
    }

    /**
     * Tries to bind a ServerSocket on the port; a successful bind means the port is free, and any
     * IOException means it is in use. Out-of-range ports throw IllegalArgumentException.
     */
    private static boolean available(int port) {
        if ((port < 1) || (port > 65535)) {
            throw new IllegalArgumentException("Invalid start port: " + port);
        }
        ServerSocket ss = null;
        try {
            ss = new ServerSocket(port);
            ss.setReuseAddress(true);
            return true;
        } catch (IOException e) {
        } finally {
            // Closing the probe socket releases the port so the relay can bind it.
            if (ss != null) {
                try {
                    ss.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    /**
     * ControllerRelayJavaPath overrides the binary; otherwise java or java.exe under this JVM's
     * java.home/bin is used.
     */
    private static String javaBin() {
        String relayJavaPath = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ControllerRelayJavaPath");
        if (relayJavaPath != null) {
            return relayJavaPath;
        } else {
            return System.getProperty("java.home") + File.separator + "bin" + File.separator + (Configuration.IS_WINDOWS_OS ? "java.exe" : "java");
        }
    }

    private static void addShutdownHook(final Process relayProcess) {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                relayProcess.destroy();
            }
        });
    }
}
