/*
 * Uses the inherited metadata-driven create, index and drop steps unchanged.
 */
package kd.bos.bdsync.init.table;

public class DefaultTableCreater extends AbstractTableCreater {
    
}
