// Stand-in for the Bukkit server API, holding only what EntitySpeedFix calls.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.java.JavaPlugin;

/** Runs tasks on the server's main thread, which calls tick() 20 times a second. */
public class BukkitScheduler {
    private final ExecutorService async = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "Async task");
        thread.setDaemon(true);
        return thread;
    });
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private volatile long tick;

    private static class Task {
        JavaPlugin plugin;
        Runnable task;
        long next, period;
        boolean async;
    }

    private void schedule(JavaPlugin plugin, Runnable runnable, long delay, long period, boolean async) {
        Task task = new Task();
        task.plugin = plugin;
        task.task = runnable;
        task.next = tick + delay;
        task.period = period;
        task.async = async;
        tasks.add(task);
    }

    public void scheduleSyncDelayedTask(JavaPlugin plugin, Runnable task, long delay) {
        schedule(plugin, task, delay, 0, false);
    }

    public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        schedule(plugin, task, delay, 0, false);
    }

    public void scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
        schedule(plugin, task, delay, period, false);
    }

    public void scheduleAsyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
        schedule(plugin, task, delay, period, true);
    }

    public void cancelTasks(JavaPlugin plugin) {
        tasks.removeIf(task -> task.plugin == plugin);
    }

    /** Called on the main thread once a tick: runs each task that is due. */
    public void tick() {
        tick++;
        for (Task task : tasks) {
            if (task.next > tick) continue;
            if (task.period > 0) task.next += task.period;
            else tasks.remove(task);
            if (task.async) async.execute(task.task);
            else try {
                task.task.run();
            } catch (RuntimeException e) {
                // Only RuntimeException is caught; any other throwable escapes tick and ends the
                // fixed-rate ticking, while Bukkit logs it and goes on.
                e.printStackTrace();
            }
        }
    }
}
