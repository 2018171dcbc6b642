package me.ralnonix.cosid.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

import javax.sql.DataSource;

import me.ralnonix.cosid.CosIdException;
import me.ralnonix.cosid.internal.Checks;
import me.ralnonix.cosid.machine.InstanceId;
import me.ralnonix.cosid.machine.MachineIdDistributor;
import me.ralnonix.cosid.machine.lease.Lease;
import me.ralnonix.cosid.machine.lease.MachineLeaseStore;

import org.jspecify.annotations.Nullable;

/**
 * JDBC {@link MachineLeaseStore}: claims, renewals, and releases become key-conditioned
 * {@code update}s (a lost race updates zero rows), every transaction commits or rolls back on
 * its own, and two statements retry internally: {@code INSERT} on a {@code machine_id}
 * duplicate, and any transaction the database reports as a deadlock.
 * {@link Lease#getWatermark()} and {@link Lease#getRenewedAt()} read the {@code watermark},
 * {@code renew_time}, and {@code lease_version} columns when this store wrote the row
 * ({@code lease_version} = {@code last_timestamp}) and fall back to {@code last_timestamp}
 * otherwise, so 3.4-era rows resume exactly.
 */
public class JdbcMachineLeaseStore implements MachineLeaseStore {
    /**
     * Server time query for MySQL, in milliseconds. When configured, it is replaced by the
     * {@link JdbcDialect#getServerTimeSql()} of the connected database where that is known.
     */
    public static final String MYSQL_SERVER_TIME_SQL =
            "select unix_timestamp() * 1000 + floor(microsecond(now(3)) / 1000)";

    /**
     * A where clause that is never true returns no rows, so each probe only checks that the table
     * and columns exist.
     */
    private static final String PROBE_STABLE_COLUMN = "select stable from cosid_machine where 1=0";
    private static final String PROBE_TABLE = "select 1 from cosid_machine where 1=0";
    public static final String ADD_STABLE_COLUMN_SQL =
            "alter table cosid_machine add column stable tinyint not null default 0";
    private static final String PROBE_LEASE_COLUMNS = "select renew_time, watermark, lease_version from cosid_machine where 1=0";

    public static final String ADD_LEASE_COLUMNS_SQL =
            "alter table cosid_machine add column renew_time bigint unsigned not null default 0, "
                    + "add column watermark bigint unsigned not null default 0, "
                    + "add column lease_version bigint unsigned not null default 0";

    /**
     * Order matters: select reads these by position into Row, in this order: machine_id,
     * last_timestamp, instance_id, renew_time, watermark, lease_version.
     */
    private static final String COLUMNS =
            "machine_id, last_timestamp, instance_id, renew_time, watermark, lease_version";
    private static final String SELECT_SELF = "select " + COLUMNS + " from cosid_machine "
            + "where namespace=? and instance_id=? order by machine_id";

    /**
     * An empty instance_id marks a released machine id. Only ids up to maxMachineId are
     * candidates, and every claimer tries the lowest id first.
     */
    private static final String SELECT_RELEASED = "select " + COLUMNS + " from cosid_machine "
            + "where namespace=? and instance_id='' and machine_id<=? order by machine_id";

    /**
     * Stable rows are never taken as expired. A row expires once its last_timestamp is at or
     * before the cut-off.
     */
    private static final String SELECT_EXPIRED = "select " + COLUMNS + " from cosid_machine "
            + "where namespace=? and instance_id<>'' and stable=0 and last_timestamp<=? and machine_id<=? "
            + "order by machine_id";

    /**
     * On an empty namespace, max still yields one row, holding SQL null; nextMachineId handles
     * that case.
     */
    private static final String SELECT_MAX_MACHINE_ID = "select max(machine_id) from cosid_machine where namespace=?";
    /**
     * revert_time starts at 0. claimNew binds the ten placeholders in this column order.
     */
    private static final String INSERT = "insert into cosid_machine (name, namespace, machine_id, last_timestamp, "
            + "instance_id, distribute_time, revert_time, stable, renew_time, watermark, lease_version) "
            + "values (?,?,?,?,?,?,0,?,?,?,?)";
    /**
     * The where clause repeats the values the row was read with, so a row changed since the select
     * updates zero rows.
     */
    private static final String TAKE = "update cosid_machine set instance_id=?, last_timestamp=?, distribute_time=?, "
            + "stable=?, renew_time=?, watermark=?, lease_version=? "
            + "where name=? and instance_id=? and last_timestamp=?";
    private static final String RENEW = "update cosid_machine set last_timestamp=?, stable=?, renew_time=?, "
            + "lease_version=? where name=? and instance_id=? and last_timestamp=?";
    /**
     * A non-stable release sets instance_id to '', which puts the row back into SELECT_RELEASED.
     */
    private static final String RELEASE = "update cosid_machine set instance_id=?, last_timestamp=?, "
            + "revert_time=?, stable=?, watermark=?, lease_version=? where name=? "
            + "and instance_id=? and last_timestamp=?";

    // Bound on candidate re-selections in takeFirst and on duplicate-key retries in claimNew.
    static final int MAX_ATTEMPTS = 32;

    /**
     * Runs of one transaction when the database reports a deadlock: the transaction is rolled
     * back before each retry, with a jittered pause between runs.
     */
    static final int MAX_DEADLOCK_ATTEMPTS = 8;
    /**
     * This is the ceiling for one deadlock pause. It is reached from the sixth run on (1 << 6 =
     * 64).
     */
    private static final int MAX_DEADLOCK_BACKOFF_MILLIS = 64;

    private final DataSource dataSource;
    private final int queryTimeoutSeconds;
    private final String serverTimeSql;

    public JdbcMachineLeaseStore(DataSource dataSource) {
        this(dataSource, JdbcSupport.DEFAULT_QUERY_TIMEOUT, MYSQL_SERVER_TIME_SQL);
    }

    /**
     * @param serverTimeSql SQL returning the server's current time in milliseconds. The MySQL
     *                      default {@link #MYSQL_SERVER_TIME_SQL} is replaced by the
     *                      {@link JdbcDialect#getServerTimeSql()} of the connected database
     *                      when that is known.
     */
    public JdbcMachineLeaseStore(DataSource dataSource, Duration queryTimeout, String serverTimeSql) {
        // This overload rejects null. Only the dialect-choosing constructor passes null.
        this(Checks.checkNotNull(serverTimeSql, "serverTimeSql can not be blank!"), dataSource, queryTimeout);
    }

    /**
     * Chooses the server time query from the connected database product.
     *
     * @param queryTimeout the per-statement query timeout
     */
    public JdbcMachineLeaseStore(DataSource dataSource, Duration queryTimeout) {
        // Null leaves the query to the connected database. The private constructor takes
        // serverTimeSql first so that its signature differs from the public three-argument one.
        this(null, dataSource, queryTimeout);
    }

    private JdbcMachineLeaseStore(@Nullable String serverTimeSql, DataSource dataSource, Duration queryTimeout) {
        this.dataSource = Checks.checkNotNull(dataSource, "dataSource can not be null!");
        this.queryTimeoutSeconds = JdbcSupport.toQueryTimeoutSeconds(queryTimeout);
        // Null is allowed, and the dialect then decides; a blank query is not allowed.
        Checks.checkArgument(serverTimeSql == null || !serverTimeSql.isBlank(), "serverTimeSql can not be blank!");
        this.serverTimeSql = serverTimeSqlOf(serverTimeSql);
        // Both probes query the database at construction, so a missing table or column fails here
        // rather than on the first claim. The stable check runs first so that a missing table is
        // reported as such.
        checkStableColumn();
        checkLeaseColumns();
    }

    /**
     * Returns the configured query unless it is missing or the MySQL default, in which case the
     * dialect of the connected database decides; the configured query is the fallback when the
     * product can not be read or has no known dialect.
     */
    private String serverTimeSqlOf(@Nullable String configured) {
        // A configured query equal to the MySQL default counts as unset, so the default never
        // overrides a known dialect of another database.
        if (configured != null && !JdbcDialect.isSameStatement(configured, MYSQL_SERVER_TIME_SQL)) {
            return configured;
        }
        String product;
        Optional<JdbcDialect> dialect;
        try (Connection connection = dataSource.getConnection()) {
            product = connection.getMetaData().getDatabaseProductName();
            dialect = JdbcDialect.ofProduct(connection, product);
        } catch (SQLException | RuntimeException metadataFailure) {
            // A metadata failure is fatal only when no query was configured.
            if (configured != null) {
                return configured;
            }
            throw new IllegalStateException("Can not read the database product to choose the server time query: "
                    + "pass one to JdbcMachineLeaseStore (cosid.machine.distributor.jdbc.server-time-sql).",
                    metadataFailure);
        }
        if (dialect.isPresent()) {
            return dialect.get().getServerTimeSql();
        }
        if (configured != null) {
            return configured;
        }
        // of(product) knows the name, but ofProduct refused this connection, so the message names
        // the compatibility-mode variant.
        String database = JdbcDialect.of(product).isPresent() ? product + " in Oracle compatibility mode" : product;
        throw new IllegalStateException("No server time query known for database [" + database
                + "]: pass one to JdbcMachineLeaseStore (cosid.machine.distributor.jdbc.server-time-sql), "
                + "a query returning the server's current time in milliseconds.");
    }

    String getServerTimeSql() {
        return serverTimeSql;
    }

    private void checkStableColumn() {
        SQLException sqlException = probe(PROBE_STABLE_COLUMN);
        if (sqlException == null) {
            return;
        }
        // The column probe also fails when the table is missing. Probing the table alone tells the
        // two cases apart.
        if (probe(PROBE_TABLE) != null) {
            throw new IllegalStateException(
                    "Table cosid_machine does not exist: create it with JdbcMachineIdInitializer "
                            + "(with JdbcDialect.getInitCosIdMachineTableSql() of your database outside MySQL).",
                    sqlException);
        }
        throw new IllegalStateException(
                "Table cosid_machine has no stable column, which JdbcMachineLeaseStore needs. "
                        + "Add it with: [" + ADD_STABLE_COLUMN_SQL + "] (MySQL) or "
                        + "[" + PostgreSqlDialect.ADD_STABLE_COLUMN_SQL + "] (PostgreSQL).",
                sqlException);
    }

    private void checkLeaseColumns() {
        SQLException sqlException = probe(PROBE_LEASE_COLUMNS);
        if (sqlException == null) {
            return;
        }
        throw new IllegalStateException("Table cosid_machine has no lease columns (renew_time, watermark, lease_version), "
                + "which JdbcMachineLeaseStore needs since 4.0. Add them with: [" + ADD_LEASE_COLUMNS_SQL
                + "] (MySQL) or [" + PostgreSqlDialect.ADD_LEASE_COLUMNS_SQL
                + "] (PostgreSQL), or JdbcDialect.getAddLeaseColumnsSql() of your database."
                + " 3.4 instances keep working with them.", sqlException);
    }

    /**
     * Returns null when the statement runs, and returns the SQLException when it fails with SQL
     * state class 42; anything else is thrown. It runs through execute, so it gets the same commit
     * handling and deadlock retries.
     */
    private SQLException probe(String sql) {
        try {
            execute(connection -> {
                try (PreparedStatement statement = JdbcSupport.prepareStatement(connection, sql, queryTimeoutSeconds)) {
                    statement.executeQuery().close();
                }
                return null;
            });
            return null;
        } catch (CosIdException exception) {
            SQLException sqlException = (SQLException) exception.getCause();
            // SQL state class 42 (syntax error or access rule violation) covers a missing table
            // or column; any other failure propagates.
            if (sqlException.getSQLState() != null && sqlException.getSQLState().startsWith("42")) {
                return sqlException;
            }
            throw exception;
        }
    }

    private <T> T execute(ConnectionCallback<T> callback) {
        // At most MAX_DEADLOCK_ATTEMPTS runs in all. Only a CosIdException caused by a deadlock
        // SQLException is retried, and executeOnce has already rolled that run back.
        for (int attempt = 1; ; attempt++) {
            try {
                return executeOnce(callback);
            } catch (CosIdException exception) {
                if (attempt >= MAX_DEADLOCK_ATTEMPTS
                        || !(exception.getCause() instanceof SQLException sqlException)
                        || !JdbcSupport.isDeadlock(sqlException)) {
                    throw exception;
                }
                pauseAfterDeadlock(attempt, exception);
            }
        }
    }

    private static void pauseAfterDeadlock(int attempt, CosIdException deadlock) {
        // Full jitter over a doubling ceiling, so colliding transactions do not retry in lockstep.
        int bound = Math.min(MAX_DEADLOCK_BACKOFF_MILLIS, 1 << attempt);
        try {
            Thread.sleep(ThreadLocalRandom.current().nextInt(1, bound + 1));
        } catch (InterruptedException interrupted) {
            // Keep the interrupt flag and rethrow the deadlock with the interruption attached.
            Thread.currentThread().interrupt();
            deadlock.addSuppressed(interrupted);
            throw deadlock;
        }
    }

    /**
     * Each run uses one connection: commit on success, rollbackIfManual on any SQLException or
     * RuntimeException from the callback. SQLExceptions, including those from getConnection and
     * close, leave wrapped in CosIdException, which execute and probe inspect.
     */
    private <T> T executeOnce(ConnectionCallback<T> callback) {
        try (Connection connection = dataSource.getConnection()) {
            try {
                T result = callback.apply(connection);
                JdbcSupport.commitIfManual(connection);
                return result;
            } catch (SQLException | RuntimeException exception) {
                JdbcSupport.rollbackIfManual(connection, exception);
                throw exception;
            }
        } catch (SQLException sqlException) {
            throw new CosIdException(sqlException.getMessage(), sqlException);
        }
    }

    /**
     * The result is always above the stored version, so each guarded update changes last_timestamp
     * and the old value stops matching. Example: stored 100, renewedAt 90, watermark 95 gives 101;
     * renewedAt 150 gives 150.
     */
    private static long nextTimestamp(long stored, long renewedAt, long watermark) {
        return Math.max(stored + 1, Math.max(renewedAt, watermark));
    }

    private static int stableValue(InstanceId instanceId) {
        return instanceId.isStable() ? 1 : 0;
    }

    /**
     * Work run on one connection inside one transaction.
     */
    @FunctionalInterface
    private interface ConnectionCallback<T> {
        T apply(Connection connection) throws SQLException;
    }

    private static final class Row {
        private final int machineId;
        /**
         * The stored {@code last_timestamp}, matched by the guarded update.
         */
        private final long lastTimestamp;
        private final String instanceId;
        private final long renewedAt;
        private final long watermark;

        /**
         * Example: last_timestamp 500 with lease_version 0 reads renewedAt = watermark = 500. A
         * row with both still at the default 0 counts as written, which gives the same result
         * because renew_time and watermark also default to 0.
         */
        private Row(int machineId, long lastTimestamp, String instanceId,
                    long renewTime, long watermark, long leaseVersion) {
            this.machineId = machineId;
            this.lastTimestamp = lastTimestamp;
            this.instanceId = instanceId;
            // lease_version equals last_timestamp only on rows this store wrote; other rows fall
            // back to last_timestamp for both the renewal time and the watermark.
            boolean writtenByLeaseStore = leaseVersion == lastTimestamp;
            this.renewedAt = writtenByLeaseStore ? renewTime : lastTimestamp;
            this.watermark = writtenByLeaseStore ? watermark : lastTimestamp;
        }
    }

    private List<Row> select(Connection connection, String sql, Object... parameters) throws SQLException {
        try (PreparedStatement statement = JdbcSupport.prepareStatement(connection, sql, queryTimeoutSeconds)) {
            for (int i = 0; i < parameters.length; i++) {
                statement.setObject(i + 1, parameters[i]);
            }
            List<Row> rows = new ArrayList<>();
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    // Column positions follow COLUMNS.
                    rows.add(new Row(resultSet.getInt(1), resultSet.getLong(2), resultSet.getString(3),
                            resultSet.getLong(4), resultSet.getLong(5), resultSet.getLong(6)));
                }
            }
            return rows;
        }
    }

    /**
     * The {@code last_timestamp} predicate makes the row CAS: losing the race updates zero rows.
     */
    private Optional<Lease> take(Connection connection, String namespace, InstanceId instanceId,
                                 Row row, long now) throws SQLException {
        // The new watermark is at least every time the row records, and at least now. Example:
        // watermark 200, renewedAt 180, last_timestamp 190, now 150 gives 200, and timestamp
        // max(191, 200) = 200.
        long watermark = Math.max(Math.max(row.watermark, row.renewedAt), Math.max(row.lastTimestamp, now));
        long timestamp = nextTimestamp(row.lastTimestamp, now, watermark);
        try (PreparedStatement statement = JdbcSupport.prepareStatement(connection, TAKE, queryTimeoutSeconds)) {
            statement.setString(1, instanceId.getInstanceId());
            statement.setLong(2, timestamp);
            statement.setLong(3, now);
            statement.setInt(4, stableValue(instanceId));
            statement.setLong(5, now);
            statement.setLong(6, watermark);
            // Writing lease_version equal to last_timestamp marks the row as written by this
            // store.
            statement.setLong(7, timestamp);
            statement.setString(8, MachineIdDistributor.namespacedMachineId(namespace, row.machineId));
            statement.setString(9, row.instanceId);
            statement.setLong(10, row.lastTimestamp);
            if (statement.executeUpdate() == 0) {
                return Optional.empty();
            }
        }
        // The lease carries timestamp as its version: the last_timestamp that the next renew or
        // release must match.
        return Optional.of(new Lease(namespace, instanceId, row.machineId, watermark, now, timestamp));
    }

    private Optional<Lease> takeFirst(Connection connection, String namespace, InstanceId instanceId,
                                      long now, ConnectionCallback<List<Row>> candidates) throws SQLException {
        // Each attempt re-runs the candidate select, so up to MAX_ATTEMPTS selects run before
        // giving up.
        for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
            List<Row> rows = candidates.apply(connection);
            if (rows.isEmpty()) {
                return Optional.empty();
            }
            for (Row row : rows) {
                Optional<Lease> lease = take(connection, namespace, instanceId, row, now);
                if (lease.isPresent()) {
                    return lease;
                }
            }
            // Every update lost: another writer moved these rows. End the transaction so the next
            // select is not answered from the same snapshot; an auto-commit connection has no
            // transaction to roll back.
            if (!connection.getAutoCommit()) {
                // This discards nothing written, because every update in this round matched zero
                // rows.
                connection.rollback();
            }
        }
        // The candidates kept moving under concurrent claims: give up.
        return Optional.empty();
    }

    @Override
    public Optional<Lease> claimSelf(String namespace, InstanceId instanceId, long now) {
        return execute(connection -> takeFirst(connection, namespace, instanceId, now,
                sameConnection -> select(sameConnection, SELECT_SELF, namespace, instanceId.getInstanceId())));
    }

    @Override
    public Optional<Lease> claimReleased(String namespace, InstanceId instanceId, int maxMachineId, long now) {
        return execute(connection -> takeFirst(connection, namespace, instanceId, now,
                sameConnection -> select(sameConnection, SELECT_RELEASED, namespace, maxMachineId)));
    }

    @Override
    public Optional<Lease> claimExpired(
            String namespace, InstanceId instanceId, int maxMachineId, long expiredBefore, long now) {
        return execute(connection -> takeFirst(connection, namespace, instanceId, now,
                sameConnection -> select(sameConnection, SELECT_EXPIRED,
                namespace, expiredBefore, maxMachineId)));
    }

    @Override
    public Optional<Lease> claimNew(String namespace, InstanceId instanceId, int maxMachineId, long now) {
        return execute(connection -> {
            for (int attempt = 1; ; attempt++) {
                // The next id is one past the namespace's highest. Gaps below it are reached only
                // through released or expired rows.
                int machineId = nextMachineId(connection, namespace);
                // Past the bound, no row is inserted.
                if (machineId > maxMachineId) {
                    return Optional.empty();
                }
                try (PreparedStatement statement = JdbcSupport.prepareStatement(connection, INSERT, queryTimeoutSeconds)) {
                    statement.setString(1, MachineIdDistributor.namespacedMachineId(namespace, machineId));
                    statement.setString(2, namespace);
                    statement.setInt(3, machineId);
                    // watermark, renew_time, last_timestamp and lease_version are all now, so the
                    // row counts as written by this store.
                    statement.setLong(4, now);
                    statement.setString(5, instanceId.getInstanceId());
                    statement.setLong(6, now);
                    statement.setInt(7, stableValue(instanceId));
                    statement.setLong(8, now);
                    statement.setLong(9, now);
                    statement.setLong(10, now);
                    statement.executeUpdate();
                    // Every column of the inserted row is known here, so nothing is read back.
                    return Optional.of(new Lease(namespace, instanceId, machineId, now, now, now));
                } catch (SQLException sqlException) {
                    // After MAX_ATTEMPTS duplicates, or on any other SQLException, the error
                    // leaves the callback and execute rolls back. Rolling back before a retry also
                    // matters on PostgreSQL, where a failed statement aborts the rest of the
                    // transaction.
                    if (JdbcSupport.isDuplicateKey(sqlException) && attempt < MAX_ATTEMPTS) {
                        // Another instance inserted this machine id first: roll back and try the next one.
                        JdbcSupport.rollbackIfManual(connection, sqlException);
                        continue;
                    }
                    throw sqlException;
                }
            }
        });
    }

    private int nextMachineId(Connection connection, String namespace) throws SQLException {
        try (PreparedStatement statement = JdbcSupport.prepareStatement(connection, SELECT_MAX_MACHINE_ID, queryTimeoutSeconds)) {
            statement.setString(1, namespace);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    return 0;
                }
                int max = resultSet.getInt(1);
                // getInt turns SQL null into 0, so wasNull tells an empty namespace (next id 0)
                // from a highest id of 0 (next id 1). Example: ids 0..4 give 5.
                return resultSet.wasNull() ? 0 : max + 1;
            }
        }
    }

    @Override
    public Optional<Lease> renew(Lease lease, long now) {
        // Computed once, outside the transaction, so a deadlock retry writes the same values. Only
        // last_timestamp, stable, renew_time and lease_version change; the stored watermark and
        // the lease's watermark stay as they were.
        long timestamp = nextTimestamp(lease.getVersion(), now, lease.getWatermark());
        boolean renewed = execute(connection -> {
            try (PreparedStatement statement = JdbcSupport.prepareStatement(connection, RENEW, queryTimeoutSeconds)) {
                statement.setLong(1, timestamp);
                // stable follows the current instance identity on every renewal.
                statement.setInt(2, stableValue(lease.getInstanceId()));
                statement.setLong(3, now);
                statement.setLong(4, timestamp);
                statement.setString(5, MachineIdDistributor.namespacedMachineId(lease.getNamespace(), lease.getMachineId()));
                statement.setString(6, lease.getInstanceId().getInstanceId());
                statement.setLong(7, lease.getVersion());
                // Zero rows means another writer changed instance_id or last_timestamp, so this
                // lease is lost.
                return statement.executeUpdate() > 0;
            }
        });
        if (!renewed) {
            return Optional.empty();
        }
        return Optional.of(new Lease(lease.getNamespace(), lease.getInstanceId(), lease.getMachineId(),
                lease.getWatermark(), now, timestamp));
    }

    @Override
    public boolean release(Lease lease, long watermark) {
        // Never lower the stored watermark.
        long newWatermark = Math.max(lease.getWatermark(), watermark);
        // The version derives from the lease's last renewal, not the current time, and is at least
        // newWatermark.
        long timestamp = nextTimestamp(lease.getVersion(), lease.getRenewedAt(), newWatermark);
        // A stable lease keeps its instance id on the row; any other lease reverts the machine id
        // to unowned.
        boolean stable = lease.isStable();
        return execute(connection -> {
            try (PreparedStatement statement = JdbcSupport.prepareStatement(connection, RELEASE, queryTimeoutSeconds)) {
                statement.setString(1, stable ? lease.getInstanceId().getInstanceId() : "");
                statement.setLong(2, timestamp);
                // revert_time records the same value as the new last_timestamp.
                statement.setLong(3, timestamp);
                statement.setInt(4, stable ? 1 : 0);
                statement.setLong(5, newWatermark);
                // Setting lease_version equal to last_timestamp keeps the row read as written by
                // this store.
                statement.setLong(6, timestamp);
                statement.setString(7, MachineIdDistributor.namespacedMachineId(lease.getNamespace(), lease.getMachineId()));
                statement.setString(8, lease.getInstanceId().getInstanceId());
                statement.setLong(9, lease.getVersion());
                return statement.executeUpdate() > 0;
            }
        });
    }

    @Override
    public long serverTime() {
        return execute(connection -> {
            try (PreparedStatement statement = JdbcSupport.prepareStatement(connection, serverTimeSql, queryTimeoutSeconds);
                 ResultSet resultSet = statement.executeQuery()) {
                // An empty result is rejected rather than read as a time.
                Checks.checkState(resultSet.next(), "serverTimeSql:[%s] returned no row!", serverTimeSql);
                // The query must return milliseconds since the epoch.
                return resultSet.getLong(1);
            }
        });
    }
}
