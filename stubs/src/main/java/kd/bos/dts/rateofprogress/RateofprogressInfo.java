// Stand-in for the host platform's progress position: the lowest and highest timing-sequence
// values synced so far.
package kd.bos.dts.rateofprogress;

public class RateofprogressInfo {

    private final Object lowObject;
    private final Object highObject;

    public RateofprogressInfo(Object lowObject, Object highObject) {
        this.lowObject = lowObject;
        this.highObject = highObject;
    }

    public Object getLowObject() {
        return lowObject;
    }

    public Object getHighObject() {
        return highObject;
    }
}
