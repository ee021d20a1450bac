// Stand-in for the host's data access of a schema.
package com.im.df.api.dml;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.util.DIFUtilities;
import com.im.df.memory.MemoryEntity;

public class DFDataProvider {

    public DFEntityDataProvider getEntityDataProvider(DFEntity entity) {
        return new DFEntityDataProvider((MemoryEntity) DIFUtilities.unwrap(entity));
    }

    public DFResultSet getDefaultResultSet(DFDataTree tree, boolean create, DFEnvironmentRO env) {
        return new DFResultSet(tree);
    }
}
