// Part of the stand-in for the host's data layer: a named subset of a table's rows.
package com.im.df.memory;

import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFList;

import java.util.ArrayList;
import java.util.List;

public class MemoryList extends MemoryItem implements DFList {

    private final MemoryEntity entity;
    private final List<Integer> rowIds;

    MemoryList(MemoryEntity entity, String id, String name, List<Integer> rowIds) {
        super(id, name);
        this.entity = entity;
        this.rowIds = rowIds;
    }

    @Override
    public boolean isValid() {
        return entity.isValid() && entity.getLists().getItems().contains(this);
    }

    @Override
    public DFEntity getEntity() {
        return entity;
    }

    /** The ids of its rows that the table still holds, in order. */
    public List<Integer> getRowIds() {
        List<Integer> ids = new ArrayList<>(rowIds);
        ids.retainAll(entity.getRowIds());
        return ids;
    }
}
