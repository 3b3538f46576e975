/*
 * Periodic job that rescans each table sync configuration in RUNNING status through
 * TableHandler.scanBillForTableSync. The handler lives as long as the task, and the template
 * clears it after each account.
 */
package kd.bos.entitysync.task;

import kd.bos.entitysync.common.SyncStatusEnum;
import kd.bos.entitysync.service.TableHandler;
import kd.bos.entitysync.task.entity.TableSyncBill;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TableScanRunningTask extends TableTaskTemplate {

    private static final Log logger = LogFactory.getLog(TableScanRunningTask.class);

    private TableHandler tableHandler = new TableHandler();

    public TableScanRunningTask() {
        super("TableScanRunningTask-thread");
        this.sql = String.format(BILL_SQL_PREFIX, " A.fsyncstatus = 'RUNNING' ");
        this.lockKey = "TableScanRunningTask";
    }

    @Override
    protected void execute(TableSyncBill bill) {
        try{
            // Failures are logged as warnings per table, so the rest of the page is still scanned.
            tableHandler.scanBillForTableSync(bill,SyncStatusEnum.RUNNING);
        }catch(Exception ex){
            logger.warn("scan running bill {} error",bill.getTable(),ex);
        }
    }

    @Override
    protected void clear() {
        tableHandler.clear();
    }
}
