// Stand-in for the host platform's sync destination types: a code and a name.
package kd.bos.orm.datasync;

public enum DestinationType {
    ES("1", "es"), DB("2", "db");

    private final String code;
    private final String name;

    DestinationType(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public static DestinationType getType(String code) {
        for (DestinationType type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        throw new IllegalArgumentException("unknown destination type " + code);
    }

    public String getName() {
        return name;
    }
}
