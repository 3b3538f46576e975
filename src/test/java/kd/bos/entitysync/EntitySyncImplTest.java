/*
 * Checks `EntitySyncImpl.isSync` against config rows saved into sys with a forced status. It
 * covers which statuses count as synced, how names are normalised, which entities are refused, and
 * how the in-memory map reloads after a version change. The race check reaches EntitySyncImpl's
 * cache and lock fields by reflection, so renaming them breaks this test.
 */
package kd.bos.entitysync;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import com.google.common.cache.Cache;

import kd.bos.TestSupport;
import kd.bos.bdsync.EntitySync;
import kd.bos.cache.CacheFactoryImpl;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.db.DB;
import kd.bos.entitysync.api.impl.EntitySyncImpl;
import kd.bos.entitysync.common.EntitySyncServiceHelper;
import kd.bos.entitysync.task.entity.EntitySyncBill;

/**
 * isSync as the ORM asks it, on config rows in sys.
 */
public class EntitySyncImplTest extends EntitySyncTestBase {

    /**
     * Saves a bill from es_pg1 for table t_es_a, then overwrites its status directly in the
     * database, bypassing the handlers.
     */
    private static EntitySyncBill bill(String entity, String target, String ignoreFail, String status) {
        EntitySyncBill bill = saveEntityBill(entity, "es_pg1", target, ignoreFail, "t_es_a");
        DB.execute(SYS, "update t_cbs_entitysyncconfig set fsyncstatus = ? where fid = ?", new Object[]{status, bill.getId()});
        return bill;
    }

    @Test
    public void finishedOrIgnoredFailuresAreSyncedAndAFinishReloads() throws Exception {
        bill("bd_done", "es_pg2", "0", "FINISH");
        bill("bd_ignored", "es_my1", "1", "FAIL");
        bill("bd_failed", "es_my1", "0", "FAIL");
        bill("bos_customparam", "es_pg2", "0", "FINISH");
        bill("bos_sysparam_group", "es_pg2", "0", "FINISH");
        EntitySyncBill later = bill("bd_later", "es_pg2", "0", "RUNNING");
        EntitySync sync = new EntitySyncImpl();

        // A leading space and upper case in both arguments still match bd_done on es_pg2.
        assertTrue(sync.isSync(" BD_Done", "ES_PG2"));
        // A finished bill counts only for its own target route.
        assertFalse(sync.isSync("bd_done", "es_my1"));
        // FAIL counts as synced only when the bill's ignore-fail flag is "1".
        assertTrue(sync.isSync("bd_ignored", "es_my1"));
        assertFalse(sync.isSync("bd_failed", "es_my1"));
        // These two entity numbers answer false although they are FINISH.
        assertFalse(sync.isSync("bos_customparam", "es_pg2"));
        assertFalse(sync.isSync("bos_sysparam_group", "es_pg2"));
        // A blank entity or a null route answers false, and so does a RUNNING bill.
        assertFalse(sync.isSync(" ", "es_pg2"));
        assertFalse(sync.isSync("bd_done", null));
        assertFalse(sync.isSync("bd_later", "es_pg2"));

        // a new version while the marker is gone: a second caller arrives while the first waits
        // for the lock, and neither may keep the old map
        bill("bd_race", "es_pg2", "0", "FINISH");
        // Writes a new version under the account-prefixed key and empties the local cache, so the
        // next call must reload the map.
        CacheFactoryImpl.getCommonCacheFactory().getDistributeSessionlessCache("entitysync_version_key")
                .put("100#&#entitysync_version_key", "1".getBytes(), 3600);
        ((Cache<?, ?>) field(LocalMemoryCache.class, "cache", field(EntitySyncImpl.class, "cache", null))).invalidateAll();
        Thread first = new Thread(() -> {
            // The request context binding is per thread, so the worker binds its own.
            TestSupport.bind("100", "1");
            sync.isSync("bd_race", "es_pg2");
        });
        // Holding the class's lock keeps the worker BLOCKED. The loop waits until it is blocked,
        // or has ended, and then this thread makes its own call inside the lock.
        synchronized (field(EntitySyncImpl.class, "lock", null)) {
            first.start();
            while (first.getState() != Thread.State.BLOCKED && first.isAlive()) {
                Thread.sleep(10);
            }
            sync.isSync("bd_race", "es_pg2");
        }
        first.join();
        // bd_race must be visible after both callers, so neither wrote back a map loaded before
        // the new bill.
        assertTrue(sync.isSync("bd_race", "es_pg2"));

        // Finishing the bill's only table and rolling it up with a null message turns bd_later
        // FINISH.
        DB.execute(SYS, "update t_cbs_entitysynctable set ftablesyncstatus = 'FINISH' where fid = ?", new Object[]{later.getId()});
        EntitySyncServiceHelper.updateBill(null, later.getId(), false);
        // the local marker lives 30 seconds; after it the cleared version makes the map reload
        Thread.sleep(31000);
        assertTrue(sync.isSync("bd_later", "es_pg2"));
    }

    /**
     * `getDeclaredField` plus `setAccessible` reads private fields too, and a null owner reads a
     * static one.
     */
    private static Object field(Class<?> type, String name, Object owner) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
