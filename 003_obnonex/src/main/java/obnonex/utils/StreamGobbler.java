package obnonex.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import obnonex.safezone.Configuration;

/**
 * Drains a child process stream on a daemon thread, so the child never blocks on a full pipe.
 * Each line is printed with the prefix when print is true, and dropped otherwise.
 */
public class StreamGobbler extends Thread {

    private final InputStream inputStream;
    private final String prefix;
    private final boolean print;

    public StreamGobbler(InputStream inputStream, String prefix, boolean print) {
        this.inputStream = inputStream;
        this.prefix = prefix;
        this.print = print;
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            for (String line; (line = reader.readLine()) != null;) {
                if (print) {
                    Configuration.getSystemOut().println(prefix + line);
                }
            }
            reader.close();
        } catch (IOException e) {
            // the process ended
        }
    }
}
