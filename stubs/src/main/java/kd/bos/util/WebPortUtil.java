// Stand-in for the host platform's web node check: the setting instance.webnode (default false).
package kd.bos.util;

public class WebPortUtil {

    public static boolean isWebNode() {
        return Boolean.getBoolean("instance.webnode");
    }
}
