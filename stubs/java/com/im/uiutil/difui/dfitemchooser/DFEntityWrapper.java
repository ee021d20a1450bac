// Stand-in for the host's wrapper of a table by its id in a schema file's schema.
package com.im.uiutil.difui.dfitemchooser;

import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;

public class DFEntityWrapper extends DFItemWrapper implements DFEntity {

    private final String entityId;

    public DFEntityWrapper(SchemaProviderCookie cookie, String entityId) {
        super(cookie);
        this.entityId = entityId;
    }

    @Override
    public DFEntity resolve() {
        DFSchema schema = getSchemaWrapper().getSchema();
        return schema == null ? null : schema.getEntities().findItemById(entityId);
    }

    public DFSchemaWrapper getSchemaWrapper() {
        return new DFSchemaWrapper(cookie);
    }

    @Override
    public String getId() {
        return entityId;
    }

    @Override
    public DFSchema getSchema() {
        return getSchemaWrapper();
    }

    @Override
    public DFContainer<DFField> getFields() {
        return resolve().getFields();
    }
}
