package me.ralnonix.cosid.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.Duration;

/**
 * Statement, transaction and error-code helpers shared by the JDBC stores.
 */
public final class JdbcSupport {
    /**
     * Query timeout of each statement when none is configured.
     */
    public static final Duration DEFAULT_QUERY_TIMEOUT = Duration.ofSeconds(5);

    private JdbcSupport() {
    }

    /**
     * Whole seconds for {@link java.sql.Statement#setQueryTimeout(int)}; a part second rounds up,
     * so 1.2 seconds gives 2 and 0 stays 0 (no timeout).
     */
    public static int toQueryTimeoutSeconds(Duration queryTimeout) {
        long seconds = queryTimeout.getSeconds() + (queryTimeout.getNano() > 0 ? 1 : 0);
        return (int) Math.min(seconds, Integer.MAX_VALUE);
    }

    public static PreparedStatement prepareStatement(Connection connection, String sql, int queryTimeoutSeconds)
            throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        try {
            statement.setQueryTimeout(queryTimeoutSeconds);
        } catch (SQLException | RuntimeException exception) {
            statement.close();
            throw exception;
        }
        return statement;
    }

    /**
     * MySQL/MariaDB error 1213, SQL Server error 1205, PostgreSQL state 40P01, or state 40001
     * (serialization failure, which MySQL and H2 also report for a deadlock).
     */
    public static boolean isDeadlock(SQLException exception) {
        String state = exception.getSQLState();
        int code = exception.getErrorCode();
        return code == 1213 || code == 1205 || "40P01".equals(state) || "40001".equals(state);
    }

    /**
     * A unique or primary key violation: state 23505 (PostgreSQL, H2), MySQL/MariaDB error 1062,
     * SQL Server errors 2627 and 2601.
     */
    public static boolean isDuplicateKey(SQLException exception) {
        int code = exception.getErrorCode();
        return "23505".equals(exception.getSQLState()) || code == 1062 || code == 2627 || code == 2601;
    }

    /**
     * Commits unless the connection is in auto-commit mode, where each statement committed itself.
     */
    public static void commitIfManual(Connection connection) throws SQLException {
        if (!connection.getAutoCommit()) {
            connection.commit();
        }
    }

    /**
     * Rolls back unless the connection is in auto-commit mode. A failure to roll back is added to
     * {@code failure}, which the caller goes on to throw, as a suppressed exception.
     */
    public static void rollbackIfManual(Connection connection, Exception failure) {
        try {
            if (!connection.getAutoCommit()) {
                connection.rollback();
            }
        } catch (SQLException rollbackFailure) {
            failure.addSuppressed(rollbackFailure);
        }
    }
}
