// Stand-in for the host's item utilities: capabilities, new types, edit rights and locks.
package com.im.df.api.util;

import com.im.commons.progress.DFLockable;
import com.im.df.api.capabilities.DFDataEditCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.support.DFNewType;
import com.im.df.memory.MemorySchema;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.uiutil.difui.dfitemchooser.DFItemWrapper;

import java.util.List;

public final class DIFUtilities {

    private DIFUtilities() {
    }

    /** The in-memory item behind a wrapper (null while its schema is not connected), else the object. */
    public static Object unwrap(Object o) {
        return o instanceof DFItemWrapper ? ((DFItemWrapper) o).resolve() : o;
    }

    /** That capability of the object, or null. A schema's capabilities include its SchemaProviderCookie. */
    public static <T> T findCapability(Object object, Class<T> type) {
        Object o = unwrap(object);
        if (type == SchemaProviderCookie.class && o instanceof MemorySchema) {
            return type.cast(((MemorySchema) o).getCookie());
        }
        return type.isInstance(o) ? type.cast(o) : null;
    }

    /** The first new type that has every required capability and none of the excluded ones. */
    public static <T> DFNewType<T> findFirstAppropriateNewType(List<DFNewType<T>> types, boolean interactive,
            Class<?>[] required, Class<?>[] excluded) {
        for (DFNewType<T> type : types) {
            boolean fits = true;
            for (Class<?> c : required) {
                fits &= c.isInstance(type);
            }
            for (Class<?> c : excluded) {
                fits &= !c.isInstance(type);
            }
            if (fits) {
                return type;
            }
        }
        return null;
    }

    public static boolean isEntityDataEditable(DFEntity entity, DFDataEditCapability.Type type) {
        DFDataEditCapability cap = findCapability(entity, DFDataEditCapability.class);
        return cap != null && cap.isEditable(type);
    }

    public static DFLockable getLockable(DFEntity entity) {
        return DFSchemas.find(entity).getLockable();
    }
}
