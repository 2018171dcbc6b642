/*
 * Maps a JDBC connection's reported database product to one of four fixed SQL sets for the id
 * segment table cosid and the machine table cosid_machine. It also swaps a statement that still
 * equals the MySQL default for the detected database's own form. Detection flows from a DataSource
 * or Connection through the product name, and for H2 runs a mode query that rejects Oracle
 * compatibility mode. Statements are compared after a normalization that ignores spacing and
 * trailing semicolons, so a reformatted copy of a built-in statement still counts as that
 * statement. Each constant holds its statements in fixed constructor order and exposes them
 * through getters.
 */
package me.ralnonix.cosid.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;

import javax.sql.DataSource;

import me.ralnonix.cosid.internal.Checks;

import org.jspecify.annotations.Nullable;

/**
 * Built-in JDBC dialects providing the default SQL statements for each supported database.
 */
public enum JdbcDialect {
    /**
     * MySQL constant. It has no single-statement increment-and-fetch, so the fifth argument is
     * null and callers must run the separate update and select. Its indexes are declared inside
     * the create table. Timestamps use unix_timestamp() in seconds, and the server time adds the
     * millisecond part of now(3); for example, a microsecond field of 123000 adds 123.
     */
    MYSQL(
            // language=mysql
            """
                    create table if not exists cosid
                    (
                        name            varchar(100) not null comment '{namespace}.{name}',
                        last_max_id     bigint unsigned not null default 0,
                        last_fetch_time bigint unsigned not null default 0,
                        constraint cosid_pk
                            primary key (name)
                    ) engine = InnoDB;""",
            // language=mysql
            "insert into cosid (name, last_max_id,last_fetch_time) value (?, ?,unix_timestamp());",
            "update cosid set last_max_id=(last_max_id + ?),last_fetch_time=unix_timestamp() where name = ?;",
            // language=mysql
            "select last_max_id from cosid where name = ?;",
            null,
            // language=mysql
            """
                    create table if not exists cosid_machine
                    (
                        name            varchar(100)     not null comment '{namespace}.{machine_id}',
                        namespace       varchar(100)     not null,
                        machine_id      integer unsigned not null default 0,
                        last_timestamp  bigint unsigned  not null default 0,
                        instance_id     varchar(100)     not null default '',
                        distribute_time bigint unsigned  not null default 0,
                        revert_time     bigint unsigned  not null default 0,
                        stable          tinyint          not null default 0,
                        renew_time      bigint unsigned  not null default 0,
                        watermark       bigint unsigned  not null default 0,
                        lease_version   bigint unsigned  not null default 0,
                        constraint cosid_machine_pk
                            primary key (name),
                        key idx_namespace (namespace),
                        key idx_instance_id (instance_id)
                    ) engine = InnoDB;""",
            "",
            "",
            // language=mysql
            "alter table cosid_machine add column renew_time bigint unsigned not null default 0, add column watermark bigint unsigned not null default 0, add column lease_version bigint unsigned not null default 0",
            // language=mysql
            "select unix_timestamp() * 1000 + floor(microsecond(now(3)) / 1000)"),
    /**
     * PostgreSQL constant. The update ... returning last_max_id form yields the new maximum in one
     * round trip. Server time uses clock_timestamp(), which keeps advancing within a transaction,
     * while last_fetch_time uses now(), which stays at the transaction start.
     */
    POSTGRESQL(
            // language=postgresql
            """
                    create table if not exists cosid
                    (
                        name            varchar(100) not null,
                        last_max_id     bigint       not null default 0,
                        last_fetch_time bigint       not null default 0,
                        constraint cosid_pk primary key (name)
                    )""",
            // language=postgresql
            "insert into cosid (name, last_max_id, last_fetch_time) values (?, ?, cast(extract(epoch from now()) as bigint))",
            // language=postgresql
            "update cosid set last_max_id=(last_max_id + ?),last_fetch_time=cast(extract(epoch from now()) as bigint) where name = ?",
            // language=postgresql
            "select last_max_id from cosid where name = ?",
            // language=postgresql
            "update cosid set last_max_id=(last_max_id + ?),last_fetch_time=cast(extract(epoch from now()) as bigint) where name = ? returning last_max_id",
            // language=postgresql
            """
                    create table if not exists cosid_machine
                    (
                        name            varchar(100) not null,
                        namespace       varchar(100) not null,
                        machine_id      integer      not null default 0,
                        last_timestamp  bigint       not null default 0,
                        instance_id     varchar(100) not null default '',
                        distribute_time bigint       not null default 0,
                        revert_time     bigint       not null default 0,
                        stable          smallint     not null default 0,
                        renew_time      bigint       not null default 0,
                        watermark       bigint       not null default 0,
                        lease_version   bigint       not null default 0,
                        constraint cosid_machine_pk primary key (name)
                    )""",
            // language=postgresql
            "create index if not exists idx_namespace on cosid_machine (namespace)",
            // language=postgresql
            "create index if not exists idx_instance_id on cosid_machine (instance_id)",
            // language=postgresql
            "alter table cosid_machine add column if not exists renew_time bigint not null default 0, add column if not exists watermark bigint not null default 0, add column if not exists lease_version bigint not null default 0",
            // language=postgresql
            "select cast(extract(epoch from clock_timestamp()) * 1000 as bigint)"),
    /**
     * H2 constant built from H2Sql pieces. select ... from final table (update ...) reads the row
     * as it is after the update, which gives the new maximum in a single statement.
     */
    H2(
            H2Sql.INIT_COSID_TABLE_SQL,
            H2Sql.INIT_ID_SEGMENT_SQL,
            H2Sql.INCREMENT_MAX_ID_SQL,
            // language=H2
            "select last_max_id from cosid where name = ?",
            H2Sql.INCREMENT_AND_FETCH_MAX_ID_SQL,
            // language=H2
            """
                    create table if not exists cosid_machine
                    (
                        name            varchar(100) not null,
                        namespace       varchar(100) not null,
                        machine_id      integer      not null default 0,
                        last_timestamp  bigint       not null default 0,
                        instance_id     varchar(100) not null default '',
                        distribute_time bigint       not null default 0,
                        revert_time     bigint       not null default 0,
                        stable          smallint     not null default 0,
                        renew_time      bigint       not null default 0,
                        watermark       bigint       not null default 0,
                        lease_version   bigint       not null default 0,
                        constraint cosid_machine_pk primary key (name)
                    )""",
            // language=H2
            "create index if not exists idx_namespace on cosid_machine (namespace)",
            // language=H2
            "create index if not exists idx_instance_id on cosid_machine (instance_id)",
            H2Sql.ADD_LEASE_COLUMNS_SQL,
            H2Sql.SERVER_TIME_SQL),
    /**
     * SQL Server constant. Table and index creation are wrapped in object_id and sys.indexes
     * checks so repeated runs skip existing objects. output inserted.last_max_id returns the
     * updated value from the update itself.
     */
    SQL_SERVER(
            SqlServerSql.INIT_COSID_TABLE_SQL,
            SqlServerSql.INIT_ID_SEGMENT_SQL,
            SqlServerSql.INCREMENT_MAX_ID_SQL,
            // language=SQLServer
            "select last_max_id from cosid where name = ?",
            SqlServerSql.INCREMENT_AND_FETCH_MAX_ID_SQL,
            SqlServerSql.INIT_COSID_MACHINE_TABLE_SQL,
            SqlServerSql.INIT_NAMESPACE_IDX_SQL,
            SqlServerSql.INIT_INSTANCE_ID_IDX_SQL,
            SqlServerSql.ADD_LEASE_COLUMNS_SQL,
            SqlServerSql.SERVER_TIME_SQL);

    /**
     * Shared H2 fragments. EPOCH_SECONDS is concatenated into the insert and update so that
     * last_fetch_time holds whole epoch seconds, as in the other dialects.
     */
    private static final class H2Sql {

        /**
         * floor drops the fractional part of the epoch value before the cast to bigint, so a time
         * 0.9 seconds past a whole second stores that whole second.
         */
        static final String EPOCH_SECONDS = "cast(floor(extract(epoch from current_timestamp)) as bigint)";
        static final String INIT_COSID_TABLE_SQL = """
                create table if not exists cosid
                (
                    name            varchar(100) not null,
                    last_max_id     bigint       not null default 0,
                    last_fetch_time bigint       not null default 0,
                    constraint cosid_pk primary key (name)
                )""";
        static final String INIT_ID_SEGMENT_SQL = "insert into cosid (name, last_max_id, last_fetch_time) values (?, ?, " + EPOCH_SECONDS + ")";
        static final String INCREMENT_MAX_ID_SQL = "update cosid set last_max_id=(last_max_id + ?),last_fetch_time=" + EPOCH_SECONDS + " where name = ?";
        static final String INCREMENT_AND_FETCH_MAX_ID_SQL = "select last_max_id from final table (update cosid set last_max_id=(last_max_id + ?),last_fetch_time=" + EPOCH_SECONDS + " where name = ?)";
        /**
         * H2 adds the three lease columns through a single parenthesized add column list.
         */
        static final String ADD_LEASE_COLUMNS_SQL = "alter table cosid_machine add column (renew_time bigint not null default 0, watermark bigint not null default 0, lease_version bigint not null default 0)";
        /**
         * current_timestamp(3) keeps millisecond precision; multiplying the epoch by 1000 and
         * flooring gives whole epoch milliseconds.
         */
        static final String SERVER_TIME_SQL = "select cast(floor(extract(epoch from current_timestamp(3)) * 1000) as bigint)";
    }

    /**
     * Shared SQL Server fragments; EPOCH_SECONDS counts seconds since 1970 using UTC time from
     * sysutcdatetime.
     */
    private static final class SqlServerSql {

        static final String EPOCH_SECONDS = "datediff_big(second, '19700101', sysutcdatetime())";
        static final String INIT_COSID_TABLE_SQL = """
                if object_id(N'cosid', N'U') is null
                create table cosid
                (
                    name            varchar(100) not null,
                    last_max_id     bigint       not null default 0,
                    last_fetch_time bigint       not null default 0,
                    constraint cosid_pk primary key (name)
                )""";
        static final String INIT_ID_SEGMENT_SQL = "insert into cosid (name, last_max_id, last_fetch_time) values (?, ?, " + EPOCH_SECONDS + ")";
        static final String INCREMENT_MAX_ID_SQL = "update cosid set last_max_id=(last_max_id + ?),last_fetch_time=" + EPOCH_SECONDS + " where name = ?";
        static final String INCREMENT_AND_FETCH_MAX_ID_SQL = "update cosid set last_max_id=(last_max_id + ?),last_fetch_time=" + EPOCH_SECONDS + " output inserted.last_max_id where name = ?";
        static final String INIT_COSID_MACHINE_TABLE_SQL = """
                if object_id(N'cosid_machine', N'U') is null
                create table cosid_machine
                (
                    name            varchar(100) not null,
                    namespace       varchar(100) not null,
                    machine_id      integer      not null default 0,
                    last_timestamp  bigint       not null default 0,
                    instance_id     varchar(100) not null default '',
                    distribute_time bigint       not null default 0,
                    revert_time     bigint       not null default 0,
                    stable          smallint     not null default 0,
                    renew_time      bigint       not null default 0,
                    watermark       bigint       not null default 0,
                    lease_version   bigint       not null default 0,
                    constraint cosid_machine_pk primary key (name)
                )""";
        static final String INIT_NAMESPACE_IDX_SQL = "if not exists (select 1 from sys.indexes where name = 'idx_namespace' and object_id = object_id(N'cosid_machine')) create index idx_namespace on cosid_machine (namespace)";
        static final String INIT_INSTANCE_ID_IDX_SQL = "if not exists (select 1 from sys.indexes where name = 'idx_instance_id' and object_id = object_id(N'cosid_machine')) create index idx_instance_id on cosid_machine (instance_id)";
        static final String ADD_LEASE_COLUMNS_SQL = "alter table cosid_machine add renew_time bigint not null default 0, watermark bigint not null default 0, lease_version bigint not null default 0";
        /**
         * Milliseconds since 1970 exceed the int range that plain datediff returns, hence
         * datediff_big, which returns bigint.
         */
        static final String SERVER_TIME_SQL = "select datediff_big(millisecond, '19700101', sysutcdatetime())";
    }

    /**
     * Statements for each constant, filled in positional constructor order; an argument placed in
     * the wrong position in a constant would silently swap two statements.
     */
    private final String initCosIdTableSql;
    private final String initIdSegmentSql;
    private final String incrementMaxIdSql;
    /**
     * In every dialect this select differs from the others only by a trailing semicolon, which
     * normalize removes, so ofSegmentStatements relies on incrementMaxIdSql to tell the dialects
     * apart.
     */
    private final String fetchMaxIdSql;
    /**
     * Null only for MYSQL, so callers of the getter must handle the absent single-statement form.
     */
    private final @Nullable String incrementAndFetchMaxIdSql;
    private final String initCosIdMachineTableSql;
    private final String initNamespaceIdxSql;
    private final String initInstanceIdIdxSql;
    private final String addLeaseColumnsSql;
    /**
     * Must return epoch milliseconds in a single column, as the getter documents.
     */
    private final String serverTimeSql;
    // Reads the compatibility mode of an H2 database.
    static final String H2_MODE_SQL = "select setting_value from information_schema.settings where setting_name = 'MODE'";
    /**
     * Caps the H2 mode probe at five seconds; a query timeout is an SQLException, so it ends in
     * the catch and reads as not Oracle mode.
     */
    private static final int H2_MODE_QUERY_TIMEOUT_SECONDS = 5;

    /**
     * Stores the statements as given; only incrementAndFetchMaxIdSql may be null, and every
     * constant passes non-null values for the rest.
     */
    JdbcDialect(String initCosIdTableSql,
                String initIdSegmentSql,
                String incrementMaxIdSql,
                String fetchMaxIdSql,
                @Nullable String incrementAndFetchMaxIdSql,
                String initCosIdMachineTableSql,
                String initNamespaceIdxSql,
                String initInstanceIdIdxSql,
                String addLeaseColumnsSql,
                String serverTimeSql) {
        this.initCosIdTableSql = initCosIdTableSql;
        this.initIdSegmentSql = initIdSegmentSql;
        this.incrementMaxIdSql = incrementMaxIdSql;
        this.fetchMaxIdSql = fetchMaxIdSql;
        this.incrementAndFetchMaxIdSql = incrementAndFetchMaxIdSql;
        this.initCosIdMachineTableSql = initCosIdMachineTableSql;
        this.initNamespaceIdxSql = initNamespaceIdxSql;
        this.initInstanceIdIdxSql = initInstanceIdIdxSql;
        this.addLeaseColumnsSql = addLeaseColumnsSql;
        this.serverTimeSql = serverTimeSql;
    }

    /**
     * Matches the product name by case-insensitive substring, except H2, which must equal "h2"
     * exactly; a null or unrecognized name gives empty. For example, "MariaDB" lowercases to
     * "mariadb" and maps to MYSQL, and "Microsoft SQL Server" matches "sql server".
     */
    public static Optional<JdbcDialect> of(@Nullable String databaseProductName) {
        if (databaseProductName == null) {
            return Optional.empty();
        }
        String product = databaseProductName.toLowerCase(Locale.ROOT);
        if (product.contains("mysql") || product.contains("mariadb")) {
            return Optional.of(MYSQL);
        }
        if (product.contains("postgres")) {
            return Optional.of(POSTGRESQL);
        }
        if (product.equals("h2")) {
            // H2 in Oracle compatibility mode reports the same product name; ofProduct rejects it.
            return Optional.of(H2);
        }
        if (product.contains("sql server")) {
            return Optional.of(SQL_SERVER);
        }
        return Optional.empty();
    }

    /**
     * Opens one connection only for detection and closes it through try-with-resources after the
     * H2 mode query has also run on it. An SQLException from getConnection or from reading
     * metadata propagates to the caller.
     */
    public static Optional<JdbcDialect> of(DataSource dataSource) throws SQLException {
        Checks.checkNotNull(dataSource, "dataSource can not be null!");
        try (Connection connection = dataSource.getConnection()) {
            return ofConnection(connection);
        }
    }

    /**
     * Returns the first dialect, in declaration order, whose increment and fetch statements both
     * normalize equal to the given pair. For example, the PostgreSQL increment with a trailing
     * semicolon and extra spaces still matches POSTGRESQL, while any customized text yields empty.
     */
    static Optional<JdbcDialect> ofSegmentStatements(String incrementMaxIdSql,
                                                     String fetchMaxIdSql) {
        for (JdbcDialect dialect : values()) {
            if (isSameStatement(incrementMaxIdSql, dialect.incrementMaxIdSql)
                    && isSameStatement(fetchMaxIdSql, dialect.fetchMaxIdSql)) {
                return Optional.of(dialect);
            }
        }
        return Optional.empty();
    }

    /**
     * Compares the two statements after normalization. Two nulls count as equal and a single null
     * as different. Case is kept, so "SELECT" and "select" are different statements.
     */
    public static boolean isSameStatement(@Nullable String configured, @Nullable String builtIn) {
        if (configured == null || builtIn == null) {
            return configured == builtIn;
        }
        return normalize(configured).equals(normalize(builtIn));
    }

    /**
     * Canonicalizes spacing. For example, "select last_max_id from cosid where name = ?;" becomes
     * "select last_max_id from cosid where name=?". Whitespace inside string literals is collapsed
     * as well.
     */
    private static String normalize(String sql) {
        String normalized = sql.trim().replaceAll("\\s+", " ");
        // The loop strips any number of trailing semicolons, even with spaces between them: "x ;
        // ;" becomes "x ;" and then "x".
        while (normalized.endsWith(";")) {
            normalized = normalized.substring(0, normalized.length() - 1).trim();
        }
        // One pass of each replace is enough because runs of whitespace are already single spaces:
        // " , " first becomes ", " and then ",". Spaces around + and other operators are kept.
        return normalized.replace(" ,", ",")
                .replace(", ", ",")
                .replace(" =", "=")
                .replace("= ", "=")
                .replace("( ", "(")
                .replace(" )", ")");
    }

    /**
     * Reads the product name from the connection metadata; an SQLException from getMetaData
     * propagates to the caller.
     */
    static Optional<JdbcDialect> ofConnection(Connection connection) throws SQLException {
        return ofProduct(connection, connection.getMetaData().getDatabaseProductName());
    }

    /**
     * Maps the name first, so the mode query on the connection runs only when the name maps to H2.
     */
    static Optional<JdbcDialect> ofProduct(Connection connection, @Nullable String databaseProductName) {
        Optional<JdbcDialect> dialect = of(databaseProductName);
        // H2 in Oracle mode yields empty, so callers fall back exactly as they do for an unknown
        // product.
        if (dialect.isPresent() && dialect.get() == H2 && isH2OracleMode(connection)) {
            return Optional.empty();
        }
        return dialect;
    }

    /**
     * True only when the MODE setting reads oracle, ignoring case and surrounding spaces. Any
     * SQLException or runtime failure, including a timeout, counts as not Oracle mode, so
     * detection keeps H2.
     */
    static boolean isH2OracleMode(Connection connection) {
        try (Statement statement = connection.createStatement()) {
            statement.setQueryTimeout(H2_MODE_QUERY_TIMEOUT_SECONDS);
            try (ResultSet resultSet = statement.executeQuery(H2_MODE_SQL)) {
                // A missing row makes next() false. String.valueOf turns a null setting into
                // "null", which never equals oracle.
                return resultSet.next() && "oracle".equalsIgnoreCase(String.valueOf(resultSet.getString(1)).trim());
            }
        } catch (SQLException | RuntimeException ignore) {
            return false;
        }
    }

    /**
     * Keeps a customized statement and replaces one that still equals the MySQL default with the
     * detected dialect's counterpart, chosen by ofDialect. For example, with configured equal to
     * MYSQL.getIncrementMaxIdSql() on a PostgreSQL connection and ofDialect set to
     * JdbcDialect::getIncrementMaxIdSql, the PostgreSQL update is returned.
     */
    static String statementFor(
            Connection connection,
            String configured,
            String mysqlDefault,
            Function<JdbcDialect, String> ofDialect) {
        if (!isSameStatement(configured, mysqlDefault)) {
            return configured;
        }
        // MYSQL is filtered out because the configured text already is its statement. An unknown
        // product, H2 in Oracle mode, or a null from ofDialect (which Optional.map turns into
        // empty) all fall back to configured.
        try {
            return ofConnection(connection)
                    .filter(dialect -> dialect != MYSQL)
                    .map(ofDialect)
                    .orElse(configured);
        } catch (SQLException | RuntimeException ignore) {
            // Detection errors never surface to the caller; the configured statement is used
            // unchanged.
            return configured;
        }
    }

    public String getInitCosIdTableSql() {
        return initCosIdTableSql;
    }

    public String getInitIdSegmentSql() {
        return initIdSegmentSql;
    }

    public String getIncrementMaxIdSql() {
        return incrementMaxIdSql;
    }

    public String getFetchMaxIdSql() {
        return fetchMaxIdSql;
    }

    /**
     * Null for MYSQL; the other dialects return a statement that both updates and returns the new
     * last_max_id.
     */
    public @Nullable String getIncrementAndFetchMaxIdSql() {
        return incrementAndFetchMaxIdSql;
    }

    public String getInitCosIdMachineTableSql() {
        return initCosIdMachineTableSql;
    }

    public String getInitNamespaceIdxSql() {
        return initNamespaceIdxSql;
    }

    public String getInitInstanceIdIdxSql() {
        return initInstanceIdIdxSql;
    }

    /**
     * Adds renew_time, watermark and lease_version with default 0 to a cosid_machine table that
     * was created without them.
     */
    public String getAddLeaseColumnsSql() {
        return addLeaseColumnsSql;
    }

    /**
     * SQL statement that reads the database server's current time as epoch milliseconds in a single
     * column.
     */
    public String getServerTimeSql() {
        return serverTimeSql;
    }
}
