/* Stand-in for the kd.bos platform: the type of a data entity. */
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();
}
