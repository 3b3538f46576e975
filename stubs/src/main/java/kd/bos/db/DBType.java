// Stand-in for the host platform's database types; PostgreSQL is 5 and MySQL 6.
package kd.bos.db;

public enum DBType {
    SQLServer(1), Oracle(2), DB2(3), HANA(4), PostgreSQL(5), MySQL(6), DM(7), KingBase(8), Vastbase(9), TiDB(10), TDSQL(11),
    OceanBase_Oracle(12), GaussDB(13), Gauss200(14), GS(15), GS100(16), Gbase(17), YasDB(18);

    private final int value;

    DBType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    static DBType ofUrl(String url) {
        if (url.startsWith("jdbc:postgresql:")) {
            return PostgreSQL;
        }
        if (url.startsWith("jdbc:mysql:") || url.startsWith("jdbc:mariadb:")) {
            return MySQL;
        }
        throw new IllegalArgumentException("unknown database url " + url);
    }
}
