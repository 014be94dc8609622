/*
 * Owns a fixed set of worker threads and the shared TaskQueue, and coordinates them through its
 * own monitor. Workers are created in the constructor but started one at a time: each time
 * startWorker marks a worker active, it starts the next unstarted thread, and once all are started
 * it wakes waiters with notifyAll instead. markIdle and awaitTask keep activeCount in step with
 * the workers' active flags.
 */
package app.workpool;

public final class WorkerPool {
    private Worker[] workers;
    private TaskQueue taskQueue = new TaskQueue();
    private int activeCount = 0;
    private int startedCount = 0;

    public WorkerPool(int concurrencyLevel) {
        this.workers = new Worker[concurrencyLevel];
        createWorkers();
        System.currentTimeMillis();
    }

    public final void interruptWorkers() {
        Thread me = Thread.currentThread();
        boolean meToo = false;
        for (int i = 0; i < this.workers.length; i++) {
            Thread worker = this.workers[i];
            // The calling thread, if it is a worker, is interrupted last, after every other
            // worker.
            if (worker == me) {
                meToo = true;
            } else {
                worker.interrupt();
            }
        }
        if (meToo) {
            me.interrupt();
        }
    }

    protected final Worker[] getWorkers() {
        return this.workers;
    }

    protected final Task takeTask() {
        try {
            // A zero timeout makes this a single check of the queue without waiting.
            return (Task) this.taskQueue.pollTimeout(0);
        } catch (InterruptedException e) {
            // Restoring the flag lets the worker's isInterrupted check end its search.
            Thread.currentThread().interrupt();
            return null;
        }
    }

    protected final synchronized void startWorker(Worker worker) {
        if (!worker.active) {
            worker.active = true;
            this.activeCount++;
            if (this.startedCount < this.workers.length) {
                Worker[] workerArr = this.workers;
                int i = this.startedCount;
                this.startedCount = i + 1;
                workerArr[i].start();
            } else {
                notifyAll();
            }
        }
    }

    protected final synchronized void markIdle(Worker worker) {
        if (worker.active) {
            worker.active = false;
            this.activeCount--;
        }
    }

    protected final synchronized void awaitTask(Worker worker, long idleNanos) {
        markIdle(worker);
        try {
            // Waits briefly while other workers are active or the queue holds work; otherwise it
            // waits until startWorker calls notifyAll.
            if (this.activeCount != 0 || this.taskQueue.poll() != null) {
                // The wait in milliseconds is idleNanos / 15, capped at 100: 15 gives 1 ms, 450
                // gives 30 ms, and 1500 or more gives 100 ms. A zero quotient would make wait(0)
                // unbounded, so 1 nanosecond is passed to keep the wait timed.
                long remainingNs = idleNanos / 15;
                if (remainingNs > 100) {
                    remainingNs = 100;
                }
                wait(remainingNs, remainingNs == 0 ? 1 : 0);
            } else {
                wait();
            }
        } catch (InterruptedException e) {
            // Passes the wake-up on to another waiter and restores the interrupt flag for the
            // worker loop to see.
            notify();
            Thread.currentThread().interrupt();
        }
    }

    private void createWorkers() {
        for (int i = 0; i < this.workers.length; i++) {
            this.workers[i] = new Worker(this);
        }
    }
}
