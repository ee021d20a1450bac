// Stand-in for the host's result set of a data tree: the row ids of its last query.
package com.im.df.api.dml;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.memory.MemoryEntity;

import java.util.ArrayList;
import java.util.List;

public class DFResultSet {

    private final DFDataTree tree;
    private volatile List<Integer> ids = new ArrayList<>();

    DFResultSet(DFDataTree tree) {
        this.tree = tree;
    }

    public void applyQuery(DFTermExpression expression, DFEnvironmentRW env) {
        ids = ((MemoryEntity) tree.getRootVertex().getEntity()).getRowIds();
    }

    public List<Integer> getIds() {
        return ids;
    }

    public DFLockable getLockable() {
        return (DFLockable) tree.getSchema();
    }
}
