// Stand-in for the host platform's entity property: its column alias and its table group (null
// for a column of the main table).
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getAlias();

    String getTableGroup();
}
