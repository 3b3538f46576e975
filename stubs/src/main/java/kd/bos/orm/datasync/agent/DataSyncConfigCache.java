// Stand-in for the host platform's data sync configuration: an entity's tables come from the
// setting datasync.entity.<entity>.tables (comma list, lower case).
package kd.bos.orm.datasync.agent;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public class DataSyncConfigCache {

    private static final DataSyncConfigCache INSTANCE = new DataSyncConfigCache();

    public static DataSyncConfigCache get() {
        return INSTANCE;
    }

    public Set<String> getTableNamesByEntityNumber(String entityNumber) {
        Set<String> tables = new LinkedHashSet<>();
        for (String table : System.getProperty("datasync.entity." + entityNumber + ".tables", "").split(",")) {
            if (!table.trim().isEmpty()) {
                tables.add(table.trim().toLowerCase(Locale.ENGLISH));
            }
        }
        return tables;
    }

    /**
     * The entity whose tables setting names the table, or null.
     */
    public String getEntityNumberByTableName(String table) {
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("datasync.entity.") && key.endsWith(".tables")) {
                String entityNumber = key.substring("datasync.entity.".length(), key.length() - ".tables".length());
                if (getTableNamesByEntityNumber(entityNumber).contains(table.toLowerCase(Locale.ENGLISH))) {
                    return entityNumber;
                }
            }
        }
        return null;
    }
}
