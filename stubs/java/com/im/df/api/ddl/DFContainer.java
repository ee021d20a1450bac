// Stand-in for the host's container of a schema's or a table's items.
package com.im.df.api.ddl;

import com.im.df.api.support.DFNewType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

public class DFContainer<T extends DFItem> {

    private final List<T> items;
    private final Supplier<DFNewType<T>> newType;

    public DFContainer(List<T> items, Supplier<DFNewType<T>> newType) {
        this.items = items;
        this.newType = newType;
    }

    /** A new list each call. */
    public List<T> getItems() {
        synchronized (items) {
            return new ArrayList<>(items);
        }
    }

    public T findItemById(String id) {
        for (T item : getItems()) {
            if (item.getId().equals(id)) {
                return item;
            }
        }
        return null;
    }

    public T findItemByName(String name) {
        for (T item : getItems()) {
            if (item.getName().equals(name)) {
                return item;
            }
        }
        return null;
    }

    public List<DFNewType<T>> getNewTypes() {
        return newType == null ? Collections.<DFNewType<T>>emptyList() : Collections.singletonList(newType.get());
    }
}
