/*
 * Stores permanent IP blocks in the ip_table_always table of databasealways.db, one row per IP.
 * The constructor notes whether that file existed before opening it, creates the table, and copies
 * rows from database.db only when the file is new. saveBlock upserts a block, removeBlock and
 * clearBlocks delete rows and report the result, and loadBlockedIps returns just the IP strings.
 * Public methods synchronize on the instance because they share one connection. SQL errors are
 * logged and mapped to false, 0 or a partial set.
 */
package al.dardan.internal;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import lombok.SneakyThrows;
import org.slf4j.Logger;

public final class PermanentIpBlockDatabase implements AutoCloseable {
    private final Logger logger;
    private final Connection connection;

    public PermanentIpBlockDatabase(Path dataDirectory, Logger logger) {
        this.logger = logger;
        // Checked before opening, because opening creates the file and the check would then always
        // say it existed.
        boolean newFile = !Files.exists(dataDirectory.resolve("databasealways.db"));
        this.connection = SqliteConnections.open(dataDirectory, "databasealways.db");
        this.createTable();
        // Copies rows from the older database file once, into a new database file, so blocks
        // removed later do not return on the next start.
        if (newFile) {
            this.migrateLegacyData(dataDirectory.resolve("database.db"));
        }
    }

    /**
     * For an IP that is already stored, uuid, username and reason are replaced, but created_at
     * keeps the time of the first block.
     */
    public synchronized void saveBlock(UUID uuid, String username, String ip, String reason) {
        String sql = """
                INSERT INTO ip_table_always (ip, uuid, username, reason, created_at)
                VALUES (?, ?, ?, ?, ?)
                ON CONFLICT(ip) DO UPDATE SET
                    uuid = excluded.uuid,
                    username = excluded.username,
                    reason = excluded.reason
                """;
        try (PreparedStatement statement = this.connection.prepareStatement(sql)) {
            statement.setString(1, ip);
            statement.setString(2, uuid == null ? null : uuid.toString());
            statement.setString(3, username == null ? "unknown" : username);
            statement.setString(4, reason == null ? "unknown" : reason);
            statement.setLong(5, Instant.now().getEpochSecond());
            statement.executeUpdate();
        }
        catch (SQLException exception) {
            this.logger.error("Could not save permanent IP block: {}", ip, exception);
        }
    }

    /**
     * On error, the returned set holds the IPs read before the failure.
     */
    public synchronized Set<String> loadBlockedIps() {
        HashSet<String> ips = new HashSet<String>();
        String sql = "SELECT ip FROM ip_table_always";
        try (Statement statement = this.connection.createStatement();
             ResultSet rs = statement.executeQuery(sql)) {
            while (rs.next()) {
                ips.add(rs.getString("ip"));
            }
        }
        catch (SQLException exception) {
            this.logger.error("Could not load permanent IP block cache.", exception);
        }
        return ips;
    }

    /**
     * True only when a row for that IP was actually deleted.
     */
    public synchronized boolean removeBlock(String ip) {
        String sql = "DELETE FROM ip_table_always WHERE ip = ?";
        try (PreparedStatement statement = this.connection.prepareStatement(sql)) {
            statement.setString(1, ip);
            return statement.executeUpdate() > 0;
        }
        catch (SQLException exception) {
            this.logger.error("Could not remove permanent IP block: {}", ip, exception);
            return false;
        }
    }

    /**
     * Returns the number of rows deleted: 0 when the table was already empty or on error.
     */
    public synchronized int clearBlocks() {
        String sql = "DELETE FROM ip_table_always";
        try (Statement statement = this.connection.createStatement()) {
            return statement.executeUpdate(sql);
        }
        catch (SQLException exception) {
            this.logger.error("Could not clear permanent IP blocks.", exception);
            return 0;
        }
    }

    @Override
    public synchronized void close() {
        try {
            this.connection.close();
        }
        catch (SQLException exception) {
            this.logger.error("Could not close permanent IP table database.", exception);
        }
    }

    @SneakyThrows
    private void createTable() {
        String sql = """
                CREATE TABLE IF NOT EXISTS ip_table_always (
                    ip TEXT PRIMARY KEY NOT NULL,
                    uuid TEXT,
                    username TEXT NOT NULL,
                    reason TEXT NOT NULL,
                    created_at INTEGER NOT NULL
                )
                """;
        try (Statement statement = this.connection.createStatement()) {
            statement.executeUpdate(sql);
        }
    }

    private void migrateLegacyData(Path legacyFile) {
        if (!Files.exists(legacyFile)) {
            return;
        }
        // Expects the legacy file to have the same table and columns. If it does not, the query
        // fails and the catch logs this only at debug level, treating it as nothing to migrate.
        String selectSql = "SELECT ip, uuid, username, reason, created_at FROM ip_table_always";
        // INSERT OR IGNORE keeps a row already present for an IP instead of overwriting it.
        String insertSql = """
                INSERT OR IGNORE INTO ip_table_always (ip, uuid, username, reason, created_at)
                VALUES (?, ?, ?, ?, ?)
                """;
        try (Connection legacy = DriverManager.getConnection("jdbc:sqlite:" + legacyFile.toAbsolutePath());
             Statement legacyStatement = legacy.createStatement();
             ResultSet rows = legacyStatement.executeQuery(selectSql);
             PreparedStatement insertStatement = this.connection.prepareStatement(insertSql)) {
            while (rows.next()) {
                insertStatement.setString(1, rows.getString("ip"));
                insertStatement.setString(2, rows.getString("uuid"));
                insertStatement.setString(3, rows.getString("username"));
                insertStatement.setString(4, rows.getString("reason"));
                insertStatement.setLong(5, rows.getLong("created_at"));
                insertStatement.addBatch();
            }
            // All rows are read first and then sent as one batch. A batch failure goes to the same
            // debug-level catch.
            insertStatement.executeBatch();
        }
        catch (SQLException exception) {
            this.logger.debug("No legacy permanent IP table data migrated.", exception);
        }
    }
}
