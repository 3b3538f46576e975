// Stand-in for the host platform's elector factory: one elector per name in this JVM.
package kd.bos.elect;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ElectFactory {

    private static final Map<String, Elector> ELECTORS = new ConcurrentHashMap<>();

    public static Elector getElector(String name) {
        return ELECTORS.computeIfAbsent(name, k -> new Elector());
    }
}
