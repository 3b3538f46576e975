// Stand-in for the host platform's database route: a key whose connection comes from the settings
// db.route.<key>.url, db.route.<key>.user and db.route.<key>.password.
package kd.bos.db;

public class DBRoute {

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }

    String setting(String name) {
        String value = System.getProperty("db.route." + routeKey + "." + name);
        if (value == null) {
            throw new IllegalStateException("route " + routeKey + " has no setting db.route." + routeKey + "." + name);
        }
        return value;
    }
}
