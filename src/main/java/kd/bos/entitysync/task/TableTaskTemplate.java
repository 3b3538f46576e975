/*
 * Runnable base for the scheduled table sync scans, with the same flow as the entity template. It
 * checks for the master node and takes a distributed lock. Then, for each account, it binds a
 * request context and reads t_cbs_tablesyncconfig in pages, filtered by the subclass's condition.
 * Each row becomes a TableSyncBill passed to execute, with no child rows loaded. Subclasses set
 * sql and lockKey in their constructors, and clear runs after every account.
 */
package kd.bos.entitysync.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dlock.DLock;
import kd.bos.entitysync.common.EntitySyncUtil;
import kd.bos.entitysync.task.entity.TableSyncBill;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ThreadLocals;

public abstract class TableTaskTemplate implements Runnable {

    private static final Log logger = LogFactory.getLog(TableTaskTemplate.class);

    private String threadName = "";

    /**
     * Page size; paging continues while a page returns exactly this many rows.
     */
    private static int top = 1000;
    /**
     * Query tail without SELECT. Subclasses fill %s with their condition, and run prepends the top
     * clause.
     */
    protected static final String BILL_SQL_PREFIX = " A.fid,A.ftargetroute,A.fsourceroute,A.fsyncstatus,A.fupdatetime,A.ftable,A.ftaskid  from t_cbs_tablesyncconfig A where %s order by A.fid asc";
    
    protected String sql;
    protected String lockKey;

    public TableTaskTemplate(String threadName){
        this.threadName = threadName;
    }

    @Override
    public void run(){
        // Only a node where isMasterNode is true goes on to lock and scan.
        boolean masterNode = EntitySyncUtil.isMasterNode();
        if(!masterNode){
            return ;
        }
        Thread.currentThread().setName(threadName);
        try{
            // If another run with the same lockKey holds the lock past the tryLock wait, this pass
            // returns at once, so passes don't overlap.
            try (DLock lock = DLock.create(lockKey)) {
                //获取不到锁直接返回
                if (!lock.tryLock(1000)) {
                    return;
                }
                List<Account> accounts =  AccountUtils.getAllAccountsOfCurrentEnv();
                for(Account account : accounts){
                    try {
                        // Binds a context for this account with a new trace id, so the enable
                        // check, the queries and execute all run under that account.
                        ThreadLifeCycleManager.start();
                        RequestContext context = RequestContext.create();
                        context.setAccountId(account.getAccountId());
                        context.setTenantId(account.getTenantId());
                        context.setTraceId(TraceIdUtil.createTraceIdString());
                        RequestContextThreadBinder.bind(context);

                        boolean accountEnitySyncEnable = EntitySyncUtil.isAccountEnitySyncEnable();
                        // continue still passes through finally, so clear and release run for
                        // skipped accounts too.
                        if (!accountEnitySyncEnable) {
                            continue;//当前租户未开启
                        }
                        int page = 1;
                        int count;
                        do {
                            count = 0;
                            // Page 3 gives "1000,2000", meaning the rows after the first 2000 in
                            // fid order.
                            String limit = top + "," + (page - 1) * top;
                            String fullSql = "select top " + limit + this.sql;
                            List<TableSyncBill> bills = new ArrayList<>(100);
                            // Rows are collected first, so the DataSet is closed before any
                            // execute call.
                            try (DataSet dataSet = DB.queryDataSet(this.threadName, DBRoute.of("sys"), fullSql)) {
                                while (dataSet.hasNext()) {
                                    count++;
                                    Row row = dataSet.next();
                                    Long id = row.getLong("fid");
                                    TableSyncBill bill = new TableSyncBill();
                                    bill.setId(id);
                                    bill.setSourceRoute(row.getString("fsourceroute"));
                                    bill.setTargetRoute(row.getString("ftargetroute"));
                                    bill.setSyncStatus(row.getString("fsyncstatus"));
                                    bill.setUpdateTime(row.getDate("fupdatetime"));
                                    bill.setTable(row.getString("ftable"));
                                    bill.setTaskID(row.getString("ftaskid"));
                                    bills.add(bill);
                                }
                            }

                            if (bills != null && bills.size() > 0) {
                                for (TableSyncBill bill : bills) {
                                    execute(bill);
                                }
                            }
                            // The loop ends on a page with fewer than 1000 rows. A last page of
                            // exactly 1000 rows costs one extra empty query.
                            page++;
                        }while (count == top);
                    }catch(Exception ex){
                        // An error stops only the current account; the next account is still
                        // processed.
                        logger.error("account " + account.getAccountName() + " execute error", ex);
                    }finally {
                        this.clear();
                        ThreadLocals.release();
                    }
                }
            }
        }catch(Exception ex){
            // Catches lock or account-lookup failures. Thread locals are released again
            // afterwards, including on the early lock return.
            logger.error(this.getClass().getName() + " execute error", ex);
        }finally {
            ThreadLocals.release();
        }
    }

    /**
     * Called once per configuration, in ascending fid order within a page.
     */
    protected abstract void execute(TableSyncBill bill);

    /**
     * Called after each account in a finally block, even when the account is skipped or fails.
     */
    protected abstract void clear();
}
