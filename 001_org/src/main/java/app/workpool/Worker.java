/*
 * Runs as a daemon pool thread that executes tasks from its own ring of 4096 slots, indexed by the
 * volatile top and bottom counters masked with slots.length - 1. When its ring yields nothing, it
 * scans the other workers from a random start and claims work through their synchronized tryPop,
 * then polls the pool's shared queue. Between failed rounds it backs off step by step until it
 * blocks in WorkerPool.awaitTask. Finding work calls WorkerPool.startWorker, which tracks the
 * active flag under the pool's monitor and can start another thread, and the finally block clears
 * that flag through markIdle when the loop ends.
 */
package app.workpool;

import java.util.Random;

public final class Worker extends Thread {
    private WorkerPool pool;
    private TaskSlot[] slots = TaskSlot.createSlots(4096);
    private volatile int top = 0;
    private volatile int bottom = 0;
    private Object lock = new Object();
    protected boolean active = false;
    private Random random;
    private int lowPriority = 2;
    private int normalPriority;
    private int executed = 0;
    private int stealAttempts = 0;
    private int idleSpins = 0;

    protected Worker(WorkerPool pool) {
        this.pool = pool;
        // Seeding with the identity hash makes different workers tend to begin their scans at
        // different victims.
        this.random = new Random(System.identityHashCode(this));
        this.normalPriority = getPriority();
        setDaemon(true);
    }

    /**
     * Synchronized on this worker, like tryPop, so the owner's pop near the bottom cannot
     * interleave with a thief's. When bottom has passed idx the ring is empty, and both counters
     * are reset to 0.
     */
    private synchronized Task tryPopAt(int idx) {
        if (this.bottom <= idx) {
            // With 4096 slots the mask maps idx 4097 to slot 1 and idx -1 to slot 4095.
            return this.slots[this.slots.length - 1 & idx].clearTask();
        }
        this.bottom = 0;
        this.top = 0;
        return null;
    }

    /**
     * Called by other workers on this one: it reserves index b by advancing bottom before
     * comparing with top, and puts bottom back when nothing lies below top.
     */
    private synchronized Task tryPop() {
        int b = this.bottom;
        this.bottom = b + 1;
        if (b < this.top) {
            return tryPopLocked(b);
        }
        this.bottom = b;
        return null;
    }

    private Task tryPopLocked(int b) {
        synchronized (this.lock) {
            if (b < this.top) {
                TaskSlot tmp = this.slots[this.slots.length - 1 & b];
                return null;
            }
            this.bottom = b;
            return null;
        }
    }

    public final void run() {
        try {
            while (!interrupted()) {
                Task task;
                int t = this.top;
                this.top = t - 1;
                // The owner pops from the top end; e.g. with top at 0 the index is -1, which the
                // mask turns into slot 4095.
                int idx = t - 1;
                // Within one of bottom a thief could be claiming the same slot, so the pop goes
                // through the synchronized tryPopAt; further away, the slot is read directly.
                if (this.bottom + 1 >= idx) {
                    task = tryPopAt(idx);
                } else {
                    task = this.slots[this.slots.length - 1 & idx].clearTask();
                }
                if (task != null) {
                    if (!task.isCancelled()) {
                        this.executed++;
                        task.run();
                        // Marking the task cancelled after it runs means that any later pickup of
                        // the same object skips it.
                        task.cancel();
                    }
                } else {
                    // Own slots are empty: steal from the other workers, then fall back to the shared queue.
                    task = null;
                    boolean backedOff = false;
                    long idleNanos = 0;
                    Worker[] ws = this.pool.getWorkers();
                    // A random first victim spreads steal attempts across workers; the for loop
                    // then visits each index once, wrapping to 0.
                    int start = this.random.nextInt(ws.length);
                    while (true) {
                        for (int j = 0; j < ws.length; j++) {
                            Worker w = ws[start];
                            start++;
                            if (start >= ws.length) {
                                start = 0;
                            }
                            if (!(w == null || w == this)) {
                                this.stealAttempts++;
                                task = w.tryPop();
                                if (task != null) {
                                    this.idleSpins++;
                                    if (backedOff) {
                                        setPriority(this.normalPriority);
                                    }
                                    // Reporting the worker active again may make the pool start
                                    // its next unstarted thread.
                                    this.pool.startWorker(this);
                                    break;
                                }
                            }
                        }
                        if (task != null) {
                            break;
                        } else if (isInterrupted()) {
                            break;
                        } else {
                            this.stealAttempts++;
                            task = this.pool.takeTask();
                            if (task != null) {
                                this.idleSpins++;
                                if (backedOff) {
                                    setPriority(this.normalPriority);
                                }
                                this.pool.startWorker(this);
                                break;
                            }
                            // idleNanos counts failed rounds: round 1 lowers priority, rounds 2 to
                            // 14 yield, and from round 15 each round blocks in awaitTask with a
                            // wait that grows with the count.
                            idleNanos++;
                            // Lower priority first, then yield, and finally block in the pool.
                            if (idleNanos >= 15) {
                                this.pool.awaitTask(this, idleNanos);
                                if (isInterrupted()) {
                                    break;
                                }
                            } else if (backedOff) {
                                yield();
                            } else {
                                backedOff = true;
                                setPriority(this.lowPriority);
                            }
                        }
                    }
                    if (task != null) {
                        if (!task.isCancelled()) {
                            this.executed++;
                            task.run();
                            task.cancel();
                        }
                    } else {
                        // The search ends without a task only when the thread was interrupted, so
                        // the worker exits here.
                        return;
                    }
                }
            }
        } finally {
            // Clears the active flag and its count however the loop ends, including by an
            // exception thrown from a task.
            this.pool.markIdle(this);
        }
    }
}
