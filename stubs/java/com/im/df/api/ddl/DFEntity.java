// Stand-in for the host's table.
package com.im.df.api.ddl;

public interface DFEntity extends DFItem {

    DFSchema getSchema();

    DFContainer<DFField> getFields();
}
