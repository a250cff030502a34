/*
 * Keeps a cumulative suspicion score per player in the critical_players table of a SQLite file
 * opened through SqliteConnections. Rows are keyed by buildKey: the UUID when known, otherwise the
 * IP. recordScore upserts a row, adding the new score to any stored one, and then reads the total
 * back with readScore. loadAll returns every row as CriticalPlayerRecord objects. Public methods
 * synchronize on the instance because they share one JDBC connection. SQL errors are logged and
 * turned into partial results or a score of 0 rather than thrown, except during table creation.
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
import java.util.List;
import java.util.UUID;

import lombok.SneakyThrows;
import org.slf4j.Logger;

public final class CriticalPlayerDatabase implements AutoCloseable {
    private final Logger logger;
    /**
     * Single connection opened in the constructor and used by every method until close.
     */
    private final Connection connection;

    public CriticalPlayerDatabase(Path dataDirectory, Logger logger) {
        this.logger = logger;
        this.connection = SqliteConnections.open(dataDirectory, "databasecritical.db");
        this.createTable();
    }

    /**
     * On a SQL error, the rows read so far are still returned. Rows with a blank or malformed uuid
     * come back with a null UUID instead of being skipped.
     */
    public synchronized List<CriticalPlayerRecord> loadAll() {
        ArrayList<CriticalPlayerRecord> records = new ArrayList<CriticalPlayerRecord>();
        String sql = "SELECT id, uuid, username, ip, score, reason, first_seen, last_seen FROM critical_players";
        try (Statement statement = this.connection.createStatement();
             ResultSet rs = statement.executeQuery(sql)) {
            while (rs.next()) {
                records.add(new CriticalPlayerRecord(rs.getString("id"), this.parseUuid(rs.getString("uuid")), rs.getString("username"), rs.getString("ip"), rs.getInt("score"), rs.getString("reason"), rs.getLong("first_seen"), rs.getLong("last_seen")));
            }
        }
        catch (SQLException exception) {
            this.logger.error("Could not load critical player cache.", exception);
        }
        return records;
    }

    /**
     * Returns the stored total after the update, or 0 when there is neither a UUID nor a non-blank
     * IP. Example: with a row at 5, a call with score 3 leaves 8 and returns 8. A score of 0 or
     * below is raised to 1 first, so each call adds at least 1.
     */
    public synchronized int recordScore(UUID uuid, String username, String ip, int score, String reason) {
        String key = buildKey(uuid, ip);
        if (key == null) {
            return 0;
        }
        // When the key already exists, username, ip, reason and last_seen are overwritten and the
        // score is added to, while uuid and first_seen keep their first values.
        String sql = """
                INSERT INTO critical_players (id, uuid, username, ip, score, reason, first_seen, last_seen)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?)
                ON CONFLICT(id) DO UPDATE SET
                    username = excluded.username,
                    ip = excluded.ip,
                    score = critical_players.score + excluded.score,
                    reason = excluded.reason,
                    last_seen = excluded.last_seen
                """;
        long now = Instant.now().getEpochSecond();
        try (PreparedStatement statement = this.connection.prepareStatement(sql)) {
            statement.setString(1, key);
            statement.setString(2, uuid == null ? null : uuid.toString());
            // username and reason are NOT NULL columns, so null is replaced with unknown.
            statement.setString(3, username == null ? "unknown" : username);
            statement.setString(4, ip);
            statement.setInt(5, Math.max(1, score));
            statement.setString(6, reason == null ? "unknown" : reason);
            statement.setLong(7, now);
            statement.setLong(8, now);
            statement.executeUpdate();
        }
        catch (SQLException exception) {
            this.logger.error("Could not update critical database for {}", key, exception);
        }
        // The total is read back in a separate query. If the upsert failed, this returns the
        // previous total, or 0 if there is no row.
        return this.readScore(key);
    }

    @Override
    public synchronized void close() {
        try {
            this.connection.close();
        }
        catch (SQLException exception) {
            this.logger.error("Could not close critical database.", exception);
        }
    }

    /**
     * Called only from recordScore, which already holds the instance lock.
     */
    private int readScore(String key) {
        String sql = "SELECT score FROM critical_players WHERE id = ?";
        try (PreparedStatement statement = this.connection.prepareStatement(sql)) {
            statement.setString(1, key);
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next() ? rs.getInt("score") : 0;
            }
        }
        catch (SQLException exception) {
            this.logger.error("Could not read critical score for {}", key, exception);
            return 0;
        }
    }

    /**
     * SneakyThrows lets a SQLException leave the constructor unchecked, so a table that cannot be
     * created makes construction fail.
     */
    @SneakyThrows
    private void createTable() {
        String sql = """
                CREATE TABLE IF NOT EXISTS critical_players (
                    id TEXT PRIMARY KEY NOT NULL,
                    uuid TEXT,
                    username TEXT NOT NULL,
                    ip TEXT,
                    score INTEGER NOT NULL,
                    reason TEXT NOT NULL,
                    first_seen INTEGER NOT NULL,
                    last_seen INTEGER NOT NULL
                )
                """;
        try (Statement statement = this.connection.createStatement()) {
            statement.executeUpdate(sql);
        }
    }

    /**
     * The UUID takes priority over the IP, so a player recorded once with a UUID and once without
     * one ends up in two different rows. The uuid: and ip: prefixes keep the two kinds of key from
     * colliding.
     */
    static String buildKey(UUID uuid, String ip) {
        if (uuid != null) {
            return "uuid:" + uuid;
        }
        if (ip == null || ip.isBlank()) {
            return null;
        }
        return "ip:" + ip;
    }

    /**
     * Malformed text is treated like a missing UUID instead of failing the whole load.
     */
    private UUID parseUuid(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(value);
        }
        catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
