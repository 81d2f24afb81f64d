/*
 * Stand-in for the Bukkit API (not Bukkit itself): the server's scheduler. The main thread ticks
 * every msPerTick milliseconds (50 on a real server: 20 ticks a second) and runs the runTask and
 * callSyncMethod work queued since the last tick; async tasks and timers run on a thread pool,
 * their delays and periods in ticks.
 */
package org.bukkit.scheduler;

import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private final long msPerTick;
    private final Queue<Runnable> mainQueue = new ConcurrentLinkedQueue<>();
    private final ScheduledExecutorService mainThread =
            Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Server thread"));
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(4);

    public BukkitScheduler(long msPerTick) {
        this.msPerTick = msPerTick;
        mainThread.scheduleAtFixedRate(this::tick, msPerTick, msPerTick, TimeUnit.MILLISECONDS);
    }

    private void tick() {
        Runnable work;
        while ((work = mainQueue.poll()) != null) work.run();
    }

    public BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        FutureTask<Void> work = new FutureTask<>(task, null);
        mainQueue.add(work);
        return new BukkitTask(work);
    }

    public <T> Future<T> callSyncMethod(JavaPlugin plugin, Callable<T> task) {
        FutureTask<T> work = new FutureTask<>(task);
        mainQueue.add(work);
        return work;
    }

    public BukkitTask runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        return new BukkitTask(pool.submit(task));
    }

    public BukkitTask runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period) {
        return new BukkitTask(pool.scheduleAtFixedRate(task,
                delay * msPerTick, period * msPerTick, TimeUnit.MILLISECONDS));
    }

    /** Stops both threads; what is queued is dropped. */
    public void shutdown() {
        mainThread.shutdownNow();
        pool.shutdownNow();
    }
}
