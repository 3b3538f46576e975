// Stand-in for the host platform's thread-local release: clears the request context.
package kd.bos.util;

import kd.bos.context.RequestContextThreadBinder;

public class ThreadLocals {

    public static void release() {
        RequestContextThreadBinder.bind(null);
    }
}
