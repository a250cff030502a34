/*
 * Opens the SQLite connection used by each database class. It makes sure the data directory
 * exists, connects to the named file inside it, and applies WAL journaling, NORMAL sync, a 5000 ms
 * busy timeout and in-memory temp storage. Failures are rethrown unchecked through SneakyThrows,
 * so a caller's constructor fails instead of receiving a half-configured connection.
 */
package al.dardan.internal;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import lombok.SneakyThrows;

final class SqliteConnections {
    private SqliteConnections() {
    }

    @SneakyThrows
    static Connection open(Path dataDirectory, String fileName) {
        try {
            Files.createDirectories(dataDirectory);
        }
        catch (Exception exception) {
            // Wrapping the error as SQLException means directory and connection failures reach
            // callers as the same type.
            throw new SQLException("Could not create plugin data directory.", exception);
        }
        Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dataDirectory.resolve(fileName).toAbsolutePath());
        try {
            SqliteConnections.applyPragmas(connection);
        }
        catch (Exception exception) {
            // The connection is closed before the failure is passed on, so no handle is left open.
            connection.close();
            throw exception;
        }
        return connection;
    }

    @SneakyThrows
    private static void applyPragmas(Connection connection) {
        try (Statement statement = connection.createStatement()) {
            statement.execute("PRAGMA journal_mode=WAL");
            statement.execute("PRAGMA synchronous=NORMAL");
            statement.execute("PRAGMA busy_timeout=5000");
            statement.execute("PRAGMA temp_store=MEMORY");
        }
    }
}
