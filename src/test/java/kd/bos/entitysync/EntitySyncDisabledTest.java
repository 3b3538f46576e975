/*
 * Runs a normal bill through the handler with entitysync.enable false. The bill must end FAIL with
 * a message naming the required setting, and `isSync` must still answer false.
 */
package kd.bos.entitysync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.entitysync.api.impl.EntitySyncImpl;
import kd.bos.entitysync.service.HanlderFactory;
import kd.bos.entitysync.task.entity.EntitySyncBill;

/**
 * With entitysync.enable false (read once, at start), bills fail with the reason and nothing is
 * synced.
 */
public class EntitySyncDisabledTest extends EntitySyncTestBase {

    @BeforeClass
    public static void disable() {
        System.setProperty("entitysync.enable", "false");
    }

    @Test
    public void billsFailAndNothingIsSynced() {
        EntitySyncBill bill = saveEntityBill("bd_disabled", "es_pg1", "es_pg2", "0", "t_es_a");
        HanlderFactory.getHandler().handleNormal(bill, null);
        Row row = row("select * from t_cbs_entitysyncconfig where fid = ?", bill.getId());
        assertEquals("FAIL", row.getString("fsyncstatus"));
        assertTrue(row.getString("ferrormsg").contains("entitysync.enable=true"));

        // Forcing FINISH rules out the FAIL status as the reason `isSync` says false, leaving only
        // the switch.
        DB.execute(SYS, "update t_cbs_entitysyncconfig set fsyncstatus = 'FINISH' where fid = ?", new Object[]{bill.getId()});
        assertFalse(new EntitySyncImpl().isSync("bd_disabled", "es_pg2"));
    }
}
