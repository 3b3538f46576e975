// Stand-in for the host platform's progress of one entity's sync, kept in this JVM.
package kd.bos.dts.rateofprogress;

public class Rateofprogress {

    private volatile RateofprogressInfo position;

    /**
     * Null while nothing is recorded.
     */
    public RateofprogressInfo getRatePosition() {
        return position;
    }

    public void setRatePosition(RateofprogressInfo position) {
        this.position = position;
    }

    public void clear() {
        position = null;
    }
}
