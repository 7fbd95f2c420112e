package gospel.dutacristian;

/**
 * A lookup that can be cancelled; AsyncTask already provides the method.
 */
public interface PendingTask {
    /**
     * Same signature as AsyncTask.cancel, so AsyncTask subclasses satisfy it without extra code.
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
