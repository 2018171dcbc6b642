package me.ralnonix.cosid.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.mariadb.jdbc.MariaDbDataSource;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * The databases that the tests run on: H2 in memory, and the PostgreSQL and MariaDB that
 * scripts/servers.sh starts, at the URLs of the settings cosid.test.postgresql.url and
 * cosid.test.mariadb.url.
 */
final class TestDatabases {

    private TestDatabases() {
    }

    static DataSource dataSource(String database) throws SQLException {
        switch (database) {
            case "h2" -> {
                JdbcDataSource h2 = new JdbcDataSource();
                h2.setURL("jdbc:h2:mem:cosid;DB_CLOSE_DELAY=-1");
                return h2;
            }
            case "postgresql" -> {
                PGSimpleDataSource postgresql = new PGSimpleDataSource();
                postgresql.setURL(System.getProperty("cosid.test.postgresql.url",
                        "jdbc:postgresql://127.0.0.1:5432/cosid?user=cosid&password=cosid"));
                return postgresql;
            }
            case "mariadb" -> {
                return new MariaDbDataSource(System.getProperty("cosid.test.mariadb.url",
                        "jdbc:mariadb://127.0.0.1:3306/cosid?user=cosid&password=cosid"));
            }
            default -> throw new IllegalArgumentException(database);
        }
    }

    static void execute(DataSource dataSource, String... statements) throws SQLException {
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    /**
     * Drops cosid_machine and creates it again with the dialect's own statements.
     */
    static void recreateMachineTable(DataSource dataSource, JdbcDialect dialect) throws SQLException {
        execute(dataSource, "drop table if exists cosid_machine", dialect.getInitCosIdMachineTableSql());
        // MySQL's index statements are empty: its create table holds the indexes.
        if (!dialect.getInitNamespaceIdxSql().isEmpty()) {
            execute(dataSource, dialect.getInitNamespaceIdxSql(), dialect.getInitInstanceIdIdxSql());
        }
    }

    @FunctionalInterface
    interface BeforeStatement {
        void accept(String sql) throws SQLException;
    }

    /**
     * A DataSource whose connections have auto-commit off and call beforeStatement with the SQL of
     * each statement before preparing it, so a test can act as another writer or fail a statement.
     */
    static DataSource manualCommit(DataSource target, BeforeStatement beforeStatement) {
        return (DataSource) Proxy.newProxyInstance(TestDatabases.class.getClassLoader(), new Class<?>[]{DataSource.class},
                (dataSource, method, arguments) -> {
                    Object result = invoke(target, method, arguments);
                    if (!(result instanceof Connection connection)) {
                        return result;
                    }
                    connection.setAutoCommit(false);
                    return Proxy.newProxyInstance(TestDatabases.class.getClassLoader(), new Class<?>[]{Connection.class},
                            (proxy, connectionMethod, connectionArguments) -> {
                                if (connectionMethod.getName().equals("prepareStatement")) {
                                    beforeStatement.accept((String) connectionArguments[0]);
                                }
                                return invoke(connection, connectionMethod, connectionArguments);
                            });
                });
    }

    private static Object invoke(Object target, Method method, Object[] arguments) throws Throwable {
        try {
            return method.invoke(target, arguments);
        } catch (InvocationTargetException exception) {
            throw exception.getCause();
        }
    }
}
