// Part of the stand-in for the host's data layer: what every in-memory item has, an id and a name.
package com.im.df.memory;

import com.im.df.api.ddl.DFItem;

public abstract class MemoryItem implements DFItem {

    private final String id;
    protected volatile String name;

    protected MemoryItem(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
