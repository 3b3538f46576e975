// Stand-in for the host platform's elector: one node, which becomes master when it starts.
package kd.bos.elect;

import java.util.ArrayList;
import java.util.List;

public class Elector {

    private final List<ElectorListener> listeners = new ArrayList<>();
    private volatile boolean master;

    public void registerListener(ElectorListener listener) {
        listeners.add(listener);
    }

    public void start() {
        master = true;
        listeners.forEach(ElectorListener::notifyMaster);
    }

    public boolean isMaster() {
        return master;
    }
}
