// Stand-in for the host platform's id generator: unique longs from the clock and a counter.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

    private static final AtomicLong SEQUENCE = new AtomicLong(System.currentTimeMillis() * 1000);

    public static long genLongId() {
        return SEQUENCE.incrementAndGet();
    }
}
