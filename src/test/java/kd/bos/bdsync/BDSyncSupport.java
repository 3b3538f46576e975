/*
 * Helpers the bdsync tests share. `entity` registers an entity's source route and comma-separated
 * tables as system properties for the initializer to read. `info` builds the `SyncConfigInfo` that
 * names the entity and its destination route. `rows` and `columns` read native SQL results back as
 * plain strings, so a source table and its copy can be compared directly with `assertEquals`.
 */
package kd.bos.bdsync;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dts.syncconfig.SyncConfigInfo;

/**
 * Settings and reads the bdsync tests share.
 */
public class BDSyncSupport {

    /**
     * The entity's source route and its tables, as the host's configuration gives them.
     */
    public static void entity(String entity, String route, String tables) {
        System.setProperty("datasync.entity." + entity + ".route", route);
        System.setProperty("datasync.entity." + entity + ".tables", tables);
    }

    /**
     * Destination type "2" and mapping rule "rule" are fixed here. The tests build their progress
     * key from the same "rule", so changing it here means changing those keys too.
     */
    public static SyncConfigInfo info(String entity, String region, String timingField) {
        SyncConfigInfo info = new SyncConfigInfo();
        info.setEntitynumber(entity);
        info.setRegion(region);
        info.setDestinationtype("2");
        info.setMappingrule("rule");
        info.setTimingSequenceField(timingField);
        return info;
    }

    /**
     * Native SQL; each row's values joined by '|'.
     */
    public static List<String> rows(String route, String sql) {
        return DB.query(DBRoute.of(route), "/*dialect*/" + sql, null, (ResultSet rs) -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                // JDBC columns are 1-based. A SQL null comes back from `getString` as null, and
                // `append` prints it as "null", so a row reads like "2|x|null".
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                rows.add(row.toString());
            }
            return rows;
        });
    }

    public static List<String> columns(String route, String table) {
        // Routes whose name starts with es_pg use `current_schema()`, and every other route uses
        // `database()`. A table that doesn't exist gives an empty list, which the tests use to
        // prove a drop.
        return rows(route, "select column_name, data_type, character_maximum_length, numeric_precision, numeric_scale, is_nullable,"
                + " column_default from information_schema.columns where table_schema = " + (route.startsWith("es_pg") ? "current_schema()" : "database()")
                + " and table_name = '" + table + "' order by ordinal_position");
    }
}
