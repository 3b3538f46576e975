package kd.bos.bdsync.sql;

/**
 * What the statements are built for. INIT: the first copy of the rows, as inserts.
 */
public enum SqlInfoType {
    INIT
}
