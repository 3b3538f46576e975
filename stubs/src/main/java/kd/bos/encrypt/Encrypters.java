// Stand-in for the host platform's decryption: settings here hold plain text, given back as is.
package kd.bos.encrypt;

public class Encrypters {

    public static String decode(String value) {
        return value;
    }
}
