/*
 * Holds PostgreSQL SQL for the id segment table and the machine lease table. The machine table
 * carries the lease columns JdbcMachineLeaseStore probes for at construction, and its error
 * messages quote this class's migration statements.
 */
package me.ralnonix.cosid.jdbc;

public final class PostgreSqlDialect {
    /**
     * Epoch seconds, so last_fetch_time is in seconds while SERVER_TIME_SQL gives milliseconds.
     */
    private static final String NOW_EPOCH_SECONDS = "cast(extract(epoch from now()) as bigint)";

    /**
     * Only constants: not instantiable.
     */
    private PostgreSqlDialect() {
    }

    public static final String INIT_COSID_TABLE_SQL = "create table if not exists cosid\n"
            + "(\n"
            + "    name            varchar(100) not null,\n"
            + "    last_max_id     bigint       not null default 0,\n"
            + "    last_fetch_time bigint       not null default 0,\n"
            + "    constraint cosid_pk primary key (name)\n"
            + ")";
    public static final String INIT_ID_SEGMENT_SQL = "insert into cosid (name, last_max_id, last_fetch_time) values (?, ?, "
            + NOW_EPOCH_SECONDS + ")";
    public static final String INCREMENT_MAX_ID_SQL = "update cosid set last_max_id=(last_max_id + ?),last_fetch_time="
            + NOW_EPOCH_SECONDS + " where name = ?";
    public static final String FETCH_MAX_ID_SQL = "select last_max_id from cosid where name = ?";
    /**
     * One round trip: with last_max_id 100 and a step of 10, the update stores and returns 110.
     */
    public static final String INCREMENT_AND_FETCH_MAX_ID_SQL = INCREMENT_MAX_ID_SQL + " returning last_max_id";
    /**
     * The name primary key makes a second insert of the same namespaced machine id fail as a
     * duplicate key, which claimNew retries with the next id.
     */
    public static final String INIT_COSID_MACHINE_TABLE_SQL = "create table if not exists cosid_machine\n"
            + "(\n"
            + "    name            varchar(100) not null,\n"
            + "    namespace       varchar(100) not null,\n"
            + "    machine_id      integer      not null default 0,\n"
            + "    last_timestamp  bigint       not null default 0,\n"
            + "    instance_id     varchar(100) not null default '',\n"
            + "    distribute_time bigint       not null default 0,\n"
            + "    revert_time     bigint       not null default 0,\n"
            + "    stable          smallint     not null default 0,\n"
            + "    renew_time      bigint       not null default 0,\n"
            + "    watermark       bigint       not null default 0,\n"
            + "    lease_version   bigint       not null default 0,\n"
            + "    constraint cosid_machine_pk primary key (name)\n"
            + ")";

    public static final String INIT_NAMESPACE_IDX_SQL = "create index if not exists idx_namespace on cosid_machine (namespace)";

    public static final String INIT_INSTANCE_ID_IDX_SQL = "create index if not exists idx_instance_id on cosid_machine (instance_id)";

    /**
     * Unlike the MySQL form, if not exists lets it rerun on a table that already has the column.
     */
    public static final String ADD_STABLE_COLUMN_SQL = "alter table cosid_machine add column if not exists stable smallint not null default 0";

    /**
     * Plain bigint, as PostgreSQL has no unsigned types.
     */
    public static final String ADD_LEASE_COLUMNS_SQL =
            "alter table cosid_machine add column if not exists renew_time bigint not null default 0, "
                    + "add column if not exists watermark bigint not null default 0, "
                    + "add column if not exists lease_version bigint not null default 0";
    /**
     * clock_timestamp() reads the current clock; now() would stay fixed at the transaction's
     * start.
     */
    public static final String SERVER_TIME_SQL = "select cast(extract(epoch from clock_timestamp()) * 1000 as bigint)";
}
