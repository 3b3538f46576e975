// Stand-in for the host platform's primary key meta: the key's name and its columns in order
// (none when the table has no key).
package kd.bos.xdb.tablemanager.meta;

import java.util.List;

public class PkInfo {

    private final String name;
    private final List<String> columns;

    public PkInfo(String name, List<String> columns) {
        this.name = name;
        this.columns = columns;
    }

    public String getName() {
        return name;
    }

    public List<String> getColumns() {
        return columns;
    }
}
