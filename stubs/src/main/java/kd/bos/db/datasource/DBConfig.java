// Stand-in for the host platform's data source config: one writable config per route, whose ip,
// port, schema (the database name) and type come from the route's URL.
package kd.bos.db.datasource;

import java.net.URI;
import java.util.Collections;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;

public class DBConfig {

    private final URI uri;
    private final DBType dbType;

    private DBConfig(DBRoute route) {
        this.dbType = DB.getDBType(route);
        this.uri = URI.create(System.getProperty("db.route." + route.getRouteKey() + ".url").substring("jdbc:".length()));
    }

    public static List<DBConfig> loadFromDataCenter(String tenantId, String routeKey, String accountId, boolean withReadOnly) {
        return Collections.singletonList(new DBConfig(DBRoute.of(routeKey)));
    }

    public String getIp() {
        return uri.getHost();
    }

    public int getPort() {
        return uri.getPort();
    }

    public String getSchema() {
        return uri.getPath().substring(1);
    }

    public DBType getDBType() {
        return dbType;
    }

    public boolean isReadOnly() {
        return false;
    }
}
