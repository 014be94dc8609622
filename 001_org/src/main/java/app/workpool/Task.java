/*
 * A runnable unit of work whose volatile cancelled flag workers check before running it and set
 * after it runs.
 */
package app.workpool;

public abstract class Task implements Runnable {
    private volatile boolean cancelled;

    public final boolean isCancelled() {
        return cancelled;
    }

    protected final void cancel() {
        this.cancelled = true;
    }
}
