/*
 * Queues tasks and hands them to the wrapped executor one at a time. execute wraps each task in an
 * ActivityUpdateTask (case 2), which calls runNext when the task ends, and starts a task only if
 * none is active. runNext takes the next queued task, or clears active when the queue is empty.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Runs queued tasks one at a time on the underlying executor.
 */
public final class SerialExecutor implements Executor {

    public final Object lock;
    public final ArrayDeque<Runnable> queue;
    public final Executor executor;
    /**
     * The task currently handed to the executor, or null when idle; it is read and written only
     * while holding lock.
     */
    public Runnable active;

    public SerialExecutor(Executor executor) {
        this.lock = new Object();
        this.queue = new ArrayDeque<>();
        this.executor = executor;
    }

    public final void runNext() {
        synchronized (this.lock) {
            // active is set even when poll returns null, which marks the executor idle so that the
            // next execute starts work at once.
            Runnable obj = this.queue.poll();
            active = obj;
            if (obj != null) {
                this.executor.execute(obj);
            }
        }
    }

    @Override
    public final void execute(Runnable runnable) {
        synchronized (this.lock) {
            this.queue.add(new ActivityUpdateTask(this, 2, runnable));
            // A task is started only when idle; otherwise the running wrapper calls runNext when
            // it ends. Calling runNext here takes lock again, which Java monitors allow.
            if (this.active == null) {
                runNext();
            }
        }
    }
}
