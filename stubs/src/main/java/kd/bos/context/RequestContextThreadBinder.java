// Stand-in for the host platform's binder of a request context to the current thread.
package kd.bos.context;

public class RequestContextThreadBinder {

    public static void bind(RequestContext context) {
        RequestContext.CURRENT.set(context);
    }
}
