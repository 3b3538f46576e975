// Stand-in for the host platform's transaction handle; statements here commit on their own.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    @Override
    public void close() {
    }
}
