// Stand-in for the host's wrapper of a list by its table's id and its own in a schema file's schema.
package com.im.uiutil.difui.dfitemchooser;

import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFList;
import com.im.df.memory.MemoryEntity;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;

public class DFListWrapper extends DFItemWrapper implements DFList {

    private final String entityId;
    private final String listId;

    public DFListWrapper(SchemaProviderCookie cookie, String entityId, String listId) {
        super(cookie);
        this.entityId = entityId;
        this.listId = listId;
    }

    @Override
    public DFList resolve() {
        DFEntity entity = getEntityWrapper().resolve();
        return entity == null ? null : ((MemoryEntity) entity).getLists().findItemById(listId);
    }

    public DFEntityWrapper getEntityWrapper() {
        return new DFEntityWrapper(cookie, entityId);
    }

    @Override
    public String getId() {
        return listId;
    }

    @Override
    public DFEntity getEntity() {
        return getEntityWrapper();
    }
}
