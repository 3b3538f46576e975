// Stand-in for the host platform's metadata cache reader: entity types from settings.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DataCacheReader {

    private static final DataCacheReader INSTANCE = new DataCacheReader();

    public static DataCacheReader get() {
        return INSTANCE;
    }

    public DynamicObjectType getDataEntityType(String entityNumber) {
        return new DynamicObjectType(entityNumber);
    }
}
