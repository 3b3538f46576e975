// Stand-in for the host platform's thread life cycle hook; nothing to set up here.
package kd.bos.thread;

public class ThreadLifeCycleManager {

    public static void start() {
    }
}
