// Stand-in for the host platform's resource bundle: gives the default text, formatted with the
// arguments.
package kd.bos.bundle;

public class BosRes {

    public static String get(String project, String resourceId, String defaultText, Object... args) {
        return args.length == 0 ? defaultText : String.format(defaultText, args);
    }
}
