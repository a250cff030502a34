/*
 * Tracks join history per UUID in the new_players table of its own SQLite file: first and last
 * seen times, join count, accumulated playtime and the time of the latest join. recordJoin inserts
 * a row on the first join and otherwise bumps the counters. addPlaytime only updates an existing
 * row, so it has an effect only after recordJoin has stored that UUID. loadAll reads every row
 * into a map keyed by UUID. Public methods synchronize on the instance because they share one
 * connection. SQL errors are logged rather than thrown, except during table creation.
 */
package al.dardan.internal;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.SneakyThrows;
import org.slf4j.Logger;

public final class NewPlayerDatabase implements AutoCloseable {
    private final Logger logger;
    private final Connection connection;

    public NewPlayerDatabase(Path dataDirectory, Logger logger) {
        this.logger = logger;
        this.connection = SqliteConnections.open(dataDirectory, "databasenewplayer.db");
        this.createTable();
    }

    /**
     * Rows whose uuid does not parse are skipped. On a SQL error, the map holds whatever was read
     * before the failure.
     */
    public synchronized Map<UUID, NewPlayerRecord> loadAll() {
        HashMap<UUID, NewPlayerRecord> records = new HashMap<UUID, NewPlayerRecord>();
        String sql = "SELECT uuid, username, ip, first_seen, last_seen, join_count, total_play_seconds, last_join_at FROM new_players";
        try (Statement statement = this.connection.createStatement();
             ResultSet rs = statement.executeQuery(sql)) {
            while (rs.next()) {
                UUID uuid = this.parseUuid(rs.getString("uuid"));
                if (uuid == null) continue;
                records.put(uuid, new NewPlayerRecord(uuid, rs.getString("username"), rs.getString("ip"), rs.getLong("first_seen"), rs.getLong("last_seen"), rs.getInt("join_count"), rs.getLong("total_play_seconds"), rs.getLong("last_join_at")));
            }
        }
        catch (SQLException exception) {
            this.logger.error("Could not load new-player database.", exception);
        }
        return records;
    }

    /**
     * All stored times come from the caller's now argument, not from the clock.
     */
    public synchronized void recordJoin(UUID uuid, String username, String ip, long now) {
        // A new row starts with join_count 1 and zero playtime. On conflict, first_seen and
        // total_play_seconds are kept, join_count grows by one, and username, ip, last_seen and
        // last_join_at take the new values.
        String sql = """
                INSERT INTO new_players (uuid, username, ip, first_seen, last_seen, join_count, total_play_seconds, last_join_at)
                VALUES (?, ?, ?, ?, ?, 1, 0, ?)
                ON CONFLICT(uuid) DO UPDATE SET
                    username = excluded.username,
                    ip = excluded.ip,
                    last_seen = excluded.last_seen,
                    join_count = new_players.join_count + 1,
                    last_join_at = excluded.last_join_at
                """;
        try (PreparedStatement statement = this.connection.prepareStatement(sql)) {
            // A null uuid throws here before any SQL runs, because toString is called on it
            // directly.
            statement.setString(1, uuid.toString());
            statement.setString(2, username);
            statement.setString(3, ip);
            statement.setLong(4, now);
            statement.setLong(5, now);
            statement.setLong(6, now);
            statement.executeUpdate();
        }
        catch (SQLException exception) {
            this.logger.error("Could not record new-player join: {}", uuid, exception);
        }
    }

    /**
     * Adds the seconds to the stored total and moves last_seen to now. A UUID with no row changes
     * nothing and no error is reported.
     */
    public synchronized void addPlaytime(UUID uuid, long seconds, long now) {
        String sql = """
                UPDATE new_players
                SET total_play_seconds = total_play_seconds + ?,
                    last_seen = ?
                WHERE uuid = ?
                """;
        try (PreparedStatement statement = this.connection.prepareStatement(sql)) {
            // Negative durations are clamped to 0, so the total never decreases; last_seen is
            // still updated.
            statement.setLong(1, Math.max(0L, seconds));
            statement.setLong(2, now);
            statement.setString(3, uuid.toString());
            statement.executeUpdate();
        }
        catch (SQLException exception) {
            this.logger.error("Could not update new-player playtime: {}", uuid, exception);
        }
    }

    @Override
    public synchronized void close() {
        try {
            this.connection.close();
        }
        catch (SQLException exception) {
            this.logger.error("Could not close new-player database.", exception);
        }
    }

    /**
     * SneakyThrows rethrows a failed CREATE TABLE unchanged, so construction fails instead of
     * leaving a database without its table.
     */
    @SneakyThrows
    private void createTable() {
        String sql = """
                CREATE TABLE IF NOT EXISTS new_players (
                    uuid TEXT PRIMARY KEY NOT NULL,
                    username TEXT NOT NULL,
                    ip TEXT,
                    first_seen INTEGER NOT NULL,
                    last_seen INTEGER NOT NULL,
                    join_count INTEGER NOT NULL,
                    total_play_seconds INTEGER NOT NULL,
                    last_join_at INTEGER NOT NULL
                )
                """;
        try (Statement statement = this.connection.createStatement()) {
            statement.executeUpdate(sql);
        }
    }

    /**
     * Catches any exception, including the one a null value causes, so loadAll drops such rows.
     */
    private UUID parseUuid(String value) {
        try {
            return UUID.fromString(value);
        }
        catch (Exception exception) {
            return null;
        }
    }
}
