// Stand-in for the host (Minecraft): a side's main-thread task queue, shared by the client and the server.
package net.minecraft.util.thread;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public abstract class BlockableEventLoop implements Executor {
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    /** Queues a task for this side's main thread. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks; called by this side's main loop. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            try {
                task.run();
            } catch (RuntimeException e) {
                System.out.println("[" + getClass().getSimpleName() + "] Task failed: " + e);
                e.printStackTrace(System.out);
            }
        }
    }
}
