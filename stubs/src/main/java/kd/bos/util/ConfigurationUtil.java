// Stand-in for the host platform's configuration: reads the JVM system property and hands the
// parsed value to the listener when it is set.
package kd.bos.util;

import java.util.function.Consumer;
import java.util.function.Function;

public class ConfigurationUtil {

    public static void observeBoolean(String key, boolean defaultValue, Consumer<Boolean> listener) {
        observe(key, Boolean::valueOf, listener);
    }

    public static void observeInteger(String key, int defaultValue, Consumer<Integer> listener) {
        observe(key, Integer::valueOf, listener);
    }

    public static void observeLong(String key, long defaultValue, Consumer<Long> listener) {
        observe(key, Long::valueOf, listener);
    }

    private static <T> void observe(String key, Function<String, T> parser, Consumer<T> listener) {
        String value = System.getProperty(key);
        if (value != null && value.trim().length() > 0) {
            listener.accept(parser.apply(value.trim()));
        }
    }
}
