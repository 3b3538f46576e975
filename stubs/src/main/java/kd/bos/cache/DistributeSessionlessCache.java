// Stand-in for the host platform's distributed cache: one map in this JVM, expiry per entry.
package kd.bos.cache;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

    private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

    public void put(String key, byte[] value, int timeoutSeconds) {
        entries.put(key, new Object[]{new String(value, StandardCharsets.UTF_8), System.currentTimeMillis() + timeoutSeconds * 1000L});
    }

    public Object get(String key) {
        Object[] entry = entries.get(key);
        if (entry == null || (Long) entry[1] < System.currentTimeMillis()) {
            entries.remove(key);
            return null;
        }
        return entry[0];
    }

    public void remove(String key) {
        entries.remove(key);
    }
}
