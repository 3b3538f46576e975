// Stand-in for the host platform's system parameters: the JVM system property of that name.
package kd.bos.orm.impl;

public class ORMUtil {

    public static String getSystemParam(String name) {
        return System.getProperty(name);
    }
}
