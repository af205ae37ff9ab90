// Stand-in of the host platform: the model of a list page.
package kd.bos.entity.datamodel;

public interface IListModel {

    String getEntityId();
}
