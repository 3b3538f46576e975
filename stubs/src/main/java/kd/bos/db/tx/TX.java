// Stand-in for the host platform's transactions; statements here commit on their own.
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }
}
