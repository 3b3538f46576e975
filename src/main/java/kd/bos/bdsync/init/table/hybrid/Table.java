package kd.bos.bdsync.init.table.hybrid;

import java.util.ArrayList;
import java.util.List;

/**
 * A table's structure as read from its source, independent of the database type: its name, its
 * columns in order and its primary key columns.
 */
public class Table {
    
    private String name;
    
    private List<Column> columns = new ArrayList<>();
    
    private List<String> primaryKey;
    
    public Table(String name, List<String> primaryKey) {
        this.name = name;
        this.primaryKey = primaryKey;
    }
    
    public String getName() {
        return name;
    }
    
    public List<Column> getColumns() {
        return columns;
    }
    
    public List<String> getPrimaryKey() {
        return primaryKey;
    }
    
    /**
     * A column: its JDBC type (java.sql.Types), its size (length or precision), scale and
     * nullability.
     */
    public static class Column {
        
        private String name;
        
        private int type;
        
        private int size;
        
        private int scale;
        
        private boolean nullable;
        
        public Column(String name, int type, int size, int scale, boolean nullable) {
            this.name = name;
            this.type = type;
            this.size = size;
            this.scale = scale;
            this.nullable = nullable;
        }
        
        public String getName() {
            return name;
        }
        
        public int getType() {
            return type;
        }
        
        public int getSize() {
            return size;
        }
        
        public int getScale() {
            return scale;
        }
        
        public boolean isNullable() {
            return nullable;
        }
    }
}
