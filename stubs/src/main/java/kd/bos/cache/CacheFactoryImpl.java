// Stand-in for the host platform's cache factory implementation.
package kd.bos.cache;

public class CacheFactoryImpl extends CacheFactory {
}
