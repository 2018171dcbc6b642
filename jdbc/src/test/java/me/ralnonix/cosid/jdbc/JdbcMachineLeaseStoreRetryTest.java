/*
 * Checks two failure paths of JdbcMachineLeaseStore. The first test runs claimNew through a
 * DataSource that raises a deadlock on chosen statements; it expects a retry after one deadlock,
 * and a CosIdException once MAX_DEADLOCK_ATTEMPTS attempts all fail. The second test expects the
 * query timeout to cut short a slow server time query.
 */
package me.ralnonix.cosid.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.sql.SQLTransactionRollbackException;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import me.ralnonix.cosid.CosIdException;
import me.ralnonix.cosid.machine.InstanceId;

import org.junit.jupiter.api.Test;

class JdbcMachineLeaseStoreRetryTest {
    private static final InstanceId A = new InstanceId("a", false);

    @Test
    void deadlockIsRetriedAtMostMaxDeadlockAttemptsTimes() throws SQLException {
        DataSource h2 = TestDatabases.dataSource("h2");
        TestDatabases.recreateMachineTable(h2, JdbcDialect.H2);
        JdbcMachineLeaseStore store = new JdbcMachineLeaseStore(h2);
        // The number of deadlocks still to raise: with 1, the first "select max" fails and the
        // second runs.
        AtomicInteger deadlocks = new AtomicInteger(1);
        AtomicInteger runs = new AtomicInteger();
        JdbcMachineLeaseStore deadlocking = new JdbcMachineLeaseStore(TestDatabases.manualCommit(h2, sql -> {
            if (sql.startsWith("select max")) {
                runs.incrementAndGet();
                if (deadlocks.getAndDecrement() > 0) {
                    // SQL state 40001 and vendor code 1213 are both codes that
                    // JdbcSupport.isDeadlock treats as a deadlock.
                    throw new SQLTransactionRollbackException("Deadlock found", "40001", 1213);
                }
            }
        }));

        assertEquals(0, deadlocking.claimNew("orders", A, 1023, 1000).orElseThrow().getMachineId());
        // Two runs means one failed attempt followed by one retry that succeeded.
        assertEquals(2, runs.get());
        // A store on ordinary connections finds the id, which shows that the retried claim was
        // committed.
        assertEquals(0, store.claimSelf("orders", A, 2000).orElseThrow().getMachineId());

        // Every attempt now deadlocks, so the retries run out after exactly MAX_DEADLOCK_ATTEMPTS
        // runs and the failure surfaces as CosIdException.
        deadlocks.set(Integer.MAX_VALUE);
        runs.set(0);
        assertThrows(CosIdException.class, () -> deadlocking.claimNew("orders", A, 1023, 3000));
        assertEquals(JdbcMachineLeaseStore.MAX_DEADLOCK_ATTEMPTS, runs.get());
    }

    @Test
    void statementsEndAtQueryTimeout() throws SQLException {
        DataSource postgresql = TestDatabases.dataSource("postgresql");
        TestDatabases.recreateMachineTable(postgresql, JdbcDialect.POSTGRESQL);
        // The query sleeps 3 seconds. Returning in under 2 seconds shows that the 500 ms timeout
        // ended it, not the sleep.
        JdbcMachineLeaseStore store = new JdbcMachineLeaseStore(postgresql, Duration.ofMillis(500),
                "select cast(extract(epoch from clock_timestamp()) * 1000 as bigint) from pg_sleep(3)");

        long start = System.nanoTime();
        assertThrows(CosIdException.class, store::serverTime);
        assertTrue(System.nanoTime() - start < Duration.ofSeconds(2).toNanos());
    }
}
