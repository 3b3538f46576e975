/*
 * Runs one end-to-end demonstration in main, step by step. It loads local settings into the system
 * properties, binds a request context, starts the CDC stub and rebuilds the sys tables. It then
 * saves an entity bill and a table bill as rows and passes matching in-memory bills through the
 * handler chain. Next it starts EntitySyncService and polls both bills' statuses through bills()
 * until they finish or time runs out, and asks isSync about two routes. Finally it initialises
 * entity demo_bd from route es_pg1 into es_my1 and prints the copied rows. bills() reads the rows
 * inserted before the handler chain, so those inserts must come first.
 */
package example;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Properties;

import cdcstub.CDCStubServer;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bdsync.init.BDSyncInitialize;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dts.syncconfig.SyncConfigInfo;
import kd.bos.entitysync.api.impl.EntitySyncImpl;
import kd.bos.entitysync.service.EntitySyncService;
import kd.bos.entitysync.service.HanlderFactory;
import kd.bos.entitysync.task.entity.EntitySyncBill;
import kd.bos.entitysync.task.entity.EntitySyncEntry;
import kd.bos.entitysync.task.entity.TableSyncBill;
import kd.bos.orm.datasync.DestinationTransRule;

/**
 * Does the host's part, and no more, for the two features: settings, the CDC stand-in, the sys
 * tables, a saved entity bill and table bill handed to the handler chain, the sync service's scans,
 * an isSync question, and a basic-data initialisation from PostgreSQL to MySQL.
 */
public class HostExample {

    /**
     * Route of the sys database that holds the sync config tables; every sys statement here and
     * both queries in bills() go through it.
     */
    private static final DBRoute SYS = DBRoute.of("sys");

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream("config/local.properties")) {
            settings.load(in);
        }
        // putIfAbsent lets a system property that is already set, for example with -D, win over
        // the same key in the file.
        settings.forEach((k, v) -> System.getProperties().putIfAbsent(k, v));
        RequestContext context = RequestContext.create();
        context.setAccountId("100");
        context.setTenantId("1");
        RequestContextThreadBinder.bind(context);
        CDCStubServer cdc = CDCStubServer.start();
        // Set only after start, because the stub's URL is known only once it is running.
        System.setProperty("cdc.url", cdc.getUrl());
        System.out.println("CDC stand-in at " + cdc.getUrl());

        // a fresh sys database, as the CDC stand-in starts empty
        String schema = new String(Files.readAllBytes(Paths.get("src/main/resources/entitysync-sys-schema.sql")), StandardCharsets.UTF_8);
        // (?m) makes ^ and $ match at every line, so each line that starts with -- is blanked
        // before the script is split on semicolons.
        for (String statement : schema.replaceAll("(?m)^--.*$", "").split(";")) {
            // Pieces that are blank after trimming, such as the text after the last semicolon, are
            // skipped rather than executed.
            if (!statement.trim().isEmpty()) {
                DB.execute(SYS, "/*dialect*/" + statement);
            }
        }
        // Empties the config tables so that the fixed ids 1 and 2 below start from empty tables on
        // every run.
        for (String table : new String[]{"t_cbs_entitysyncconfig", "t_cbs_entitysynctable", "t_cbs_tablesyncconfig", "t_cbs_cdc_conninfo", "t_cbs_cdc_schemainfo"}) {
            DB.execute(SYS, "/*dialect*/delete from " + table);
        }
        // Source tables on es_pg1 that the two bills name; if not exists lets a rerun keep them.
        for (String table : new String[]{"t_demo_material", "t_demo_material_l", "t_demo_unit"}) {
            DB.execute(DBRoute.of("es_pg1"), "/*dialect*/create table if not exists " + table + " (fid bigint primary key, fnumber varchar(50))");
        }

        // the host's form saves the bills, then hands them to the handler chain
        Date created = new Date(System.currentTimeMillis() - 1000);
        // Entity bill row fid 1, from es_pg1 to es_pg2, in status PREPARE; the in-memory bill
        // built below carries the same values.
        DB.execute(SYS, "insert into t_cbs_entitysyncconfig (fid,fentitynumber,fsourceroute,ftargetroute,fsyncstatus,fcreatetime) values (?,?,?,?,?,?)",
                new Object[]{1L, "demo_material", "es_pg1", "es_pg2", "PREPARE", created});
        EntitySyncBill bill = new EntitySyncBill();
        bill.setId(1L);
        bill.setEntityNumber("demo_material");
        bill.setSourceRoute("es_pg1");
        bill.setTargetRoute("es_pg2");
        bill.setSyncStatus("PREPARE");
        bill.setEntry(new java.util.ArrayList<>());
        // entryId starts at 10 and is pre-incremented, so the two entries get 11 and 12, and both
        // point at bill fid 1.
        long entryId = 10;
        for (String table : new String[]{"t_demo_material", "t_demo_material_l"}) {
            DB.execute(SYS, "insert into t_cbs_entitysynctable (fid,fentryid,ftable,ftablesyncstatus) values (?,?,?,?)", new Object[]{1L, ++entryId, table, "PREPARE"});
            EntitySyncEntry entry = new EntitySyncEntry();
            entry.setId(1L);
            entry.setEntryId(entryId);
            entry.setTable(table);
            entry.setTableSyncStatus("PREPARE");
            bill.getEntry().add(entry);
        }
        // Table bill row fid 2 copies t_demo_unit from es_pg1 to es_my1; tableBill mirrors it.
        DB.execute(SYS, "insert into t_cbs_tablesyncconfig (fid,fsourceroute,ftargetroute,ftable,fsyncstatus,fcreatetime) values (?,?,?,?,?,?)",
                new Object[]{2L, "es_pg1", "es_my1", "t_demo_unit", "PREPARE", created});
        TableSyncBill tableBill = new TableSyncBill();
        tableBill.setId(2L);
        tableBill.setSourceRoute("es_pg1");
        tableBill.setTargetRoute("es_my1");
        tableBill.setTable("t_demo_unit");
        tableBill.setSyncStatus("PREPARE");
        HanlderFactory.getHandler().handleNormal(bill, null);
        HanlderFactory.getHandler().handleNormal(tableBill, null);
        System.out.println("after the handler chain: " + bills());

        EntitySyncService service = new EntitySyncService();
        service.start();
        System.out.println("EntitySyncService started: " + service.isStarted() + "; waiting for its scans (they begin after 120 to 240 s)");
        // The deadline of 330 s covers the 120 to 240 s scan delay plus margin, polled every 5 s.
        long until = System.currentTimeMillis() + 330_000;
        // The comparison is with the exact text bills() builds, so both statuses must read FINISH
        // to leave early.
        while (!bills().equals("entity bill FINISH, table bill FINISH") && System.currentTimeMillis() < until) {
            Thread.sleep(5000);
        }
        System.out.println("after the scans: " + bills());
        // es_pg2 is the entity bill's target route; es_my2 has no bill, which gives a contrasting
        // answer.
        System.out.println("isSync(demo_material, es_pg2) = " + new EntitySyncImpl().isSync("demo_material", "es_pg2"));
        System.out.println("isSync(demo_material, es_my2) = " + new EntitySyncImpl().isSync("demo_material", "es_my2"));

        // basic data: the DTS host initialises entity demo_bd from PostgreSQL route es_pg1 to MySQL route es_my1
        DBRoute source = DBRoute.of("es_pg1");
        // Dropping and recreating the table means each run starts with exactly the two rows
        // inserted below.
        DB.execute(source, "/*dialect*/drop table if exists t_demo_bd");
        DB.execute(source, "/*dialect*/create table t_demo_bd (fid bigint primary key, fname varchar(60) not null, fprice decimal(10,2))");
        DB.execute(source, "insert into t_demo_bd (fid,fname,fprice) values (?,?,?),(?,?,?)", new Object[]{1L, "bolt", 0.25, 2L, "nut", 0.10});
        // These two system properties give entity demo_bd its source route and table list.
        System.setProperty("datasync.entity.demo_bd.route", "es_pg1");
        System.setProperty("datasync.entity.demo_bd.tables", "t_demo_bd");
        SyncConfigInfo config = new SyncConfigInfo();
        config.setEntitynumber("demo_bd");
        config.setRegion("es_my1");
        config.setDestinationtype("2");
        new BDSyncInitialize(new DestinationTransRule()).initialize(config);
        // Reads the copy back from es_my1 in fid order, with fprice read as a string.
        try (DataSet rows = DB.queryDataSet("example", DBRoute.of("es_my1"), "/*dialect*/select fid, fname, fprice from t_demo_bd order by fid")) {
            for (Row row : rows) {
                System.out.println("es_my1 t_demo_bd: " + row.getLong("fid") + " " + row.getString("fname") + " " + row.getString("fprice"));
            }
        }
        cdc.stop();
        // System.exit ends the JVM even if threads the service started are still running.
        System.exit(0);
    }

    /**
     * Builds "entity bill X, table bill Y" from the two status rows; the wait loop in main
     * compares against this exact format.
     */
    private static String bills() {
        try (DataSet entity = DB.queryDataSet("example", SYS, "select fsyncstatus from t_cbs_entitysyncconfig where fid = 1");
                DataSet table = DB.queryDataSet("example", SYS, "select fsyncstatus from t_cbs_tablesyncconfig where fid = 2")) {
            return "entity bill " + entity.next().getString("fsyncstatus") + ", table bill " + table.next().getString("fsyncstatus");
        }
    }
}
