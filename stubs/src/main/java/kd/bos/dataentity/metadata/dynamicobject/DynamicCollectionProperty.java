// Stand-in for the host platform's collection property: an entry whose rows live in a table of
// their own.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public abstract class DynamicCollectionProperty implements IDataEntityProperty {
}
