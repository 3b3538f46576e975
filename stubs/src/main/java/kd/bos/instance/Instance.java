// Stand-in for the host platform's node description, from settings: instance.appids and
// instance.configappname (comma lists), instance.appsplit and instance.webmserviceinone (false).
package kd.bos.instance;

public class Instance {

    public static String[] getAppIds() {
        return list("instance.appids");
    }

    public static String[] getConfigAppName() {
        return list("instance.configappname");
    }

    public static boolean isAppSplit() {
        return Boolean.getBoolean("instance.appsplit");
    }

    public static boolean isWebMserviceInOne() {
        return Boolean.getBoolean("instance.webmserviceinone");
    }

    private static String[] list(String key) {
        String value = System.getProperty(key, "");
        return value.trim().isEmpty() ? new String[0] : value.trim().split("\\s*,\\s*");
    }
}
