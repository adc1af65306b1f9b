package obnonex.controller;

/**
 * Runs a job on a daemon thread, waiting nextPollMillis() before each run, until stopped.
 */
abstract class ControllerDaemon {

    private volatile boolean stopped;

    abstract long nextPollMillis();

    void start(final Runnable job) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!stopped) {
                    try {
                        Thread.sleep(nextPollMillis());
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (!stopped) {
                        job.run();
                    }
                }
            }
        }, "Obnonex " + job.getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The job in progress, if any, completes; no further run starts.
     */
    void stop() {
        stopped = true;
    }
}
