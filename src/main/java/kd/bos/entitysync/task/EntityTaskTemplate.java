/*
 * Runnable base for the scheduled entity sync scans. On a master node it takes a distributed lock.
 * Then, for each account in the environment, it binds a request context, pages through
 * t_cbs_entitysyncconfig with the subclass's WHERE condition, loads each configuration's table
 * entries and passes the bill to the subclass. Subclasses must set sql and lockKey in their
 * constructors and implement execute and clear. clear runs after every account, whether that
 * account was processed, skipped or failed.
 */
package kd.bos.entitysync.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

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
import kd.bos.entitysync.task.entity.EntitySyncBill;
import kd.bos.entitysync.task.entity.EntitySyncEntry;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ThreadLocals;

public abstract class EntityTaskTemplate implements Runnable {

    private static final Log logger = LogFactory.getLog(EntityTaskTemplate.class);

    private String threadName = "";

    /**
     * Page size for the configuration query; a page that returns exactly this many rows triggers
     * another page.
     */
    private static int top = 1000;
    /**
     * Column list and FROM clause without the leading SELECT. Subclasses format their condition
     * into %s, and run prepends "select top <size>,<offset>".
     */
    protected static final String BILL_SQL_PREFIX = " A.fid,A.fentitynumber,A.ftargetroute,A.fsourceroute,A.fsyncstatus,A.fignorefail,A.fupdatetime  from t_cbs_entitysyncconfig A where %s order by A.fid asc";

    /**
     * Loads the table rows of one configuration, with its fid bound to the parameter.
     */
    protected static final String ENTRY_SQL = " select B.fid,B.fentryid,B.ftable ,B.ftablesyncstatus,B.ftaskid from t_cbs_entitysynctable B where B.fid = ?";

    /**
     * The formatted query tail and the distributed lock name; subclass constructors set both
     * before run is used.
     */
    protected String sql;
    protected String lockKey;

    public EntityTaskTemplate(String threadName){
        this.threadName = threadName;
    }

    @Override
    public void run(){
        // Nodes that aren't the master return here, before any lock or query.
        boolean masterNode = EntitySyncUtil.isMasterNode();
        if(!masterNode){
            return ;
        }
        Thread.currentThread().setName(threadName);
        try{
            // The lock is closed by try-with-resources. If it can't be obtained within the tryLock
            // wait, the whole pass is skipped, so runs that share a lockKey don't overlap.
            try (DLock lock = DLock.create(lockKey)) {
                //获取不到锁直接返回
                if (!lock.tryLock(1000)) {
                    return;
                }

                List<Account> accounts =  AccountUtils.getAllAccountsOfCurrentEnv();
                for(Account account : accounts ) {
                    try {
                        // Each account gets a fresh context bound to the thread, carrying its
                        // account id, tenant id and a new trace id, so the checks, queries and
                        // handlers below run for that account.
                        ThreadLifeCycleManager.start();
                        RequestContext context = RequestContext.create();
                        context.setAccountId(account.getAccountId());
                        context.setTenantId(account.getTenantId());
                        context.setTraceId(TraceIdUtil.createTraceIdString());
                        RequestContextThreadBinder.bind(context);

                        // The enable check runs after binding, under this account's context.
                        // continue still passes through the finally block, so clear and
                        // ThreadLocals.release also run for skipped accounts.
                        boolean accountEnitySyncEnable = EntitySyncUtil.isAccountEnitySyncEnable();
                        if (!accountEnitySyncEnable) {
                            continue;//当前租户未开启
                        }
                        int page = 1;
                        int count;
                        do {
                            count = 0;
                            // Offset paging: page 1 gives "1000,0" and page 2 gives "1000,1000",
                            // so the second query starts "select top 1000,1000 A.fid,...".
                            String limit = top + "," + (page - 1) * top;
                            String fullSql = "select top " + limit + this.sql;
                            List<EntitySyncBill> bills = new ArrayList<>(100);
                            // All rows of the page are copied into bills before any of them is
                            // processed, so this DataSet is closed before execute runs.
                            try (DataSet dataSet = DB.queryDataSet(this.threadName, DBRoute.of("sys"), fullSql)) {
                                while (dataSet.hasNext()) {
                                    count++;
                                    Row row = dataSet.next();
                                    Long id = row.getLong("fid");
                                    EntitySyncBill bill = new EntitySyncBill();
                                    bill.setId(id);
                                    bill.setEntityNumber(row.getString("fentitynumber"));
                                    bill.setIgnoreFail(row.getBoolean("fignorefail"));
                                    bill.setSourceRoute(row.getString("fsourceroute"));
                                    bill.setTargetRoute(row.getString("ftargetroute"));
                                    bill.setSyncStatus(row.getString("fsyncstatus"));
                                    bill.setUpdateTime(row.getDate("fupdatetime"));
                                    bills.add(bill);
                                }
                            }

                            if(bills != null && bills.size() > 0){
                                for(EntitySyncBill bill : bills){
                                    // Each bill's entries come from a separate query named with an
                                    // _entry suffix and are attached before execute. A bill with
                                    // no table rows gets an empty list.
                                    try (DataSet entryDataSet = DB.queryDataSet(threadName + "_entry", DBRoute.of("sys"), ENTRY_SQL, new Object[]{bill.getId()})) {
                                        List<EntitySyncEntry> entryList = new ArrayList<>(8);
                                        while (entryDataSet.hasNext()) {
                                            Row row = entryDataSet.next();
                                            entryList.add(newEntry(row));
                                        }
                                        bill.setEntry(entryList);
                                    }
                                    execute(bill);
                                }
                            }
                            // The loop stops after a page with fewer than 1000 rows. A last page
                            // of exactly 1000 rows costs one extra query that returns nothing.
                            page++;
                        } while (count == top);
                    }catch(Exception ex){
                        // An error ends only this account; the loop moves on to the next one.
                        logger.error("account " + account.getAccountName() + " execute error", ex);
                    }finally {
                        this.clear();
                        ThreadLocals.release();
                    }
                }
            }
        }catch(Exception ex){
            // Catches failures outside the per-account loop, such as lock creation or the account
            // lookup.
            logger.error(this.getClass().getName() + " execute error", ex);
        }finally {
            // Releases thread locals again after the whole pass, including the early return when
            // the lock isn't obtained.
            ThreadLocals.release();
        }
    }

    private EntitySyncEntry newEntry(Row row) {
        EntitySyncEntry entry = new EntitySyncEntry();
        entry.setId(row.getLong("fid"));
        entry.setEntryId(row.getLong("fentryid"));
        // Table names are lowercased with a fixed locale, so the result doesn't depend on the
        // server's default locale.
        entry.setTable(row.getString("ftable").toLowerCase(Locale.ENGLISH));
        entry.setTableSyncStatus(row.getString("ftablesyncstatus"));
        entry.setTaskID(row.getString("ftaskid"));
        return entry;
    }

    /**
     * Called once per bill, in ascending fid order within a page, with its entries already set.
     */
    protected abstract void execute(EntitySyncBill bill);

    /**
     * Called in a finally block after each account, to reset the per-account state held by the
     * subclass.
     */
    protected abstract void clear();
}
