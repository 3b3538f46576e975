// Stand-in for the host platform's DTS row: its table, its entity and its values by column.
package kd.bos.dts;

import java.util.Map;

public class RowInfo {

    private final String table;
    private final String entityNumber;
    private final Map<String, Object> data;

    public RowInfo(String table, String entityNumber, Map<String, Object> data) {
        this.table = table;
        this.entityNumber = entityNumber;
        this.data = data;
    }

    public String getTable() {
        return table;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
