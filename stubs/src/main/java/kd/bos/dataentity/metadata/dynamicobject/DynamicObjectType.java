// Stand-in for the host platform's entity type, from settings: datasync.entity.<entity>.route (the
// source route), datasync.entity.<entity>.tables (its tables, the main table first) and
// datasync.entity.<entity>.properties (comma list of "alias" or "alias:tableGroup").
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getDBRouteKey() {
        String route = System.getProperty("datasync.entity." + name + ".route");
        if (route == null) {
            throw new IllegalStateException("entity " + name + " has no setting datasync.entity." + name + ".route");
        }
        return route;
    }

    /**
     * The main table: the first of the entity's tables.
     */
    public String getAlias() {
        return System.getProperty("datasync.entity." + name + ".tables", "").split(",")[0].trim();
    }

    public List<IDataEntityProperty> getProperties() {
        List<IDataEntityProperty> properties = new ArrayList<>();
        for (String item : System.getProperty("datasync.entity." + name + ".properties", "").split(",")) {
            String[] parts = item.trim().split(":");
            if (!parts[0].isEmpty()) {
                properties.add(new IDataEntityProperty() {
                    @Override
                    public String getAlias() {
                        return parts[0];
                    }

                    @Override
                    public String getTableGroup() {
                        return parts.length > 1 ? parts[1] : null;
                    }
                });
            }
        }
        return properties;
    }
}
