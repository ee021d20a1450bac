// Stand-in for the host's data tree: a named view of data whose root vertex is one table.
package com.im.df.api.ddl;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.memory.MemorySchema;

import java.util.ArrayList;
import java.util.List;

public class DFDataTree implements DFItem {

    public interface Vertex {
        DFEntity getEntity();
    }

    private final MemorySchema schema;
    private final String id;
    private final DFEntity entity;
    private final List<String> views = new ArrayList<>();
    private volatile String name;
    private volatile String description;

    public DFDataTree(MemorySchema schema, String id, String name, DFEntity entity) {
        this.schema = schema;
        this.id = id;
        this.name = name;
        this.entity = entity;
    }

    public Vertex getRootVertex() {
        return () -> entity;
    }

    public DFSchema getSchema() {
        return schema;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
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

    @Override
    public String toString() {
        return name;
    }
}
