// Stand-in for the host platform's context that keeps the statements run inside it out of the
// data sync; nothing here listens to statements, so it opens and closes only.
package kd.bos.orm.datasync;

public class DtsExcludeSyncContext implements AutoCloseable {

    public static DtsExcludeSyncContext create() {
        return new DtsExcludeSyncContext();
    }

    @Override
    public void close() {
    }
}
