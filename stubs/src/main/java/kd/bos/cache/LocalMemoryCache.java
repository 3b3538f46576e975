// Stand-in for the host platform's local memory cache, on Guava, with size and expiry in seconds.
package kd.bos.cache;

import java.util.concurrent.TimeUnit;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

public class LocalMemoryCache {

    private final Cache<String, Object> cache;

    LocalMemoryCache(CacheConfigInfo config) {
        CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder().maximumSize(config.maxItemSize);
        if (config.timeToLive) {
            builder.expireAfterWrite(config.timeout, TimeUnit.SECONDS);
        } else {
            builder.expireAfterAccess(config.timeout, TimeUnit.SECONDS);
        }
        this.cache = builder.build();
    }

    public Object get(String key) {
        return cache.getIfPresent(key);
    }

    public void put(String key, Object value) {
        cache.put(key, value);
    }
}
