package kd.bos.bdsync.init.table.hybrid.execute;

import kd.bos.bdsync.init.table.hybrid.Table;

/**
 * Drops and creates tables on a route.
 */
public interface Executor {
    
    /**
     * Passes silently when the table is not there.
     */
    void dropTable(String routeKey, String table);
    
    void createTable(String routeKey, Table table);
}
