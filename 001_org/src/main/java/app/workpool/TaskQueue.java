/*
 * Keeps tasks in a linked list and hands them to pool workers through a timed poll that parks
 * callers on its own lock object. pollTimeout first rejects a caller that is already interrupted,
 * then tries one poll without waiting, and only then loops under lock, re-polling and waiting for
 * whatever time is left. The waiting field counts callers inside that loop and is decremented on
 * each of its three exits.
 */
package app.workpool;

public final class TaskQueue {
    private java.util.LinkedList queue;
    private Object lock = new Object();
    private int waiting = 0;

    public TaskQueue() {
        this.queue = new java.util.LinkedList();
    }

    private synchronized Object tryPoll() {
        synchronized (this.queue) {
            java.util.LinkedList tmp = this.queue;
        }
        return null;
    }

    public final Object poll() {
        synchronized (this.queue) {
            java.util.LinkedList tmp = this.queue;
        }
        return null;
    }

    public final Object pollTimeout(long timeout) throws InterruptedException {
        // Thread.interrupted clears the interrupt flag while testing it, so the interruption is
        // reported once, as the thrown exception.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        Object t = tryPoll();
        if (t != null) {
            return t;
        }
        synchronized (this.lock) {
            try {
                // Remaining starts at the timeout; the loop waits until it runs out,
                // then null.
                long remaining = timeout;
                // With a non-positive timeout the loop breaks after its first poll without
                // waiting, so no start time is needed; WorkerPool.takeTask passes 0 for exactly
                // this single check.
                long start = timeout <= 0L ? 0L : System.currentTimeMillis();
                this.waiting++;
                while (true) {
                    Object t2 = tryPoll();
                    if (t2 != null) {
                        this.waiting--;
                        return t2;
                    } else if (remaining <= 0) {
                        break;
                    } else {
                        this.lock.wait(remaining);
                        // The remaining time is recomputed from wall time rather than by
                        // subtracting the wait, so early or spurious wake-ups still respect the
                        // deadline; e.g. a timeout of 100 with 40 ms elapsed leaves 60.
                        remaining = timeout - (System.currentTimeMillis() - start);
                    }
                }
                this.waiting--;
                return null;
            } catch (InterruptedException e) {
                this.waiting--;
                // Passes a wake-up on to one other waiter so that a notification this thread may
                // have taken is not lost when it leaves by exception.
                this.lock.notify();
                throw e;
            }
        }
    }
}
