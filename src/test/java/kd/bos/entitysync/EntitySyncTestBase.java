/*
 * Every helper works on the sys route that startAll prepares, so that setup must finish first. The
 * save methods insert rows directly and return the bill rebuilt from them by entityBill or
 * tableBill. A test can then compare a fresh read of the same id with what a task wrote. row and
 * column are query helpers on sys.
 */
package kd.bos.entitysync;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import cdcstub.CDCStubServer;
import kd.bos.TestSupport;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entitysync.task.entity.EntitySyncBill;
import kd.bos.entitysync.task.entity.EntitySyncEntry;
import kd.bos.entitysync.task.entity.TableSyncBill;
import kd.bos.id.ID;

/**
 * Starts the CDC stand-in, loads the shipped sys schema into an emptied sys database, and saves
 * bills as the host's form saves them. Source tables t_es_a and t_es_b exist in es_pg1 and es_my1.
 */
public abstract class EntitySyncTestBase {

    protected static final DBRoute SYS = DBRoute.of("sys");
    protected static CDCStubServer cdc;

    @BeforeClass
    public static void startAll() throws IOException {
        System.setProperty("entitysync.billscan.starttime", "0");
        TestSupport.load();
        cdc = CDCStubServer.start();
        System.setProperty("cdc.url", cdc.getUrl());
        // The path is relative, so tests must run with the module root as the working directory.
        String schema = new String(Files.readAllBytes(Paths.get("src/main/resources/entitysync-sys-schema.sql")), StandardCharsets.UTF_8);
        // Comment lines are removed first ((?m) makes ^ and $ match at each line), then the text
        // is cut at every semicolon. A script "-- note\ncreate table a (x int);\n" gives "create
        // table a (x int)" and a blank tail that the check below skips. Statements therefore must
        // hold no semicolon inside a literal.
        for (String statement : schema.replaceAll("(?m)^--.*$", "").split(";")) {
            if (statement.trim().length() > 0) {
                TestSupport.sql("sys", statement);
            }
        }
        // Empties the bill, entry and CDC connection and scheme tables, so each class starts with
        // none of them whatever the script left.
        TestSupport.sql("sys", "delete from t_cbs_entitysyncconfig", "delete from t_cbs_entitysynctable", "delete from t_cbs_tablesyncconfig",
                "delete from t_cbs_cdc_conninfo", "delete from t_cbs_cdc_schemainfo");
        // t_es_missing is dropped so it is known to be absent; the two source tables are created
        // only if absent, so their rows persist.
        for (String route : new String[]{"es_pg1", "es_my1"}) {
            TestSupport.sql(route, "drop table if exists t_es_missing", "create table if not exists t_es_a (fid bigint)",
                    "create table if not exists t_es_b (fid bigint)");
        }
    }

    @AfterClass
    public static void stopAll() {
        cdc.stop();
    }

    /**
     * Runs a scan task on a thread of its own, as the service's scheduler does.
     */
    protected static void scan(Runnable task) {
        Thread thread = new Thread(task);
        thread.start();
        try {
            // Joining makes the task's writes visible before the test reads sys. An exception
            // thrown by the task ends only its thread and is not rethrown here.
            thread.join();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes a PREPARE bill dated one second back and one PREPARE entry per table, each with a new
     * entry id; with no tables the bill has no entries. entityBill does not read fignorefail back.
     */
    protected static EntitySyncBill saveEntityBill(String entity, String source, String target, String ignoreFail, String... tables) {
        long id = ID.genLongId();
        DB.execute(SYS, "insert into t_cbs_entitysyncconfig (fid,fentitynumber,fsourceroute,ftargetroute,fsyncstatus,fignorefail,fcreatetime) values (?,?,?,?,?,?,?)",
                new Object[]{id, entity, source, target, "PREPARE", ignoreFail, new Date(System.currentTimeMillis() - 1000)});
        for (String table : tables) {
            DB.execute(SYS, "insert into t_cbs_entitysynctable (fid,fentryid,ftable,ftablesyncstatus) values (?,?,?,?)",
                    new Object[]{id, ID.genLongId(), table, "PREPARE"});
        }
        return entityBill(id);
    }

    /**
     * The bill as it stands in sys, with its entries.
     */
    protected static EntitySyncBill entityBill(long id) {
        EntitySyncBill bill = new EntitySyncBill();
        // id must name a saved bill: row gives null when nothing matches, and the first getString
        // then throws. tableBill has the same rule.
        Row row = row("select * from t_cbs_entitysyncconfig where fid = ?", id);
        bill.setId(id);
        bill.setEntityNumber(row.getString("fentitynumber"));
        bill.setSourceRoute(row.getString("fsourceroute"));
        bill.setTargetRoute(row.getString("ftargetroute"));
        bill.setSyncStatus(row.getString("fsyncstatus"));
        List<EntitySyncEntry> entries = new ArrayList<>();
        // Entries come ordered by entry id, each carrying the header id.
        try (DataSet dataSet = DB.queryDataSet("test", SYS, "select * from t_cbs_entitysynctable where fid = ? order by fentryid", new Object[]{id})) {
            for (Row entryRow : dataSet) {
                EntitySyncEntry entry = new EntitySyncEntry();
                entry.setId(id);
                entry.setEntryId(entryRow.getLong("fentryid"));
                entry.setTable(entryRow.getString("ftable"));
                entry.setTableSyncStatus(entryRow.getString("ftablesyncstatus"));
                entry.setTaskID(entryRow.getString("ftaskid"));
                entries.add(entry);
            }
        }
        bill.setEntry(entries);
        return bill;
    }

    protected static TableSyncBill saveTableBill(String source, String target, String table) {
        long id = ID.genLongId();
        DB.execute(SYS, "insert into t_cbs_tablesyncconfig (fid,fsourceroute,ftargetroute,ftable,fsyncstatus,fcreatetime) values (?,?,?,?,?,?)",
                new Object[]{id, source, target, table, "PREPARE", new Date(System.currentTimeMillis() - 1000)});
        return tableBill(id);
    }

    protected static TableSyncBill tableBill(long id) {
        Row row = row("select * from t_cbs_tablesyncconfig where fid = ?", id);
        TableSyncBill bill = new TableSyncBill();
        bill.setId(id);
        bill.setSourceRoute(row.getString("fsourceroute"));
        bill.setTargetRoute(row.getString("ftargetroute"));
        bill.setTable(row.getString("ftable"));
        bill.setTaskID(row.getString("ftaskid"));
        bill.setSyncStatus(row.getString("fsyncstatus"));
        return bill;
    }

    /**
     * Returns the first row only, or null when there is none; the data set is closed either way.
     */
    protected static Row row(String sql, Object... params) {
        try (DataSet dataSet = DB.queryDataSet("test", SYS, sql, params)) {
            return dataSet.hasNext() ? dataSet.next() : null;
        }
    }

    protected static List<String> column(String sql, Object... params) {
        List<String> values = new ArrayList<>();
        try (DataSet dataSet = DB.queryDataSet("test", SYS, sql, params)) {
            for (Row row : dataSet) {
                // The column name is cut from the SQL: from index 7, just past "select ", to the
                // next space. "select ftable from t_cbs_entitysynctable" gives "ftable", so the
                // query must start with "select " and one plain column name.
                values.add(row.getString(sql.substring(7, sql.indexOf(' ', 7))));
            }
        }
        return values;
    }
}
