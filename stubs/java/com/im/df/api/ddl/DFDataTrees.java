// Stand-in for the host's data tree factory.
package com.im.df.api.ddl;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.memory.MemorySchema;

public final class DFDataTrees {

    private DFDataTrees() {
    }

    public static DFDataTree createDataTree(DFEntity entity, String name, DFEnvironmentRW env) {
        return ((MemorySchema) DFSchemas.find(entity)).addDataTree(name, entity);
    }
}
