package kd.bos.entitysync;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.bdsync.EntitySync;
import kd.bos.db.DB;
import kd.bos.entitysync.api.impl.EntitySyncImpl;
import kd.bos.entitysync.common.EntitySyncServiceHelper;
import kd.bos.entitysync.task.entity.EntitySyncBill;

/**
 * isSync as the ORM asks it, on config rows in sys.
 */
public class EntitySyncImplTest extends EntitySyncTestBase {

    private static EntitySyncBill bill(String entity, String target, String ignoreFail, String status) {
        EntitySyncBill bill = saveEntityBill(entity, "es_pg1", target, ignoreFail, "t_es_a");
        DB.execute(SYS, "update t_cbs_entitysyncconfig set fsyncstatus = ? where fid = ?", new Object[]{status, bill.getId()});
        return bill;
    }

    @Test
    public void finishedOrIgnoredFailuresAreSyncedAndAFinishReloads() throws InterruptedException {
        bill("bd_done", "es_pg2", "0", "FINISH");
        bill("bd_ignored", "es_my1", "1", "FAIL");
        bill("bd_failed", "es_my1", "0", "FAIL");
        bill("bos_customparam", "es_pg2", "0", "FINISH");
        bill("bos_sysparam_group", "es_pg2", "0", "FINISH");
        EntitySyncBill later = bill("bd_later", "es_pg2", "0", "RUNNING");
        EntitySync sync = new EntitySyncImpl();

        assertTrue(sync.isSync(" BD_Done", "ES_PG2"));
        assertFalse(sync.isSync("bd_done", "es_my1"));
        assertTrue(sync.isSync("bd_ignored", "es_my1"));
        assertFalse(sync.isSync("bd_failed", "es_my1"));
        assertFalse(sync.isSync("bos_customparam", "es_pg2"));
        assertFalse(sync.isSync("bos_sysparam_group", "es_pg2"));
        assertFalse(sync.isSync(" ", "es_pg2"));
        assertFalse(sync.isSync("bd_done", null));
        assertFalse(sync.isSync("bd_later", "es_pg2"));

        DB.execute(SYS, "update t_cbs_entitysynctable set ftablesyncstatus = 'FINISH' where fid = ?", new Object[]{later.getId()});
        EntitySyncServiceHelper.updateBill(null, later.getId(), false);
        // the local marker lives 30 seconds; after it the cleared version makes the map reload
        Thread.sleep(31000);
        assertTrue(sync.isSync("bd_later", "es_pg2"));
    }
}
