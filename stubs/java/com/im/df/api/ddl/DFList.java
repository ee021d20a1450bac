// Stand-in for the host's list: a named subset of a table's rows.
package com.im.df.api.ddl;

public interface DFList extends DFItem {

    DFEntity getEntity();
}
