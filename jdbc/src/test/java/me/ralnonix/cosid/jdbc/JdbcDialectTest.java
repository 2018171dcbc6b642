/*
 * Checks how JdbcDialect is chosen, from a product name or a DataSource, and checks its statement
 * comparison. Then it runs each dialect's segment statements against H2, PostgreSQL and MariaDB,
 * and runs the PostgreSqlDialect constants directly on PostgreSQL. assertSegmentStatementsRun
 * drives the segment statements through the update, query and prepare helpers, which bind
 * parameters in order and assert row counts.
 */
package me.ralnonix.cosid.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Optional;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class JdbcDialectTest {

    @Test
    void ofMapsProductNames() {
        // MariaDB shares the MYSQL dialect; an unknown product such as Oracle, or a null name,
        // gives empty rather than an exception.
        assertEquals(Optional.of(JdbcDialect.MYSQL), JdbcDialect.of("MySQL"));
        assertEquals(Optional.of(JdbcDialect.MYSQL), JdbcDialect.of("MariaDB"));
        assertEquals(Optional.of(JdbcDialect.POSTGRESQL), JdbcDialect.of("PostgreSQL"));
        assertEquals(Optional.of(JdbcDialect.H2), JdbcDialect.of("H2"));
        assertEquals(Optional.of(JdbcDialect.SQL_SERVER), JdbcDialect.of("Microsoft SQL Server"));
        assertEquals(Optional.empty(), JdbcDialect.of("Oracle"));
        assertEquals(Optional.empty(), JdbcDialect.of((String) null));
    }

    @Test
    void h2InOracleModeIsUnknown() throws SQLException {
        JdbcDataSource oracleMode = new JdbcDataSource();
        // MODE=Oracle makes H2 present itself as Oracle-compatible. DB_CLOSE_DELAY=-1 keeps the
        // in-memory database alive between connections.
        oracleMode.setURL("jdbc:h2:mem:oracle;MODE=Oracle;DB_CLOSE_DELAY=-1");

        assertEquals(Optional.empty(), JdbcDialect.of(oracleMode));
        // With no server time query given, the constructor needs the dialect's query, so an
        // unknown dialect makes it throw IllegalStateException.
        IllegalStateException refused = assertThrows(IllegalStateException.class,
                () -> new JdbcMachineLeaseStore(oracleMode, Duration.ofSeconds(1)));
        assertTrue(refused.getMessage().startsWith(
                "No server time query known for database [H2 in Oracle compatibility mode]"), refused.getMessage());
    }

    @Test
    void isSameStatementIgnoresSpacingAndTrailingSemicolons() {
        // Runs of whitespace, a newline and repeated trailing semicolons all compare equal.
        // Upper-case SELECT does not, so letter case counts. A null statement gives false rather
        // than an exception.
        assertTrue(JdbcDialect.isSameStatement("select last_max_id\n  from cosid where name = ? ; ;",
                JdbcDialect.MYSQL.getFetchMaxIdSql()));
        assertFalse(JdbcDialect.isSameStatement("SELECT last_max_id from cosid where name = ?",
                JdbcDialect.MYSQL.getFetchMaxIdSql()));
        assertFalse(JdbcDialect.isSameStatement(null, JdbcDialect.MYSQL.getFetchMaxIdSql()));
    }

    /**
     * The postgresql and mariadb cases need those servers running at the URLs that TestDatabases
     * reads.
     */
    @ParameterizedTest
    @ValueSource(strings = {"h2", "postgresql", "mariadb"})
    void segmentStatementsRunOnTheirDatabase(String database) throws SQLException {
        DataSource dataSource = TestDatabases.dataSource(database);
        JdbcDialect dialect = JdbcDialect.of(dataSource).orElseThrow();
        // Dropping the table first means initTable always builds a fresh table, so the counts
        // below start from nothing.
        TestDatabases.execute(dataSource, "drop table if exists cosid");
        assertSegmentStatementsRun(dataSource, dialect.getInitCosIdTableSql(), dialect.getInitIdSegmentSql(),
                dialect.getIncrementMaxIdSql(), dialect.getFetchMaxIdSql(), dialect.getIncrementAndFetchMaxIdSql());
    }

    @Test
    void postgreSqlDialectConstantsRunOnPostgreSql() throws SQLException {
        DataSource dataSource = TestDatabases.dataSource("postgresql");
        TestDatabases.execute(dataSource, "drop table if exists cosid", "drop table if exists cosid_machine");
        // The constants are run directly as well as through the dialect. The machine table
        // statements only need to run without error in this order, ending with the two
        // added-column statements.
        assertSegmentStatementsRun(dataSource, PostgreSqlDialect.INIT_COSID_TABLE_SQL, PostgreSqlDialect.INIT_ID_SEGMENT_SQL,
                PostgreSqlDialect.INCREMENT_MAX_ID_SQL, PostgreSqlDialect.FETCH_MAX_ID_SQL,
                PostgreSqlDialect.INCREMENT_AND_FETCH_MAX_ID_SQL);
        TestDatabases.execute(dataSource, PostgreSqlDialect.INIT_COSID_MACHINE_TABLE_SQL,
                PostgreSqlDialect.INIT_NAMESPACE_IDX_SQL, PostgreSqlDialect.INIT_INSTANCE_ID_IDX_SQL,
                PostgreSqlDialect.ADD_STABLE_COLUMN_SQL, PostgreSqlDialect.ADD_LEASE_COLUMNS_SQL);

        // The third constructor argument overrides the dialect's server time query.
        long serverTime = new JdbcMachineLeaseStore(dataSource, Duration.ofSeconds(1), PostgreSqlDialect.SERVER_TIME_SQL)
                .serverTime();
        // A 5 second tolerance between the database clock and the JVM clock.
        assertTrue(Math.abs(serverTime - System.currentTimeMillis()) < 5000);
    }

    /**
     * Creates the segment table, starts segment "orders" at 10 and increments it by 5, then by 5
     * again through the single-statement form where the dialect has one.
     */
    private static void assertSegmentStatementsRun(DataSource dataSource, String initTable, String initSegment,
                                                   String increment, String fetch, String incrementAndFetch)
            throws SQLException {
        TestDatabases.execute(dataSource, initTable);
        try (Connection connection = dataSource.getConnection()) {
            // Parameter order differs by statement: the segment start takes the name first, while
            // the increments take the step first and the name last.
            update(connection, initSegment, "orders", 10);
            update(connection, increment, 5, "orders");
            assertEquals(15, query(connection, fetch, "orders"));
            // Null stands for a dialect without a single increment-and-fetch statement, so that
            // check is skipped.
            if (incrementAndFetch != null) {
                assertEquals(20, query(connection, incrementAndFetch, 5, "orders"));
            }
        }
    }

    private static void update(Connection connection, String sql, Object... parameters) throws SQLException {
        try (PreparedStatement statement = prepare(connection, sql, parameters)) {
            // Each statement must change exactly one row; for example, an increment that matched
            // no name would give 0 and fail here.
            assertEquals(1, statement.executeUpdate());
        }
    }

    private static long query(Connection connection, String sql, Object... parameters) throws SQLException {
        try (PreparedStatement statement = prepare(connection, sql, parameters);
             ResultSet resultSet = statement.executeQuery()) {
            // The query must return at least one row; only the first column of the first row is
            // read.
            assertTrue(resultSet.next());
            return resultSet.getLong(1);
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object... parameters) throws SQLException {
        // Parameters are bound with setObject at 1-based positions, hence i + 1. The statement is
        // returned open, and callers close it with try-with-resources.
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < parameters.length; i++) {
            statement.setObject(i + 1, parameters[i]);
        }
        return statement;
    }
}
