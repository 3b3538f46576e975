package kd.bos;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Properties;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Loads config/local.properties into the system properties (a property already set wins) and
 * binds the request context of account 100, tenant 1, as the host does for a request.
 */
public class TestSupport {

    public static void load() {
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream("config/local.properties")) {
            settings.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        settings.stringPropertyNames().forEach(k -> {
            if (System.getProperty(k) == null) {
                System.setProperty(k, settings.getProperty(k));
            }
        });
        bind("100", "1");
    }

    public static void bind(String accountId, String tenantId) {
        RequestContext context = RequestContext.create();
        context.setAccountId(accountId);
        context.setTenantId(tenantId);
        RequestContextThreadBinder.bind(context);
    }

    /**
     * Runs native SQL on a route.
     */
    public static void sql(String route, String... statements) {
        for (String statement : statements) {
            DB.execute(DBRoute.of(route), "/*dialect*/" + statement);
        }
    }
}
