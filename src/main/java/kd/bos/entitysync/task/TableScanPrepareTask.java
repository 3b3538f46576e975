/*
 * Periodic job that finds table sync configurations due for retry and passes each one to the
 * handler's retry path with IS_FROM_TASK set to true. Unlike the entity variant, its condition has
 * no fenable check.
 */
package kd.bos.entitysync.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entitysync.common.DataSourceEnum;
import kd.bos.entitysync.common.EntitySyncConstants;
import kd.bos.entitysync.common.EntitySyncUtil;
import kd.bos.entitysync.service.Hanlder;
import kd.bos.entitysync.service.HanlderFactory;
import kd.bos.entitysync.task.entity.TableSyncBill;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TableScanPrepareTask extends TableTaskTemplate {

    private static final Log logger = LogFactory.getLog(TableScanPrepareTask.class);

    private Hanlder handler = HanlderFactory.getHandler();

    public TableScanPrepareTask() {
        super("TableScanPrepareTask-thread");
        int taskTimeout = EntitySyncUtil.getTaskTimeout();
        // A row matches if it is FAIL, older than the task timeout and under the retry limit. It
        // also matches if it is PREPARE and either comes from OPENAPI and is older than a tenth of
        // the timeout, or comes from any source and is older than the full timeout. The
        // parentheses keep the two PREPARE cases under the PREPARE test.
        this.sql = String.format(BILL_SQL_PREFIX, " A.fsyncstatus = 'FAIL' and DATEADD(now(), -" + taskTimeout + ") > A.fcreatetime and A.fretrycount < " + EntitySyncUtil.getRetryCount() + " or A.fsyncstatus = 'PREPARE' and (A.fdatasource ='"
                + DataSourceEnum.OPENAPI.getCode() +"' and DATEADD(now(), -" + taskTimeout/10 + ") > A.fcreatetime or DATEADD(now(), -" + taskTimeout + ") > A.fcreatetime )");
        this.lockKey = "TableScanPrepareTask";
    }

    @Override
    protected void execute(TableSyncBill bill) {
        Map<String,Object> params = new HashMap<>();
        try{
            params.put(EntitySyncConstants.IS_FROM_TASK,true);
            // Exceptions are caught per table, so one failure doesn't stop the rest of the page.
            handler.handleRetry(bill,params);
        }catch(Exception ex){
            logger.error("retry bill {} error",bill.getTable(),ex);
        }
    }

    @Override
    protected void clear() {
        handler.clear();
    }
}
