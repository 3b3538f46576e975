// Stand-in for the host platform's changed sync configuration: the configuration as it now is.
package kd.bos.dts.syncconfig;

public class SyncConfigCompareInfo extends SyncConfigInfo {
}
