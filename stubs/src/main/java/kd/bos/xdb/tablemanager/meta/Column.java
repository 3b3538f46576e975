// Stand-in for the host platform's table column meta: read from JDBC metadata, written back as a
// column definition.
package kd.bos.xdb.tablemanager.meta;

import java.sql.Types;

public class Column {

    private final String name;
    private final String typeName;
    private final int dataType;
    private final int size;
    private final int scale;
    private final boolean nullable;
    private final String defaultValue;

    public Column(String name, String typeName, int dataType, int size, int scale, boolean nullable, String defaultValue) {
        this.name = name;
        this.typeName = typeName;
        this.dataType = dataType;
        this.size = size;
        this.scale = scale;
        this.nullable = nullable;
        this.defaultValue = defaultValue;
    }

    /**
     * For example fname varchar(50) DEFAULT 'x' NOT NULL: the length for character types, the
     * precision and scale for decimal types.
     */
    public String getDefinition() {
        StringBuilder sql = new StringBuilder(name).append(' ').append(typeName);
        boolean text = dataType == Types.CHAR || dataType == Types.VARCHAR || dataType == Types.NCHAR || dataType == Types.NVARCHAR;
        if (text && size > 0 && size < Integer.MAX_VALUE) {
            sql.append('(').append(size).append(')');
        } else if ((dataType == Types.DECIMAL || dataType == Types.NUMERIC) && size > 0) {
            sql.append('(').append(size).append(',').append(scale).append(')');
        }
        if (defaultValue != null) {
            sql.append(" DEFAULT ").append(defaultValue);
        }
        return nullable ? sql.toString() : sql.append(" NOT NULL").toString();
    }
}
