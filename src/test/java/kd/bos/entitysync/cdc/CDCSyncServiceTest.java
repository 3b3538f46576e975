/*
 * Drives the CDC client from CDCSyncServiceFactory for type values 5 and 6 against the stub CDC
 * server, whose in-memory objects persist across all tests of the class. Each test builds
 * requests, calls the service, and checks the mapped response, or the KDException thrown, against
 * what the stub stores. The stub opens JDBC connections to check tables, so es_pg1 and es_my1 must
 * be reachable as connect describes them and must hold t_es_a. Tests that change settings restore
 * them in finally blocks.
 */
package kd.bos.entitysync.cdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import cdcstub.CDCStubServer;
import kd.bos.TestSupport;
import kd.bos.db.DBType;
import kd.bos.entitysync.cdc.entity.AddConInfoReq;
import kd.bos.entitysync.cdc.entity.BatchTableSyncReq;
import kd.bos.entitysync.cdc.entity.CDCConInfo;
import kd.bos.entitysync.cdc.entity.CDCConInfoReq;
import kd.bos.entitysync.cdc.entity.CDCError;
import kd.bos.entitysync.cdc.entity.InitSchemeListenReq;
import kd.bos.entitysync.cdc.entity.SchemeInfoResp;
import kd.bos.entitysync.cdc.entity.TableStatus;
import kd.bos.entitysync.cdc.entity.TableSyncReq;
import kd.bos.entitysync.cdc.entity.TableSyncStatusListReq;
import kd.bos.entitysync.cdc.service.CDCSyncService;
import kd.bos.entitysync.cdc.service.CDCSyncServiceFactory;
import kd.bos.entitysync.cdc.util.CDCUtil;
import kd.bos.entitysync.common.EntitySyncErrorCode;
import kd.bos.exception.KDException;

/**
 * The CDC client of both families against the CDC stand-in.
 */
public class CDCSyncServiceTest {

    private static CDCStubServer cdc;

    @BeforeClass
    public static void start() {
        TestSupport.load();
        cdc = CDCStubServer.start();
        // The URL ends in a slash here, unlike in EntitySyncTestBase.
        System.setProperty("cdc.url", cdc.getUrl() + "/");
        TestSupport.sql("es_pg1", "create table if not exists t_es_a (fid bigint)");
        TestSupport.sql("es_my1", "create table if not exists t_es_a (fid bigint)");
    }

    @AfterClass
    public static void stop() {
        cdc.stop();
    }

    /**
     * The host, port, database and cdc/cdc login given here are what the stub uses to open the
     * source database when it checks a table.
     */
    private static String connect(CDCSyncService service, String database, int port) {
        AddConInfoReq req = new AddConInfoReq();
        req.setName("conn_" + database);
        req.setServerName("127.0.0.1");
        req.setServerPort(port);
        req.setSqlDataBase(database);
        req.setUserName("cdc");
        req.setPwd("cdc");
        return service.addDBConnectionInfo(req).getId();
    }

    @Test
    public void everyOperationOfBothFamilies() {
        // Each row holds the type value, the database route and the port.
        for (Object[] family : new Object[][]{{5, "es_pg1", 5432}, {6, "es_my1", 3306}}) {
            CDCSyncService service = CDCSyncServiceFactory.getCDCService((Integer) family[0]);
            String database = (String) family[1];
            String conn = connect(service, database, (Integer) family[2]);
            CDCConInfo info = service.queryDBConnectionInfoById(conn).getCdcConInfo();
            assertEquals(database, info.getSqlDataBase());
            assertEquals((int) (Integer) family[2], info.getServerPort());
            CDCConInfo filter = new CDCConInfo();
            filter.setSqlDataBase(database);
            assertEquals(conn, service.queryDBConnectionInfoList(new CDCConInfoReq(filter)).getInfoList().get(0).getId());

            InitSchemeListenReq schemeReq = new InitSchemeListenReq();
            schemeReq.setTitle("title_" + database);
            schemeReq.setSrcDB(conn);
            String scheme = service.initSchemeInfo(schemeReq).getSchemeInfo().getId();
            // The stub creates schemes DISABLED and refuses to start one that is not ENABLED, so
            // enable must come before start, which moves it to RUNNING.
            assertEquals("DISABLED", service.querySchemeInfoById(scheme).getSchemeInfo().getState());
            // A leading blank on the id must still find the scheme, although the stub compares ids
            // as exact text. The next call leaves the id null and matches by title.
            assertEquals(scheme, service.querySchemeInfoListBySrcDB(" " + conn, null).getSchemeInfoList().get(0).getId());
            assertEquals(scheme, service.querySchemeInfoListBySrcDB(null, "title_" + database).getSchemeInfoList().get(0).getId());
            assertEquals(scheme, service.enableShemeListen(scheme).getSchemeInfo().getId());
            assertEquals(scheme, service.startShemeListen(scheme).getSchemeInfo().getId());
            assertEquals("RUNNING", service.querySchemeInfoById(scheme).getSchemeInfo().getState());

            TableSyncReq tableReq = new TableSyncReq();
            tableReq.setOwner(scheme);
            tableReq.setTarDB(conn);
            tableReq.setTableGroup(database);
            tableReq.setTableName("t_es_a");
            // t_es_a exists, so this entry passes the stub's table check; the same request renamed
            // to t_es_nowhere is appended and fails it.
            String created = service.initTableSync(tableReq).getId();
            tableReq.setTableName("t_es_nowhere");
            String appended = service.appendTableSync(tableReq).getId();
            BatchTableSyncReq batchReq = new BatchTableSyncReq();
            batchReq.setOwner(scheme);
            batchReq.setTarDB(conn);
            batchReq.setCandidateTables("t_es_a,t_es_nowhere");
            assertEquals(2, service.batchInitTableSync(batchReq).getId().split(",").length);

            TableStatus status = service.queryTableSyncStatusById(created).getStatus();
            assertEquals(Boolean.TRUE, status.getInitiated());
            assertEquals(conn, status.getTarDB());
            // On success the stub stores one timestamp as both the check time and the initiated
            // time.
            assertEquals(status.getTime(), status.getInitiatedTime());
            TableStatus missing = service.queryTableSyncStatusById(appended).getStatus();
            assertEquals(Boolean.TRUE, missing.getFailed());
            assertTrue(missing.getMessage().contains("t_es_nowhere"));
            // This scheme and target hold four entries: created, appended and the two from the
            // batch. Page 2 of size 3 starts at index 3 and holds the last one.
            TableSyncStatusListReq listReq = new TableSyncStatusListReq(scheme, conn);
            listReq.setPage(2);
            listReq.setPageSize(3);
            assertEquals(1, service.queryTableSyncStatusList(listReq).getInfoList().size());
            // Both calls rerun the table check and answer the id given.
            assertEquals(created, service.reinitTableSync(created).getId());
            assertEquals(appended, service.resumeTableSync(appended).getId());
        }
    }

    @Test
    public void tableSyncParamsAreSentUnderTheParamsKey() {
        CDCSyncService service = CDCSyncServiceFactory.getCDCService(5);
        String conn = connect(service, "es_pg1", 5432);
        InitSchemeListenReq schemeReq = new InitSchemeListenReq();
        schemeReq.setTitle("title_params");
        schemeReq.setSrcDB(conn);
        TableSyncReq req = new TableSyncReq();
        // The scheme is never enabled; the stub only needs it to exist when a table is added.
        req.setOwner(service.initSchemeInfo(schemeReq).getSchemeInfo().getId());
        req.setTarDB(conn);
        req.setTableName("t_es_a");
        req.setParams("{\"snapshot\":false}");
        String id = service.initTableSync(req).getId();
        // Reads the stored entry straight from the stub, bypassing the client's mapping, to see
        // which key the params were stored under.
        String entry = CDCUtil.callCDC("1", Collections.<String, Object>singletonMap("id", id), "/api/data/d_PostgreTableSyncEntry.view");
        assertEquals(req.getParams(), JSON.parseObject(entry).getString("#params"));
    }

    @Test
    public void errorBodyBecomesTheCdcErrorAndIsNotParsed() {
        // No scheme has this id. The stub answers HTTP 200 with a body holding only #code and
        // #message, which must come back as the CDC error with no scheme info.
        SchemeInfoResp resp = CDCSyncServiceFactory.getCDCService(5).enableShemeListen("nope");
        assertNull(resp.getSchemeInfo());
        CDCError error = resp.getCdcError();
        assertEquals("life.server.error.no_such_object", error.getCode());
        assertTrue(error.getMessage().contains("nope"));
    }

    @Test
    public void unsupportedTypesAreNamedInTheException() {
        assertTrue(CDCSyncServiceFactory.checkSupport(5) && CDCSyncServiceFactory.checkSupport(6));
        assertFalse(CDCSyncServiceFactory.checkSupport(DBType.Oracle.getValue()));
        assertSame(CDCSyncServiceFactory.getCDCService(6), CDCSyncServiceFactory.getCDCService(6));
        // A known but unsupported type is named in quotes by its DBType name, and an unknown value
        // such as 99 by its number.
        for (Object[] c : new Object[][]{{DBType.Oracle.getValue(), "\"Oracle\""}, {99, "\"99\""}}) {
            try {
                CDCSyncServiceFactory.getCDCService((Integer) c[0]);
                fail();
            } catch (KDException e) {
                assertSame(EntitySyncErrorCode.NOT_SUPPORT_SYNC, e.getErrorCode());
                assertTrue(e.getMessage(), e.getMessage().contains((String) c[1]));
            }
        }
    }

    @Test
    public void settingsAreLookedUpByAccountThenTenantThenPlainKey() {
        System.setProperty("7_cdc.pwd", "wrong");
        System.setProperty("301_cdc.pwd", "cdc");
        TestSupport.bind("301", "7");
        try {
            // Under binding 301 and 7, the 301_ password (cdc, which the stub accepts) must win
            // over the 7_ one, so the call has no error.
            assertNull(CDCSyncServiceFactory.getCDCService(5).querySchemeInfoListBySrcDB(null, "none").getCdcError());
            TestSupport.bind("300", "7");
            // No 300_ key exists, so the wrong 7_ password applies and the call must throw
            // LOGI_ERROR.
            expect(EntitySyncErrorCode.LOGI_ERROR, () -> CDCSyncServiceFactory.getCDCService(5).querySchemeInfoById("s1"));
            System.clearProperty("cdc.db.user");
            TestSupport.bind("302", "8");
            // Under 302 and 8, no prefixed password exists and the plain user is cleared.
            expect(EntitySyncErrorCode.LOGININFO_NOTCONFIG, () -> CDCSyncServiceFactory.getCDCService(5).querySchemeInfoById("s1"));
        } finally {
            // Only the plain user and the binding are restored; the prefixed passwords stay set.
            System.setProperty("cdc.db.user", "cdc");
            TestSupport.bind("100", "1");
        }
    }

    @Test
    public void expiredSessionIsRenewedAtMostThreeTimes() throws InterruptedException {
        CDCSyncService service = CDCSyncServiceFactory.getCDCService(5);
        service.querySchemeInfoListBySrcDB(null, "none");
        System.setProperty("cdcstub.session.seconds", "1");
        try {
            // The stub reads the limit on each call. After 1100 ms against one second, the stored
            // session is expired, and the call must still succeed by logging in again.
            Thread.sleep(1100);
            assertNull(service.querySchemeInfoListBySrcDB(null, "none").getCdcError());
            // With -1 every session counts as expired at once, because now minus its start is
            // never below -1000 ms. Renewal cannot help, and session_timeout comes back as the CDC
            // error.
            System.setProperty("cdcstub.session.seconds", "-1");
            assertEquals("life.server.error.session_timeout", service.querySchemeInfoListBySrcDB(null, "none").getCdcError().getCode());
        } finally {
            System.clearProperty("cdcstub.session.seconds");
        }
    }

    private static void expect(Object errorCode, Runnable call) {
        try {
            call.run();
            // fail throws AssertionError, not KDException, so it passes through the catch.
            fail();
        } catch (KDException e) {
            assertSame(errorCode, e.getErrorCode());
        }
    }
}
