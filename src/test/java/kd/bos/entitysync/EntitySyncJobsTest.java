/*
 * Exercises the entity sync handlers and the scheduled scan tasks against the sys database's
 * config, CDC connection and scheme tables. Each test saves bills through the base class and
 * pushes them through `handleNormal`, `handleRetry` or `TableHandler.reinitTable`. It then runs
 * scan tasks and reads status, task id, error message and retry count from the config tables. That
 * follows a bill through PREPARE, RUNNING, FINISH and FAIL. The CDC service and its task ids
 * persist between the calls within a test, so later steps see what earlier ones started.
 */
package kd.bos.entitysync;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.TestSupport;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.entitysync.cdc.entity.CDCConInfo;
import kd.bos.entitysync.cdc.entity.CDCConInfoReq;
import kd.bos.entitysync.cdc.service.CDCSyncServiceFactory;
import kd.bos.entitysync.common.EntitySyncServiceHelper;
import kd.bos.entitysync.service.Hanlder;
import kd.bos.entitysync.service.HanlderFactory;
import kd.bos.entitysync.service.TableHandler;
import kd.bos.entitysync.task.EntityScanPrepareTask;
import kd.bos.entitysync.task.EntityScanRunningTask;
import kd.bos.entitysync.task.EntityScanSuccessTask;
import kd.bos.entitysync.task.TableScanPrepareTask;
import kd.bos.entitysync.task.TableScanRunningTask;
import kd.bos.entitysync.task.entity.EntitySyncBill;
import kd.bos.entitysync.task.entity.TableSyncBill;

/**
 * The handler chain, re-initialisation and the background scans, on bills saved as the host's
 * form saves them, against the CDC stand-in and the sys database.
 */
public class EntitySyncJobsTest extends EntitySyncTestBase {

    /**
     * One handler from the factory, taking entity bills and table bills alike.
     */
    private final Hanlder handler = HanlderFactory.getHandler();

    private static String status(long id) {
        return row("select fsyncstatus from t_cbs_entitysyncconfig where fid = ?", id).getString("fsyncstatus");
    }

    private static String tableStatus(long id) {
        return row("select fsyncstatus from t_cbs_tablesyncconfig where fid = ?", id).getString("fsyncstatus");
    }

    /**
     * Builds the option map `handleRetry` reads. The tests pass retryButton or isFromTask set to
     * true.
     */
    private static Map<String, Object> params(String key, Object value) {
        Map<String, Object> params = new HashMap<>();
        params.put(key, value);
        return params;
    }

    @Test
    public void normalEntityBillConnectsStartsTheSchemeAndAppendsItsTables() {
        // Two tables on a PostgreSQL source going to a MySQL target.
        EntitySyncBill bill = saveEntityBill("bd_normal", "es_pg1", "es_my2", "0", "t_es_a", "t_es_b");
        handler.handleNormal(bill, null);

        // Both routes get a connection row with status SUCCESS and a task id starting with c.
        assertEquals(asList("SUCCESS", "SUCCESS"), column("select fstatus from t_cbs_cdc_conninfo where froute in ('es_pg1','es_my2') and ftaskid like 'c%'"));
        Row scheme = row("select * from t_cbs_cdc_schemainfo where froute = 'es_pg1'");
        assertEquals("RUNNING", scheme.getString("fstate"));
        assertNotNull(scheme.getString("ftaskid"));
        // Each table entry gets its own task id and the status RUNNING, and the bill rolls up to
        // RUNNING.
        assertEquals(asList("RUNNING", "RUNNING"), column("select ftablesyncstatus from t_cbs_entitysynctable where fid = ? and ftaskid is not null", bill.getId()));
        assertEquals("RUNNING", status(bill.getId()));

        // The running scan finds both tables done and rolls the bill up to FINISH.
        scan(new EntityScanRunningTask());
        assertEquals("FINISH", status(bill.getId()));
        // a normal call for tables CDC has already finished rolls the bill up at once
        EntitySyncBill again = saveEntityBill("bd_normal2", "es_pg1", "es_my2", "0", "t_es_a");
        handler.handleNormal(again, null);
        assertEquals("FINISH", status(again.getId()));
    }

    @Test
    public void failedTableFailsTheBillAndOnlyTheTaskRetryCountsIt() {
        // t_es_missing doesn't exist on the source, so its task fails on the scan while t_es_a
        // finishes.
        EntitySyncBill bill = saveEntityBill("bd_missing", "es_pg1", "es_pg2", "0", "t_es_a", "t_es_missing");
        handler.handleNormal(bill, new HashMap<>());
        assertEquals("RUNNING", status(bill.getId()));

        scan(new EntityScanRunningTask());
        Row row = row("select * from t_cbs_entitysyncconfig where fid = ?", bill.getId());
        assertEquals("FAIL", row.getString("fsyncstatus"));
        // The bill's error message starts with the failing table's name and a colon.
        assertTrue(row.getString("ferrormsg"), row.getString("ferrormsg").startsWith("t_es_missing:"));

        // A retry from the button resumes the bill but leaves the retry count at 0.
        handler.handleRetry(entityBill(bill.getId()), params("retryButton", true));
        assertEquals(Integer.valueOf(0), row("select fretrycount from t_cbs_entitysyncconfig where fid = ?", bill.getId()).getInteger("fretrycount"));
        // the failed table was resumed, the finished one kept
        assertEquals("RUNNING", status(bill.getId()));

        // The table still doesn't exist, so it fails again. The prepare scan's retry then raises
        // the count to 1.
        scan(new EntityScanRunningTask());
        scan(new EntityScanPrepareTask());
        assertEquals(Integer.valueOf(1), row("select fretrycount from t_cbs_entitysyncconfig where fid = ?", bill.getId()).getInteger("fretrycount"));
    }

    @Test
    public void retryTakesOnlyPrepareAndFailedBills() {
        // The bill is forced to FINISH while its entry keeps the PREPARE it was saved with. A task
        // retry leaves that entry untouched.
        EntitySyncBill bill = saveEntityBill("bd_done", "es_pg1", "es_pg2", "0", "t_es_b");
        DB.execute(SYS, "update t_cbs_entitysyncconfig set fsyncstatus = 'FINISH' where fid = ?", new Object[]{bill.getId()});
        handler.handleRetry(entityBill(bill.getId()), params("isFromTask", true));
        assertEquals(asList("PREPARE"), column("select ftablesyncstatus from t_cbs_entitysynctable where fid = ?", bill.getId()));

        TableSyncBill tableBill = saveTableBill("es_pg1", "es_pg2", "t_es_b");
        DB.execute(SYS, "update t_cbs_tablesyncconfig set fsyncstatus = 'FINISH' where fid = ?", new Object[]{tableBill.getId()});
        // A FINISH table bill likewise gets no task id from a task retry.
        handler.handleRetry(tableBill(tableBill.getId()), params("isFromTask", true));
        assertNull(tableBill(tableBill.getId()).getTaskID());
    }

    @Test
    public void tableBillIsAppendedRetriedAndFinishedByTheScans() {
        // Dropped first, so the table is missing when the bill starts and its task fails on the
        // first scan.
        TestSupport.sql("es_my1", "drop table if exists t_es_late");
        TableSyncBill bill = saveTableBill("es_my1", "es_my2", "t_es_late");
        handler.handleNormal(bill, null);
        assertEquals("RUNNING", tableStatus(bill.getId()));
        assertNotNull(tableBill(bill.getId()).getTaskID());

        scan(new TableScanRunningTask());
        assertEquals("FAIL", tableStatus(bill.getId()));

        // Once the table exists, the prepare scan retries the FAIL bill back to RUNNING, and the
        // running scan finishes it.
        TestSupport.sql("es_my1", "create table t_es_late (fid bigint)");
        scan(new TableScanPrepareTask());
        assertEquals("RUNNING", tableStatus(bill.getId()));
        scan(new TableScanRunningTask());
        assertEquals("FINISH", tableStatus(bill.getId()));
        TestSupport.sql("es_my1", "drop table t_es_late");
    }

    @Test
    public void reinitialisingRunsTheTablesAgainOrFailsWithCodeAndMessage() {
        EntitySyncBill bill = saveEntityBill("bd_reinit", "es_pg1", "es_pg2", "0", "t_es_a", "t_es_b");
        handler.handleNormal(bill, null);
        scan(new EntityScanRunningTask());
        // Reinitialising a finished bill puts it, and both its tables, back to RUNNING.
        new TableHandler().reinitTable(entityBill(bill.getId()));
        assertEquals("RUNNING", status(bill.getId()));
        assertEquals(asList("RUNNING", "RUNNING"), column("select ftablesyncstatus from t_cbs_entitysynctable where fid = ?", bill.getId()));

        // A 99-character task id that CDC doesn't know makes the reinit of t_es_b fail and the
        // bill FAIL.
        String unknown = String.join("", Collections.nCopies(99, "y"));
        DB.execute(SYS, "update t_cbs_entitysynctable set ftaskid = ? where fid = ? and ftable = 't_es_b'", new Object[]{unknown, bill.getId()});
        new TableHandler().reinitTable(entityBill(bill.getId()));
        assertEquals("FAIL", status(bill.getId()));
        String failMsg = row("select ffailmsg from t_cbs_entitysynctable where fid = ? and ftable = 't_es_b'", bill.getId()).getString("ffailmsg");
        // With this id the stored fail message must be exactly 151 characters, so any change to
        // how the message is built or cut shows up here.
        assertEquals(151, failMsg.length());

        TableSyncBill tableBill = saveTableBill("es_pg1", "es_pg2", "t_es_a");
        // A task id CDC doesn't know makes the table bill's reinit fail too.
        DB.execute(SYS, "update t_cbs_tablesyncconfig set ftaskid = 'nope' where fid = ?", new Object[]{tableBill.getId()});
        new TableHandler().reinitTable(tableBill(tableBill.getId()));
        Row row = row("select * from t_cbs_tablesyncconfig where fid = ?", tableBill.getId());
        assertEquals("FAIL", row.getString("fsyncstatus"));
        // The error must be a name of word characters and dots, a colon, then text containing the
        // task id.
        assertTrue(row.getString("ferrormsg"), row.getString("ferrormsg").matches("[\\w.]+:.*nope.*"));
    }

    @Test
    public void upperCaseTableNamesAreResumedAndReinitialised() {
        // The bills name the tables in upper case, while the database table is lower case.
        // t_es_upper doesn't exist yet, so both bills fail on the scans.
        TestSupport.sql("es_pg1", "drop table if exists t_es_upper");
        EntitySyncBill bill = saveEntityBill("bd_upper", "es_pg1", "es_pg2", "0", "T_ES_A", "T_ES_UPPER");
        TableSyncBill tableBill = saveTableBill("es_pg1", "es_my2", "T_ES_UPPER");
        handler.handleNormal(bill, null);
        handler.handleNormal(tableBill, null);
        scan(new EntityScanRunningTask());
        scan(new TableScanRunningTask());
        assertEquals(asList("FAIL", "FAIL"), asList(status(bill.getId()), tableStatus(tableBill.getId())));

        // Once the table exists, both retries resume the bills under their upper-case names.
        TestSupport.sql("es_pg1", "create table t_es_upper (fid bigint)");
        handler.handleRetry(entityBill(bill.getId()), params("retryButton", true));
        handler.handleRetry(tableBill(tableBill.getId()), params("retryButton", true));
        assertEquals(asList("RUNNING", "RUNNING"), asList(status(bill.getId()), tableStatus(tableBill.getId())));

        // Reinit finds both entries by their upper-case names as well.
        new TableHandler().reinitTable(entityBill(bill.getId()));
        assertEquals("RUNNING", status(bill.getId()));
        assertEquals(asList("RUNNING", "RUNNING"), column("select ftablesyncstatus from t_cbs_entitysynctable where fid = ?", bill.getId()));
        TestSupport.sql("es_pg1", "drop table t_es_upper");
    }

    @Test
    public void successScanFailsAFinishedBillWhoseTableCdcReportsFailed() {
        // `if not exists` lets a leftover from an earlier run be reused.
        TestSupport.sql("es_pg1", "create table if not exists t_es_gone (fid bigint)");
        EntitySyncBill bill = saveEntityBill("bd_gone", "es_pg1", "es_pg2", "0", "t_es_gone");
        handler.handleNormal(bill, null);
        scan(new EntityScanRunningTask());
        assertEquals("FINISH", status(bill.getId()));

        // After the drop, the test asks CDC directly to reinit the table's task, which then fails
        // because the table is gone.
        TestSupport.sql("es_pg1", "drop table t_es_gone");
        CDCSyncServiceFactory.getCDCService(5).reinitTableSync(entityBill(bill.getId()).getEntry().get(0).getTaskID());
        // The running scan leaves a FINISH bill alone. Only the success scan re-checks finished
        // bills and turns this one FAIL.
        scan(new EntityScanRunningTask());
        assertEquals("FINISH", status(bill.getId()));
        scan(new EntityScanSuccessTask());
        assertEquals("FAIL", status(bill.getId()));
    }

    @Test
    public void schemeAndConnectionsCdcAlreadyHasAreTakenOver() {
        handler.handleNormal(saveEntityBill("bd_first", "es_my1", "es_my2", "0", "t_es_a"), null);
        // The number of connections CDC holds after the first bill, compared after the second.
        int connections = CDCSyncServiceFactory.getCDCService(6).queryDBConnectionInfoList(new CDCConInfoReq(new CDCConInfo())).getInfoList().size();
        String schemeTaskId = row("select ftaskid from t_cbs_cdc_schemainfo where froute = 'es_my1'").getString("ftaskid");
        // Removes the local connection rows and marks the scheme FAILED while CDC still holds
        // both.
        TestSupport.sql("sys", "delete from t_cbs_cdc_conninfo where froute like 'es_my%'", "update t_cbs_cdc_schemainfo set fstate = 'FAILED' where froute = 'es_my1'");

        EntitySyncBill bill = saveEntityBill("bd_second", "es_my1", "es_my2", "0", "t_es_b");
        handler.handleNormal(bill, null);
        // CDC's connection count is unchanged, the local rows come back as SUCCESS, and the scheme
        // is RUNNING again under the same task id.
        assertEquals(connections, CDCSyncServiceFactory.getCDCService(6).queryDBConnectionInfoList(new CDCConInfoReq(new CDCConInfo())).getInfoList().size());
        assertEquals(asList("SUCCESS", "SUCCESS"), column("select fstatus from t_cbs_cdc_conninfo where froute like 'es_my%' and ftaskid like 'c%'"));
        Row scheme = row("select * from t_cbs_cdc_schemainfo where froute = 'es_my1'");
        assertEquals("RUNNING", scheme.getString("fstate"));
        assertEquals(schemeTaskId, scheme.getString("ftaskid"));
        assertEquals("RUNNING", status(bill.getId()));
    }

    @Test
    public void accountSwitchOffFailsTheBillAndStopsTheScans() {
        EntitySyncBill bill = saveEntityBill("bd_off", "es_pg1", "es_pg2", "0", "t_es_a");
        // The account switch is off only around these calls and is turned back on in `finally` for
        // the other tests.
        System.setProperty("entitysync_account_enable", "false");
        try {
            handler.handleNormal(bill, null);
            // The status is forced to RUNNING, so the scan would act on the bill if the switch
            // allowed it.
            DB.execute(SYS, "update t_cbs_entitysyncconfig set fsyncstatus = 'RUNNING' where fid = ?", new Object[]{bill.getId()});
            scan(new EntityScanRunningTask());
        } finally {
            System.setProperty("entitysync_account_enable", "true");
        }
        // The scan left the bill RUNNING, and `handleNormal` had stored an error naming the
        // setting it needs.
        assertEquals("RUNNING", status(bill.getId()));
        assertTrue(row("select ferrormsg from t_cbs_entitysyncconfig where fid = ?", bill.getId()).getString("ferrormsg").contains("entitysync_account_enable=true"));
    }

    @Test
    public void billRollUpFollowsItsEntries() {
        // Each case lists the first entry's status, the second entry's status, and the expected
        // bill status. A FAIL beats RUNNING, a RUNNING or PREPARE entry beats FINISH, and only two
        // FINISH entries give FINISH.
        String[][] cases = {{"FAIL", "RUNNING", "FAIL"}, {"RUNNING", "FINISH", "RUNNING"}, {"FINISH", "FINISH", "FINISH"}, {"PREPARE", "FINISH", "PREPARE"}};
        for (String[] c : cases) {
            // A fresh bill per case, saved under the same entity name each time.
            EntitySyncBill bill = saveEntityBill("bd_roll", "es_pg1", "es_pg2", "0", "t_es_a", "t_es_b");
            DB.execute(SYS, "update t_cbs_entitysynctable set ftablesyncstatus = ? where fentryid = ?", new Object[]{c[0], bill.getEntry().get(0).getEntryId()});
            DB.execute(SYS, "update t_cbs_entitysynctable set ftablesyncstatus = ? where fentryid = ?", new Object[]{c[1], bill.getEntry().get(1).getEntryId()});
            // With the retry flag true, `fretrycount` becomes 1 only when the rolled-up status is
            // FAIL, and 0 otherwise.
            EntitySyncServiceHelper.updateBill("boom", bill.getId(), true);
            Row row = row("select * from t_cbs_entitysyncconfig where fid = ?", bill.getId());
            assertEquals(c[2], row.getString("fsyncstatus"));
            assertEquals("FAIL".equals(c[2]) ? 1 : 0, (int) row.getInteger("fretrycount"));
        }
    }

    @Test
    public void tableBillUpdateBindsMessageTaskIdAndRetryCountInOrder() {
        TableSyncBill bill = saveTableBill("es_pg1", "es_pg2", "t_es_a");
        // Arguments are status, message, task id, bill id and retry flag, and the four columns
        // must take them in that order. FAIL with the flag counts one retry.
        EntitySyncServiceHelper.updateTableBill("FAIL", "broken", "task-9", bill.getId(), true);
        Row row = row("select * from t_cbs_tablesyncconfig where fid = ?", bill.getId());
        assertEquals(asList("FAIL", "broken", "task-9", "1"),
                asList(row.getString("fsyncstatus"), row.getString("ferrormsg"), row.getString("ftaskid"), row.getString("fretrycount")));
        // A non-FAIL status stores a single space as the message and resets the count to 0. A null
        // task id keeps task-9.
        EntitySyncServiceHelper.updateTableBill("RUNNING", "ignored", null, bill.getId(), true);
        row = row("select * from t_cbs_tablesyncconfig where fid = ?", bill.getId());
        assertEquals(asList("RUNNING", " ", "task-9", "0"),
                asList(row.getString("fsyncstatus"), row.getString("ferrormsg"), row.getString("ftaskid"), row.getString("fretrycount")));
    }
}
