/*
 * Keeps temporary IP blocks in a SQLite table with the blocked player, the reason, and the
 * creation and expiry times in epoch seconds. Reads return only blocks still active, and a save
 * replaces any row for the same IP. Expired rows are read out and deleted in one call so the
 * caller learns which IPs to lift. SQL errors are logged and turned into empty, false or zero
 * results, except while creating the table, where the constructor fails.
 */
package al.dardan.internal;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.SneakyThrows;
import org.slf4j.Logger;

/**
 * Stores temporary IP blocks in SQLite, one row per IP with its expiry in epoch seconds; every
 * public method is synchronized because they all share one connection.
 */
public final class TemporaryIpBlockStore implements AutoCloseable {
    private final Logger logger;
    private final Connection connection;

    public TemporaryIpBlockStore(Path dataDirectory, Logger logger) {
        this.logger = logger;
        this.connection = SqliteConnections.open(dataDirectory, "databasetemporary.db");
        // createTable rethrows SQL errors unchecked, so a store whose table cannot be made is
        // never constructed.
        this.createTable();
    }

    public synchronized Map<String, Long> loadActiveBlocks() {
        HashMap<String, Long> blocks = new HashMap<String, Long>();
        // A row expiring exactly now counts as expired, matching the <= test in
        // removeExpiredBlocks, so no row is ever both active and expired.
        String sql = "SELECT ip, expires_at FROM ip_table_temporary WHERE expires_at > ?";
        try (PreparedStatement statement = this.connection.prepareStatement(sql)) {
            statement.setLong(1, Instant.now().getEpochSecond());
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    // An error part way through returns the blocks read so far.
                    blocks.put(rs.getString("ip"), rs.getLong("expires_at"));
                }
            }
        }
        catch (SQLException exception) {
            this.logger.error("Could not load temporary IP block cache.", exception);
        }
        return blocks;
    }

    public synchronized void saveBlock(UUID uuid, String username, String ip, long durationSeconds, String reason) {
        String sql = """
                INSERT OR REPLACE INTO ip_table_temporary (ip, uuid, username, reason, created_at, expires_at)
                VALUES (?, ?, ?, ?, ?, ?)
                """;
        long now = Instant.now().getEpochSecond();
        try (PreparedStatement statement = this.connection.prepareStatement(sql)) {
            statement.setString(1, ip);
            statement.setString(2, uuid == null ? null : uuid.toString());
            // The username and reason columns are NOT NULL, so a missing value is stored as
            // unknown; the uuid column accepts null.
            statement.setString(3, username == null ? "unknown" : username);
            statement.setString(4, reason == null ? "unknown" : reason);
            statement.setLong(5, now);
            // Example: a duration of 600 saved at 1000 expires at 1600, and saving again for a
            // listed IP resets both times.
            statement.setLong(6, now + durationSeconds);
            statement.executeUpdate();
        }
        catch (SQLException exception) {
            this.logger.error("Could not save temporary IP block: {}", ip, exception);
        }
    }

    public synchronized boolean removeBlock(String ip) {
        String sql = "DELETE FROM ip_table_temporary WHERE ip = ?";
        try (PreparedStatement statement = this.connection.prepareStatement(sql)) {
            statement.setString(1, ip);
            // True only when a row existed for the IP.
            return statement.executeUpdate() > 0;
        }
        catch (SQLException exception) {
            this.logger.error("Could not remove temporary IP block: {}", ip, exception);
            return false;
        }
    }

    public synchronized int clearBlocks() {
        String sql = "DELETE FROM ip_table_temporary";
        try (Statement statement = this.connection.createStatement()) {
            // Returns the number of rows deleted.
            return statement.executeUpdate(sql);
        }
        catch (SQLException exception) {
            this.logger.error("Could not clear temporary IP blocks.", exception);
            return 0;
        }
    }

    /**
     * Deletes the expired rows and returns their IPs, or whatever was read before a SQL error.
     */
    public synchronized List<String> removeExpiredBlocks() {
        ArrayList<String> ips = new ArrayList<String>();
        long now = Instant.now().getEpochSecond();
        // Both statements use the same now, so the delete covers the rows the select returned.
        try (PreparedStatement select = this.connection.prepareStatement("SELECT ip FROM ip_table_temporary WHERE expires_at <= ?");
             PreparedStatement delete = this.connection.prepareStatement("DELETE FROM ip_table_temporary WHERE expires_at <= ?")) {
            select.setLong(1, now);
            try (ResultSet rs = select.executeQuery()) {
                while (rs.next()) {
                    ips.add(rs.getString("ip"));
                }
            }
            delete.setLong(1, now);
            delete.executeUpdate();
        }
        catch (SQLException exception) {
            this.logger.error("Could not remove expired temporary IP blocks.", exception);
        }
        return ips;
    }

    @Override
    public synchronized void close() {
        try {
            // After close, each other method fails on the closed connection and logs an SQL error.
            this.connection.close();
        }
        catch (SQLException exception) {
            this.logger.error("Could not close temporary IP table database.", exception);
        }
    }

    /**
     * Called once from the constructor; IF NOT EXISTS keeps an existing table and its rows.
     */
    @SneakyThrows
    private void createTable() {
        String sql = """
                CREATE TABLE IF NOT EXISTS ip_table_temporary (
                    ip TEXT PRIMARY KEY NOT NULL,
                    uuid TEXT,
                    username TEXT NOT NULL,
                    reason TEXT NOT NULL,
                    created_at INTEGER NOT NULL,
                    expires_at INTEGER NOT NULL
                )
                """;
        try (Statement statement = this.connection.createStatement()) {
            statement.executeUpdate(sql);
        }
    }
}
