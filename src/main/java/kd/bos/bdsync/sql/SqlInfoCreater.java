package kd.bos.bdsync.sql;

import java.util.List;

/**
 * Builds the statements for one table's rows.
 */
public interface SqlInfoCreater {

    List<SqlInfo> create();
}
