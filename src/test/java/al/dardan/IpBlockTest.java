/*
 * Checks how IP blocks in the temporary and always scopes are stored, applied at login and ping,
 * kept across restarts, expired, migrated from a legacy database and swept. Most tests start the
 * plug-in twice on the same data directory, so the second start has to read back what the first
 * one wrote. The last test builds BlockManager and its collaborators directly so it can hold the
 * lock on TemporaryIpBlockStore and control the timing. temporaryRows opens databasetemporary.db
 * on its own connection to count the stored rows.
 */
package al.dardan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import al.dardan.internal.BlockManager;
import al.dardan.internal.FirewallController;
import al.dardan.internal.LimitResolver;
import al.dardan.internal.PermanentIpBlockDatabase;
import al.dardan.internal.ProtectionConfig;
import al.dardan.internal.TemporaryIpBlockStore;
import al.dardan.standin.StandInPlayer;
import al.dardan.standin.StandInProxy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class IpBlockTest {
    @Test
    void blockedIpsAreDeniedAtLoginAndPingAcrossARestart(@TempDir Path data) throws Exception {
        // The first start only writes the two blocks and closes, so any denial after the second
        // start must come from what was stored.
        try (StartedPlugin plugin = StartedPlugin.start(data)) {
            plugin.command("vsecurity add temporary 203.0.113.9");
            plugin.command("vsecurity add always 203.0.113.10");
        }
        try (StartedPlugin plugin = StartedPlugin.start(data)) {
            StandInPlayer alex = plugin.join("Alex", "203.0.113.9");
            assertFalse(alex.isOnline());
            assertTrue(alex.disconnectReason().contains("Your IP address is temporarily blocked."));
            assertFalse(plugin.join("Sam", "203.0.113.10").isOnline());
            // A blocked address is denied at ping as well as at login, while an unrelated address
            // passes both.
            assertFalse(plugin.ping("203.0.113.9"));
            assertTrue(plugin.ping("198.51.100.4"));
            assertTrue(plugin.join("Kim", "198.51.100.4").isOnline());
        }
    }

    @Test
    void temporaryBlockOutlivesARestartUntilItExpires(@TempDir Path data) throws Exception {
        // With a two-second block, the next start still refuses the join, while a restart after
        // three seconds finds the block expired.
        try (StartedPlugin plugin = StartedPlugin.start(data, "command.temporary-seconds=2")) {
            plugin.command("vsecurity add temporary 203.0.113.9");
        }
        try (StartedPlugin plugin = StartedPlugin.start(data)) {
            assertFalse(plugin.join("Alex", "203.0.113.9").isOnline());
        }
        Thread.sleep(3000);
        try (StartedPlugin plugin = StartedPlugin.start(data)) {
            assertTrue(plugin.join("Alex", "203.0.113.9").isOnline());
            // The start purges expired rows from the store at once.
            assertTrue(StartedPlugin.waitFor(() -> temporaryRows(data) == 0, Duration.ofSeconds(5)));
        }
    }

    @Test
    void anActiveTemporaryBlockIsOnlyExtended(@TempDir Path data) throws Exception {
        // The block is first added for 600 seconds. The second add, made after the length is
        // reloaded to 1 second, must not shorten it, so the join is still refused 2.1 seconds
        // later.
        try (StartedPlugin plugin = StartedPlugin.start(data, "command.temporary-seconds=600")) {
            plugin.command("vsecurity add temporary 203.0.113.9");
            Files.writeString(data.resolve("config.properties"), "command.temporary-seconds=1\n", StandardOpenOption.APPEND);
            plugin.command("vsecurity config reload");
            plugin.command("vsecurity add temporary 203.0.113.9");
            Thread.sleep(2100);
            assertFalse(plugin.join("Alex", "203.0.113.9").isOnline());
        }
    }

    @Test
    void exemptIpIsNeverBlocked(@TempDir Path data) throws Exception {
        try (StartedPlugin plugin = StartedPlugin.start(data)) {
            plugin.command("vsecurity add always 127.0.0.1");
            assertTrue(plugin.command("vsecurity stats").contains("Permanent IP blocks: 0"));
            assertTrue(plugin.join("Local", "127.0.0.1").isOnline());
        }
    }

    @Test
    void permanentBlockWinsOverTemporary(@TempDir Path data) throws Exception {
        try (StartedPlugin plugin = StartedPlugin.start(data)) {
            plugin.command("vsecurity add temporary 203.0.113.9");
            plugin.command("vsecurity add always 203.0.113.9");
            // Removing the temporary entry leaves the permanent one in force for the same address.
            plugin.command("vsecurity remove temporary 203.0.113.9");
            assertFalse(plugin.join("Alex", "203.0.113.9").isOnline());
        }
    }

    @Test
    void permanentBlocksAreMigratedFromTheLegacyDatabase(@TempDir Path data) throws Exception {
        // A database.db with the ip_table_always layout and one row is written before the start,
        // and the start copies that row into the permanent store.
        Files.createDirectories(data);
        try (Connection legacy = DriverManager.getConnection("jdbc:sqlite:" + data.resolve("database.db"));
             Statement statement = legacy.createStatement()) {
            statement.executeUpdate("CREATE TABLE ip_table_always (ip TEXT PRIMARY KEY, uuid TEXT, username TEXT, reason TEXT, created_at INTEGER)");
            statement.executeUpdate("INSERT INTO ip_table_always VALUES ('203.0.113.66', NULL, 'Old', 'legacy', 1700000000)");
        }
        try (StartedPlugin plugin = StartedPlugin.start(data)) {
            assertTrue(plugin.command("vsecurity stats").contains("Permanent IP blocks: 1"));
            assertFalse(plugin.join("Old", "203.0.113.66").isOnline());
            // The block is removed here so the third start can show that the copy is not repeated.
            plugin.command("vsecurity remove always 203.0.113.66");
        }
        // The legacy rows are copied once, so a removed block stays removed.
        try (StartedPlugin plugin = StartedPlugin.start(data)) {
            assertTrue(plugin.join("Old", "203.0.113.66").isOnline());
        }
    }

    @Test
    void aRenewedBlockSurvivesTheSweepOfItsExpiredRow(@TempDir Path data) throws Exception {
        Logger logger = LoggerFactory.getLogger("VeloCitySecurity");
        ProtectionConfig config = new ProtectionConfig(data, logger);
        TemporaryIpBlockStore store = new TemporaryIpBlockStore(data, logger);
        // A duration of -60 stores a row whose expiry has already passed, which is the row the
        // sweep will remove.
        store.saveBlock(null, "Alex", "203.0.113.9", -60, "expired");
        // The LimitResolver gets only the proxy, config and logger, with its other three arguments
        // null. That is enough for BlockManager here.
        LimitResolver limits = new LimitResolver(new StandInProxy(), config, null, null, null, logger);
        try (BlockManager blocks = new BlockManager(config, store, new PermanentIpBlockDatabase(data, logger), new FirewallController(config, logger), limits, logger)) {
            // Holding the store's lock keeps the new block's save queued while the sweep runs.
            synchronized (store) {
                blocks.blockTemporarily(null, "Alex", "203.0.113.9", 600, "renewed");
                blocks.clearStoredBlocks();
            }
            // After the sweep, the renewed block must still be in force, so removing the expired
            // row must not erase the new block for the same IP.
            assertTrue(blocks.isBlocked("203.0.113.9"));
        }
    }

    /**
     * Failures are wrapped in IllegalStateException because the method is called inside a
     * BooleanSupplier lambda, which cannot throw checked exceptions.
     */
    private static int temporaryRows(Path data) {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + data.resolve("databasetemporary.db"));
             Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT COUNT(*) FROM ip_table_temporary")) {
            return rows.getInt(1);
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }
}
