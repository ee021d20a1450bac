// Stand-in for the host's schema: its tables, data trees, lock and data access.
package com.im.df.api.ddl;

import com.im.commons.progress.DFLockable;
import com.im.df.api.dml.DFDataProvider;

public interface DFSchema extends DFItem {

    DFContainer<DFEntity> getEntities();

    DFContainer<DFDataTree> getDataTrees();

    DFLockable getLockable();

    DFDataProvider getDataProvider();
}
