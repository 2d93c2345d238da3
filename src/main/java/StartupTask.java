// Runs the licence check of the MIDlet beside its game loop.
public final class StartupTask implements Runnable {
    private final Main main;

    public StartupTask(Main main) {
        this.main = main;
    }

    public final void run() {
        // The check runs on whichever thread calls run.
        main.checkLicense();
    }
}
