// Stand-in for the host platform's interface through which the ORM asks whether an entity is synced.
package kd.bos.bdsync;

public interface EntitySync {

    boolean isSync(String entityName, String targetRouteKey);
}
