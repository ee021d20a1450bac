// Stand-in for the host's data item (schema, table, field, list, data tree).
package com.im.df.api.ddl;

public interface DFItem {

    String getId();

    String getName();

    boolean isValid();
}
