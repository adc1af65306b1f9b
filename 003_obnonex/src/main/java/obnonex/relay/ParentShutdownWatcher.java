package obnonex.relay;

import java.io.IOException;

/**
 * The relay's standard input is a pipe from the process that started it. When that process ends
 * the pipe closes, and the relay exits too.
 */
final class ParentShutdownWatcher implements Runnable {

    private ParentShutdownWatcher() {
    }

    static void start() {
        Thread thread = new Thread(new ParentShutdownWatcher(), "Relay parent shutdown watcher");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run() {
        try {
            while (System.in.read() >= 0) {
                // input from the parent is ignored
            }
        } catch (IOException e) {
            // the pipe broke: the parent is gone
        }
        Runtime.getRuntime().exit(0);
    }
}
