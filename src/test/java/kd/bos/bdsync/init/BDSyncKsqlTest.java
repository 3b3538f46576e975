/*
 * Checks the useksql switch. With it set, a PostgreSQL to PostgreSQL `initialize` copies the
 * columns and primary key but not the secondary index, and `deleteEntity` then drops the
 * destination table.
 */
package kd.bos.bdsync.init;

import static kd.bos.TestSupport.sql;
import static kd.bos.bdsync.BDSyncSupport.columns;
import static kd.bos.bdsync.BDSyncSupport.entity;
import static kd.bos.bdsync.BDSyncSupport.info;
import static kd.bos.bdsync.BDSyncSupport.rows;
import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.TestSupport;
import kd.bos.orm.datasync.DestinationTransRule;

/**
 * dts.bdsync.init.useksql true (read when BDSyncInitialize loads, so in a JVM of its own): routes
 * of the same type take the hybrid path, which builds the columns and key but no other index.
 */
public class BDSyncKsqlTest {

    @BeforeClass
    public static void load() {
        System.setProperty("dts.bdsync.init.useksql", "true");
        TestSupport.load();
    }

    @AfterClass
    public static void clean() {
        // Drops both tables once at the end. If an assertion failed before `deleteEntity`, the
        // destination copy would otherwise remain.
        sql("es_pg1", "drop table if exists t_bd_k");
        sql("es_pg2", "drop table if exists t_bd_k");
    }

    @Test
    public void sameTypeTakesHybridPath() {
        sql("es_pg1", "create table t_bd_k (fid bigint primary key, fname varchar(50) not null)", "create index idx_t_bd_k on t_bd_k (fname)");
        entity("bd_k", "es_pg1", "t_bd_k");
        BDSyncInitialize initialize = new BDSyncInitialize(new DestinationTransRule());
        initialize.initialize(info("bd_k", "es_pg2", null));
        assertEquals(columns("es_pg1", "t_bd_k"), columns("es_pg2", "t_bd_k"));
        // Only the key's own index, under PostgreSQL's default table_pkey name, may exist on the
        // copy. idx_t_bd_k must be absent.
        assertEquals(Collections.singletonList("t_bd_k_pkey"), rows("es_pg2", "select indexname from pg_indexes where tablename = 't_bd_k'"));
        initialize.deleteEntity(info("bd_k", "es_pg2", null));
        assertEquals(Collections.emptyList(), columns("es_pg2", "t_bd_k"));
    }
}
