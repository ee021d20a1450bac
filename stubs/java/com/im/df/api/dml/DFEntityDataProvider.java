// Stand-in for the host's data access of one table: row ids, insert and delete.
package com.im.df.api.dml;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.df.api.support.SortDirective;
import com.im.df.memory.MemoryEntity;

import java.util.List;
import java.util.Map;

public class DFEntityDataProvider {

    private final MemoryEntity entity;

    DFEntityDataProvider(MemoryEntity entity) {
        this.entity = entity;
    }

    /** All row ids, in order. */
    public List<Integer> queryForIds(DFTermExpression expression, SortDirective sort, DFEnvironmentRO env) {
        return entity.getRowIds();
    }

    /** Adds a row from its values by field id; returns its id. */
    public Integer insert(Map<String, Object> values, Object options, DFEnvironmentRW env) {
        return entity.insert(values);
    }

    public void deleteIds(List<?> ids, DFEnvironmentRW env) {
        entity.delete(ids);
    }

    public DFLockable getLockable() {
        return (DFLockable) entity.getSchema();
    }
}
