package kd.bos.bdsync.init.table.hybrid.load;

import kd.bos.bdsync.init.table.hybrid.Table;

/**
 * Reads a table's structure from a route.
 */
public interface Loader {
    
    /**
     * Null when the route has no such table.
     */
    Table loadTable(String routeKey, String table);
}
