/*
 * Periodic job that finds entity sync configurations due for retry and hands each one to the
 * handler's retry path. The template supplies the master check, locking, per-account context and
 * paging. This class supplies only the WHERE condition, the per-bill action and the per-account
 * cleanup.
 */
package kd.bos.entitysync.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entitysync.common.DataSourceEnum;
import kd.bos.entitysync.common.EntitySyncConstants;
import kd.bos.entitysync.common.EntitySyncUtil;
import kd.bos.entitysync.service.Hanlder;
import kd.bos.entitysync.service.HanlderFactory;
import kd.bos.entitysync.task.entity.EntitySyncBill;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EntityScanPrepareTask extends EntityTaskTemplate {

    private static final Log logger = LogFactory.getLog(EntityScanPrepareTask.class);

    private Hanlder handler = HanlderFactory.getHandler();

    public EntityScanPrepareTask() {
        super("EntityScanPrepareTask-thread");
        // AND binds tighter than OR, so a row matches in either of two cases. In the first, it is
        // enabled, in PREPARE or FAIL, older than the task timeout and under the retry limit. In
        // the second, it is enabled, in PREPARE, from OPENAPI and older than a tenth of the
        // timeout; integer division makes a timeout of 25 give 2.
        this.sql = String.format(BILL_SQL_PREFIX, " A.fsyncstatus in ('PREPARE','FAIL') and A.fenable = '1' and DATEADD(now(), -" + EntitySyncUtil.getTaskTimeout() + ") > A.fcreatetime and A.fretrycount < " + EntitySyncUtil.getRetryCount() + " or A.fsyncstatus = 'PREPARE' and A.fenable = '1' and A.fdatasource ='" + DataSourceEnum.OPENAPI.getCode() +"' and DATEADD(now(), -" + EntitySyncUtil.getTaskTimeout()/10 + ") > A.fcreatetime ");
        this.lockKey = "EntityScanPrepareTask";
    }

    @Override
    protected void execute(EntitySyncBill bill) {
        Map<String,Object> params = new HashMap<>();
        try{
            params.put(EntitySyncConstants.IS_FROM_TASK,true);
            // Exceptions are caught per bill, so one failing configuration is logged and the rest
            // of the page still gets retried.
            handler.handleRetry(bill,params);
        }catch(Exception ex){
            logger.error("retry bill {} error",bill.getEntityNumber(),ex);
        }
    }

    @Override
    protected void clear() {
        handler.clear();
    }
}
