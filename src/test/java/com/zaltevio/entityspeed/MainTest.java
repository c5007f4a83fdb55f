package com.zaltevio.entityspeed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltevio.entityspeed.util.Pair;
import com.zaltevio.entityspeed.util.Tps;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.bukkit.Server;
import org.bukkit.entity.Entity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

/**
 * Starts the plug-in in the stand-in server, as its main does, and drives a rider named alice.
 */
public class MainTest {

    /**
     * A relative path, so the tests must run with the project root as the working directory; it is
     * both the expected default and the text that start edits.
     */
    private static final Path DEFAULT_CONFIG = Path.of("src/main/resources/config.yml");
    /**
     * JUnit makes a new empty folder for each test, so no test sees another's config.yml.
     */
    @TempDir
    Path plugins;
    /**
     * Collects what every thread prints; tests search it for messages.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream console = System.out;
    private Server server;
    private UUID alice;
    /**
     * Whichever vehicle map ride was given; move and later awaits read it.
     */
    private Map<UUID, Pair<Integer, Integer>> map;

    @BeforeEach
    void captureOutput() {
        // Autoflush puts each println into out at once, so awaits that poll it see new lines.
        System.setOut(new PrintStream(out, true));
    }

    @AfterEach
    void disable() {
        // server is still null when a test failed before start.
        if (server != null) server.disable();
        System.setOut(console);
    }

    private Path config() {
        return plugins.resolve("EntitySpeedFix/config.yml");
    }

    private void write(String config) throws Exception {
        // Written before the server starts, so saveDefaultConfig finds the file and copies nothing
        // over it.
        Files.createDirectories(config().getParent());
        Files.writeString(config(), config);
    }

    /** Starts the server, first writing the default config.yml with each given pair of texts replaced. */
    private void start(String... replacements) throws Exception {
        // With no replacements no file is written, so the plug-in must create its own.
        if (replacements.length > 0) {
            String config = Files.readString(DEFAULT_CONFIG);
            // Arguments are old/new pairs, e.g. "horse_speed_tolerance: 8" then
            // "horse_speed_tolerance: 3"; replace swaps every match, and an old text that is not
            // found leaves the config unchanged without error.
            for (int i = 0; i < replacements.length; i += 2) config = config.replace(replacements[i], replacements[i + 1]);
            write(config);
        }
        // The constructor enables the plug-in before it returns, then ticks every 50 ms on its own
        // thread.
        server = new Server(plugins.toFile());
    }

    /** alice joins and rides the vehicle, until the check has recorded her in the vehicle's map. */
    private void ride(String vehicle, Map<UUID, Pair<Integer, Integer>> vehicleMap) throws Exception {
        server.dispatch("join alice");
        server.dispatch("ride alice " + vehicle);
        // Takes the first online player, which is alice only while she is the one player who has
        // joined.
        alice = server.getOnlinePlayers().iterator().next().getUniqueId();
        map = vehicleMap;
        // Waiting for the first record makes the next move count from her join block, 0 64 0.
        await(() -> map.containsKey(alice));
    }

    /** Moves alice's vehicle, waits for a check to record the new block, and tells whether it was flagged. */
    private boolean move(int x, int z) throws Exception {
        // Only output after this mark counts, so a flag from an earlier move is not seen again.
        int before = out.toString().length();
        server.dispatch("move alice " + x + " 64 " + z);
        await(() -> {
            Pair<Integer, Integer> last = map.get(alice);
            // x and z are int, so the keys are unboxed and compared as values, not as Integer
            // objects.
            return last != null && last.getKey() == x && last.getValue() == z;
        });
        return out.toString().substring(before).contains("too fast!");
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }

    @Test
    void enableWritesTheDefaultConfigAndReadsItsTolerances() throws Exception {
        start();
        assertEquals(Files.readString(DEFAULT_CONFIG), Files.readString(config()));
        // Stops the first plug-in's tasks before a second plug-in is enabled.
        server.disable();
        // With the tolerance cut to 3, a 5-block move is flagged, which shows that the file's
        // value is read.
        start("horse_speed_tolerance: 8", "horse_speed_tolerance: 3");
        ride("horse", Main.horseSpeedMap);
        assertTrue(move(5, 0));
    }

    @Test
    void anOldConfigIsBroughtToVersion0() throws Exception {
        // Has no config-version and no Debug section; the tolerance of 3 must survive the upgrade.
        write("EntitySpeedFix:\n  horse_speed_tolerance: 3\n");
        start();
        Map<String, Object> config = new Yaml().load(Files.readString(config()));
        assertEquals(0, config.get("config-version"));
        assertEquals(Map.of("all_debug_msgs", false, "use_bukkit_scheduler", false), config.get("Debug"));
        assertEquals(Map.of("horse_speed_tolerance", 3), config.get("EntitySpeedFix"));
    }

    @Test
    void aHorseOverItsToleranceIsHurtAndLeftAndItsRiderForgotten() throws Exception {
        start();
        ride("horse", Main.horseSpeedMap);
        // 0 to 8 on X is 8 blocks and passes; 8 to 17 is 9 blocks and is flagged under the default
        // config.
        assertFalse(move(8, 0));
        assertTrue(move(17, 0));
        await(() -> out.toString().contains("alice got off the horse"));
        assertTrue(out.toString().contains("horse took 0.1 damage") && out.toString().contains("alice was riding horse too fast!"));
        // On foot, the next check drops her old position, so a new mount starts afresh.
        await(() -> !map.containsKey(alice));
    }

    @Test
    void theLargerAxisDistanceCountsAcrossZero() throws Exception {
        start();
        ride("horse", Main.horseSpeedMap);
        // The larger axis is 6, which passes, though the sum 6 + 5 = 11 would not; the next move
        // is 6 on X and 9 on Z, and the 9 is flagged.
        assertFalse(move(6, -5));
        assertTrue(move(0, 4));
    }

    @Test
    void aPigOverItsToleranceIsLeft() throws Exception {
        start();
        ride("pig", Main.pigSpeedMap);
        // 2 blocks pass; the next 3, from 2 to 5, are flagged.
        assertFalse(move(2, 0));
        assertTrue(move(5, 0));
        await(() -> out.toString().contains("alice got off the pig"));
        assertTrue(out.toString().contains("pig took 0.1 damage") && out.toString().contains("alice was riding pig too fast!"));
    }

    @Test
    void aBoatIsOnWaterWhenTheBlockAtOrBelowItIsLiquid() throws Exception {
        start();
        // One water block lies under the boat's spot at x 5, the other at the boat's own height at
        // x 10.
        server.dispatch("water 5 63 0");
        server.dispatch("water 10 64 0");
        ride("boat", Main.boatSpeedMap);
        assertFalse(move(5, 0));
        assertFalse(move(10, 0));
        // The same 5-block step, ending where no water was set, is flagged.
        assertTrue(move(15, 0));
        await(() -> out.toString().contains("alice got off the boat"));
        assertTrue(out.toString().contains("alice was riding boat too fast!"));
    }

    @Test
    void debugLinesReportTheSpeedAmplifierWhichAdds2BlocksALevel() throws Exception {
        start("all_debug_msgs: false", "all_debug_msgs: true");
        ride("horse", Main.horseSpeedMap);
        server.dispatch("speed alice 1");
        assertTrue(move(7, 0));
        assertTrue(out.toString().contains("[EntitySpeedFix DEBUG] (world) Checking player alice riding horse with potion amplifier of 1"));
    }

    @Test
    void compatibilityModeChecksOnTheSchedulerAndMeasuresTheTickRate() throws Exception {
        start("use_bukkit_scheduler: false", "use_bukkit_scheduler: true", "all_debug_msgs: false", "all_debug_msgs: true");
        ride("horse", Main.horseSpeedMap);
        // A check every 10 ticks makes 4 in 2 s; a new chain of checks every 10 ticks makes far more.
        int checks = out.toString().split("Checking player").length;
        Thread.sleep(2000);
        // Up to 6 new lines are allowed, some slack over the 4 expected.
        assertTrue(out.toString().split("Checking player").length - checks <= 6);
        assertTrue(move(20, 0));
        await(() -> Tps.getTPS() != 20.0);
        assertTrue(Tps.getTPS() > 15 && Tps.getTPS() < 25);
    }

    @Test
    void verifyRunningRestartsACheckThatThrew() throws Exception {
        start();
        ride("horse", Main.horseSpeedMap);
        // With no passenger, as when the rider got off between two reads, the check throws and stops.
        Entity horse = server.getOnlinePlayers().iterator().next().vehicle;
        horse.passengers.clear();
        Thread.sleep(1000);
        horse.passengers.addAll(server.getOnlinePlayers());
        await(() -> out.toString().contains("Entity Speed check was DOWN, reinitialising...\nEntity Speed check is back up!"));
        assertTrue(move(20, 0));
    }

    @Test
    void purgemapEmptiesTheMapsForTheConsoleButNotForAPlayerWhoIsNotOp() throws Exception {
        start();
        // A made-up entry, so the purge can be seen without a ride.
        Main.pigSpeedMap.put(UUID.randomUUID(), new Pair<>(1, 1));
        server.dispatch("join alice");
        // The permission alone, without op, is refused below.
        server.dispatch("perm alice entityspeedfix.purge");
        server.dispatch("as alice purgemap");
        assertTrue(out.toString().contains("You are not allowed to execute this command."));
        assertFalse(Main.pigSpeedMap.isEmpty());
        // A line with no player prefix runs as the console, which is op.
        server.dispatch("purgemap");
        await(() -> out.toString().contains("The current EntitySpeed monitoring data has been purged."));
        assertTrue(Main.pigSpeedMap.isEmpty());
    }

    @Test
    void quitForgetsTheRider() throws Exception {
        start();
        ride("horse", Main.horseSpeedMap);
        // The main thread handles the quit event and dispatch waits for it, so no await is needed.
        server.dispatch("quit alice");
        assertFalse(map.containsKey(alice));
    }

    @Test
    void noCheckRunsOnceTheServerDisablesThePlugin() throws Exception {
        start();
        ride("horse", Main.horseSpeedMap);
        server.disable();
        server.dispatch("move alice 20 64 0");
        // A second is about 20 ticks, long enough for any check still scheduled to flag the move.
        Thread.sleep(1000);
        assertFalse(out.toString().contains("too fast!"));
    }
}
