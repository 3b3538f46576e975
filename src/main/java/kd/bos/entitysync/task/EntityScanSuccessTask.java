/*
 * Periodic job that rescans enabled entity sync configurations stored with status 'FINISH',
 * passing FINISHED to the TableHandler scan. The handler lives as long as the task, and the
 * template clears it after each account.
 */
package kd.bos.entitysync.task;

import kd.bos.entitysync.common.SyncStatusEnum;
import kd.bos.entitysync.service.TableHandler;
import kd.bos.entitysync.task.entity.EntitySyncBill;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EntityScanSuccessTask extends EntityTaskTemplate {

    private static final Log logger = LogFactory.getLog(EntityScanSuccessTask.class);

    TableHandler tableHandler = new TableHandler();

    public EntityScanSuccessTask() {
        super("EntityScanSuccessTask-thread");
        this.sql = String.format(BILL_SQL_PREFIX, " A.fsyncstatus in ('FINISH') and A.fenable = '1'");
        this.lockKey = "EntityScanSuccessTask";
    }

    @Override
    protected void execute(EntitySyncBill bill) {
        try{
            // Exceptions are logged as warnings per bill, so the remaining bills on the page are
            // still scanned.
            tableHandler.scanBill(bill,SyncStatusEnum.FINISHED);
        }catch(Exception ex){
            logger.warn("scan finish bill {} error",bill.getEntityNumber(),ex);
        }
    }

    @Override
    protected void clear() {
        tableHandler.clear();
    }
}
