package net.sysaza.dataaccess.nate;

/**
 * Wrapper for the implementation class
 * @see CompensatingTransactionProcessorImpl
 */
public abstract class CompensatingTransactionProcessor {

    /**
     * Starts the processing.
     */
    public abstract void start();

    /**
     * Stops the processing.
     */
    public abstract void stop();

    /**
     * Sets the interval the process will check the queue at.
     *
     * @param interval Polling interval
     */
    public abstract void setCheckInterval(long interval);

    /**
     * Created lazily on first getInstance call; the synchronized accessor ensures a single
     * instance even with concurrent first calls.
     */
    private static CompensatingTransactionProcessor instance = null;

    public static synchronized CompensatingTransactionProcessor getInstance() {
        if(instance == null) {
            // Every caller shares this single implementation instance for the lifetime of the
            // class.
            instance = new CompensatingTransactionProcessorImpl();
        }
        return instance;
    }

}
