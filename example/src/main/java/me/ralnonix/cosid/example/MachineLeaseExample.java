/*
 * Claims a machine id for the instance named on the command line, through a JDBC store or a Redis
 * store, and prints each step. main picks the store from the first argument, and run takes its
 * claim time from the store's own clock. run tries claimSelf, claimReleased, claimExpired and
 * claimNew in that order and stops at the first one that returns a lease. It then renews that
 * lease and releases it. For JDBC, the table and its indexes are created before the store is
 * built.
 */
package me.ralnonix.cosid.example;

import java.net.URI;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.Optional;

import javax.sql.DataSource;

import me.ralnonix.cosid.jdbc.JdbcDialect;
import me.ralnonix.cosid.jdbc.JdbcMachineLeaseStore;
import me.ralnonix.cosid.machine.InstanceId;
import me.ralnonix.cosid.machine.lease.Lease;
import me.ralnonix.cosid.machine.lease.MachineLeaseStore;
import me.ralnonix.cosid.spring.redis.RedisCommandTimeout;
import me.ralnonix.cosid.spring.redis.SpringRedisMachineLeaseStore;

import org.h2.jdbcx.JdbcDataSource;
import org.mariadb.jdbc.MariaDbDataSource;
import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Claims a machine id the way a distributor would, renews the lease and releases it, printing each
 * result.
 * <p>
 * Arguments: a target (a JDBC URL of H2, PostgreSQL or MariaDB, with user and password in the URL
 * where the database needs them, or redis://host:port), a namespace and an instance id.
 */
public final class MachineLeaseExample {
    /**
     * Passed as maxMachineId to every claim. Since claimNew starts at 0 and goes no further than
     * this, a namespace has room for 1024 machine ids.
     */
    private static final int MAX_MACHINE_ID = 1023;

    private MachineLeaseExample() {
    }

    public static void main(String[] args) throws SQLException {
        if (args.length != 3) {
            System.err.println("usage: MachineLeaseExample <jdbc-url|redis://host:port> <namespace> <instance-id>");
            // Exit status 2 marks a usage error; System.exit does not return, so nothing below
            // runs with the wrong number of arguments.
            System.exit(2);
        }
        String target = args[0];
        // The instance is not stable, so releasing its lease frees the machine id for others
        // instead of keeping it for this instance.
        InstanceId instanceId = new InstanceId(args[2], false);
        if (!target.startsWith("redis://")) {
            run(jdbcStore(target), args[1], instanceId);
            return;
        }
        // Only the host and port of the URI are used; getPort is -1 when the URI has no port.
        URI redis = URI.create(target);
        LettuceConnectionFactory connectionFactory = new LettuceConnectionFactory(
                new RedisStandaloneConfiguration(redis.getHost(), redis.getPort()));
        // Outside a Spring container nothing calls the InitializingBean hook, so it is called here
        // before the template uses the factory. The finally block destroys the factory even when
        // run throws.
        connectionFactory.afterPropertiesSet();
        try {
            run(new SpringRedisMachineLeaseStore(new StringRedisTemplate(connectionFactory),
                    new RedisCommandTimeout(Duration.ofSeconds(5))), args[1], instanceId);
        } finally {
            connectionFactory.destroy();
        }
    }

    /**
     * The driver's DataSource, with cosid_machine created by the connected database's own
     * statements, which leave an existing table as it is.
     */
    private static MachineLeaseStore jdbcStore(String url) throws SQLException {
        DataSource dataSource;
        // Any URL that is neither H2 nor PostgreSQL goes to the MariaDB driver.
        if (url.startsWith("jdbc:h2:")) {
            JdbcDataSource h2 = new JdbcDataSource();
            h2.setURL(url);
            dataSource = h2;
        } else if (url.startsWith("jdbc:postgresql:")) {
            PGSimpleDataSource postgresql = new PGSimpleDataSource();
            postgresql.setURL(url);
            dataSource = postgresql;
        } else {
            dataSource = new MariaDbDataSource(url);
        }
        // The dialect comes from the connected database, not from the URL; no match ends with
        // IllegalArgumentException naming the URL.
        JdbcDialect dialect = JdbcDialect.of(dataSource).orElseThrow(() -> new IllegalArgumentException("No dialect for " + url));
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            // The table comes before the two index statements because the indexes are built on it.
            for (String sql : new String[]{dialect.getInitCosIdMachineTableSql(), dialect.getInitNamespaceIdxSql(),
                    dialect.getInitInstanceIdIdxSql()}) {
                // An empty statement is skipped, because a dialect whose create table already
                // holds the indexes gives empty index statements.
                if (!sql.isEmpty()) {
                    statement.execute(sql);
                }
            }
        }
        // The schema is created before the store is built, because the store's constructor refuses
        // a table that is missing or lacks columns.
        return new JdbcMachineLeaseStore(dataSource);
    }

    private static void run(MachineLeaseStore store, String namespace, InstanceId instanceId) {
        // One server time serves all four claims, so they share a single clock reading. The expiry
        // cut-off is one minute before it: with now at 100000, leases last written at or before
        // 40000 count as expired.
        long now = store.serverTime();
        System.out.println("serverTime: " + now);
        // Optional.or calls its supplier only when the result so far is empty. So a later claim
        // runs, and is printed, only when every earlier claim found nothing.
        Optional<Lease> lease = print("claimSelf", store.claimSelf(namespace, instanceId, now))
                .or(() -> print("claimReleased", store.claimReleased(namespace, instanceId, MAX_MACHINE_ID, now)))
                .or(() -> print("claimExpired",
                        store.claimExpired(namespace, instanceId, MAX_MACHINE_ID, now - 60_000, now)))
                .or(() -> print("claimNew", store.claimNew(namespace, instanceId, MAX_MACHINE_ID, now)));
        // All four claims come back empty when every id up to the maximum is held by a lease newer
        // than the cut-off.
        if (lease.isEmpty()) {
            System.out.println("no machine id left in namespace " + namespace);
            return;
        }
        // Renewal reads the clock again, so renewedAt moves past the claim time. The result is
        // empty when another writer took the lease in between.
        Optional<Lease> renewed = print("renew", store.renew(lease.get(), store.serverTime()));
        // When renewal fails, the claimed lease is released instead; its version no longer matches
        // what is stored, so release should print false.
        Lease held = renewed.orElse(lease.get());
        // The watermark given is the current server time, which is at or above the time of any id
        // made under this lease so far.
        System.out.println("release: " + store.release(held, store.serverTime()));
    }

    /**
     * Returns the same Optional it printed, so each call can sit inside the or-chain above.
     */
    private static Optional<Lease> print(String operation, Optional<Lease> lease) {
        System.out.println(operation + ": " + lease.map(held -> "machineId=" + held.getMachineId()
                + " watermark=" + held.getWatermark() + " renewedAt=" + held.getRenewedAt()
                + " version=" + held.getVersion()).orElse("none"));
        return lease;
    }
}
