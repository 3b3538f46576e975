// Stand-in for the host platform's data row.
package kd.bos.algo;

import java.util.Date;

public interface Row {

    String getString(String field);

    Integer getInteger(String field);

    Long getLong(String field);

    Boolean getBoolean(String field);

    Date getDate(String field);
}
