/*
 * Checks which creater `TableCreaterFactory` returns for each database type and how it fails on an
 * unsupported one. It also runs `DefaultTableCreater`'s drop, create and index steps directly
 * between two PostgreSQL routes. The copy is compared with the source by column metadata, key
 * columns and the rebuilt index definition.
 */
package kd.bos.bdsync.init.table;

import static kd.bos.TestSupport.sql;
import static kd.bos.bdsync.BDSyncSupport.columns;
import static kd.bos.bdsync.BDSyncSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.junit.Test;

import kd.bos.TestSupport;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;

public class TableCreaterTest {

    @Test
    public void factoryChoosesByType() {
        assertSame(PostgreSQLTableCreater.class, TableCreaterFactory.get(DBType.PostgreSQL).getClass());
        assertSame(MySQLTableCreater.class, TableCreaterFactory.get(DBType.MySQL).getClass());
        assertSame(OracleTableCreater.class, TableCreaterFactory.get(DBType.Oracle).getClass());
        assertSame(DefaultTableCreater.class, TableCreaterFactory.get(DBType.SQLServer).getClass());
        // The same type returns the same instance, so a creater is shared between calls.
        assertSame(TableCreaterFactory.get(DBType.MySQL), TableCreaterFactory.get(DBType.MySQL));
        // Run twice: the second call must throw as well, with a message ending in the type name.
        for (int i = 0; i < 2; i++) {
            try {
                TableCreaterFactory.get(DBType.DB2);
                fail();
            } catch (UnsupportedOperationException e) {
                assertTrue(e.getMessage().endsWith("DB2"));
            }
        }
    }

    /** The generic path: columns, key and index from the source's metadata. */
    @Test
    public void defaultCreaterCopiesPostgreSQLTable() {
        // Loaded here because the class has no `@BeforeClass`, and the factory test needs no
        // database.
        TestSupport.load();
        DBRoute source = DBRoute.of("es_pg1");
        DBRoute destination = DBRoute.of("es_pg2");
        Set<String> tables = Collections.singleton("t_bd_df");
        try {
            // A composite key over bigint and char(4), a default, and a two-column unique index.
            // Each must survive the metadata-only path.
            sql("es_pg1", "create table t_bd_df (fid bigint, fk char(4), fname varchar(50) default 'x' not null, fqty numeric(10,2),"
                    + " primary key (fid, fk))", "create unique index idx_t_bd_df on t_bd_df (fname, fqty)");
            sql("es_pg2", "create table t_bd_df (fold int)");
            AbstractTableCreater creater = new DefaultTableCreater();
            // Dropping first removes the unrelated fold table. Indexes come last, once the table
            // exists.
            creater.dropTable(tables, source, destination);
            creater.createTable(tables, source, destination);
            creater.createIndex(tables, source, destination);
            assertEquals(columns("es_pg1", "t_bd_df"), columns("es_pg2", "t_bd_df"));
            assertEquals(Arrays.asList("fid", "fk"), DB.getPrimaryKeys(destination, "t_bd_df"));
            // pg_indexes renders the definition with schema public and USING btree. The `like`
            // filter leaves out the primary key's index.
            assertEquals(Collections.singletonList("CREATE UNIQUE INDEX idx_t_bd_df ON public.t_bd_df USING btree (fname, fqty)"),
                    rows("es_pg2", "select indexdef from pg_indexes where tablename = 't_bd_df' and indexname like 'idx%'"));
        } finally {
            sql("es_pg1", "drop table if exists t_bd_df");
            sql("es_pg2", "drop table if exists t_bd_df");
        }
    }
}
