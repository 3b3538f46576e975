/*
 * Checks how `InsertSqlInfoCreater` turns `RowInfo` batches into parameterised inserts. The column
 * list comes from the first row, and each row supplies parameters in that order. A null or empty
 * batch is refused at construction. A row without an entity number gets one by looking up which
 * configured entity lists its table.
 */
package kd.bos.bdsync.sql.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.bdsync.sql.SqlInfo;
import kd.bos.db.DBRoute;
import kd.bos.dts.RowInfo;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class InsertSqlInfoCreaterTest {

    private static final DBRoute ROUTE = DBRoute.of("es_pg2");

    /** Columns from the first row's keys; other rows give those keys' values, null when missing. */
    @Test
    public void insertSqlAndValueOrder() {
        // Row 2 has its keys in a different order plus an extra fx, and row 3 lacks fname. All
        // three rows share one table, so there is one `SqlInfo`.
        List<SqlInfo> infos = new InsertSqlInfoCreater(Arrays.asList(row("t_bd_r", "e", "fid", 1, "fname", "a"),
                row("t_bd_r", "e", "fx", 9, "fname", "b", "fid", 2), row("t_bd_r", "e", "fid", 3)), ROUTE).create();
        assertEquals(1, infos.size());
        assertEquals("insert into t_bd_r(fid,fname) values( ?,?)", infos.get(0).getSql());
        List<List<Object>> params = new ArrayList<>();
        // Each parameter entry is an `Object[]`, and `Arrays.asList` turns it into a list that
        // compares by content.
        infos.get(0).getParams().forEach(p -> params.add(Arrays.asList(p)));
        // Parameters follow fid,fname: row 2 gives (2,"b") with fx dropped, and row 3 gives
        // (3,null).
        assertEquals(Arrays.asList(Arrays.asList(1, "a"), Arrays.asList(2, "b"), Arrays.asList(3, null)), params);
    }

    @Test
    public void rejectsEmptyRows() {
        // Both null and an empty list must fail in the constructor with `BosErrorCode.nullError`.
        for (List<RowInfo> rows : Arrays.asList(null, Collections.<RowInfo>emptyList())) {
            try {
                new InsertSqlInfoCreater(rows, ROUTE);
                fail();
            } catch (KDException e) {
                assertSame(BosErrorCode.nullError, e.getErrorCode());
            }
        }
    }

    /** A row without an entity number takes the entity whose tables include its table. */
    @Test
    public void looksUpEntityByTable() {
        System.setProperty("datasync.entity.bd_look.tables", "t_bd_main,t_bd_look");
        // t_bd_look is the second of the configured tables, so any listed table matches, not only
        // the first. On the next line an explicit entity number wins over the lookup.
        assertEquals("bd_look", new InsertSqlInfoCreater(Collections.singletonList(row("t_bd_look", null, "fid", 1)), ROUTE).entityNumber);
        assertEquals("bd_own", new InsertSqlInfoCreater(Collections.singletonList(row("t_bd_look", "bd_own", "fid", 1)), ROUTE).entityNumber);
    }

    private static RowInfo row(String table, String entity, Object... columnValues) {
        Map<String, Object> data = new LinkedHashMap<>();
        for (int i = 0; i < columnValues.length; i += 2) {
            data.put((String) columnValues[i], columnValues[i + 1]);
        }
        return new RowInfo(table, entity, data);
    }
}
