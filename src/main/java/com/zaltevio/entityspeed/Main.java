/*
 * Detects players moving a horse, pig or boat too far between two samples and makes them dismount.
 * On enable it reads tolerances from the config, then runs one shared check either on a thread
 * pool every 500 ms or, in compatibility mode, on the server scheduler, where each run queues the
 * next. Each run compares a vehicle's current block X/Z with the position stored for its rider in
 * a map, then stores the new position. Damage and dismounts are handed to the main thread, and a
 * lock stops the purge command from clearing the maps during a check.
 */
package com.zaltevio.entityspeed;

import com.zaltevio.entityspeed.util.Pair;
import com.zaltevio.entityspeed.util.Tps;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Pig;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Main extends JavaPlugin implements Listener {

    /**
     * Built with this plugin so it can read and save this plugin's config.
     */
    private final ConfigVersionManager CONFIG_MANAGER = new ConfigVersionManager(this);

    /**
     * Largest allowed block distance per check interval for each check type; onEnable replaces
     * these with config values.
     */
    private static int horse_speed_tolerance = 8, pig_speed_tolerance = 2, boatland_speed_tolerance = 2, boatwater_speed_tolerance = 2;
    private static boolean debug = false, compatabilityMethod = false;
    /**
     * Each map keys a rider's UUID to the last sampled block X (pair key) and Z (pair value) of
     * their vehicle.
     */
    static LinkedHashMap<UUID, Pair<Integer, Integer>> horseSpeedMap = new LinkedHashMap<>();
    static LinkedHashMap<UUID, Pair<Integer, Integer>> pigSpeedMap = new LinkedHashMap<>();
    static LinkedHashMap<UUID, Pair<Integer, Integer>> boatSpeedMap = new LinkedHashMap<>();

    private static ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);
    private static ScheduledFuture<?> speedFuture = null;
    private static Runnable theCheck;
    /**
     * Guards the three maps between the check and the purge thread; it is reentrant, so the lock
     * is reentered rather than blocked if the check runs on a thread that already holds it.
     */
    private static Lock lock = new ReentrantLock();

    private static final String VERSION = "1.2";
    /**
     * Order matters: the default config is saved first, then migrated, and only then are the
     * tolerances and mode flags read, because the mode flag decides how the check is scheduled.
     */
    @Override
    public void onEnable() {

        System.out.println("EntitySpeedFix "+VERSION+" by Robin <3");
        saveDefaultConfig();

        try {
            CONFIG_MANAGER.fixConfig();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // Each second argument is the fallback getInt returns when the key is absent.
            horse_speed_tolerance = getConfig().getInt("EntitySpeedFix.horse_speed_tolerance", 8);
            System.out.println("Horse speed tolerance: "+horse_speed_tolerance);
            pig_speed_tolerance = getConfig().getInt("EntitySpeedFix.pig_speed_tolerance", 2);
            System.out.println("Pig speed tolerance: "+pig_speed_tolerance);
            boatland_speed_tolerance = getConfig().getInt("EntitySpeedFix.boatland_speed_tolerance", 2);
            System.out.println("Boat (land) speed tolerance: "+boatland_speed_tolerance);
            boatwater_speed_tolerance = getConfig().getInt("EntitySpeedFix.boatwater_speed_tolerance", 8);
            System.out.println("Boat (water) speed tolerance: "+boatwater_speed_tolerance);

            debug = getConfig().getBoolean("Debug.all_debug_msgs", false);
            compatabilityMethod = getConfig().getBoolean("Debug.use_bukkit_scheduler", false);
            if (debug) System.out.println("Debugging messages are enabled! You may see console spam with this on!");
            if (compatabilityMethod) System.out.println("The bukkit scheduler is being used! This isn't recommended unless you are ABSOLUTELY unable to get it to work otherwise!");
        } catch (Exception e) {
            System.out.println("An error occured whilst reading the config.yml, check that it's formatted correctly and that the values are INTEGERS, not decimals. <3");
        }

        System.out.println("Registering check to scheduler...");

        // Built once and shared by both scheduling modes and by verifyRunning.
        theCheck = () -> {
            lock.lock();
            try {
                getServer().getOnlinePlayers().forEach(player -> {
                    // Leaving a vehicle clears all three samples, so the next ride is never
                    // compared with a position from an earlier ride.
                    if (player.getVehicle() == null) {
                        horseSpeedMap.remove(player.getUniqueId());
                        boatSpeedMap.remove(player.getUniqueId());
                        pigSpeedMap.remove(player.getUniqueId());
                    }
                    Entity en = player.getVehicle();
                    if (en instanceof AbstractHorse) {
                        AbstractHorse horse = (AbstractHorse) en;
                        // The first sample of a ride only records the position; a comparison needs
                        // a previous entry.
                        if (horseSpeedMap.containsKey(player.getUniqueId())) {

                            int amplifier = 0;
                            // If several effects match, the amplifier of the last SPEED effect in
                            // the list wins; with none it stays 0.
                            for (PotionEffect po : horse.getActivePotionEffects()) {
                                if (po.getType() == PotionEffectType.SPEED) {
                                    amplifier = po.getAmplifier();
                                }
                            }

                            debug("(" + en.getWorld().getName() + ") Checking player " +
                                    horse.getPassengers().get(0).getName() +
                                    " riding horse with potion amplifier of " + amplifier);
                            // Arguments are old X, old Z, new X, new Z, so the distance covered is
                            // the distance since the previous run.
                            boolean tooFast = isGoingTooFast(horseSpeedMap.get(player.getUniqueId()).getKey(),
                                    horseSpeedMap.get(player.getUniqueId()).getValue(),
                                    horse.getLocation().getBlockX(),
                                    horse.getLocation().getBlockZ(),
                                    EntityCheckType.HORSE, amplifier);

                            if (tooFast) {
                                horse.getPassengers().forEach(passenger -> {
                                    getServer().getScheduler().scheduleSyncDelayedTask(this, () -> horse.damage(0.1f), 0L);
                                    // The damage and the dismount are queued for the main thread with
                                    // a delay of 0, because this check may be running on an executor thread.
                                    getServer().getScheduler().scheduleSyncDelayedTask(this, passenger::leaveVehicle, 0L);
                                    System.out.println(passenger.getName() + " was riding horse too fast!");
                                });
                            }
                        }
                        // Stored after the comparison, so the next run measures from this
                        // position.
                        horseSpeedMap.put(player.getUniqueId(), new Pair<>(horse.getLocation().getBlockX(), horse.getLocation().getBlockZ()));
                    }
                    else if (en instanceof Pig) {
                        Pig pig = (Pig) en;
                        if (pigSpeedMap.containsKey(player.getUniqueId())) {
                            int amplifier = 0;
                            for (PotionEffect po : pig.getActivePotionEffects()) {
                                if (po.getType() == PotionEffectType.SPEED) {
                                    amplifier = po.getAmplifier();
                                }
                            }

                            debug("(" + en.getWorld().getName() + ") Checking player " +
                                    pig.getPassengers().get(0).getName() +
                                    " riding pig with potion amplifier of " + amplifier);

                            boolean tooFast = isGoingTooFast(pigSpeedMap.get(player.getUniqueId()).getKey(),
                                    pigSpeedMap.get(player.getUniqueId()).getValue(),
                                    pig.getLocation().getBlockX(),
                                    pig.getLocation().getBlockZ(),
                                    EntityCheckType.PIG, amplifier);

                            if (tooFast) {
                                pig.getPassengers().forEach(passenger -> {
                                    getServer().getScheduler().scheduleSyncDelayedTask(this, () -> pig.damage(0.1f), 0L);
                                    getServer().getScheduler().scheduleSyncDelayedTask(this, passenger::leaveVehicle, 0L);
                                    System.out.println(passenger.getName() + " was riding pig too fast!");
                                });
                            }
                        }
                        pigSpeedMap.put(player.getUniqueId(), new Pair<>(pig.getLocation().getBlockX(), pig.getLocation().getBlockZ()));
                    } else if (en instanceof Boat) {
                        Boat boat = (Boat) en;

                        // A boat counts as in water when the block under it or the block it
                        // occupies is a liquid, and that choice selects the water or land
                        // tolerance.
                        boolean inWater = en.getWorld().getBlockAt(boat.getLocation().getBlockX(), boat.getLocation().getBlockY()-1, boat.getLocation().getBlockZ()).isLiquid() ||
                                en.getWorld().getBlockAt(boat.getLocation().getBlockX(), boat.getLocation().getBlockY(), boat.getLocation().getBlockZ()).isLiquid();
                        debug("(" + en.getWorld().getName() + ") Checking player " +
                                boat.getPassengers().get(0).getName() +
                                " riding boat (" + (inWater ? "in water" : "on land") + ")");
                        if (boatSpeedMap.containsKey(player.getUniqueId())) {
                            boolean tooFast = isGoingTooFast(boatSpeedMap.get(player.getUniqueId()).getKey(),
                                    boatSpeedMap.get(player.getUniqueId()).getValue(),
                                    boat.getLocation().getBlockX(),
                                    boat.getLocation().getBlockZ(),
                                    inWater ? EntityCheckType.BOATWATER : EntityCheckType.BOATLAND, 0);

                            if (tooFast) {
                                boat.getPassengers().forEach(passenger -> {
                                    // Boat riders are only dismounted; unlike horses and pigs, the
                                    // boat takes no damage.
                                    getServer().getScheduler().scheduleSyncDelayedTask(this, passenger::leaveVehicle, 0L);
                                    System.out.println(passenger.getName() + " was riding boat" + (inWater ? " in water " : " ") + "too fast!");
                                });
                            }
                        }
                        boatSpeedMap.put(player.getUniqueId(), new Pair<>(boat.getLocation().getBlockX(), boat.getLocation().getBlockZ()));
                    }
                });

                // Runs inside the lock, so the next run is queued only after this one has finished
                // its loop.
                if (compatabilityMethod) {
                    // In compatibility mode, each run queues the next run after calcLag ticks.
                    getServer().getScheduler().runTaskLater(this, theCheck, calcLag(Tps.getTPS()));
                }
            } finally {
                lock.unlock();
            }
        };

        if (compatabilityMethod) {
            // Starts new Tps() every tick after 100 ticks; Tps.getTPS is what calcLag later turns
            // into the delay between runs.
            Bukkit.getServer().getScheduler().scheduleSyncRepeatingTask(this, new Tps(), 100L, 1L);
            // The first check runs after 10 ticks, and from then on each run queues the next one.
            getServer().getScheduler().runTaskLater(this, theCheck, 10L);
            System.out.println("EntitySpeedFix has initialised (in compatibility mode) and is checking players for illegal movements!");
        } else {
            // onDisable shuts the static executor down, so a later enable needs a new pool before
            // it can schedule anything.
            if (executor.isShutdown()) executor = Executors.newScheduledThreadPool(4);
            // Fixed rate: every 500 ms, starting at once, with no initial delay.
            speedFuture = executor.scheduleAtFixedRate(theCheck, 0L, 500L, TimeUnit.MILLISECONDS);
            // The quit listener is only registered in executor mode.
            getServer().getPluginManager().registerEvents(new EventListener(this), this);
            System.out.println("EntitySpeedFix has initialised and is checking players for illegal movements!");
            // Every 120 ticks, verifyRunning reschedules the executor task if it is missing,
            // cancelled or stopped by an exception.
            getServer().getScheduler().scheduleAsyncRepeatingTask(this, Main::verifyRunning, 120L, 120L);
        }
    }

    @Override
    public void onDisable() {
        System.out.println("EntitySpeedFix will now shut down. Have a great day, and be safe! :)");
        // onEnable assigns speedFuture only in executor mode, so in compatibility mode there is
        // nothing to cancel here.
        if (speedFuture == null) {
            return;
        }
        // true lets a run that is already under way be interrupted.
        speedFuture.cancel(true);
        executor.shutdown();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (label.equalsIgnoreCase("purgemap")) {

            // Non-player senders such as the console skip this test; a player needs both operator
            // status and the purge permission.
            if (sender instanceof Player && (!sender.isOp() || !sender.hasPermission("entityspeedfix.purge"))) {
                sender.sendMessage("§4You are not allowed to execute this command. If you believe that this is an error, please contact the server administrator.");
                return true;
            }

            // Free memory is read before clearing so the difference can be reported afterwards.
            long currentMemory = Runtime.getRuntime().freeMemory();

            sender.sendMessage("§ePurging...");
            // Clearing runs on its own thread so the command does not wait while a check holds the
            // lock.
            new Thread(() -> {
                lock.lock();
                try {
                    boatSpeedMap.clear();
                    horseSpeedMap.clear();
                    pigSpeedMap.clear();
                } finally {
                    lock.unlock();

                    long newMemory = Runtime.getRuntime().freeMemory();
                    // Bytes become megabytes by dividing by 1024 twice: for example, 2,097,152
                    // bytes gives 2.0.
                    double mb = ((newMemory-currentMemory)/1024.0)/1024.0;
                    sender.sendMessage("§eThe current EntitySpeed monitoring data has been purged. "+ mb +" megabytes have been freed.");
                }
            }).start();

            return true;
        }
        return false;
    }

    /**
     * Output depends on the debug flag loaded in onEnable.
     */
    protected static void debug(String msg) {
        if (debug) System.out.println("[EntitySpeedFix DEBUG] "+msg);
    }

    /**
     * Returns whether the larger of the X and Z block distances, plus two per potion amplifier
     * level, exceeds the tolerance for the given type.
     */
    private static boolean isGoingTooFast(int oldx, int oldz, int newx, int newz, EntityCheckType type, int potionAmplifier) {

        int dx = Math.abs(oldx-newx);
        int dz = Math.abs(oldz-newz);

        // Example: a move from (0,0) to (5,3) gives dx 5 and dz 3, so 5 is the distance used.
        int prominentDiff = (dx > dz) ? dx : dz;
        // With amplifier 1 that distance becomes 5 + 2 = 7, which is under the horse default of 8
        // and therefore not too fast.
        prominentDiff += potionAmplifier*2;

        switch (type) {
            case HORSE:
                return prominentDiff > horse_speed_tolerance;
            case PIG:
                return prominentDiff > pig_speed_tolerance;
            case BOATLAND:
                return prominentDiff > boatland_speed_tolerance;
            case BOATWATER:
                return prominentDiff > boatwater_speed_tolerance;
            // Any type not listed above counts as too fast.
            default:
                return true;
        }
    }

    /**
     * Runs every 120 ticks asynchronously, checks whether the Entity Speed task is missing, cancelled
     * or stopped by an exception.
     * If so, it reschedules the speed check.
     */
    private static void verifyRunning() {
        // isDone is also true after a cancel or after a run throws, because a fixed-rate task
        // stops after its first exception.
        if (speedFuture == null || speedFuture.isDone()) {
            System.out.println("Entity Speed check was DOWN, reinitialising...");
            speedFuture = executor.scheduleAtFixedRate(theCheck, 0L, 500L, TimeUnit.MILLISECONDS);
            System.out.println("Entity Speed check is back up!");
        }
    }

    /**
     * The cast applies before the division, so the fractional part is dropped first: for example,
     * a TPS of 19.8 becomes 19, and 19 / 2 gives a delay of 9 ticks.
     */
    private static long calcLag(double tps) {
        return (long) tps / 2L;
    }
}
