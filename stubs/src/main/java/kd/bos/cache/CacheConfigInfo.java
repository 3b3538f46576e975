// Stand-in for the host platform's local cache settings: size, timeout in seconds, time to live.
package kd.bos.cache;

public class CacheConfigInfo {

    int maxItemSize;
    int timeout;
    boolean timeToLive;

    public void setMaxItemSize(int maxItemSize) {
        this.maxItemSize = maxItemSize;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setTimeToLive(boolean timeToLive) {
        this.timeToLive = timeToLive;
    }
}
