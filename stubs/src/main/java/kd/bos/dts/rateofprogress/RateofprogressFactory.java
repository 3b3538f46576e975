// Stand-in for the host platform's progress store: one progress per key in this JVM.
package kd.bos.dts.rateofprogress;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RateofprogressFactory {

    private static final Map<String, Rateofprogress> PROGRESSES = new ConcurrentHashMap<>();

    public static Rateofprogress get(String key) {
        return PROGRESSES.computeIfAbsent(key, k -> new Rateofprogress());
    }
}
