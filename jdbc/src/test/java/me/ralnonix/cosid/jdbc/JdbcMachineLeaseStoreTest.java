/*
 * Runs the same lease tests against H2, PostgreSQL and MariaDB, with MariaDB using the MYSQL
 * dialect. Each test starts from a freshly created cosid_machine table and a new store. The tests
 * cover the constructor's schema checks and the choice of server time query. They also cover the
 * rules of each claim: the lowest id wins, the maximum is a bound, and expiry uses an inclusive
 * cut-off. Renew and release fail once another writer has moved the version, a stable lease stays
 * with its instance, and the watermark never goes down.
 */
package me.ralnonix.cosid.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.time.Duration;

import javax.sql.DataSource;

import me.ralnonix.cosid.machine.InstanceId;
import me.ralnonix.cosid.machine.lease.Lease;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedClass;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * JUnit converts the second CSV column to the JdbcDialect constant of that name.
 */
@ParameterizedClass
@CsvSource({"h2, H2", "postgresql, POSTGRESQL", "mariadb, MYSQL"})
class JdbcMachineLeaseStoreTest {
    private static final String NAMESPACE = "orders";
    private static final int MAX = 1023;
    private static final InstanceId A = new InstanceId("a", false);
    private static final InstanceId B = new InstanceId("b", false);
    private static final InstanceId C = new InstanceId("c", false);
    // The only stable instance; every claim or release that involves it must leave its machine id
    // reserved for it.
    private static final InstanceId STABLE = new InstanceId("s", true);
    /**
     * A cosid_machine table of the time before the stable and lease columns.
     */
    private static final String TABLE_WITHOUT_STABLE = "create table cosid_machine (name varchar(100) not null primary key, "
            + "namespace varchar(100) not null, machine_id integer not null default 0, "
            + "last_timestamp bigint not null default 0, instance_id varchar(100) not null default '', "
            + "distribute_time bigint not null default 0, revert_time bigint not null default 0)";

    private final DataSource dataSource;
    private final JdbcDialect dialect;
    // Rebuilt after each table recreation, because the constructor checks the table it finds.
    private JdbcMachineLeaseStore store;

    JdbcMachineLeaseStoreTest(String database, JdbcDialect dialect) throws SQLException {
        this.dataSource = TestDatabases.dataSource(database);
        this.dialect = dialect;
    }

    @BeforeEach
    void createTable() throws SQLException {
        TestDatabases.recreateMachineTable(dataSource, dialect);
        store = new JdbcMachineLeaseStore(dataSource);
    }

    @Test
    void choosesServerTimeQueryOfConnectedDatabaseUnlessOneIsConfigured() throws SQLException {
        // Both the default constructor and the one with a timeout use the dialect's query. An
        // explicit query, such as "select 42", replaces it, and serverTime returns its value.
        assertEquals(dialect, JdbcDialect.of(dataSource).orElseThrow());
        assertEquals(dialect.getServerTimeSql(), store.getServerTimeSql());
        assertEquals(dialect.getServerTimeSql(), new JdbcMachineLeaseStore(dataSource, Duration.ofSeconds(1)).getServerTimeSql());
        assertEquals(42, new JdbcMachineLeaseStore(dataSource, Duration.ofSeconds(1), "select 42").serverTime());
    }

    @Test
    void refusesMissingColumnsAndResumesRowsWrittenBeforeThem() throws SQLException {
        // The constructor's checks go in order: the table must exist, then the stable column, then
        // the lease columns. Each missing step gives its own IllegalStateException message.
        TestDatabases.execute(dataSource, "drop table cosid_machine");
        assertRefused("Table cosid_machine does not exist");
        // An old-style row: name "orders.0" for namespace orders and machine id 0, last_timestamp
        // 500, held by instance a.
        TestDatabases.execute(dataSource, TABLE_WITHOUT_STABLE, "insert into cosid_machine "
                + "(name, namespace, machine_id, last_timestamp, instance_id) values ('orders.0', 'orders', 0, 500, 'a')");
        assertRefused("Table cosid_machine has no stable column");
        // MySQL-family databases use the store's own statement to add the column; H2 and
        // PostgreSQL use PostgreSqlDialect's.
        TestDatabases.execute(dataSource, dialect == JdbcDialect.MYSQL
                ? JdbcMachineLeaseStore.ADD_STABLE_COLUMN_SQL : PostgreSqlDialect.ADD_STABLE_COLUMN_SQL);
        assertRefused("Table cosid_machine has no lease columns");
        TestDatabases.execute(dataSource, dialect.getAddLeaseColumnsSql());

        // Instance a takes back its old row. The watermark is 500 from last_timestamp, even though
        // the claim time is 100, so a resumed row never lowers it.
        Lease lease = new JdbcMachineLeaseStore(dataSource).claimSelf(NAMESPACE, A, 100).orElseThrow();
        assertEquals(0, lease.getMachineId());
        assertEquals(500, lease.getWatermark());
    }

    private void assertRefused(String message) {
        // startsWith is used because the message may go on past the expected prefix.
        IllegalStateException refused = assertThrows(IllegalStateException.class, () -> new JdbcMachineLeaseStore(dataSource));
        assertTrue(refused.getMessage().startsWith(message), refused.getMessage());
    }

    @Test
    void claimNewTakesNextIdUpToMax() {
        // With a maximum of 2 the ids are 0, 1 and 2, so a fourth claim is empty. A first claim at
        // 1000 gets watermark 1000 and version 1000. Another namespace starts again at 0.
        Lease first = store.claimNew(NAMESPACE, A, 2, 1000).orElseThrow();
        assertEquals(0, first.getMachineId());
        assertEquals(1000, first.getWatermark());
        assertEquals(1000, first.getVersion());
        assertEquals(1, store.claimNew(NAMESPACE, B, 2, 1000).orElseThrow().getMachineId());
        assertEquals(2, store.claimNew(NAMESPACE, C, 2, 1000).orElseThrow().getMachineId());
        assertTrue(store.claimNew(NAMESPACE, STABLE, 2, 1000).isEmpty());
        assertEquals(0, store.claimNew("other", A, 2, 1000).orElseThrow().getMachineId());
    }

    @Test
    void claimNewRetriesAfterAnotherInstanceInsertedTheSameId() {
        JdbcMachineLeaseStore other = new JdbcMachineLeaseStore(dataSource);
        boolean[] raced = {false};
        // The hook runs once, before racing's first insert. It lets other claim id 0 for B first,
        // so racing's insert of 0 collides; racing must then retry and take 1. The flag keeps the
        // retry from triggering the hook again.
        JdbcMachineLeaseStore racing = new JdbcMachineLeaseStore(TestDatabases.manualCommit(dataSource, sql -> {
            if (sql.startsWith("insert") && !raced[0]) {
                raced[0] = true;
                other.claimNew(NAMESPACE, B, MAX, 1000);
            }
        }));

        assertEquals(1, racing.claimNew(NAMESPACE, A, MAX, 1000).orElseThrow().getMachineId());
        // Committed: a store on other connections sees it.
        assertEquals(1, store.claimSelf(NAMESPACE, A, 2000).orElseThrow().getMachineId());
    }

    @Test
    void claimSelfTakesBackOwnId() {
        // A takes 0 and B takes 1. B gets 1 back with renewedAt moved to 2000, while C, which
        // holds nothing, gets empty.
        store.claimNew(NAMESPACE, A, MAX, 1000);
        Lease own = store.claimNew(NAMESPACE, B, MAX, 1000).orElseThrow();

        Lease again = store.claimSelf(NAMESPACE, B, 2000).orElseThrow();
        assertEquals(own.getMachineId(), again.getMachineId());
        assertEquals(2000, again.getRenewedAt());
        assertTrue(store.claimSelf(NAMESPACE, C, 2000).isEmpty());
    }

    @Test
    void claimReleasedTakesLowestReleasedIdUpToMax() {
        // A, B and C take 0, 1 and 2; then 2 is released before 1.
        store.claimNew(NAMESPACE, A, MAX, 1000);
        Lease one = store.claimNew(NAMESPACE, B, MAX, 1000).orElseThrow();
        Lease two = store.claimNew(NAMESPACE, C, MAX, 1000).orElseThrow();
        assertTrue(store.release(two, 1500));
        assertTrue(store.release(one, 1500));

        // A maximum of 0 leaves only id 0, which is still held, so nothing is found.
        assertTrue(store.claimReleased(NAMESPACE, STABLE, 0, 2000).isEmpty());
        // The lowest released id wins, whatever the order of release, and a stable instance may
        // take it.
        assertEquals(1, store.claimReleased(NAMESPACE, STABLE, MAX, 2000).orElseThrow().getMachineId());
        assertEquals(2, store.claimReleased(NAMESPACE, A, MAX, 2000).orElseThrow().getMachineId());
        assertTrue(store.claimReleased(NAMESPACE, B, MAX, 2000).isEmpty());
    }

    @Test
    void claimExpiredTakesLowestNonStableIdAtOrBeforeCutOff() {
        // STABLE gets 0 and A gets 1, both written at 1000.
        store.claimNew(NAMESPACE, STABLE, MAX, 1000);
        store.claimNew(NAMESPACE, A, MAX, 1000);

        // A cut-off of 999 lies before the write, so nothing has expired; at 1000 the cut-off is
        // inclusive. Id 0 is skipped because it is stable, so B takes 1, and its new write at 2000
        // leaves nothing for C.
        assertTrue(store.claimExpired(NAMESPACE, B, MAX, 999, 2000).isEmpty());
        Lease expired = store.claimExpired(NAMESPACE, B, MAX, 1000, 2000).orElseThrow();
        assertEquals(1, expired.getMachineId());
        assertTrue(store.claimExpired(NAMESPACE, C, MAX, 1000, 2000).isEmpty());
    }

    @Test
    void renewExtendsLeaseUntilAnotherInstanceTakesIt() {
        Lease lease = store.claimNew(NAMESPACE, A, MAX, 1000).orElseThrow();

        // Renewal raises the version, so renewing the old copy of the lease again finds a
        // different version and fails.
        Lease renewed = store.renew(lease, 2000).orElseThrow();
        assertEquals(2000, renewed.getRenewedAt());
        assertTrue(renewed.getVersion() > lease.getVersion());
        assertTrue(store.renew(lease, 2500).isEmpty());

        // The renewed version used as the cut-off makes the lease count as expired. Once B has it,
        // A's renew and release both fail.
        store.claimExpired(NAMESPACE, B, MAX, renewed.getVersion(), 3000).orElseThrow();
        assertTrue(store.renew(renewed, 4000).isEmpty());
        assertFalse(store.release(renewed, 4000));
    }

    @Test
    void releaseOfStableLeaseKeepsItsInstance() {
        Lease lease = store.claimNew(NAMESPACE, STABLE, MAX, 1000).orElseThrow();

        // Release reports success, but the id stays reserved. It is neither released nor expired
        // for others, even at cut-off 5000, and the stable instance gets 0 back.
        assertTrue(store.release(lease, 1500));
        assertTrue(store.claimReleased(NAMESPACE, A, MAX, 2000).isEmpty());
        assertTrue(store.claimExpired(NAMESPACE, A, MAX, 5000, 6000).isEmpty());
        assertEquals(0, store.claimSelf(NAMESPACE, STABLE, 2000).orElseThrow().getMachineId());
    }

    @Test
    void watermarkNeverGoesDown() {
        // Releasing at 5000 sets the floor. B's claim at 2000 still carries at least 5000, and a
        // later release with 100 leaves it at 5000 or more.
        Lease lease = store.claimNew(NAMESPACE, A, MAX, 1000).orElseThrow();
        assertTrue(store.release(lease, 5000));

        Lease taken = store.claimReleased(NAMESPACE, B, MAX, 2000).orElseThrow();
        assertTrue(taken.getWatermark() >= 5000, "watermark " + taken.getWatermark());
        assertTrue(store.release(taken, 100));
        assertTrue(store.claimReleased(NAMESPACE, A, MAX, 3000).orElseThrow().getWatermark() >= 5000);
    }

    @Test
    void serverTimeIsDatabaseClock() {
        // The same 5 second tolerance between the database clock and the JVM clock.
        assertTrue(Math.abs(store.serverTime() - System.currentTimeMillis()) < 5000);
    }
}
