// Stand-in for the Bukkit server API and a Minecraft server: it loads the plug-in that plugin.yml
// names, ticks 20 times a second, and runs lines typed on standard input on its main thread.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Pig;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final World world = new World("world");
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final ScheduledExecutorService mainThread = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "Server thread");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, Object> commands;
    public final JavaPlugin plugin;

    private final CommandSender console = new CommandSender() {
        public boolean isOp() {
            return true;
        }

        public boolean hasPermission(String permission) {
            return true;
        }

        public void sendMessage(String message) {
            System.out.println(message);
        }

        public String getName() {
            return "CONSOLE";
        }
    };

    /** Loads the plug-in that plugin.yml names into pluginsFolder/name, enables it and starts ticking. */
    @SuppressWarnings("unchecked")
    public Server(File pluginsFolder) throws ReflectiveOperationException {
        Bukkit.server = this;
        Map<String, Object> description = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
        commands = (Map<String, Object>) description.get("commands");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.folder = new File(pluginsFolder, (String) description.get("name"));
        plugin.onEnable();
        mainThread.scheduleAtFixedRate(scheduler::tick, 50, 50, TimeUnit.MILLISECONDS);
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("plugins"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) server.dispatch(line);
        server.dispatch("stop");
    }

    /**
     * Returns the live, changeable list, where Bukkit's server returns an unmodifiable view.
     */
    public Collection<Player> getOnlinePlayers() {
        return players;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    /** The plug-in's onDisable, then its tasks end. The server goes on ticking. */
    public void disable() {
        // Unlike Bukkit's disabling, listeners stay registered here, so a later quit still reaches
        // the plug-in's handler.
        plugin.onDisable();
        scheduler.cancelTasks(plugin);
    }

    /** Runs a typed line on the main thread and waits for it to finish. */
    public void dispatch(String line) throws Exception {
        if (!line.isBlank()) mainThread.submit(() -> run(line.trim().split("\\s+"))).get();
    }

    private void run(String[] words) {
        try {
            Player player = words.length < 2 ? null : players.stream().filter(p -> p.getName().equals(words[1])).findFirst().orElse(null);
            switch (words[0]) {
                case "join":
                    Player joined = new Player();
                    joined.name = words[1];
                    joined.world = world;
                    joined.location = new Location(0, 64, 0);
                    players.add(joined);
                    break;
                case "op":
                    player.op = true;
                    break;
                case "perm":
                    player.permissions.add(words[2]);
                    break;
                case "ride":
                    Entity vehicle = words[2].equals("horse") ? new AbstractHorse() : words[2].equals("pig") ? new Pig() : new Boat();
                    vehicle.name = words[2];
                    vehicle.world = world;
                    vehicle.location = player.location;
                    player.leaveVehicle();
                    player.vehicle = vehicle;
                    vehicle.passengers.add(player);
                    break;
                case "move":
                    Location to = new Location(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]));
                    player.vehicle.location = to;
                    player.vehicle.passengers.forEach(rider -> rider.location = to);
                    break;
                case "water":
                    world.getBlockAt(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3])).liquid = true;
                    break;
                case "speed":
                    player.vehicle.effects.add(new PotionEffect(PotionEffectType.SPEED, Integer.parseInt(words[2])));
                    break;
                case "as":
                    command(player, words, 2);
                    break;
                case "quit":
                    pluginManager.callEvent(new PlayerQuitEvent(player));
                    players.remove(player);
                    break;
                case "stop":
                    disable();
                    System.exit(0);
                default:
                    command(console, words, 0);
            }
        } catch (Exception e) {
            // Any failure, even one thrown by the plug-in's onCommand, prints only this, where
            // Bukkit reports an internal error.
            System.out.println("Unknown command");
        }
    }

    private void command(CommandSender sender, String[] words, int at) {
        if (!commands.containsKey(words[at])) throw new IllegalArgumentException(words[at]);
        String[] args = java.util.Arrays.copyOfRange(words, at + 1, words.length);
        // The command's plugin.yml permission is not checked and a false result is ignored; Bukkit
        // refuses senders without the permission and sends the usage text on false.
        plugin.onCommand(sender, new Command(), words[at], args);
    }
}
