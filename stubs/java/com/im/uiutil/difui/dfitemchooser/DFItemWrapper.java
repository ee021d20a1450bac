// Stand-in for the host's wrapper of a data item by its ids in a schema file's schema: it resolves
// the item each time, so it stays usable before the schema is connected and after it reconnects.
package com.im.uiutil.difui.dfitemchooser;

import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFItem;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;

import java.util.Objects;

public abstract class DFItemWrapper implements DFItem {

    protected final SchemaProviderCookie cookie;

    protected DFItemWrapper(SchemaProviderCookie cookie) {
        this.cookie = cookie;
    }

    /** The wrapped item, or null while the schema is not connected or the item is gone. */
    public abstract DFItem resolve();

    @Override
    public String getName() {
        DFItem item = resolve();
        return item != null ? item.getName() : getId();
    }

    @Override
    public boolean isValid() {
        DFItem item = resolve();
        return item != null && item.isValid();
    }

    /** Compares schema and entity ids, not instances. */
    public static boolean equal(DFEntity a, DFEntity b) {
        if (a == null || b == null) {
            return a == b;
        }
        return Objects.equals(a.getId(), b.getId()) && Objects.equals(a.getSchema().getId(), b.getSchema().getId());
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((DFItemWrapper) o).cookie == cookie
                && Objects.equals(((DFItemWrapper) o).getId(), getId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getId());
    }

    @Override
    public String toString() {
        return getName();
    }
}
