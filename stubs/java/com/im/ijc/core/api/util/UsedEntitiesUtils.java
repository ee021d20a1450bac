// Stand-in for the host's helper that tells which tables of data trees other data trees use too,
// and removes the trees with the tables no other tree uses.
package com.im.ijc.core.api.util;

import com.im.commons.progress.BackgroundRunner;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.memory.MemorySchema;

import java.util.ArrayList;
import java.util.List;

public class UsedEntitiesUtils {

    private final List<DFDataTree> trees;

    public UsedEntitiesUtils(List<DFDataTree> trees) {
        this.trees = new ArrayList<>(trees);
    }

    /** The root tables of the trees that a data tree not in the list uses too. */
    public List<DFEntity> getSharedEntities() {
        List<DFEntity> shared = new ArrayList<>();
        for (DFDataTree tree : trees) {
            DFEntity entity = tree.getRootVertex().getEntity();
            for (DFDataTree other : tree.getSchema().getDataTrees().getItems()) {
                if (!trees.contains(other) && other.getRootVertex().getEntity() == entity && !shared.contains(entity)) {
                    shared.add(entity);
                }
            }
        }
        return shared;
    }

    /** Starts a background run that removes the trees and their tables that are not shared. */
    public BackgroundRunner deleteDataTreeWithNonSharedEntities(boolean showProgress) {
        final List<DFEntity> shared = getSharedEntities();
        BackgroundRunner runner = new BackgroundRunner() {
            @Override
            public void phase1InRequestProcessor() {
                for (DFDataTree tree : trees) {
                    MemorySchema schema = (MemorySchema) tree.getSchema();
                    schema.remove(tree);
                    if (!shared.contains(tree.getRootVertex().getEntity())) {
                        schema.remove(tree.getRootVertex().getEntity());
                    }
                }
            }
        };
        runner.start();
        return runner;
    }
}
