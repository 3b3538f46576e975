// Stand-in for the host platform's service life cycle, which the host starts and stops.
package kd.bos.framework.lifecycle;

public interface Service {

    String getName();

    void start();

    void stop();

    boolean isStarted();
}
