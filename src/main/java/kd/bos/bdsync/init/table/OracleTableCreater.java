/*
 * Copies Oracle tables by reading DBMS_METADATA.GET_DDL text from the source and rewriting it for
 * the destination. createTable cuts the table DDL down to its column list under the uppercased
 * target name. createIndex turns each index DDL into a CREATE INDEX, or into an ALTER TABLE ...
 * PRIMARY KEY built from DB.getPrimaryKeys for primary-key indexes. Every metadata lookup resolves
 * sharded names to the original snapshot table.
 */
package kd.bos.bdsync.init.table;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.StringUtils;

public class OracleTableCreater extends AbstractTableCreater {
    
    @Override
    public void createTable(Set<String> tables, DBRoute sourceRoute, DBRoute destinationRoute) {
        for (String table : tables) {
            // Uppercased so the quoted name in the generated DDL matches what the inherited
            // dropTable uppercases and removes.
            table = table.toUpperCase();
            executeSql(destinationRoute, getDialectSql(getTableStructure(table, sourceRoute)));
        }
    }
    
    @Override
    public void createIndex(Set<String> tables, DBRoute sourceRoute, DBRoute destinationRoute) {
        for (String table : tables) {
            table = table.toUpperCase();
            for (String indexStructure : getIndexStructures(table, sourceRoute)) {
                executeSql(destinationRoute, getDialectSql(indexStructure));
            }
        }
    }
    
    private String getTableStructure(String table, DBRoute sourceRoute) {
        String likeTable = DB.getOriginalsnapTableNameIfShardingTable(table).toUpperCase();
        String sql = "SELECT DBMS_METADATA.GET_DDL('TABLE','" + likeTable + "') FROM DUAL";
        return DB.query(sourceRoute, getDialectSql(sql), null, new ResultSetHandler<String>() {
            @Override
            public String handle(ResultSet rs) throws Exception {
                String sourceTableStructure = null;
                // Keeps the last row's DDL; with no rows it stays null and the KDException below
                // is raised.
                while (rs.next()) {
                    sourceTableStructure = rs.getString(1);
                }
                if (sourceTableStructure == null) {
                    throw new KDException(BosErrorCode.bOS, "The table of \"" + table + "\" Structure is null!");
                }
                StringBuilder tableStructure = new StringBuilder();
                tableStructure.append("CREATE TABLE \"").append(table).append("\"\n(");
                // Keeps the text between the first '(' and the last ') SEGMENT', dropping the
                // schema-qualified name and storage clauses; e.g. CREATE TABLE "S"."T" ("A"
                // NUMBER, "B" VARCHAR2(10), CONSTRAINT "PK_T" PRIMARY KEY ("A")) SEGMENT ...
                // leaves the column and constraint list.
                sourceTableStructure = sourceTableStructure.substring(sourceTableStructure.indexOf('(') + 1, sourceTableStructure.lastIndexOf(") SEGMENT"));
                int constraintIndex = sourceTableStructure.indexOf("CONSTRAINT");
                // Cuts at the first CONSTRAINT and then at the last comma, so the example body
                // becomes "A" NUMBER, "B" VARCHAR2(10); the primary key is added back through
                // createIndex.
                if (constraintIndex != -1) {
                    sourceTableStructure = sourceTableStructure.substring(0, constraintIndex);
                    sourceTableStructure = sourceTableStructure.substring(0, sourceTableStructure.lastIndexOf(',')); 
                }
                tableStructure.append(sourceTableStructure);
                tableStructure.append("\n)");
                return tableStructure.toString();
            }
        });
    }
    
    private List<String> getIndexStructures(String table, DBRoute sourceRoute) {
        String likeTable = DB.getOriginalsnapTableNameIfShardingTable(table).toUpperCase();
        String sql = "SELECT DBMS_METADATA.GET_DDL('INDEX',u.index_name) FROM USER_INDEXES u WHERE u.table_name='" + likeTable + "'";
        return DB.query(sourceRoute, getDialectSql(sql), null, new ResultSetHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws Exception {
                List<String> indexStructures = new ArrayList<>(4);
                while (rs.next()) {
                    String sourceIndexStructure = rs.getString(1);
                    // Only DDL with a quoted name followed by ON is parsed; other rows are
                    // skipped.
                    if (sourceIndexStructure != null && sourceIndexStructure.indexOf("\" ON \"") != -1) {
                        // Truncating after the first ')' keeps the column list and drops the
                        // storage clauses: CREATE UNIQUE INDEX "S"."IDX_A" ON "S"."T" ("A")
                        // TABLESPACE ... becomes CREATE UNIQUE INDEX "S"."IDX_A" ON "S"."T" ("A").
                        String statement = sourceIndexStructure.substring(0, sourceIndexStructure.indexOf(')') + 1);
                        StringBuilder indexStructure = new StringBuilder(statement.length());
                        int keywordStart = statement.indexOf("INDEX");
                        int onStart = statement.indexOf(" ON ");
                        // keywordStart + 6 skips "INDEX ", giving "S"."IDX_A"; the second part of
                        // the split, stripped of quotes, is IDX_A.
                        String indexNameStr = statement.substring(keywordStart + 6, onStart);
                        String[] indexNameArr = indexNameStr.split("\\.");
                        String oriIndexName = indexNameArr[1].replaceAll("\"", "");
                        // Names starting with PRIMARY_ become an unnamed primary key, and names
                        // starting with PK_ are kept as the constraint name, instead of a CREATE
                        // INDEX.
                        if (oriIndexName.startsWith("PRIMARY_")) {
                            indexStructures.add(getPrimaryStructure(table, null, sourceRoute));
                        } else if (oriIndexName.startsWith("PK_")) {
                            indexStructures.add(getPrimaryStructure(table, oriIndexName, sourceRoute));
                        } else {
                            // Rebuilds the statement with the bare index name and the target
                            // table, e.g. CREATE UNIQUE INDEX IDX_A ON T ("A").
                            indexStructure.append(statement.substring(0, keywordStart + 6));
                            indexStructure.append(oriIndexName).append(" ON ").append(table).append(' ');
                            indexStructure.append(statement.substring(statement.indexOf('(')));
                            indexStructures.add(indexStructure.toString());
                        }
                    }
                }
                return indexStructures;
            }
        });
    }
    
    private String getPrimaryStructure(String table, String indexName, DBRoute sourceRoute) {
        String likeTable = DB.getOriginalsnapTableNameIfShardingTable(table).toUpperCase();
        // Key columns are joined by commas in list order, e.g. ALTER TABLE T ADD CONSTRAINT PK_T
        // PRIMARY KEY (A,B), with no CONSTRAINT clause when indexName is null or empty.
        List<String> pkFields = DB.getPrimaryKeys(sourceRoute, likeTable);
        StringBuilder primaryStructure = new StringBuilder();
        primaryStructure.append("ALTER TABLE ").append(table).append(" ADD");
        if (!StringUtils.isEmpty(indexName)) {
            primaryStructure.append(" CONSTRAINT ").append(indexName);
        }
        primaryStructure.append(" PRIMARY KEY (");
        for (int i = 0; i < pkFields.size(); i++) {
            String pkField = pkFields.get(i);
            if (i == 0) {
                primaryStructure.append(pkField);
            } else {
                primaryStructure.append(',').append(pkField);
            }
        }
        primaryStructure.append(')');
        return primaryStructure.toString();
    }
    
}
