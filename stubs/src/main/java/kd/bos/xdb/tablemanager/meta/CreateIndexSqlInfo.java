// Stand-in for the host platform's index creation info: the CREATE INDEX statement of one index.
package kd.bos.xdb.tablemanager.meta;

public class CreateIndexSqlInfo {

    private final String createIndexSql;

    public CreateIndexSqlInfo(String createIndexSql) {
        this.createIndexSql = createIndexSql;
    }

    public String getCreateIndexSql() {
        return createIndexSql;
    }
}
