package obnonex.controller;

class ConstantPollIntervalDaemon extends ControllerDaemon {

    private final PollInterval pollInterval;

    ConstantPollIntervalDaemon(PollInterval pollInterval) {
        this.pollInterval = pollInterval;
    }

    @Override
    long nextPollMillis() {
        return pollInterval.getMillis();
    }
}
