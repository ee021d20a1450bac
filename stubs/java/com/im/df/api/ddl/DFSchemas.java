// Stand-in for the host's lookup of an item's schema.
package com.im.df.api.ddl;

import com.im.df.api.util.DIFUtilities;
import com.im.df.memory.MemorySchema;

public final class DFSchemas {

    private DFSchemas() {
    }

    /** The in-memory schema that holds the item, or null. */
    public static DFSchema find(DFItem item) {
        Object o = DIFUtilities.unwrap(item);
        if (o instanceof MemorySchema) {
            return (MemorySchema) o;
        } else if (o instanceof DFEntity) {
            return find(((DFEntity) o).getSchema());
        } else if (o instanceof DFList) {
            return find(((DFList) o).getEntity());
        } else if (o instanceof DFField) {
            return find(((DFField) o).getEntity());
        } else if (o instanceof DFDataTree) {
            return ((DFDataTree) o).getSchema();
        }
        return null;
    }
}
