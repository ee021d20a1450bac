// Stand-in for the host's data tree: a named view of data whose root vertex is one table.
package com.im.df.api.ddl;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.memory.MemoryItem;
import com.im.df.memory.MemorySchema;

import java.util.ArrayList;
import java.util.List;

public class DFDataTree extends MemoryItem {

    public interface Vertex {
        DFEntity getEntity();
    }

    private final MemorySchema schema;
    private final DFEntity entity;
    private final List<String> views = new ArrayList<>();
    private volatile String description;

    public DFDataTree(MemorySchema schema, String id, String name, DFEntity entity) {
        super(id, name);
        this.schema = schema;
        this.entity = entity;
    }

    public Vertex getRootVertex() {
        return () -> entity;
    }

    public DFSchema getSchema() {
        return schema;
    }

    public void setName(String name, DFEnvironmentRW env) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description, DFEnvironmentRW env) {
        this.description = description;
    }

    /** The names of the views recorded for this tree. */
    public List<String> getViews() {
        return views;
    }

    @Override
    public boolean isValid() {
        return schema.getDataTrees().getItems().contains(this);
    }
}
