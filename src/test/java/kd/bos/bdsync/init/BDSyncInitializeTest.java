/*
 * Drives `BDSyncInitialize` end to end against live PostgreSQL and MySQL routes. Each test creates
 * source tables with native SQL, registers the entity's route and tables, and runs `initialize` or
 * one of its steps toward a destination route. It then compares the columns, keys, indexes and
 * rows on both sides. JUnit makes a new instance, and so a new initializer, for each test method.
 * The tables are dropped on all four routes after every test, so one test's leftovers cannot feed
 * the next.
 */
package kd.bos.bdsync.init;

import static kd.bos.TestSupport.sql;
import static kd.bos.bdsync.BDSyncSupport.columns;
import static kd.bos.bdsync.BDSyncSupport.entity;
import static kd.bos.bdsync.BDSyncSupport.info;
import static kd.bos.bdsync.BDSyncSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.TestSupport;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.RowInfo;
import kd.bos.dts.rateofprogress.Rateofprogress;
import kd.bos.dts.rateofprogress.RateofprogressFactory;
import kd.bos.exception.KDException;
import kd.bos.orm.datasync.DestinationTransRule;

public class BDSyncInitializeTest {

    private final BDSyncInitialize initialize = new BDSyncInitialize(new DestinationTransRule());

    @BeforeClass
    public static void load() {
        // Loads the connection settings and binds the request context once, before any route is
        // touched.
        TestSupport.load();
    }

    @After
    public void clean() {
        // Every table name any test uses is dropped on every route, including the destination
        // copies the initializer made.
        for (String route : new String[] {"es_pg1", "es_pg2", "es_my1", "es_my2"}) {
            for (String table : new String[] {"t_bd_pg", "t_bd_my", "t_bd_h", "t_bd_none", "t_bd_m", "t_bd_e", "t_bd_p"}) {
                sql(route, "drop table if exists " + table);
            }
        }
    }

    /** PostgreSQL to PostgreSQL, through PostgreSQLTableCreater; the old destination table goes first. */
    @Test
    public void createsPostgreSQLTable() {
        // The source has a default, a NOT NULL column, a scale-2 numeric and a secondary index, so
        // each can be checked in the copy. Row 2 leaves fqty null, and both rows take fname's
        // default.
        sql("es_pg1", "create table t_bd_pg (fid bigint primary key, fname varchar(50) default 'x' not null, fqty numeric(10,2), ftime timestamp)",
                "create index idx_t_bd_pg_name on t_bd_pg (fname)", "insert into t_bd_pg (fid, fqty) values (1, 1.5), (2, null)");
        // An unrelated table of the same name on the destination. The column comparison below
        // passes only if `initialize` replaced it.
        sql("es_pg2", "create table t_bd_pg (fold int)");
        entity("bd_pg", "es_pg1", "t_bd_pg");
        initialize.initialize(info("bd_pg", "es_pg2", null));
        assertEquals(columns("es_pg1", "t_bd_pg"), columns("es_pg2", "t_bd_pg"));
        assertEquals(Collections.singletonList("fid"), DB.getPrimaryKeys(DBRoute.of("es_pg2"), "t_bd_pg"));
        String indexes = "select indexdef from pg_indexes where tablename = 't_bd_pg' order by indexname";
        assertEquals(rows("es_pg1", indexes), rows("es_pg2", indexes));
        // 1.5 in numeric(10,2) reads back as 1.50, and fname holds the default 'x' in both rows,
        // so the stored values were copied as they are.
        assertEquals(Arrays.asList("1|x|1.50", "2|x|null"), rows("es_pg2", "select fid, fname, fqty from t_bd_pg order by fid"));
    }

    /** MySQL to MySQL, through MySQLTableCreater: SHOW CREATE TABLE carries keys and indexes. */
    @Test
    public void createsMySQLTable() {
        sql("es_my1", "create table t_bd_my (fid bigint primary key, fname varchar(50) default 'x' not null, fqty decimal(10,2), key idx_t_bd_my_name (fname))",
                "insert into t_bd_my (fid, fqty) values (1, 1.5)");
        // A stale table of the same name that `initialize` must replace.
        sql("es_my2", "create table t_bd_my (fold int)");
        entity("bd_my", "es_my1", "t_bd_my");
        initialize.initialize(info("bd_my", "es_my2", null));
        String show = "show create table t_bd_my";
        // The index must appear by name in the destination's DDL, and then the whole statements
        // must match.
        assertTrue(rows("es_my2", show).get(0).contains("KEY `idx_t_bd_my_name` (`fname`)"));
        assertEquals(rows("es_my1", show), rows("es_my2", show));
        assertEquals(Collections.singletonList("1|x|1.50"), rows("es_my2", "select * from t_bd_my"));
    }

    /**
     * Hybrid: PostgreSQL to MySQL and back to PostgreSQL through the Loader and the KSQL
     * Executor; a table the source lacks is dropped and not created.
     */
    @Test
    public void createsAcrossTypes() {
        // A composite key over a bigint and a varchar, plus one row carrying a value in every
        // column.
        sql("es_pg1", "create table t_bd_h (fid bigint, fname varchar(50) not null, fqty numeric(10,2), ftime timestamp, fint int,"
                + " primary key (fid, fname))", "insert into t_bd_h values (1, 'a', 2.5, '2024-05-06 07:08:09', 3)");
        entity("bd_h", "es_pg1", "t_bd_h");
        initialize.initialize(info("bd_h", "es_my1", null));
        // The expected MySQL shape: bigint keeps precision 19, numeric(10,2) becomes
        // decimal(10,2), timestamp becomes datetime, and int reports precision 10. The two key
        // columns are NOT NULL with no default.
        assertEquals(Arrays.asList("fid|bigint|null|19|0|NO|null", "fname|varchar|50|null|null|NO|null", "fqty|decimal|null|10|2|YES|NULL",
                "ftime|datetime|null|null|null|YES|NULL", "fint|int|null|10|0|YES|NULL"), columns("es_my1", "t_bd_h"));
        assertEquals(Arrays.asList("fid", "fname"), DB.getPrimaryKeys(DBRoute.of("es_my1"), "t_bd_h"));

        // The MySQL copy now serves as the source of a second entity. The trip back to PostgreSQL
        // must therefore rebuild the original column definitions, the composite key and the row.
        entity("bd_h2", "es_my1", "t_bd_h");
        initialize.initialize(info("bd_h2", "es_pg2", null));
        assertEquals(columns("es_pg1", "t_bd_h"), columns("es_pg2", "t_bd_h"));
        assertEquals(Arrays.asList("fid", "fname"), DB.getPrimaryKeys(DBRoute.of("es_pg2"), "t_bd_h"));
        assertEquals(rows("es_pg1", "select * from t_bd_h"), rows("es_pg2", "select * from t_bd_h"));

        // t_bd_none exists on the destination but not on es_pg1. The empty column list afterwards
        // shows it was dropped and not created again.
        sql("es_my1", "create table t_bd_none (fold int)");
        entity("bd_none", "es_pg1", "t_bd_none");
        initialize.initCreateEntityMeta(info("bd_none", "es_my1", null));
        assertEquals(Collections.emptyList(), columns("es_my1", "t_bd_none"));
    }

    @Test(expected = KDException.class)
    public void refusesTheSameDatabase() {
        entity("bd_same", "es_pg1", "t_bd_pg");
        initialize.initCreateEntityMeta(info("bd_same", "es_pg1", null));
    }

    /**
     * With progress: the first run records the lowest and highest fseq; a later run keeps the
     * destination table and copies only the rows past the highest.
     */
    @Test
    public void resumesFromRecordedProgress() {
        // A batch size of 2 means three source rows need more than one batch. It is cleared in
        // `finally`, so later tests get the default.
        System.setProperty("dts.bdsync.init.batchsize", "2");
        try {
            sql("es_pg1", "create table t_bd_p (fid int primary key, fseq int)", "insert into t_bd_p values (1, 30), (2, 10), (3, 20)");
            entity("bd_p", "es_pg1", "t_bd_p");
            // fseq is the timing field. The recorded low and high are 10 and 30, taken from fseq
            // values, not from fid order.
            initialize.initialize(info("bd_p", "es_pg2", "fseq"));
            Rateofprogress progress = RateofprogressFactory.get(DtsUtils.getEntitySplitKey("bd_p", "db", "es_pg2", "rule"));
            assertEquals(Arrays.asList(10, 30), Arrays.asList(progress.getRatePosition().getLowObject(), progress.getRatePosition().getHighObject()));

            // Row 4 lies past the high mark of 30. Row 9 exists only on the destination, so if it
            // survives, the table was kept and not recreated.
            sql("es_pg1", "insert into t_bd_p values (4, 40)");
            sql("es_pg2", "insert into t_bd_p values (9, 5)");
            initialize.initialize(info("bd_p", "es_pg2", "fseq"));
            // Rows 1 to 3 appear once, so only fseq 40 was copied, and the high mark moves to 40.
            assertEquals(Arrays.asList("1|30", "2|10", "3|20", "4|40", "9|5"), rows("es_pg2", "select * from t_bd_p order by fid"));
            assertEquals(40, progress.getRatePosition().getHighObject());
        } finally {
            System.clearProperty("dts.bdsync.init.batchsize");
        }
    }

    /** Each batch's rows go to their own tables; a key the first row lacks is null. */
    @Test
    public void transmitsBatches() {
        // t_bd_e has no key, so two entry rows for fid 1 can sit side by side.
        sql("es_pg1", "create table t_bd_m (fid int primary key, fname varchar(20))", "create table t_bd_e (fid int, fentryid int, fqty int)");
        entity("bd_tx", "es_pg1", "t_bd_m,t_bd_e");
        initialize.initialize(info("bd_tx", "es_pg2", null));
        // The third t_bd_m row has only fid, so its fname comes out null.
        initialize.doTransmitData(Arrays.asList(row("t_bd_m", "fid", 1, "fname", "a"), row("t_bd_e", "fid", 1, "fentryid", 10, "fqty", 5),
                row("t_bd_m", "fid", 2)));
        // This separate batch's only row lacks fqty, so fqty is null for fentryid 11.
        initialize.doTransmitData(Collections.singletonList(row("t_bd_e", "fid", 1, "fentryid", 11)));
        assertEquals(Arrays.asList("1|a", "2|null"), rows("es_pg2", "select * from t_bd_m order by fid"));
        assertEquals(Arrays.asList("1|10|5", "1|11|null"), rows("es_pg2", "select * from t_bd_e order by fentryid"));
    }

    /** The destination tables are dropped and the progress cleared. */
    @Test
    public void deletesEntity() {
        sql("es_pg1", "create table t_bd_p (fid int primary key, fseq int)", "insert into t_bd_p values (1, 1)");
        entity("bd_del", "es_pg1", "t_bd_p");
        // The progress handle is fetched before the run and read after it, so it sees what
        // `initialize` recorded and what `deleteEntity` cleared.
        Rateofprogress progress = RateofprogressFactory.get(DtsUtils.getEntitySplitKey("bd_del", "db", "es_pg2", "rule"));
        initialize.initialize(info("bd_del", "es_pg2", "fseq"));
        assertEquals(1, progress.getRatePosition().getHighObject());
        initialize.deleteEntity(info("bd_del", "es_pg2", "fseq"));
        assertEquals(Collections.emptyList(), columns("es_pg2", "t_bd_p"));
        assertNull(progress.getRatePosition());
    }

    @Test
    public void batchSizeFromSetting() {
        // A number sets the batch size. A value that doesn't parse, or no property at all, gives
        // 1000.
        System.setProperty("dts.bdsync.init.batchsize", "7");
        assertEquals(7, initialize.getBatchSize());
        System.setProperty("dts.bdsync.init.batchsize", "seven");
        assertEquals(1000, initialize.getBatchSize());
        System.clearProperty("dts.bdsync.init.batchsize");
        assertEquals(1000, initialize.getBatchSize());
    }

    /**
     * Pairs alternating names and values into an insertion-ordered map, so column order follows
     * the arguments. Every row carries entity number bd_tx.
     */
    private static RowInfo row(String table, Object... columnValues) {
        Map<String, Object> data = new LinkedHashMap<>();
        for (int i = 0; i < columnValues.length; i += 2) {
            data.put((String) columnValues[i], columnValues[i + 1]);
        }
        return new RowInfo(table, "bd_tx", data);
    }
}
