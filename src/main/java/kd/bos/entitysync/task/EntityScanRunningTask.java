/*
 * Periodic job that rescans each enabled entity sync configuration in RUNNING status through a
 * TableHandler, passing RUNNING as the status. The handler lives as long as the task, and the
 * template clears it after each account.
 */
package kd.bos.entitysync.task;

import kd.bos.entitysync.common.SyncStatusEnum;
import kd.bos.entitysync.service.TableHandler;
import kd.bos.entitysync.task.entity.EntitySyncBill;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EntityScanRunningTask extends EntityTaskTemplate {

    private static final Log logger = LogFactory.getLog(EntityScanRunningTask.class);

    private TableHandler tableHandler = new TableHandler();

    public EntityScanRunningTask() {
        super("EntityScanRunningTask-thread");
        this.sql = String.format(BILL_SQL_PREFIX, " A.fsyncstatus = 'RUNNING' and A.fenable = '1' ");
        this.lockKey = "EntityScanRunningTask";
    }

    @Override
    protected void execute(EntitySyncBill bill) {
        try{
            // A failure is only logged as a warning, so scanning continues with the next bill.
            tableHandler.scanBill(bill,SyncStatusEnum.RUNNING);
        }catch(Exception ex){
            logger.warn("scan running bill {} error",bill.getEntityNumber(),ex);
        }
    }

    @Override
    protected void clear() {
        tableHandler.clear();
    }
}
